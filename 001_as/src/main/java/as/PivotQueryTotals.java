package as;

import ds.AggregateFunction;
import ds.Formatter;
import ds.IRow;
import ds.QueryException;
import ds.Row;
import ds.RowSet;
import ds.StringArray;
import ds.StringUtil;
import ds.TableDescriptor;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Provides total functionality for pivot queries.
 * 
 * Metadata used from the aggregate rows of the Pivot:
 * 
 * <list attr="aggregate_rows">
 * 	<dict>
 * 		String - "area"  				"row" |  "column"
 *      Boolean - "inner_most"			true of this is the inner-most axis field of row or column area
 * 	</dict>
 *  ...
 * </list>
 */
public abstract class PivotQueryTotals extends PivotPostProcess
{
	/** constant identifying the grand total */
	public static final String GRAND_TOTAL = "Grand Total";

	protected static final String TOTAL = "Total";	// string identifying a total in a row or col heading 
	protected static final String GRAND_TOTAL_KEY = "X";
	
	/** 
	 * flag indicating whether the totals are by columns or not (by rows)
	 */
	protected boolean fByColumns;
	
	/** 
	 * list of positions of fields in the row or column area which have subtotals
	 * Value will be position in row or col (even if part of Values field) */
	protected ArrayList<Integer> fSubtotalFields;
	
	/** list of field ids corresponding to the subtotals */
	protected StringArray fSubtotalFieldIds;
	
	/** 
	 * maps a key to the column totals, indexed by value field index and position
	 */
	protected HashMap<String, BigDecimal[][]> fColumnTotals = new HashMap<String,  BigDecimal[][]>();
	
	/** 
	 * maps a key to the row totals, indexed by value field index and position
	 */
	protected HashMap<String, BigDecimal[][]> fRowTotals = new HashMap<String,  BigDecimal[][]>();

	/** 
	 * count of entries for a columns total (will average this count for Average totals) 
	*/
	protected HashMap<String, BigDecimal[][]> fColumnCounts = new HashMap<String,  BigDecimal[][]>();

	/** 
	 * count of entries for a rows total (will average this count for Average totals)
	*/
	protected HashMap<String, BigDecimal[][]> fRowCounts = new HashMap<String,  BigDecimal[][]>();

	/** 
	 * formatter for the totals for each column.
	 * The first index is the index of the value field 
	 * The second index is the y position in the column/row headings
	 */
	protected HashMap<String, Formatter[][]> fColumnTotalFormatters = new HashMap<String, Formatter[][]>();

	/** 
	 * formatter for the totals for each row
	 */
	protected HashMap<String, Formatter[][]> fRowTotalFormatters = new HashMap<String, Formatter[][]>();

	
	/** 
	 * field type for total field (for numeric vs. date) for each row
	 */
	protected HashMap<String, String[][]> fRowTotalTypes = new HashMap<String, String[][]>();

	
	/** aggregate function */
	protected String fValueAggregate;

	/** the position of the values field in the row area. First position is 0 */
	protected int fValuesFieldPositionInRowArea;

	/** the position of the values field in the column area. First position is 0 */
	protected int fValuesFieldPositionInColumnArea;	
	

	
	public PivotQueryTotals(PivotQueryTransform transform, RowSet rowset, TableDescriptor table, 
			RowSet pivotFields, View pivot, PivotQuery pivotQuery) throws QueryException
	{
		super(transform, rowset, table, pivotFields, pivot, pivotQuery);
	}
	

