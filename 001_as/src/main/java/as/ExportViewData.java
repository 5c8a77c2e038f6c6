package as;

import ds.DataServerException;
import ds.IConstants;
import ds.IRow;
import ds.JSONFieldComparator;
import ds.Preference;
import ds.QueryException;
import ds.StringArray;
import ds.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base methods for exporting view data
 *
 */
public class ExportViewData implements IConstants, IAppConstants
{
									// true iff list, pivot or chart data is truncated
	private boolean fTruncated;

	/**
	 * Exports a pivot, chart or list to a byte array.
	 * @param View the frozen view to export
	 * @return CSV content, as a byte array, of the pivot, chart or list.
	 */
	public byte [] exportFrozenViewToCSVByteArray (View view)
		throws JSONException, DataServerException, IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream ();
		// The encoding comes from the user's preference and falls back to UTF-8, so the exported
		// bytes are not always UTF-8.
		String encoding = (new Preference ()).getUserPreference ("data_export_encoding", "UTF-8");
		OutputStreamWriter writer = new OutputStreamWriter (out, encoding);
		exportFrozenViewToCSV (view, writer);
		// Closing the writer flushes its buffered characters into out. This must happen before
		// toByteArray, or the end of the CSV is lost.
		writer.close ();
		out.close ();
		return out.toByteArray ();
	}

	/**
	 * Exports a frozen pivot, chart or list to a CSV file
	 * @param OutputStreamWriter the output stream where the CSV will be written
	 */
	private void exportFrozenViewToCSV (View view, OutputStreamWriter writer) throws JSONException, DataServerException, IOException
	{
		JSONObject data = getViewData (view);
		// The truncation flag is recorded before the view type is checked, so it is already
		// updated when a scorecard view makes this method throw.
		setTruncated (isTruncated (data));
		// A view type other than chart, pivot or list, such as a scorecard, writes nothing and
		// raises no error.
		if (view instanceof ScorecardView || view instanceof ScorecardGroup) {
			throw new QueryException ("The view must be a list, pivot, or chart");
		} else if (view.getViewType ().equals ("chart")) {
			exportChartToCSV (data, writer, view.getPivot ());
		} else if (view.getViewType ().equals ("pivot")) {
			exportPivotToCSV (data, writer, view.getPivot ());
		} else if (view.getViewType ().equals ("list")) {
			exportListToCSV (data, writer);
		}
	}

	/**
	 * Creates CSV file for a Chart
	 * @param JSONObject data
	 * @param OutputStreamWriter writer
	 * @param Pivot the pivot on which the chart is built
	 */
	public void exportChartToCSV (JSONObject data, OutputStreamWriter writer, Pivot pivot) throws QueryException, JSONException, IOException
	{
		AppCSVUtil csv = new AppCSVUtil (writer);
		IRow pageLevel = pivot.getPageField ();
		if (pageLevel != null) {
			String pageLevelHeading = pageLevel.getValue ("label");
			JSONArray pageList = data.getJSONArray ("page_list");
			JSONArray tableColumns = null;
			JSONArray mergedTableColumns = null;
			for (int p = 0; p < pageList.length (); p++) {
				JSONObject page = pageList.getJSONObject (p);
				String col0 = page.getString ("label");
				// The header is written only once, from the columns merged across all pages, so
				// every page's rows line up under one shared header. An empty page_list writes no
				// header and no rows.
				if (p == 0) {
					mergedTableColumns = mergeChartTableColumns (pageList);
					csv.writeJSONColumnNamesToCSV (pageLevelHeading, mergedTableColumns);
				}
				tableColumns = page.getJSONArray ("tableColumns");
				JSONArray jsonData = page.getJSONArray ("tableData");
				// Each page's own tableColumns are passed with the merged columns so its values
				// can be placed under the matching merged headings.
				csv.writeAnimatedChartJSONDataToCSV (col0, jsonData, tableColumns, mergedTableColumns);
			}
		} else {
			// Without a page field, charts read "tableData", while pivots and lists read
			// "unescaped_table_data".
			JSONArray tableColumns = data.getJSONArray ("tableColumns");
			JSONArray jsonData = data.getJSONArray ("tableData");
			csv.writeJSONColumnNamesToCSV (null, tableColumns);
			csv.writeJSONDataToCSV (jsonData, tableColumns);
		}
		csv.close ();
	}

	/**
	 * Merges the pivot columns (and only the columns) for all the pages. The columns that are axis
	 * fields are in the order (and position) they were in first page and first.
	 * The columns that are data fields are sorted alphabetically and placed at the end. 
	 * @param pageList an array of one JSONObject for each page in the chart
	 * @return a JSONArray containing the definitions of the columns to display in the merged table
	 */
	private JSONArray mergeChartTableColumns (JSONArray pageList) throws JSONException
	{
		// Axis columns are taken from the first page only. Value and column-area fields are
		// collected from every page, kept once per label (first one wins), and sorted by
		// unformatted_column_name. Example: page 1 has Sales and Cost, page 2 has Cost and Profit,
		// which gives Cost, Profit, Sales.
		JSONArray mergedColumns = new JSONArray ();
		// add the axis columns from page 1;
		JSONObject page0 = pageList.getJSONObject (0);
		JSONArray page0Fields = page0.getJSONArray ("tableColumns");
		for (int j = 0; j < page0Fields.length (); j++) {
			JSONObject field = page0Fields.getJSONObject (j);
			String area = field.getString ("area");
			if (!area.equals ("value") && !area.equals ("column")) {
				mergedColumns.put (field);
			}
		}
		// add the value columns in alphabetical order
		ArrayList<JSONObject> valueColumns = new ArrayList<JSONObject> ();
		for (int i = 0; i < pageList.length (); i++) {
			JSONArray valueFields = pageList.getJSONObject (i).getJSONArray ("tableColumns");
			for (int j = 0; j < valueFields.length (); j++) {
				JSONObject field = valueFields.getJSONObject (j);
				String area = field.getString ("area");
				if ((area.equals ("value") || area.equals ("column")) && !findChartFieldInList (field, valueColumns)) {
					valueColumns.add (field);
				}
			}
		}
		Collections.sort (valueColumns, new JSONFieldComparator ("unformatted_column_name", "ascending"));
		for (JSONObject valueField : valueColumns) {
			mergedColumns.put (valueField);
		}
		return mergedColumns;
	}

	/**
	 * Checks if the given field is already in the list. Fields are considered equal if they have
	 * the same label. 
	 */
	 private boolean findChartFieldInList (JSONObject field, ArrayList<JSONObject> list) throws JSONException
	 {
		for (int i = 0; i < list.size (); i++) {
			if (list.get (i).getString ("label").equals (field.getString ("label"))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Creates CSV file for a pivot table
	 * @param JSONObject data
	 * @param OutputStreamWriter writer
	 * @param pivot the pivot to export
	 */
	public void exportPivotToCSV (JSONObject data, OutputStreamWriter writer, Pivot pivot) throws QueryException, JSONException, IOException
	{
		AppCSVUtil csv = new AppCSVUtil (writer);
		IRow pageLevel = pivot.getPageField ();
		if (pageLevel != null) {
			String pageLevelHeading = pageLevel.getValue ("label");
			JSONArray pageList = data.getJSONArray ("page_list");
			JSONArray tableColumns = null;
			JSONArray mergedTableColumns = null;
			for (int p = 0; p < pageList.length (); p++) {
				JSONObject page = pageList.getJSONObject (p);
				String col0 = page.getString ("label");
				// Only the first page's count sizes the header. Each later page passes only
				// whether it has any additional headings.
				int numberOfAdditionalColumnHeadings = page.getJSONArray ("additionalColumnHeadings").length ();
				if (p == 0) {
					mergedTableColumns = mergePivotTableColumns (pageList);
					csv.writeJSONColumnNamesToCSV (pageLevelHeading, mergedTableColumns, numberOfAdditionalColumnHeadings);
				}
				tableColumns = page.getJSONArray ("tableColumns");
				JSONArray jsonData = page.getJSONArray ("unescaped_table_data");
				csv.writeAnimatedPivotJSONDataToCSV (col0, jsonData, tableColumns, mergedTableColumns,
																	numberOfAdditionalColumnHeadings > 0);
			}
		} else {
			JSONArray tableColumns = data.getJSONArray ("tableColumns");
			JSONArray jsonData = data.getJSONArray ("unescaped_table_data");
			JSONArray additionalColumnHeadings = data.getJSONArray ("additionalColumnHeadings");
			// No separate column-name call is made here. The additional column headings are handed
			// to the data writer together with the rows.
			csv.writeJSONDataToCSV (jsonData, tableColumns, additionalColumnHeadings);
		}
		csv.close ();
	}

	/**
	 * Merges the pivot columns (and only the columns) for all the pages. The axis columns of the
	 * first page come first, in their original order, followed by the value columns of all pages.
	 * 
	 * If the last page has additionalColumnHeadings the value columns keep their cube order, with
	 * grand total columns moved to the end.
	 * Otherwise the value columns are ordered alphabetically.
	 * 
	 * @param pageList an array of one JSONObject for each page in a crosstab
	 * @return a JSONArray containing the definitions of the columns to display in the merged table
	 */
	private JSONArray mergePivotTableColumns (JSONArray pageList) throws JSONException
	{
		JSONArray mergedColumns = new JSONArray ();
		// add the axis columns and the total columns from page 1;
		JSONObject page0 = pageList.getJSONObject (0);
		JSONArray page0Fields = page0.getJSONArray ("tableColumns");
		for (int j = 0; j < page0Fields.length (); j++) {
			JSONObject field = page0Fields.getJSONObject (j);
			String area = field.getString ("area");
			if (!area.equals ("value") && !area.equals ("column")) {
				mergedColumns.put (field);
			}
		}
		// add the value columns
		boolean hasAdditionalColumnHeadings = false;
		ArrayList<JSONObject> valueColumns = new ArrayList<JSONObject> ();
		for (int i = 0; i < pageList.length (); i++) {
			JSONObject page = pageList.getJSONObject (i);
			JSONArray valueFields = page.getJSONArray ("tableColumns");
			JSONArray additionalColumnHeadings = page.getJSONArray ("additionalColumnHeadings");
			// This is overwritten on every page, so only the last page decides between cube order
			// and alphabetical order.
			hasAdditionalColumnHeadings = additionalColumnHeadings.length () > 0;
			for (int j = 0; j < valueFields.length (); j++) {
				JSONObject column = valueFields.getJSONObject (j);
				String area = column.getString ("area");
				if (area.equals ("value") || area.equals ("column")) {
					// The heading is attached before the duplicate check because
					// findPivotFieldInList compares it. This puts a key on the page's own column
					// object.
					attachAdditionalColumnHeadingsToColumn(column, additionalColumnHeadings, j);
					if (!findPivotFieldInList (column, valueColumns)) {
						valueColumns.add (column);
					}
				}
			}
		}
		if (!hasAdditionalColumnHeadings) {
			Collections.sort (valueColumns, new JSONFieldComparator ("unformatted_column_name", "ascending"));	
		} else {
			// Grand totals move to the end while the other value columns keep their first-seen
			// order across pages.
			valueColumns = moveGrandTotalsToEnd (valueColumns);
		}
		for (JSONObject valueField : valueColumns) {
			mergedColumns.put (valueField);
		}
		return mergedColumns;
	}
	 
	/**
	 * Moves the grand total columns to the end of the list of value columns, keeping the
	 * order of the other columns.
	 * 	
	 * @param list2 list of value columns
	 * @return list with grand total columns moved to the end of the list
	 */ 
	private ArrayList<JSONObject> moveGrandTotalsToEnd (ArrayList<JSONObject> list2) throws JSONException
 	{
		// This is a stable partition. For example, [A, Total1, B, Total2] becomes [A, B, Total1,
		// Total2].
		ArrayList<JSONObject> sorted = new ArrayList<JSONObject> ();
		ArrayList<Integer> grandTotals = new ArrayList<Integer> ();
		for (int i=0; i < list2.size (); i++) {
			JSONObject column = list2.get (i);
			// A column without grand_total_column is treated as an ordinary column.
			if (column.has ("grand_total_column") && StringUtil.checkTrue (column.getString ("grand_total_column"))) {
				grandTotals.add(i);
			} else {
				sorted.add (column);
			}
		}
		for (Integer i : grandTotals) {
			sorted.add(list2.get(i));
		}
		return sorted;
	 }
 
	/**
	 * Find additionalColumnHeadings on index columnIndex and attach to column.
	 * @param column to attach to
	 * @param additionalColumnHeadings array of arrays 
	 * @param columnIndex index in each array in additionalColumnHeadings
	 */
	private void attachAdditionalColumnHeadingsToColumn (JSONObject column, JSONArray additionalColumnHeadings, int columnIndex) throws JSONException
	{
		StringArray headings = new StringArray ();
		// Each heading row must have an entry at columnIndex, which is the column's position in
		// tableColumns. A shorter row throws JSONException.
		for (int i = 0; i < additionalColumnHeadings.length (); i++) {
			JSONArray cols = additionalColumnHeadings.getJSONArray (i);
			headings.add (cols.getJSONObject (columnIndex).getString ("_label"));
		}
		// The labels from all heading rows for this column are joined as one CSV string. With no
		// heading rows, every column gets the same value, so duplicates are matched by label
		// alone.
		column.put ("additionalHeadings", StringUtil.joinCSV (headings));
	}
	
	/**
	 * Checks if the given column is already in the list. Columns are considered equal if they have
	 * the same label and not different additional headings. 
	 */
	 private boolean findPivotFieldInList (JSONObject column, ArrayList<JSONObject> list) throws JSONException
	 {
		for (int i = 0; i < list.size (); i++) {
			JSONObject item = list.get (i);
			String area = item.getString ("area");
			// Every item in the list had additionalHeadings attached before it was added, so this
			// getString does not throw.
			if ((area.equals ("value") || area.equals ("column")) && item.getString ("label").equals (column.getString ("label")) && item.getString ("additionalHeadings").equals (column.getString ("additionalHeadings"))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Creates CSV file for a list
	 * @param JSONObject data
	 * @param OutputStreamWriter writer
	 */
	public void exportListToCSV (JSONObject data, OutputStreamWriter writer) throws JSONException, IOException
	{
		JSONArray tableColumns = data.getJSONArray ("tableColumns");
		JSONArray jsonData = data.getJSONArray ("unescaped_table_data");
		AppCSVUtil csv = new AppCSVUtil (writer);
		csv.writeJSONColumnNamesToCSV (null, tableColumns);
		csv.writeJSONDataToCSV (jsonData, tableColumns);
		csv.close ();
	}
	
	/**
	 * Gets a JSON object with all the preview data for a pivot, chart or list
	 * @param View view the pivot, chart or list
	 * @return JSONObject preview data
	 */
	private JSONObject getViewData (View view) throws JSONException, DataServerException
	{
		JSONObject jsondata;
		// Only views that already hold stored data can be exported. Nothing is queried here.
		if (view.hasData ()) {
			 jsondata = new JSONObject (view.getViewDataContent ());
		} else {
			throw new QueryException ("The view must be frozen or cached");
		}
		return jsondata;
	}

	/**
	 * @return true iff list, pivot or chart data is truncated
	 */
	public boolean isTruncated ()
	{
		return fTruncated;
	}

	/**
	 * Set true iff list, pivot or chart data is truncated
	 */
	private void setTruncated (boolean truncated)
	{ 
		fTruncated = truncated;
	}

	/**
	 * Figure out if the preview data was truncated or not
	 * @return true iff the preview data was truncated
	 */
	private boolean isTruncated (JSONObject json) throws JSONException
	{
		// with a page level, the first page is checked
		JSONObject page = json;
		// With a page level, only the first page's flags are read, and an empty page_list throws
		// JSONException.
		if (json.has ("has_page_level") && StringUtil.checkTrue (json.getString ("has_page_level"))) {
	 		page = json.getJSONArray ("page_list").getJSONObject (0); 		
		}
		// topN data is never reported as truncated
		if (page.has ("topN") && page.getBoolean ("topN")) {
			return false;
		}
		return page.has ("truncated") && page.getBoolean ("truncated");
	}
}
