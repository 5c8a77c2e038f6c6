package as;

import ds.IConstants;
import ds.StringUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implement PivotColumn.format.doNotRepeat
 * A do-not-repeat column is one in which the formatted values are set to blank.
 * The column and the broader columns are retained as a grouping function. Those broader columns
 * may be do-not-repeat columns in their own right.
 * The original values of suppressed cells are saved under the field name plus "_unformatted".
 */
public class PivotLiveDataFormatRepeatedLabels implements IConstants, IAppConstants {
	private JSONArray fTableColumns;
	private JSONArray fTableData;
	/**
	 * Indexed by column, and sized to the number of table columns.
	 */
	private boolean[] fDoNotRepeat;
	private boolean fAnyDoNotRepeat;
	//the number of columns at the left to go through that might have a do not repeat
	private int fLevels;
	private String[] fPreviousValues;
	private String[] fThisRowValues;
	private static final String DO_NOT_REPEAT = "doNotRepeat";

	public PivotLiveDataFormatRepeatedLabels(JSONArray tableColumns, JSONArray tableData) throws JSONException {
		fTableColumns = tableColumns;
		fTableData = tableData;
		fDoNotRepeat = new boolean[tableColumns.length()];
		preProcess();
	}

	private void preProcess() throws JSONException {
		for (int col = 0; col < fTableColumns.length(); col++){
			JSONObject column = fTableColumns.getJSONObject(col);
			if (column.has("format")){
				JSONObject format = column.getJSONObject("format");
				if (format.has(DO_NOT_REPEAT) && format.getBoolean(DO_NOT_REPEAT)){
					fAnyDoNotRepeat = true;
					fDoNotRepeat[col] = true;
					//process all columns to the left of this one
					fLevels = col + 1;
				}
			}
		}
	}

	/**
	 * Each row is compared with the previous row's formatted values as they were captured before
	 * any blanking, so suppression never cascades. The scan goes left to right and stops at the
	 * first differing column. A value is therefore suppressed only when every column to its left
	 * also matches.
	 */
	public void process() throws JSONException {
		if (!fAnyDoNotRepeat){
			return; //trivial
		}
		// With fewer than two rows there is nothing to compare. Row 0 is never suppressed.
		if (fTableData.length() < 2){
			return;
		}
		//first row is a special case
		fPreviousValues = getFormattedValues(0);
		for (int row = 1; row < fTableData.length(); row++){
			fThisRowValues = getFormattedValues(row);
			for (int col = 0; col < fLevels; col++){
				String label = getFormattedValue(row, col);
				if (label.equals(fPreviousValues[col])){
					// Grand total rows keep all of their labels.
					if (isGrandTotal(row)){
						break;
					}
					if (fDoNotRepeat[col]){
						boolean subtotal = isSubtotalRow(row);
						// A subtotal row keeps its label when it is the last row, or when the next
						// row's label differs. The last-row check makes the row + 1 lookup below
						// stay in range.
						if (subtotal && isLastRow(row)){
							break;//no more rows
						}
						if (subtotal && !getFormattedValue(row + 1, col).equals(label)){
							break;//the next row is not the same: break
						}
						supressValue(row, col);
					}
				} else {
					break;
				}
			}
			fPreviousValues = fThisRowValues;
		}
	}

	private boolean isSubtotalRow(int row) throws JSONException {
		JSONObject metaData = getRowMetaData(row);
		if (metaData == null) {
			return false;
		}
		return metaData.has("subtotal_row") && StringUtil.checkTrue(metaData.getString("subtotal_row"));
	}

	private boolean isGrandTotal(int row) throws JSONException {
		JSONObject metaData = getRowMetaData(row);
		if (metaData == null) {
			return false;
		}
		return metaData.has("grand_total_row") && StringUtil.checkTrue(metaData.getString("grand_total_row"));
	}

	private JSONObject getRowMetaData(int row) throws JSONException {
		JSONObject rowData = fTableData.getJSONObject(row);
		if (rowData.has("ds_metadata")) {
			return rowData.getJSONObject("ds_metadata");
		}
		return null;
	}

	private boolean isLastRow(int row) {
		return row == fTableData.length() - 1;
	}

	private String[] getFormattedValues(int row) throws JSONException {
		String[] array = new String[fLevels];
		for (int col = 0; col < fLevels; col++){
			array[col] = getFormattedValue(row, col);
		}
		return array;
	}

	/**
	 * The first suppression stores the original value under "_unformatted". An existing
	 * unformatted value is never overwritten.
	 */
	private void supressValue(int row, int col) throws JSONException {
		String formatted = getFormattedValue(row, col);
		String unformatted = getUnformattedValue(row, col);
		if (unformatted == null){
			setUnformattedValue(row, col, formatted);
		}
		setFormattedValue(row, col, "");
	}

	private String getUnformattedValue(int row, int col) throws JSONException {
		JSONObject rowData = fTableData.getJSONObject(row);
		String fieldName = getFieldName(col);
		if (rowData.has(fieldName + "_unformatted")){
			return rowData.getString(fieldName + "_unformatted");
		}
		return null;
	}

	private String getFormattedValue(int row, int col) throws JSONException {
		JSONObject rowData = fTableData.getJSONObject(row);
		String fieldName = getFieldName(col);
		if (rowData.has(fieldName)){
			return rowData.getString(fieldName);
		}
		// A missing field reads as an empty string, so two rows that both lack the field count as
		// equal.
		return "";
	}

	private void setUnformattedValue(int row, int col, String value) throws JSONException {
		JSONObject rowData = fTableData.getJSONObject(row);
		String fieldName = getFieldName(col);
		//unformatted values are saved with this "_unformatted" convention
		rowData.put(fieldName + "_unformatted", value);
	}

	private void setFormattedValue(int row, int col, String value) throws JSONException {
		JSONObject rowData = fTableData.getJSONObject(row);
		String fieldName = getFieldName(col);
		rowData.put(fieldName, value);
	}

	private String getFieldName(int col) throws JSONException {
		return fTableColumns.getJSONObject(col).getString("field");
	}

}