	/**
	 * Process the cell in a two-dim array of values - adding it to the row or column totals.
	 * 
	 * @param key 
	 * 		mapping key
	 * @param x
	 * 		the row being processed
	 * @param y
	 * 		the column being processed (for values x value combination)
	 * @param fieldId 
	 * 		the field definition id
	 * @param valueFieldIndex 
	 * 		the index of the value field within value fields (if more than 1)
	 */
	protected void processCell(String key, int x, int y, String fieldId, int valueFieldIndex) throws QueryException
	{
		// Row-area columns hold headings, not values.
		if (rowAreaColumn(y))
			return;
		
		// When value fields sit in the column area, only columns that belong to this field id are
		// totaled.
		if (nonMatchingColumn(y, fieldId))
			return;
		
		String colName = fColumns.get(y).getName();
		String type = fColumns.get(y).getType();

		String value = StringUtil.nullToBlank(fRows.getRow(x).getValue(colName));
		
		if (fByColumns)
		{
			addValueToTotal(fColumnTotals.get(key)[valueFieldIndex], fColumnCounts.get(key)[valueFieldIndex], value, x, y, fieldId, valueFieldIndex);
			
			// save formatter if haven't already
			if (fColumnTotalFormatters.get(key)[valueFieldIndex][y] == null)
			{
				fColumnTotalFormatters.get(key)[valueFieldIndex][y] = ((Row) fRows.getRow(x)).getFormatter(colName);
			}
		}
		else
		{
			addValueToTotal(fRowTotals.get(key)[valueFieldIndex], fRowCounts.get(key)[valueFieldIndex], value, x, y, fieldId, valueFieldIndex);  

			// save formatter if haven't already
			if (fRowTotalFormatters.get(key)[valueFieldIndex][x] == null)
			{
				fRowTotalFormatters.get(key)[valueFieldIndex][x] = ((Row) fRows.getRow(x)).getFormatter(colName);
			}
			
			// save type if haven't already, for the total field
			if (fRowTotalTypes.get(key)[valueFieldIndex][x] == null)
			{
				fRowTotalTypes.get(key)[valueFieldIndex][x]= type;
			}

		}
	}

	
	/**
	 * Add the given value to the totals array
	 * @param totals
	 * 		array of the totals
	 * @param counts
	 * 		array of the counts
	 * @param value
	 * 		the value to add
	 * @param x
	 * 		the row being processed
	 * @param y
	 * 		the column being processed
	 * @param fieldId 
	 * 		the field definition id
	 * @param valueFieldIndex 
	 * 		the list index of the value field
	 * @throws QueryException 
	 */
	private void addValueToTotal(BigDecimal[] totals, BigDecimal[] counts, String value, int x, int y, String fieldId, int valueFieldIndex) throws QueryException
	{
		// Blank cells, including nulls turned blank above, add nothing to a total or a count, and
		// they never reach the BigDecimal parse, which would throw on an empty string.
		if (value.length() == 0)
		{
			return;	// don't do anything for no value
		}
		
		// These results cannot be combined from partial results (a median of medians is not the
		// overall median), so these totals stay null.
		if (fValueAggregate.equals("count distinct values") ||
			fValueAggregate.equals("median") ||
			fValueAggregate.equals("percentile"))
		{
			return;		// these cannot be totaled
		}
		
		BigDecimal d = new BigDecimal(value);
		
		// By columns, each column y keeps its own slot; by rows, each row x does.
		int i = (fByColumns) ? y : x;
		

		// for any type of average, need to multiply value by its count
		if (AggregateFunction.isTypeOfAverage(fValueAggregate))
		{
			String count = getCountForAverageField(x, y, fieldId);
			
			// With no count the value is left out of both the total and the count, so the two stay
			// in step.
			if (count == null)	// not one of wrapped columns
			{
				return;
			}

			BigDecimal c = new BigDecimal(count);
			d = d.multiply(c);
			
			// increment count
			if (counts[i] == null)
			{
				counts[i] = c;
			}
			else
			{
				counts[i] = counts[i].add(c);
			}
		}
		
		
		// for first total, just set to the value
		if (totals[i] == null)
		{
			totals[i] = d;
			return;
		}
		
		if (AggregateFunction.isTypeOfMin(fValueAggregate))
		{
			if (d.compareTo(totals[i]) < 0)	// value smaller than total so far  
			{
				totals[i] = d;
			}
		}
		else if (AggregateFunction.isTypeOfMax(fValueAggregate))
		{
			if (d.compareTo(totals[i]) > 0)	// value larger than total so far  
			{
				totals[i] = d;
			}
		}
		else 
		{
			totals[i] = totals[i].add(d);
		}
	}
		

	
		
	
	/**
	 * Build the list of subtotal fields for the given area
	 * Also sets the fValuesFieldPositionInRowArea or fValuesFieldPositionInColumnArea
	 * for the given area
	 * 
	 * @param area
	 * 		the area - "row" or "column"
	 * @return true if there are any subtotals in the areas, false if not
	 */
	protected boolean makeSubtotalsList(String area) throws QueryException
	{
		// initialize position of values field
		if (area.equals("row"))
		{
			// -1 means no values field position in this area, either because it is absent or
			// because there is only one value field.
			fValuesFieldPositionInRowArea = -1;
		}
		else
		{
			fValuesFieldPositionInColumnArea = -1;
		}
		
		boolean anySubtotals = false;
		
		RowSet rows = fView.getPivot().getAggregateRows();
		
		// Starts at -1 so the first field found in the area gets position 0.
		Integer areaFieldIndex = -1;
				
		for (int i = 0; i < rows.size(); i++)
		{
			Row row = (Row) rows.getRow(i);
			
			if (row.getValue("area").equals(area))
			{
				areaFieldIndex++;
				// A values field takes a position only when there is more than one value field.
				// With a single value field the increment is undone, so the fields after it keep
				// their positions.
				if (row.getValue("type").equals("values"))
				{
					// check if values field only one field in area
					if (fValueAreaSize > 1)		// more than one
					{
						if (area.equals("row"))
							fValuesFieldPositionInRowArea = areaFieldIndex;
						else
							fValuesFieldPositionInColumnArea = areaFieldIndex;
					}
					else
						areaFieldIndex--;
				}
				else 	// not values field
				{
					
					// if axis field is innermost (one next to values field) a subtotal is not needed
					// use metadata "inner_most" in Pivot
					String innerMost = row.getAttachedMetaData("inner_most");
					// Skipped after the increment, so the inner-most field still takes a position
					// but never gets a subtotal.
					if (StringUtil.checkTrue(innerMost))
						continue;
					
					// Positions and ids are appended in pairs, so the same index in both lists
					// refers to the same field. Neither list is created or cleared here.
					if (row.getBooleanValue("subtotal"))
					{
						// does it have subtotal?
						fSubtotalFields.add(areaFieldIndex);
						fSubtotalFieldIds.add(row.getUniqueId());
						anySubtotals = true;
					}
				}
				
			}
		}
		
		return anySubtotals;

	}


