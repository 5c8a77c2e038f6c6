/*
 * Copies chosen fields from a right-hand table or row set onto each row of a left RowSet whose key
 * matches. The copied fields are first added to the left table descriptor. Left rows with no match
 * keep those fields unset. An optional width pads the left keys with '0' before matching.
 */
package ds;

import java.util.Arrays;

public class Join implements IConstants {
	private final static int MAX_IN_CLAUSE_SIZE = 256;				// IN clauses are split into chunks of this size
	
	private RowSet fLeft;
	private int fLPad;
	
	public Join(RowSet left) {
		fLeft = left;
	}

	/**
	 * Distinct non-null left keys are queried in chunks: 600 keys give three queries of 256, 256
	 * and 88. Right rows go into a map keyed by rightField, so if two right rows share a key, the
	 * later one wins.
	 */
	public void leftJoin(String leftField, TableDescriptor rightTable, String rightField, String[] fieldsToCopy, String[] fieldsNewName) throws DataServerException {
		String[] leftFieldValues = getLeftFieldValues(leftField).toArray();
		RowMap map = new RowMap();
		for (int iteration = 0; iteration * MAX_IN_CLAUSE_SIZE < leftFieldValues.length; iteration++) {
			int begin = iteration * MAX_IN_CLAUSE_SIZE;
			int end = begin + MAX_IN_CLAUSE_SIZE;
			if (end > leftFieldValues.length) {
				end = leftFieldValues.length;
			}
			RowSet right = loadRowsForKeys(rightTable, rightField, Arrays.copyOfRange(leftFieldValues, begin, end));
			for (IRow row : right) {
				map.put(row.getValue(rightField), row);
			}
		}
		addTableDescriptorFields (rightTable, fieldsToCopy, fieldsNewName);
		for (int i = 0; i < fLeft.size(); i++) {
			Row l = (Row)fLeft.getRow(i);
			l.setFieldNameValidation(false);
			String value = l.getValue(leftField);
			if (fLPad > 0) {
				value = StringUtil.lpad(value, '0', fLPad);
			}
			Row r = (Row) map.get(value);
			if (r != null) {
				for (int col = 0; col < fieldsToCopy.length; col++) {
					String fromFieldName = fieldsToCopy[col];
					// When fieldsNewName is given, it is parallel to fieldsToCopy by index.
					String toFieldName = fieldsNewName == null ? fromFieldName : fieldsNewName[col];
					l.setValue (toFieldName, r.getValue(fromFieldName));
				}
			}
		}
	}


	private RowSet loadRowsForKeys(TableDescriptor rightTable, String rightField, String[] values) throws QueryException {
	    Query query = new Query(rightTable);
		if (fLPad > 0) {
			values = StringUtil.lpad(values, '0', fLPad);
		}
	    try {
	    	query.addCondition(new PredicateCondition(rightField, Operator.IN, values));
	    	query.query();
	    	return query.getRowSet();
	    } finally {
	    	query.close();
	    }
    }

	
	/**
	 * Runs no query: each left row looks up its padded key in the supplied row set through
	 * findRow.
	 */
	public void leftJoin(String leftField, RowSet right, String rightField, String[] fieldsToCopy, String[] fieldsNewName) throws DataServerException {
		addTableDescriptorFields (right.getTableDescriptor(), fieldsToCopy, fieldsNewName);
		
		for (int i = 0; i < fLeft.size(); i++) {
			Row l = (Row)fLeft.getRow(i);
			l.setFieldNameValidation(false);
			String value = l.getValue(leftField);
			if (fLPad > 0) {
				value = StringUtil.lpad(value, '0', fLPad);
			}
			Row r = (Row) right.findRow(rightField, value);
			if (r != null) {
				for (int col = 0; col < fieldsToCopy.length; col++) {
					String fromFieldName = fieldsToCopy[col];
					String toFieldName = fieldsNewName == null ? fromFieldName : fieldsNewName[col];
					l.setValue (toFieldName, r.getValue(fromFieldName));
				}
			}
		}
	}

	
	/**
	 * Each field is copied with its choice list from the right descriptor, renamed when a new name
	 * is given, and appended to the left descriptor. Both leftJoin variants call this before
	 * setting any values.
	 */
	private void addTableDescriptorFields(TableDescriptor rightTable, String[] fieldsToCopy, String[] fieldsNewName) throws DataServerException {
		TableDescriptor table = fLeft.getTableDescriptor();
		for (int i = 0; i < fieldsToCopy.length; i++) {
			String fieldName = fieldsToCopy[i];
			FieldDescriptor field = rightTable.getField(fieldName).copyWithChoiceList();
			if (fieldsNewName != null) {
				field.setName(fieldsNewName[i]);				
			}
			table.addField(field);
		}
    }

	
	/**
	 * Skips null keys and collapses duplicates while keeping first-seen order, so each key appears
	 * once in the IN lists.
	 */
	private OrderedStringSet getLeftFieldValues(String fieldName) throws QueryException {
		OrderedStringSet set = new OrderedStringSet();
		for (IRow row : fLeft) {
			String value = row.getValue(fieldName);
			if (value != null) {
				set.add(value);
			}
		}
		return set;
    }

	
	/**
	 * Zero leaves keys unchanged. A positive width pads keys on the left with '0', both for the IN
	 * query values and for the map or findRow lookup.
	 */
	public void setLPad (int lpad) {
		fLPad = lpad;
	}
}
