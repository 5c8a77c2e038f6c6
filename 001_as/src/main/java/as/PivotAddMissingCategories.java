package as;

import ds.ChoiceDescriptor;
import ds.ChoiceList;
import ds.FieldDescriptor;
import ds.GroupByUtil;
import ds.IConstants;
import ds.IRow;
import ds.QueryException;
import ds.Row;
import ds.RowSet;
import ds.RowSetUtil;
import ds.StringUtil;
import ds.TableDescriptor;

/**
 * This is used for a choice list field in a group by to add rows for missing
 * categories in the choice list.
 */
public class PivotAddMissingCategories implements IConstants, IAppConstants {

	private RowSet fRows;
	private TableDescriptor fTable;

	/**
	 * The row set passed in is changed in place: process inserts the missing rows into it. It must
	 * already be ordered by its group-by fields, each in the same sort order the choice lists are
	 * sorted by.
	 */
	public PivotAddMissingCategories(RowSet rows) {
		fRows = rows;
		fTable = rows.getTableDescriptor();
	}
	
	/**
	 * Fills each flagged group-by field in turn, outermost first. Rows added for one field are
	 * then present when later fields are processed.
	 */
	public void process() throws QueryException {
		
		// An empty row set gets no rows, even for a flagged field, and the trailing loop in
		// process(int) would otherwise read row -1.
		if (fRows.size() == 0) return;
		
		/* In order to fill out the missing categories, we cycle through
		 * the group by fields in order and sort the choice list by the
		 * specified criteria. This is so we can compare the values in the
		 * row set to the values in the choice list as we cycle through them.
		 * Then for any choice value that is not in the data, we add a row
		 * for the missing value. Note that we have to sort the choice list
		 * so we can cycle through it in conjunction with the rows in the
		 * row set and do the comparison in one pass.
		 */
		for (int fieldIndex = 0; fieldIndex < fTable.getFieldCount(); fieldIndex++) {
			FieldDescriptor field = fTable.getField(fieldIndex);
			// Group-by fields come before the aggregate fields, so the scan stops at the first
			// field with an aggregate.
			if (!StringUtil.empty(field.getAttachedMetaData("aggregate"))) break;
			if (StringUtil.checkTrue(field.getAttachedMetaData("fill_missing_categories"))) {
				process(fieldIndex);
			}
		}
	}
	
	/**
	 * Merges the sorted choice list with the rows in one pass. With choices A,B,C,D and rows B,D,
	 * A is inserted before B and C before D, giving A,B,C,D. Each group of rows sharing the
	 * earlier field values is merged separately.
	 */
	public void process(int fieldIndex) throws QueryException {
		
		/* Get sorted choice list */
		ChoiceList sortedChoiceList = getSortedChoiceList(fieldIndex);
		
		/* Make a list of the fields before this field for determining when the values
		 * for those fields are the same
		 */
		String[] prefixFields = new String[fieldIndex];
		// These are the outer group-by fields. A change in any of them starts a new group.
		for (int i = 0; i < fieldIndex; i++) {
			prefixFields[i] = fTable.getField(i).getName();
		}
		
		FieldDescriptor field = fTable.getField(fieldIndex);
		String choiceFieldName = field.getName();
		String choiceSortBy = field.getChoiceSortBy();
		String sortDirection = field.getAttachedMetaData("sort_direction");
		
		/* Save the index of the next category from the choice list to add or
		 * check
		 */
		int currentChoiceIndex = 0;
		
		/* Go through all the rows in the rowset and see which categories of the
		 * choice list are missing from them
		 */
		for (int rowIndex = 0; rowIndex < fRows.size(); rowIndex++) {
			
			/* If we are now processing a set of rows for a different group, add rows
			 * for all the remaining categories in the choice list
			 */
			if (rowIndex > 0 && fieldIndex > 0 && !sameGroupByValues(fRows.getRow(rowIndex), fRows.getRow(rowIndex - 1), prefixFields)) {
				// Before the new group starts, the previous group gets its unmatched choices, with
				// outer values copied from the row just before. Each insert pushes the current row
				// down, so rowIndex is advanced to keep pointing at it.
				while (currentChoiceIndex < sortedChoiceList.size()) {
					IRow copyFrom = fRows.getRow(rowIndex - 1);
					addRowForMissingCategory(rowIndex, copyFrom, fieldIndex, sortedChoiceList.get(currentChoiceIndex));
					rowIndex++;
					currentChoiceIndex++;
				}
				// The new group is compared against the whole choice list again.
				currentChoiceIndex = 0;
			}
			
			// The same row is compared against successive choices until it matches, sorts before
			// the current choice, or the choices run out.
			do {
				
				/* Stop once all the categories of the choice list have been handled */
				if (currentChoiceIndex >= sortedChoiceList.size()) break;
				
				/* Compare the choice values */
				int result = StringUtil.compareChoiceFields(fRows.getRow(rowIndex).getValue(choiceFieldName),
						sortedChoiceList.get(currentChoiceIndex).getName(), choiceSortBy, sortedChoiceList);
				
				/* Reverse the result if the sort direction is descending */
				if (sortDirection.equals("descending")) result = -result;
				
				// The row value sorts before the current choice, so the row is skipped and the
				// choice stays pending. A repeated value therefore does not consume a second
				// choice.
				if (result < 0) {
					
					/* Just continue on to the next row in the row set because
					 * the label for the current row is not in the choice list
					 */
					break;
					
				} else if (result == 0) {
					
					/* Continue on to the next choice and row because we have a match */
					currentChoiceIndex++;
					// Leaving the inner loop moves on to the next row.
					break;
					
				} else if (result > 0) {
					
					/* The rowset value is greater than the choice value, so that means
					 * the choice value is missing. Let's add a row for the missing value.
					 */
					IRow copyFrom = fRows.getRow(rowIndex);
					// The insert goes at rowIndex, ahead of the current row. Incrementing rowIndex
					// keeps it on the same original row for the next comparison.
					addRowForMissingCategory(rowIndex, copyFrom, fieldIndex, sortedChoiceList.get(currentChoiceIndex));
					rowIndex++;
					
					/* Do the comparison again with the next choice */
					currentChoiceIndex++;
					continue;
				}
				
			} while (true);
		}
		
		/* Add rows for any remaining categories in the choice list */
		while (currentChoiceIndex < sortedChoiceList.size()) {
			// Leftover choices are appended at the end, with outer values copied from the current
			// last row. That is the previous append once one has been made, so all appended rows
			// share the same outer values.
			IRow copyFrom = fRows.getRow(fRows.size() - 1);
			addRowForMissingCategory(fRows.size(), copyFrom, fieldIndex, sortedChoiceList.get(currentChoiceIndex));
			currentChoiceIndex++;
		}
		
	}
	