	/**
	 * Return the position of the values field in the area.
	 * If totals are by columns, the position in the row area,
	 * otherwise the position in the column area.
	 * @return 
	 * 		the position of the values field in the area
	 */
	protected int valuesFieldPositionInArea()
	{
		if (fByColumns)
		{
			return fValuesFieldPositionInRowArea; 
		}
		return fValuesFieldPositionInColumnArea;
	}

	
	/**
	 * Determine whether this row is a row of interest 
	 * (that is, for the pivot field of the row)
	 * 
	 * @param x
	 * 		the row position
	 * @param pivotField
	 * 		the pivot field associated with this column
	 * @return true if non-matching, false if this is row of interest 
	 */
	protected boolean nonMatchingRow(int x, IRow pivotField) throws QueryException
	{
		IRow row = fRows.getRow(x);
		// Rows are filtered only when value fields are in the row area and there is more than one;
		// the row's "ds_values" must equal the field's label.
		if (fValuesFieldInRowArea && fValueAreaSize > 1 && 
			!row.getValue("ds_values").equals(pivotField.getValue("label")))
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Determine whether this column on y axis is for columns of interest 
	 * (that is, for the pivot field of the column)
	 * 
	 * @param y
	 * 		x-axis position in row
	 * @param pivotFieldId
	 * 		the pivot field associated with this column
	 * @return true if non-matching, false if matching
	 */
	protected boolean nonMatchingColumn(int y, String pivotFieldId)
	{
		if (!fValuesFieldInRowArea && fValueAreaSize > 1 && !getColumnValueFieldId(y).equals(pivotFieldId))
		{
			return true;
		}
		return false;
	}
	
	
	/**
	 * Return the tuple of the row (excluding last row area field) 
	 * 
	 * @param row
	 * 		a row
	 * @return 
	 * 		tuple of the row, not including last row field
	 */
	protected String[] getRowTuple(IRow row) throws QueryException
	{
		int colCount = fRowAreaSize - 1;
		return getRowTuple(row, colCount);

	}

	
	/**
	 * Return the tuple of the row for the given number of columns
	 * 
	 * @param row
	 * 		a row
	 * @param colCount
	 * 		the number of columns
	 * @return 
	 * 		tuple of the row, including number of columns
	 */
	protected String[] getRowTuple(IRow row, int colCount) throws QueryException
	{
		// if values field not in row area or there is only 1 value field, the colCount is correct
		// otherwise, need to add for reference to the values field in row area
		if (fValuesFieldInRowArea && fValueAreaSize > 1)
		{
			colCount++;
		}
		
		String tuple[] = new String[colCount];
		
		for (int i = 0; i < colCount; i++)
		{
			String colName = fColumns.get(i).getName();
			tuple[i] = StringUtil.nullToBlank(row.getFormattedValue(colName));
		}
		
		return tuple;
		
	}

	
	/**
	 * Determine whether this column is in the row area
	 * @param y
	 * 		the index in x-axis direction
	 * @return true if column is in row area
	 */
	protected boolean rowAreaColumn(int y)
	{
		return fColumns.get(y).getAttachedMetaData("area").equals("row");
	}
	
	
	/**
	 * Return the subtotal field id for the given subtotal field index
	 * 
	 * @param subtotalFieldIndex
	 * 		the field index (in row area or column area based on the by columns flag)
	 * @return 
	 * 		field id of the subtotal for this field
	 */
	protected String getSubtotalFieldId(int subtotalFieldIndex) throws QueryException
	{
		for (int i = 0; i < fSubtotalFields.size(); i++)
		{
			// Integer unboxes to int here, so values are compared, not references.
			if (fSubtotalFields.get(i) == subtotalFieldIndex)
			{
				return fSubtotalFieldIds.get(i);
			}
		}
		// Thrown for any position that makeSubtotalsList did not record, such as an inner-most
		// field.
		throw new QueryException("invalid subtotal field index"); 
	}
	
	
	/**
	 * Get the count of entries for this average field at this position
	 * 
	 * @param x
	 * 		x-axis position of value
	 * @param y
	 * 		y-axis position of value
	 * @param fieldId
	 * 		the field id for the field containing the count
	 * @return
	 *    	the count for the entries in this average field at this position
	 */
	private String getCountForAverageField(int x, int y, String fieldId) throws QueryException
	{
		String count = null;
		
		Row row = (Row) fRows.getRow(x);
		
		// if this is by rows and this is total rows, the count is available in metadata
		if (!fByColumns && isTotalsRow(row))
		{
			String colName = fColumns.get(y).getName() + ".COUNT";

			count = row.getAttachedMetaData(colName);
			
			return count;
		}
	
		return getCountForAverageField(row, y, fieldId);
	}
	

	
	/**
	 * Return a tuple array of the headings for a column or row at the given y value 
	 * 
	 * @param y
	 * 		the vertical position in the matrix
	 * @return 
	 * 		a tuple array of the column headings
	 */
	protected String[] getHeadingsTuple(int y) throws QueryException
	{
		// The tuple has one entry per additional column heading row, and all of them are read at
		// position y.
		int tupleSize = fPivotQuery.numberOfAdditionalColumnHeadingRows(fTransform);
		
		String tuple[] = new String[tupleSize];
		
		for (int x = 0; x < tupleSize; x++)
		{
			tuple[x] = fPivotQuery.additionalColumnHeadingLabel(fTransform, x, y);
		}
		return tuple;
	}
	
	
	/**
	 * Return the pivot field aggregate for the given pivot field.
	 * If the pivot fields is calculated with total use the total function
	 * @param pivotField
	 * 		a pivot field
	 * @return 
	 * 		the aggregate function for the pivot field
	 */
	protected String getPivotFieldAggregateForTotal(IRow pivotField) throws QueryException
	{
		// A calculated field uses its "calculation_total" function when one is set; otherwise the
		// plain aggregate is used.
		if (Pivot.isCalculated(pivotField)  &&
			!StringUtil.empty(pivotField.getValue("calculation_total")))	// use total function if exists
		{
			return pivotField.getValue("calculation_total");
		}
		else
		{
			return pivotField.getValue("aggregate");
		}

	}
}
