/*
 * Turns a RowSet into a JSON array with one object per row, keyed by the list column fields, and
 * inserts a string into a JSON array at a given position.
 */
package as;

import ds.IConstants;
import ds.IRow;
import ds.QueryException;
import ds.Row;
import ds.RowSet;
import ds.StringUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Generates JSON for query
 */
public class AppJSONUtil implements IConstants {

  /**
   * JSON array for a RowSet
   *
   * @param rowset
   * @param listColumns
   * @param escapeHTML
   * @return
   */
  public static JSONArray listRowSetToJSONArray(RowSet rowset, ListColumnArray listColumns,
      boolean escapeHTML)
      throws QueryException, JSONException {
    JSONArray jsonArray = new JSONArray();
    for (IRow row : rowset) {
      JSONObject json = new JSONObject();
      for (ListColumn listColumn : listColumns) {
        String name = listColumn.getField();
        // Formatted and unformatted values are escaped alike when escapeHTML is set, so the
        // comparison below works on equal footing.
        String formatted = escapeHTML ? row.getFormattedHTMLValue(name) : row.getFormattedValue(name);
        json.put(name, formatted);
        String unformatted = StringUtil.nullToBlank(row.getValue(name));
        if (escapeHTML) {
          unformatted = StringUtil.escapeHTML(unformatted);
        }
        // An unformatted copy is added only when it differs. For example, a raw value of "1000"
        // shown as "1,000" adds both "1000"-valued _unformatted and "1,000".
        if (!unformatted.equals(formatted)) {
          json.put(name + "_unformatted", unformatted);
        }
        // Field metadata is attached only for Row instances, not for other IRow kinds.
        if (row instanceof Row) {
          if (((Row) row).hasFieldMetaData(name)) {
            json.put(name + "_ds_metadata", ((Row) row).getFieldAttachedMetaData(name));
          }
        }
      }
      jsonArray.put(json);
    }
    return jsonArray;
  }

  /**
   * Insert value into JSON array at specified index
   *
   * @param array
   * @param index
   * @param item
   */
  public static void insert(JSONArray array, int index, String item) throws JSONException {
    // An index at or past the end is written directly with put(index, item).
    if (index >= array.length()) {
      array.put(index, item);
    } else {
      // Otherwise, a copy is built with the item placed at index, then written back over the
      // array. For example, ["a","c"] with index 1 and "b" becomes ["a","b","c"], and the last
      // write appends at the old length.
      JSONArray result = new JSONArray();
      for (int i = 0; i < index; i++) {
        result.put(array.get(i));
      }
      result.put(item);
      for (int i = index; i < array.length(); i++) {
        result.put(array.get(i));
      }
      for (int i = 0; i < result.length(); i++) {
        array.put(i, result.get(i));
      }
    }
  }
}