	/**
	 * Builds a row that copies every group-by field except the one being filled from copyFrom. The
	 * filled field gets the choice's label as its formatted value and its name as its value.
	 * Aggregate fields are not set here.
	 */
	private void addRowForMissingCategory(int rowIndex, IRow copyFrom, int selectListIndex, ChoiceDescriptor choice) throws QueryException {
		
		/* Create a row to add */
		Row newRow = RowSetUtil.createRowForRowset(fRows);

		/* Populate the row */
		for (int fieldIndex = 0; fieldIndex < fTable.getFieldCount(); fieldIndex++) {
			
			FieldDescriptor field = fTable.getField(fieldIndex);
			if (!StringUtil.empty(field.getAttachedMetaData("aggregate"))) break;
			
			String fieldName = fTable.getField(fieldIndex).getName();
			
			/* For the new row, set all the group by values except the one for the group by
			 * field we are filling out to the same values as the rows around it. Set the
			 * group by field value for the missing category to the missing category.
			 */
			if (fieldIndex != selectListIndex) {
				newRow.copyValue(fieldName, copyFrom);
			} else {
				newRow.setFormattedValue(fieldName, choice.getLabel());
				newRow.setValue(fieldName, choice.getName());
			}
		}
		
		/* The new row is inserted at its ordered position */
		fRows.insert(newRow, rowIndex);
		
	}
	
	private boolean sameGroupByValues(IRow thisRow, IRow previousRow, String[] prefixFields) throws QueryException {
		return GroupByUtil.sameGroupByValues(thisRow, previousRow, prefixFields, true);
	}
	
	/**
	 * The list is sorted by the same sort-by and direction used in the comparisons. If they
	 * differed, the single-pass merge would pair values wrongly. A field with no choice list fails
	 * the whole query.
	 */
	private ChoiceList getSortedChoiceList(int fieldIndex) throws QueryException {
		FieldDescriptor field = fTable.getField(fieldIndex);
		ChoiceList choices = field.getChoiceList();
		if (choices == null) throw new QueryException("Can't add missing categories. The field has no choice list of categories", null);
		// Sorting is done on the list returned by makeACopy, not on the one the field holds.
		choices = choices.makeACopy();
		String sortBy = field.getChoiceSortBy();
		String sortDirection = field.getAttachedMetaData("sort_direction");
		choices.sortChoices(sortBy, sortDirection);
		return choices;
	}
	
}
