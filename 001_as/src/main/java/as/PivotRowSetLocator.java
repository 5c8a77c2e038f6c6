package as;

import ds.IConstants;
import ds.QueryException;
import ds.Row;
import ds.RowSet;
import ds.StringUtil;

import org.json.JSONArray;
import org.json.JSONException;

/*
 * Locate a pivot rowset row and column for a given set of row and column values
 */
public class PivotRowSetLocator implements IAppConstants, IConstants {
	private RowSet fRowSet;
	private PivotQueryColumnArray fColumns;
	private JSONArray fAdditionalColumnHeadings;
	private Value fLocatedValue;
	private PivotColumn fLocatedColumn;
	private Row fLocatedRow;
	
	public PivotRowSetLocator(RowSet rowset, PivotQueryColumnArray columns, JSONArray additionalColumnHeadings) {
		fRowSet = rowset;
		fColumns = columns;
		fAdditionalColumnHeadings = additionalColumnHeadings;
	}
	
	/**
	 * Finds the row first, then the column. A failure on the column still leaves fLocatedRow set,
	 * and the getters keep results from an earlier call.
	 */
	public boolean locate(String[] rowValues, String[] columnValues) throws QueryException, JSONException {
		fLocatedRow = findRow(fRowSet, fColumns, rowValues);
		if (fLocatedRow == null)
			return false;
		fLocatedColumn = findColumn(fRowSet, fColumns, fAdditionalColumnHeadings, columnValues);
		if (fLocatedColumn == null)
			return false;
		// Missing values come back blank, never null.
		String value = getValueFromRow(fLocatedRow, fLocatedColumn.getField());
		fLocatedValue = new Value();
		fLocatedValue.setFormattedValue(getFormattedValueFromRow(fLocatedRow, fLocatedColumn.getField()));
		fLocatedValue.setUnformattedValue(value);
		fLocatedValue.setType(fLocatedColumn.getType());
		// Percent columns are typed as decimal
		if (fLocatedColumn.isPercent())
			fLocatedValue.setType("decimal");
		return true;
	}
	
	public Value getLocatedValue() {
		return fLocatedValue;
	}
	
	public PivotColumn getLocatedColumn() {
		return fLocatedColumn;
	}
	
	public Row getLocatedRow() {
		return fLocatedRow;
	}
	/*
	 * Find the row in the rowset that matches the set of row values
	 */
	private Row findRow(RowSet rowset, PivotQueryColumnArray columns, String[] rowValues) throws JSONException, QueryException {
		for (int i = 0; i < rowset.size(); i++) {
			Row row = (Row) rowset.getRow(i);
			// An empty rowValues array matches the first row.
			if (rowValues.length == 0 || matchRow(row, rowValues, columns))
				return row;
		}
		return null;
	}
	/*
	 * Match a row's formatted row values with the caller provided values
	 */
	private boolean matchRow(Row row, String[] rowValues, PivotQueryColumnArray columns) throws QueryException {
		// Checked only when a row is tested, so an empty rowset never throws.
		if (columns.size() < rowValues.length)
			throw new QueryException("The number of row values, (" + rowValues.length + "), exceeds " +
					"the number of columns in the pivot, (" + columns.size() + ")");
		for (int i = 0; i < rowValues.length; i++) {
			// Row value i is compared with the formatted value of column i, exactly and
			// case-sensitively, so the row-area columns must come first.
			if (!row.getFormattedValue(columns.get(i).getField()).equals(rowValues[i]))
					return false;
		}
		return true;
	}
	/*
	 * Find a column that matches the column labels defined by the caller. The last column value is
	 * matched against the column label, the other column values against the additional column headings.
	 */
	private PivotColumn findColumn(RowSet rowset, PivotQueryColumnArray columns, JSONArray additionalColumnHeadings, String[] columnValues) throws QueryException, JSONException {
		// With no column values, the first column outside the row area matches.
		String lastColumnValue = columnValues.length > 0 ? columnValues[columnValues.length - 1] : null;
		for (int i = 0; i < columns.size(); i++) {
			PivotColumn column = columns.get(i);
			// Non row areas only
			if (!column.getArea().equals("row")) {
				// Match the last column value (could be the only column value if no additional column values exist)
				if (lastColumnValue == null || column.getColumnLabel().equals(lastColumnValue)) {
					// Match the additional column headings with the other caller provided column values
					if (columnValues.length <= 1 || matchHeadings(additionalColumnHeadings, i, columnValues))
						return column;
				}
			}
		}
		return null;
	}
	/*
	 * Match the additional column headings for a pivot column
	 */
	private boolean matchHeadings(JSONArray additionalColumnHeadings, int index, String[] colValues) throws JSONException, QueryException {
		// Needs exactly one heading level for each column value but the last; any other count
		// throws.
		if (additionalColumnHeadings.length() != colValues.length - 1)
			throw new QueryException("Could not locate a pivot cell with the following column headings: " +
					StringUtil.joinCSV(colValues) + ". Please check the input view, perhaps it was modified", null);
		for (int i = 0; i < colValues.length - 1; i++) {
			JSONArray cols = additionalColumnHeadings.getJSONArray(i);
			// index is the column's position in the full column list, row columns included, so
			// each heading level must line up with it.
			if (!cols.getJSONObject(index).getString("_label").equals(colValues[i]))
				return false;
		}
		return true;
	}
	
	private String getValueFromRow(Row row, String columnName) throws QueryException {
		String value = row.getValue(columnName);
		return StringUtil.nullToBlank(value);
	}
	
	private String getFormattedValueFromRow(Row row, String columnName) throws QueryException {
		String value = row.getFormattedValue(columnName);
		return StringUtil.nullToBlank(value);
	}
}
