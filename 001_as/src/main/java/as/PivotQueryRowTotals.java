/*
 * Adds total columns to a pivot result: a grand-total column (or one per value field when several
 * value fields are shown in columns) and subtotal column groups wherever the column headings
 * change at a subtotal level. process() runs the whole sequence in a fixed order: it builds the
 * subtotal descriptors and heading rows, accumulates per-key BigDecimal arrays indexed [total
 * column][row], writes those totals into each row, inserts the subtotal columns at the heading
 * breaks, and finally appends the grand-total columns. Subtotals are keyed by the CSV of a
 * column's leading headings and the grand total by "X", and the totals, counts, formatters and
 * types live in maps inherited from PivotQueryTotals. calculatedValueTotals, used after process(),
 * fills the total columns of a calculated value by reading another instance's totals through a
 * row-area index.
 */
package as;

import ds.AggregateFunction;
import ds.DataServerException;
import ds.FieldDescriptor;
import ds.Formatter;
import ds.IRow;
import ds.NoChangeFormatter;
import ds.QueryException;
import ds.Row;
import ds.RowMap;
import ds.RowSet;
import ds.StringArray;
import ds.StringHashMap;
import ds.StringUtil;
import ds.TableDescriptor;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class PivotQueryRowTotals extends PivotQueryTotals
{
	private HashMap<String, Row[]> fSubtotalHeadingRows; // subtotal key, [row1, row2]    (one row per value field when there are multiple value fields and they are in columns)
	/**
	 * Grand-total descriptors: a single column, or one per value field in pivot order when several
	 * value fields are in columns; index i matches the first dimension of the "X" totals array.
	 */
	private FieldDescriptor[] fGrandTotalColumns;
	private HashMap<String, FieldDescriptor[]> fSubtotalColumns; // subtotal key, [col1, col2] (one col per value)
	/**
	 * Current value field's slot in the first dimension of the totals arrays during a calculation
	 * pass; it stays 0 when the values field is in the row area.
	 */
	private int fValueFieldIndex;
	/**
	 * Counts subtotal groups created so far and feeds the ds_st<n>_<i> names, so each group gets
	 * distinct column names.
	 */
	private int fColumnSubtotalCount;
	/**
	 * Set by process(); calculatedValueTotals returns early when both are false, so it relies on
	 * process() having run first.
	 */
	private boolean fRowSubtotals;
	private boolean fRowGrandTotals;
	/**
	 * Built on first lookup by indexRowsByRowArea and never rebuilt afterwards.
	 */
	private RowMap fRowAreaMap; // row-area tuple, row

	public PivotQueryRowTotals(PivotQueryTransform transform, RowSet result, TableDescriptor table, RowSet pivotFields, View pivot, PivotQuery pivotQuery) throws QueryException
	{
		super(transform, result, table, pivotFields, pivot, pivotQuery);

		// Only the maps owned by this class are created here; the subtotal lists, flags and
		// grand-total arrays are set up by process().
		fSubtotalHeadingRows = new HashMap<String, Row[]>();
		fSubtotalColumns = new HashMap<String, FieldDescriptor[]>();
	}

	public void process() throws QueryException
	{
		// Totals run across each row, so the by-columns flag is cleared and the subtotal lists
		// start empty before makeSubtotalsList works from the column area.
		fByColumns = false;
		fSubtotalFields = new ArrayList<Integer>();
		fSubtotalFieldIds = new StringArray();

		fRowSubtotals = makeSubtotalsList("column");
		fRowGrandTotals = hasRowGrandTotals();

		// Subtotal descriptors and their total arrays must exist before calculateRowSubtotals
		// accumulates into them.
		if (fRowSubtotals)
			createSubtotalColumns();

		if (fRowGrandTotals)
		{
			createGrandTotalColumns();
			// Grand totals are accumulated before any subtotal column is inserted, so processRow
			// scans only the original columns.
			calculateRowGrandTotals();
		}

		if (fRowSubtotals)
		{
			// Calculation comes before insertSubtotalColumns because
			// processValueFieldForRowSubtotals walks fColumns expecting only the original value
			// columns.
			calculateRowSubtotals();
			insertSubtotalColumns();

			String[] keys = fSubtotalColumns.keySet().toArray(new String[0]);
			for (String key: keys)
			{
				applyRowFormatters(key, fSubtotalColumns.get(key));
				applyTotalColumnTypes(key, fSubtotalColumns.get(key));
			}
		}

		if (fRowGrandTotals)
		{
			// Appended only after the subtotals are inserted, so they come after every subtotal
			// group; the null pivot field makes putTotalsInTotalColumns take each column's
			// aggregate from value field i, or from the row's own field when values are in the row
			// area.
			appendGrandTotalColumns();
			applyRowFormatters("X", fGrandTotalColumns);
			applyTotalColumnTypes("X", fGrandTotalColumns);
			putTotalsInTotalColumns("X", fGrandTotalColumns, null, null);
		}
	}
	
	// columns are visited from left to right, creating a subtotal
	// column group at each break in the heading tuple
	
	private void createSubtotalColumns() throws QueryException
	{
		fColumnSubtotalCount = 0;
		String[] lastTuple = null;
		for (int y=0; y < fColumns.size(); y++)
		{
			if (rowAreaColumn(y)) continue;

			String[] tuple = getHeadingsTuple(y);

			// Only a heading change can close a subtotal group; processHeadingTupleBreak works out
			// which levels actually broke.
			if (tupleChanged(lastTuple, tuple))
				processHeadingTupleBreak(lastTuple, tuple);

			lastTuple = tuple;
		}
		
		// A null tuple closes every subtotal level for the last group, since no later column will
		// trigger its break.
		processHeadingTupleBreak(lastTuple, null);
	}

	private void processHeadingTupleBreak(String[] lastTuple, String[] tuple) throws QueryException
	{
		// Levels are visited in reverse list order, so when the list holds outer levels first, the
		// inner group is created before the enclosing one. Example: lastTuple [East, Shoes], tuple
		// [West, Shoes], levels [0, 1]: both levels break, giving the key East,Shoes and then
		// East.
		for (int i = fSubtotalFields.size() - 1; i >= 0; i--)
		{
			int level = fSubtotalFields.get(i);

			if ((tuple == null) || breakLevel(lastTuple, tuple, level))
			{
				// The key is the CSV of the first level+1 headings of the group that just ended;
				// the calculation and insertion passes rebuild the same expression, so all three
				// must agree.
				String key = StringUtil.joinCSV(lastTuple, level + 1);
				FieldDescriptor[] subtotalColumnGroup = createSubtotalColumnGroup(key, lastTuple, level);
				// Totals and counts are sized [columns in group][rows]; a cell stays null until
				// something is accumulated into it.
				fRowTotals.put(key, new BigDecimal[subtotalColumnGroup.length][fRows.size()]);
				fRowCounts.put(key, new BigDecimal[subtotalColumnGroup.length][fRows.size()]);
				fSubtotalColumns.put(key, subtotalColumnGroup);
			}
		}
	}

	private FieldDescriptor[] createSubtotalColumnGroup(String key, String[] headings, int subtotalFieldIndex) throws QueryException
	{
		fColumnSubtotalCount++;
		// When the values field lies deeper than this subtotal level, one group spans several
		// value fields and gets a column per field; otherwise the group has a single column.
		// Example: valuesFieldPositionInArea() of 1, subtotal level 0 and two value fields give
		// columns ds_stN_0 and ds_stN_1.
		boolean after = valuesFieldPositionInArea() > subtotalFieldIndex;
		int subtotalGroupSize = after ? fValueAreaSize : 1;

		FieldDescriptor[] subtotalColumns = new FieldDescriptor[subtotalGroupSize];
		Row[] subtotalTupleRows = new Row[subtotalGroupSize];

		boolean multipleTotals = subtotalGroupSize > 1;

		int columnAreaSize = fColumnAreaSize;
		boolean valuesInColumns = false;
		// With several value fields shown in columns, the values field adds one heading level, so
		// the tuple grows by one and that level shows the current value label.
		if ((fValuesFieldInRowArea == false) && (fValueAreaSize > 1))
		{
			columnAreaSize++;
			valuesInColumns = true;
		}

		for (int i = 0; i < subtotalGroupSize; i++)
		{
			String name = "ds_st" + fColumnSubtotalCount + "_" + i;
			String label = "Total";
			String valueFieldLabel = null;
			IRow valueField;

			if (multipleTotals)
			{
				valueField = getValueField(i);
				valueFieldLabel = valueField.getValue("label");

				// columnAreaSize - 1 is the last heading level, which is shown as the column label
				// rather than in the heading tuple, so a values field at that level makes the
				// value label the column label.
				if ((columnAreaSize - 1) == fValuesFieldPosition)
					label = valueFieldLabel; // e.g., Total of Sales
			}
			else if (valuesInColumns)
			{
				// A single-column group with values in columns lies at or below the values level,
				// so its value field is read from the group's own headings.
				valueFieldLabel = headings[fValuesFieldPosition]; // e.g., Sales
				valueField = getValueField(valueFieldLabel);
			}
			else
			{
				valueField = getValueField(0);
				valueFieldLabel = valueField.getValue("label");
			}

			subtotalColumns[i] = createFieldDescriptor(name, label, valueField, valueFieldLabel, "subtotal_column", subtotalFieldIndex);

			TableDescriptor tupleTd = fTransform.getColumnAreaTableDescriptor();
			Row tuple = new Row(tupleTd);
			// Levels up to the subtotal level repeat the group's headings, deeper levels are
			// blank, and the values level shows the value label; for example level 0 of [East,
			// Shoes] fills East and leaves the next level blank.
			for (int t = 0; t < columnAreaSize - 1; t++)
			{
				label = " ";
				if (t <= subtotalFieldIndex)
					label = headings[t];
				if ((t == fValuesFieldPosition) && valuesInColumns)
					label = valueFieldLabel;

				String colName = tupleTd.getFieldName(t);
				tuple.setValue(colName, label); 
				tuple.setFormatter(colName, new NoChangeFormatter());
			}
			// ds_name carries the generated column name, so the heading row can be paired with the
			// descriptor of the same name.
			tuple.setValue("ds_name", name);

			// The heading row is registered here; insertSubtotalColumns later places the same Row
			// objects at their final positions through fSubtotalHeadingRows.
			fTransform.addColumnTuple(tuple);

			subtotalTupleRows[i] = tuple;

			fSubtotalHeadingRows.put(key, subtotalTupleRows);
		}

		return subtotalColumns;
	}
	
	private void calculateRowGrandTotals() throws QueryException
	{
		// Value fields are taken in pivot order, so fValueFieldIndex lines up with
		// getValueField(i) and with fGrandTotalColumns.
		fValueFieldIndex = 0;

		for (int i=0; i < fPivotFields.size(); i++)
		{
			IRow pivotField = fPivotFields.getRow(i);
			String pivotFieldId = pivotField.getValue("ds_id");
			String area = pivotField.getValue("area");
			
			if (area.equals("value"))
			{
				// fValueAggregate is shared state, so it is set to this field's aggregate before
				// the field's cells are processed.
				fValueAggregate = getPivotFieldAggregateForTotal(pivotField);
				
				for (int x=0; x < fRows.size(); x++)
					processRow("X", x, pivotField, pivotFieldId, fValueFieldIndex);

				// The index moves to the next grand-total column only when value fields have
				// separate columns; with values in the row area every field accumulates into slot
				// 0.
				if (fValuesFieldInRowArea == false)
					fValueFieldIndex++;
			}
		}
	}

	private void putTotalsInTotalColumns(String key, FieldDescriptor[] totalColumns, IRow pivotField, String pivotFieldId) throws QueryException
	{
		for (int x=0; x < fRows.size(); x++)
		{
			Row row = (Row)fRows.getRow(x);

			for (int i = 0; i < totalColumns.length; i++)
			{
				// With several value fields in columns, a per-field call fills only the column
				// whose id equals that field, so another field's flush never rewrites or
				// re-averages it.
				if ((fValuesFieldInRowArea == false) && (fValueAreaSize > 1))
				{
					if (pivotFieldId != null)
					{
						if (totalColumns[i].getId().equals(pivotFieldId) == false)
							continue;
					}
				}

				// With values in the row area, each row belongs to the value field named in its
				// ds_values cell; rows of other fields are skipped, and the aggregate comes from
				// the row's own field.
				if (fValuesFieldInRowArea && (fValueAreaSize > 1)) // Values field is in the row area, pivot field value differs per row
				{
					String label = row.getValue("ds_values");
					IRow valueField = getValueField(label);
					
					if (pivotFieldId != null)
					{
						if (valueField.getUniqueId().equals(pivotFieldId) == false)
							continue;
					}
					
					fValueAggregate = getPivotFieldAggregateForTotal(valueField);
				}
				else if (pivotField != null) // Values are not in the row or column area, or are in the column area but not for the current column	
					fValueAggregate = getPivotFieldAggregateForTotal(pivotField);
				else	{
					// Grand-total call with no pivot field: column i takes the aggregate of the
					// i-th value field.
					fValueAggregate = getPivotFieldAggregateForTotal(getValueField(i));
				}

				String colName = totalColumns[i].getName();

				// A null total means nothing was accumulated for this cell, and the row keeps its
				// existing value.
				if (fRowTotals.get(key)[i][x] != null)
				{
					// Averages are held as sums with a separate count and divided here to 6
					// decimal places, rounding half up; for example, 10 over a count of 4 gives
					// 2.500000. A zero or missing count leaves the sum as it is, and the quotient
					// replaces the sum in the array.
					if (AggregateFunction.isTypeOfAverage(fValueAggregate) && (fRowCounts.get(key)[i][x] != null) && (fRowCounts.get(key)[i][x].compareTo(BigDecimal.ZERO) != 0))
					{
						BigDecimal count = fRowCounts.get(key)[i][x];
						BigDecimal value = fRowTotals.get(key)[i][x];
						fRowTotals.get(key)[i][x] = value.divide(count, 6, RoundingMode.HALF_UP);
					}

					// Validation is turned off because, when this runs from calculateRowSubtotals,
					// the subtotal columns are not yet in fTable.
					row.setFieldNameValidation(false);
					row.setValue(colName, fRowTotals.get(key)[i][x].toPlainString());
				}
			}
		}
	}
	
	private void processRow(String key, int x, IRow pivotField, String fieldId, int valueFieldIndex) throws QueryException
	{
		// Rows that nonMatchingRow rejects for this pivot field add nothing to the total.
		if (nonMatchingRow(x, pivotField))
			return;

		for (int y=0; y < fColumns.size(); y++)
		{
			// Columns flagged by isCalculatedColumn are not accumulated.
			if (isCalculatedColumn(y)) continue;
			processCell(key, x, y, fieldId, valueFieldIndex);
		}
	}

	private void processColumn(String key, int y, IRow pivotField, String fieldId, int valueFieldIndex) throws QueryException
	{
		// Column-wise counterpart of processRow, used for subtotals, where each column adds to one
		// key per subtotal level across all matching rows.
		for (int x=0; x < fRows.size(); x++)
		{
			if (nonMatchingRow(x, pivotField)) continue;
			if (isCalculatedColumn(y)) continue;
			processCell(key, x, y, fieldId, valueFieldIndex);
		}
	}
	
	private IRow getValueField(int index) throws QueryException
	{
		// position counts only value-area fields, so index is the zero-based rank among value
		// fields in pivot order; an index past the last one throws.
		int position = 0;
		
		for (int i=0; i < fPivotFields.size(); i++)
		{
			IRow field = fPivotFields.getRow(i);
			
			if (field.getValue("area").equals("value"))
			{
				if (index == position)
					return field;
				position++;
			}
		}
		
		throw new QueryException("Pivot value field " + index + " not found");
	}

	private IRow getValueField(String label) throws QueryException
	{
		// Returns the first value-area field with exactly this label, so value fields that share a
		// label resolve to the first one.
		for (int i=0; i < fPivotFields.size(); i++)
		{
			IRow field = fPivotFields.getRow(i);
			
			if ((field.getValue("area").equals("value")) &&
			     field.getValue("label").equals(label))
				return field;
		}
		
		throw new QueryException("Pivot value field " + label + " not found");
	}
	
	private boolean hasRowGrandTotals() throws QueryException
	{
		// With no column area there is no grand-total column; otherwise the pivot query's setting
		// decides.
		if (fColumnAreaSize == 0)
			return false;
		
		return fPivotQuery.hasRowGrandTotals();
	}

	// -------------------------------------------------------------------------------
	// Insert Subtotal Columns
	// -------------------------------------------------------------------------------

	private boolean breakLevel(String[] lastTuple, String[] tuple, int level)
	{
		// A break at level n means that some heading from 0 to n differs, so a change at an outer
		// level also breaks every deeper level; lastTuple must not be null here.
		for (int i=0; i <= level; i++)
		{
			if (lastTuple[i].equals(tuple[i]) == false)
				return true;
		}

		return false;
	}

	private void applyRowFormatters(String key, FieldDescriptor[] fields)
	{
		// Formatter arrays are indexed [column in group][row]; a null entry leaves that row's
		// formatter for the column unchanged.
		for (int i=0; i < fields.length; i++)
		{
			for (int x=0; x < fRows.size(); x++)
			{
				Row row = (Row)fRows.getRow(x);
				String colName = fields[i].getName();

				if (fRowTotalFormatters.get(key)[i][x] != null)
					row.setFormatter(colName, fRowTotalFormatters.get(key)[i][x]);
			}
		}
	}

	private void applyTotalColumnTypes(String key, FieldDescriptor[] fields)
	{
		// Each row's recorded type is applied in turn, so the column ends up with the type of the
		// last row that has one.
		for (int i=0; i < fields.length; i++)
		{
			for (int x=0; x < fRows.size(); x++)
				if (fRowTotalTypes.get(key)[i][x] != null)
					fields[i].setType(fRowTotalTypes.get(key)[i][x]);
		}
	}
	
	private void calculateRowSubtotals() throws QueryException
	{
		// Mirrors calculateRowGrandTotals: one pass per value field in pivot order, advancing the
		// column slot only when values are not in the row area.
		fValueFieldIndex = 0;

		for (int i=0; i < fPivotFields.size(); i++)
		{
			IRow pivotField = fPivotFields.getRow(i);
			String area = pivotField.getValue("area");

			if (area.equals("value"))
			{
				String pivotFieldId = pivotField.getValue("ds_id");

				processValueFieldForRowSubtotals(pivotField, pivotFieldId);
				
				if (fValuesFieldInRowArea == false)
					fValueFieldIndex++;
			}
		}
	}



	private void processValueFieldForRowSubtotals(IRow pivotField, String pivotFieldId) throws QueryException
	{
		// One left-to-right scan per value field: each column is accumulated into every subtotal
		// key it belongs to, and at each heading break the finished group's totals for this field
		// are written into its columns.
		String[] lastTuple = null;

		int colCount = fColumns.size();
		for (int y=0; y < colCount; y++)
		{
			if (rowAreaColumn(y)) continue;

			String[] tuple = getHeadingsTuple(y);

			if (tupleChanged(lastTuple, tuple))
			{
				// Only the levels that broke are flushed, using the previous tuple's key because
				// that group has just ended.
				for (int i = fSubtotalFields.size() - 1; i >= 0; i--)
				{
					int level = fSubtotalFields.get(i);

					if (breakLevel(lastTuple, tuple, level))
					{
						String key = StringUtil.joinCSV(lastTuple, level + 1);

						putTotalsInTotalColumns(key, fSubtotalColumns.get(key), pivotField, pivotFieldId);
					}
				}
			}

			lastTuple = tuple;

			// A column belongs to one group per subtotal level, keyed by its own headings.
			for (int i = fSubtotalFields.size() - 1; i >= 0; i--)
			{
				int level = fSubtotalFields.get(i);

				String key = StringUtil.joinCSV(tuple, level + 1);
				boolean after = valuesFieldPositionInArea() > level;
				// Groups with a column per value field use this field's slot; single-column groups
				// always use slot 0.
				int valueFieldIndex = after ? fValueFieldIndex : 0;

				// Formatter and type arrays are created the first time a key is seen, sized
				// [fValueAreaSize][rows].
				if (fRowTotalFormatters.get(key) == null)
					fRowTotalFormatters.put(key, new Formatter[fValueAreaSize][fRows.size()]);
				if (fRowTotalTypes.get(key) == null)
					fRowTotalTypes.put(key, new String[fValueAreaSize][fRows.size()]);

				fValueAggregate = getPivotFieldAggregateForTotal(pivotField);

				processColumn(key, y, pivotField, pivotFieldId, valueFieldIndex);
			}
		}

		// The last group never meets a break inside the loop, so every level is flushed for it
		// here.
		for (int i = fSubtotalFields.size() - 1; i >= 0; i--)
		{
			int level = fSubtotalFields.get(i);

			String key = StringUtil.joinCSV(lastTuple, level + 1);

			putTotalsInTotalColumns(key, fSubtotalColumns.get(key), pivotField, pivotFieldId);
		}
	}

	private void createGrandTotalColumns() throws QueryException
	{
		// A single grand-total column, unless several value fields are shown in columns; then each
		// field gets its own column and the values field adds a heading level.
		int grandTotals = 1;
		
		boolean multipleTotals = false;
		
		int columnAreaSize = fColumnAreaSize;
		if ((fValuesFieldInRowArea == false) && (fValueAreaSize > 1))
		{
			grandTotals = fValueAreaSize;
			multipleTotals = true;
			columnAreaSize++;
		}

		fGrandTotalColumns = new FieldDescriptor[grandTotals];
		
		for (int i=0; i < grandTotals; i++)
		{
			String name = "ds_gt" + i; // ds_gt0 
			String label;

			if (multipleTotals)
				label = "Total";
			else
				label = "Grand Total";
			
			String valueFieldLabel = null;
			IRow valueField;

			if (multipleTotals)
			{
				valueField = getValueField(i);
				valueFieldLabel = valueField.getValue("label");

				// As with subtotals, a values field at the last column level turns the value label
				// into the column label.
				if ((columnAreaSize - 1) == fValuesFieldPosition)
					label = valueFieldLabel; // Sales
			}
			else	{
				valueField = getValueField(0);
				valueFieldLabel = valueField.getValue("label");
			}
			
			fGrandTotalColumns[i] = createFieldDescriptor(name, label, valueField, valueFieldLabel, "grand_total_column", -1);
			
			// can have grand total column without tuple
			if (columnAreaSize > 1)
			{
				TableDescriptor tupleTd = fTransform.getColumnAreaTableDescriptor();
				Row tuple = new Row(tupleTd);
	
				// Only the last heading level before the label gets text. With values at position
				// 0 of [Values, Region] and fields Sales and Cost, Sales appears above a column
				// labelled Total; with [Region, Values], Total appears above a column labelled
				// Sales. With a single total column, every heading is blank under the label Grand
				// Total.
				String secondHeadingLabel = "Total";
	
				if (multipleTotals && ((columnAreaSize - 1) > fValuesFieldPosition))
					secondHeadingLabel = valueFieldLabel;
	
				for (int t=0; t < columnAreaSize - 1; t++)
				{
					label = " ";
					
					if (multipleTotals)
					{
						if (t == (columnAreaSize - 2))
							label = secondHeadingLabel;
					}
					
					String colName = tupleTd.getFieldName(t);
					tuple.setValue(colName, label);
					tuple.setFormatter(colName, new NoChangeFormatter());
				}
	
				tuple.setValue("ds_name", name);
	
				fTransform.addColumnTuple(tuple);
			}
		}
		
		// Totals and counts get one slot per grand-total column, while formatters and types are
		// sized by fValueAreaSize.
		fRowTotals.put("X", new BigDecimal[grandTotals][fRows.size()]);
		fRowCounts.put("X", new BigDecimal[grandTotals][fRows.size()]);
		
		fRowTotalFormatters.put("X", new Formatter[fValueAreaSize][fRows.size()]);
		fRowTotalTypes.put("X", new String[fValueAreaSize][fRows.size()]);
	}
	
	private void appendGrandTotalColumns()
	{
		// Added at the end of fTable, after any subtotal columns inserted earlier in process().
		for (int i=0; i < fGrandTotalColumns.length; i++)
			fTable.addField(fGrandTotalColumns[i]);
	}

	private void insertSubtotalColumns() throws QueryException
	{
		// Repeats the heading scan of the calculation pass, this time inserting each finished
		// group's heading rows and fields just before the first column of the next group.
		String[] lastTuple = null;

		int colCount = fColumns.size();
		for (int y=0; y < colCount; y++)
		{
			if (rowAreaColumn(y)) continue;

			String[] tuple = getHeadingsTuple(y);

			if (tupleChanged(lastTuple, tuple))
			{
				for (int i = fSubtotalFields.size() - 1; i >= 0; i--)
				{
					int level = fSubtotalFields.get(i);

					if (breakLevel(lastTuple, tuple, level))
					{
						String key = StringUtil.joinCSV(lastTuple, level + 1);
						Row[] subtotalRowGroup = fSubtotalHeadingRows.get(key); // [ row1, row2 ]
						FieldDescriptor[] subtotalColumns = fSubtotalColumns.get(key); // [ fld1, fld2 ]
						insertColumnTuple(subtotalRowGroup, y);
						insertFieldsInTableDescriptor(subtotalColumns, y);

						// The inserted columns push the current column to y + length, so y moves
						// onto it and colCount grows to keep the loop bound. Example: for
						// East/Shoes, East/Hats, West/Shoes with a level 0 subtotal, the East
						// group goes in at 2, y becomes 3, and the West group is appended at 4
						// after the loop.
						y += subtotalRowGroup.length; // skip over the inserted fields
						colCount += subtotalRowGroup.length;
					}
				}
			}

			lastTuple = tuple;
		}

		// The final groups have no following column, so each is placed at the end, after the one
		// before it.
		for (int i = fSubtotalFields.size() - 1; i >= 0; i--)
		{
			int level = fSubtotalFields.get(i);

			String key = StringUtil.joinCSV(lastTuple, level + 1);
			Row[] subtotalRowGroup = fSubtotalHeadingRows.get(key);
			FieldDescriptor[] subtotalColumns = fSubtotalColumns.get(key);
			insertColumnTuple(subtotalRowGroup, colCount);
			insertFieldsInTableDescriptor(subtotalColumns, colCount);
			colCount += subtotalRowGroup.length;
		}
	}

	private void insertColumnTuple(Row[] tuples, int y)
	{
		for (int i=0; i < tuples.length; i++)
			fTransform.insertColumnTuple(tuples[i], y + i);
	}

	private void insertFieldsInTableDescriptor(FieldDescriptor[] fields, int y)
	{
		for (int i=0; i < fields.length; i++)
			fTable.insertField(fields[i], y + i);
	}

	private FieldDescriptor createFieldDescriptor(String name, String label, IRow valueField, String valueFieldLabel, String columnMetaData, int subtotalFieldIndex) throws QueryException
	{
		FieldDescriptor field = new FieldDescriptor();

		field.setTable(fTable);
		field.setName(name);
		field.setLabel(label);
		// The column id is the value field's unique id; putTotalsInTotalColumns and
		// calculatedValueTotals match columns to value fields through it.
		field.setId(valueField.getUniqueId());

		try
		{
			// findColumnWithValueLabel searches the label metadata; the marker key records whether
			// the column is a subtotal or grand-total column.
			field.putAttachedMetaData("label", valueFieldLabel);
			field.putAttachedMetaData(columnMetaData, "true");
			field.putAttachedMetaData("area", "column");
			
			// Grand-total columns pass -1 and get no subtotal metadata.
			if (subtotalFieldIndex >= 0)
			{
				field.putAttachedMetaData("subtotal_field_id", getSubtotalFieldId(subtotalFieldIndex));
				field.putAttachedMetaData("subtotal_field_index", String.valueOf(subtotalFieldIndex));
			}
		}
		catch (DataServerException e)
		{
			throw new QueryException(e);
		}

		return field;
	}
	
	// This method is called on the row-totals object of a pivot query
	// where the calculated value must be added.  The row totals 
	// from the source pivot query are passed in as the third parameter.
	// The calculator passed in has a map containing the source pivot 
	// field and a method for generating the calculated value.
	
	public void calculatedValueTotals(String calculatedValueId, Calculator calculator, PivotQueryRowTotals sourceRowTotals) throws QueryException
	{
		if ((fRowSubtotals == false) && (fRowGrandTotals == false))
			return;
		
		IRow calculatedValue = fView.getPivot().getPivotRowById(calculatedValueId);
		
		// Only calculated values with an empty calculation_total are filled here.
		if (StringUtil.empty(calculatedValue.getValue("calculation_total")) == false)
			return;

		for (int y=0; y < fColumns.size(); y++)
		{
			FieldDescriptor field = fColumns.get(y);
			
			if (rowAreaColumn(y))
				continue;
			
			if (isTotalsColumn(field) == false)
				continue;

			if (nonMatchingColumn(y, calculatedValueId)) 
				continue;

			// Grand-total columns use key X; subtotal columns rebuild their key from their own
			// headings up to the subtotal level, matching the keys made in createSubtotalColumns.
			String key = "X";
			
			boolean valuesIncludedInKey = false;
			
			if (isSubtotalsColumn(field))
			{
				String[] tuple = getHeadingsTuple(y);

				int level = subtotalColumnIndex(field);

				key = StringUtil.joinCSV(tuple, level + 1);
					
				boolean after = valuesFieldPositionInArea() > level;
				// True when several value fields are in columns and the values level lies within
				// the key's headings, so the key already holds a value label that locateValue
				// replaces instead of inserting one.
				valuesIncludedInKey = (fValueAreaSize > 1) && (fValuesFieldInRowArea == false) && (after == false); 
			}

			for (int x=0; x < fRows.size(); x++)
			{
				IRow row = fRows.getRow(x);
				
				if (nonMatchingRow(x, calculatedValue))
					continue;
				
				String[] rowAreaTuple = getRowTuple(row, fRowAreaSize);
				// With several value fields in the row area, the row tuple already holds a value
				// label, which locateValue replaces.
				boolean valuesIncludedInRowAreaTuple = (fValueAreaSize > 1) && fValuesFieldInRowArea;

				// The result is read from the source instance's rows, so the source must already
				// hold its totals.
				String calculatedValueTotal = sourceRowTotals.calculatedValueTotal(calculator, key, rowAreaTuple, valuesIncludedInKey, valuesIncludedInRowAreaTuple);

				// With values in columns, only the column of the calculated value takes the
				// result; with values in the row area, every matching total column does.
				if (fValuesFieldInRowArea || (field.getId().equals(calculatedValueId)))
					row.setValue(field.getName(), calculatedValueTotal);
			}
		}
	}

	private String calculatedValueTotal(Calculator calculator, String key, String[] rowAreaTuple, boolean valuesIncludedInKey, boolean valuesIncludedInRowAreaTuple) throws QueryException
	{
		// The row-area index is built on the first call and reused by later ones.
		indexRowsByRowArea();
		
		// iterate over the source pivot fields and find their totals
		// by looking up the row given the rowAreaTuple
		// and then look up the row using a headingTuple
		
		StringHashMap map = calculator.getValues();
		
		Set<String> pivotFieldIds = map.keySet();
		
		// Each pivot field id in the calculator's map gets that field's total for the same heading
		// key and row-area tuple before calculate() runs.
		for (String pivotFieldId: pivotFieldIds)
		{
			String value = locateValue(key, rowAreaTuple, pivotFieldId, valuesIncludedInKey, valuesIncludedInRowAreaTuple);
			map.put(pivotFieldId, value);
		}
		
		calculator.setValues(map);
		
		return calculator.calculate();
	}

	private String locateValue(String key, String[] rowAreaTuple, String pivotFieldId, boolean valuesIncludedInKey, boolean valuesIncludedInRowAreaTuple) throws QueryException
	{
		String valueLabel = fView.getPivot().getPivotRowById(pivotFieldId).getValue("label");
		// Splitting "X" gives a one-element tuple; the grand-total branch never uses the level
		// derived from it.
		boolean grandTotal = key.equals("X");
		String[] headingTuple = StringUtil.splitCSV(key);
		int level = headingTuple.length - 1;
		boolean after = valuesFieldPositionInArea() > level;
		
		FieldDescriptor[] colGroup = grandTotal ? fGrandTotalColumns : fSubtotalColumns.get(key);
		FieldDescriptor column = null;
		
		if ((fValueAreaSize > 1) && (fValuesFieldInRowArea == false))
		{
			// When the group has a column per value field, or for grand totals, the column is
			// found by its value label.
			if (after || grandTotal)
				column = findColumnWithValueLabel(colGroup, valueLabel);
			else	{
				// Need to create heading tuple, including value field, to look up the column, and then reset the key
				
				int position = valuesFieldPositionInArea();

				// Otherwise each value field has its own single-column group, whose key holds the
				// value label at the values position. For example, key East with values position 0
				// and label Sales becomes Sales,East, and a key that already holds a value label
				// has it overwritten.
				if (valuesIncludedInKey)
					headingTuple[position] = valueLabel;
				else
					headingTuple = StringUtil.arrayInsert(headingTuple, position, valueLabel);

				key = StringUtil.joinCSV(headingTuple);
				
				colGroup = fSubtotalColumns.get(key);

				column = colGroup[0];
			}
		}
		else
			column = colGroup[0];
			
		// The row-area tuple is adjusted the same way, so it points at the source row for this
		// value field.
		if ((fValueAreaSize > 1) && fValuesFieldInRowArea)
		{
			int position = getValuesPositionInRowArea();
			
			if (valuesIncludedInRowAreaTuple)
				rowAreaTuple[position] = valueLabel;
			else	{
				rowAreaTuple = StringUtil.arrayInsert(rowAreaTuple, position, valueLabel);
				
				// After a value label is inserted, a leading Grand Total heading is looked up as
				// Total.
				if (rowAreaTuple[0].equals("Grand Total"))
					rowAreaTuple[0] = "Total";
			}
		}
		
		IRow row = findRowByRowAreaTuple(rowAreaTuple);
		String fieldName = column.getName();
		return row.getValue(fieldName);
	}

	private IRow findRowByRowAreaTuple(String[] rowAreaTuple) throws QueryException
	{
		String key = StringUtil.joinCSV(rowAreaTuple);
		// A row-area tuple with no matching row is an error, not an empty total.
		IRow row = fRowAreaMap.get(key);

		if (row == null)
			throw new QueryException("Couldn't find row with row-area tuple of "+key);

		return row;
	}

	private int getValuesPositionInRowArea() throws QueryException
	{
		RowSet rows = fView.getPivot().getAggregateRowsForArea("row");
		
		// Returns the index of the first row-area entry of type values.
		for (int position = 0; position < rows.size(); position++)
			if (rows.getRow(position).getValue("type").equals("values"))
				return position;
		
		throw new QueryException("Couldn't find Values in the row area");
	}

	private FieldDescriptor findColumnWithValueLabel(FieldDescriptor[] colGroup, String valueLabel) throws QueryException
	{
		// Matches on the label metadata set by createFieldDescriptor; the first match wins.
		for (FieldDescriptor field: colGroup)
			if (field.getAttachedMetaData("label").equals(valueLabel))
				return field;
		
		throw new QueryException("Could not find pivot column with label: \"" + valueLabel + "\"");
	}

	private void indexRowsByRowArea() throws QueryException
	{
		if (fRowAreaMap != null)
			return;
		
		fRowAreaMap = new RowMap();

		for (int x=0; x < fRows.size(); x++)
		{
			IRow row = fRows.getRow(x);

			String[] rowAreaTuple = getRowTuple(row, fRowAreaSize);
			String key = StringUtil.joinCSV(rowAreaTuple);
			
			// Two rows with the same row-area tuple could not be told apart, so a duplicate stops
			// indexing with an exception.
			if (fRowAreaMap.get(key) != null) 
				throw new QueryException("Duplicate row-area tuple: " + key);
					
			fRowAreaMap.put(key, row);
		}
	}
}
