/*
 * Builds the JSON payload for a live pivot view. It prepares and runs the pivot query, then
 * serializes either a single sheet or, when a page level exists, one "page_list" entry per page.
 * Each entry carries column definitions, two renderings of the row data, multi-row column headings
 * and truncation messages. Subtitle, sort, options, coloring rules, common properties and
 * aggregate pivot rows are added afterwards. The query result and columns are stored in inherited
 * fields, and the last computed heading rows are kept for getAdditionalColumnHeadings.
 */
package as;

import ds.DataServerException;
import ds.FieldDescriptor;
import ds.IRow;
import ds.JSONUtil;
import ds.QueryException;
import ds.RowSet;
import ds.StringHashMap;
import ds.StringUtil;
import ds.TableDescriptor;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PivotLiveData extends AbstractPivotLiveData {
	/**
	 * Set on every addRowSetDataToJSON call, so with pages it holds the last page's headings.
	 */
	private JSONArray fAdditionalColumnHeadings;

	public PivotLiveData(View view, boolean guest, String dataSourceURLParameter, HttpServletRequest request, boolean exportData) throws QueryException {
		super(view, guest, dataSourceURLParameter, request, exportData);
	}

	protected JSONObject getLiveData() throws QueryException, JSONException, IOException, DataServerException {
		JSONObject result = new JSONObject();
		preparePivotQuery(false, false);
		// An empty pivot returns only a message and skips query execution and every later
		// property.
		if (fPivotQuery.empty()) {
			result.put("message", "No fields selected. Please select fields for the view");
			return result;
		}
		fPivotQuery.setNoData(isNoData());
		fPivotQuery.setIgnoreCompanySeparation(isIgnoreCompanySeparation());
		RowSet rowset = fPivotQuery.getQueryRowSet();
		fRowSet = rowset;

		boolean hasPageLevel = fPivotQuery.hasPageLevel();
		if (hasPageLevel){
			addAnimationFieldInformation(result);
			PivotColumn pageColumn = fPivotQuery.getPageLevelFieldColumn();
			PivotRowSetBook pages = fPivotQuery.getPivotRowSetBook();
			JSONArray pageList = new JSONArray();
			JSONArray outputFilterMetaData = new JSONArray();
			new OutputFilterMetaData(fView, fPivotQuery, null, null).addAnimationField(outputFilterMetaData, pageColumn);
			for (int i = 0; i < pages.size(); i++){
				JSONObject page = new JSONObject();
				page.put("value", pages.getValue(i));
				page.put("label", pages.getLabel(i));
				PivotQueryColumnArray columns = fPivotQuery.getPageColumnArray(i);
				// Only the first page's columns are stored in fColumns.
				if (i == 0) {
					fColumns = columns;
				}
				RowSet rows = pages.getPage(i);
				PivotQueryColumnArray columnHeadingColumnArray = getPageColumnAreaColumnArray(pages, i);
				int rowCount = pages.getRowCount(i);
				PivotQueryTransform transform = pages.getTransform(i);
				addRowSetDataToJSON(page, rows, columns, columnHeadingColumnArray, rowCount, transform);
				pageList.put(page);
				// Each page's filter metadata is merged into the accumulating array, which starts
				// out holding the animation field.
				outputFilterMetaData = new OutputFilterMetaData(fView, fPivotQuery, columns, transform).mergeMetaData(outputFilterMetaData);
			}
			// The merged filter metadata is attached to the first page only. An empty book yields
			// an empty page_list with no metadata.
			if (pageList.length() > 0) {
				pageList.getJSONObject(0).put("outputFilterMetaData", outputFilterMetaData);
			}
			result.put("page_list", pageList);
		} else { //single sheet
			PivotQueryColumnArray columns = fPivotQuery.getColumnArray();
			fColumns = columns;
			PivotQueryColumnArray columnHeadingColumnArray = fPivotQuery.getColumnAreaColumnArray();
			int rowCount = fPivotQuery.getRowCount();
			addRowSetDataToJSON(result, rowset, columns, columnHeadingColumnArray, rowCount, null);
			result.put("outputFilterMetaData", new OutputFilterMetaData(fView, fPivotQuery, columns, null).getMetaData());
			// onColumnsReady is notified only in the single-sheet branch, not for paged results.
			CompositeView.onColumnsReady(fViewRow, columns);
		}
		addProcessedSubtitle(result);
		addPivotProperties(result);
		addCommonProperties(result, "pivot");
		addAggregatePivotRows(result);
		return result;

	}

	private PivotQueryColumnArray getPageColumnAreaColumnArray(PivotRowSetBook pages, int index) throws DataServerException, JSONException {
		// Returns null when the page's transform has no column-area table descriptor, and
		// columnHeadingMetadata then returns null so no columnHeadingMetadata key is written.
		TableDescriptor td = pages.getTransform(index).getColumnAreaTableDescriptor();
		if (td == null) {
			return null;
		}
		return new PivotQueryColumnArray(td, fPivot);
	}

	private void addRowSetDataToJSON(JSONObject json, RowSet rowset, PivotQueryColumnArray columnArray, PivotQueryColumnArray columnHeadingColumnArray, int rowCount, PivotQueryTransform transform) throws JSONException, DataServerException {
		JSONArray tableColumns = tableColumns(columnArray);
		// The rowset is serialized twice. The tableData copy (flag true) has its repeated labels
		// blanked in place. The unescaped_table_data copy (flag false) is built afterwards from
		// the rowset, so it keeps every label.
		JSONArray tableData = JSONUtil.rowsetToJSONArray(rowset, true);
		new PivotLiveDataFormatRepeatedLabels(tableColumns, tableData).process();
		JSONArray unescapedTableData = JSONUtil.rowsetToJSONArray(rowset, false);
		JSONArray additionalColumnHeadings = additionalColumnHeadings(columnArray, transform);
		fAdditionalColumnHeadings = additionalColumnHeadings;
		JSONArray columnHeadingMetadata = columnHeadingMetadata(columnHeadingColumnArray);

		json.put("tableColumns", tableColumns);
		json.put("tableData", tableData);
		json.put("unescaped_table_data", unescapedTableData);
		json.put("additionalColumnHeadings", additionalColumnHeadings);
		if (columnHeadingMetadata != null) {
			json.put("columnHeadingMetadata", columnHeadingMetadata);
		}
		// The no-rows message takes priority over truncation. When pivot_top_n is above 0, a topN
		// flag replaces the truncation message, but truncated is still set to true.
		if (tableData.length() == 0) {
			json.put("message", AbstractViewProcessor.noRowsMessage(fView));
		} else if (fPivotQuery.wasLimitReached()) {
			boolean topN = StringUtil.intFromString(fViewRow.getValue("pivot_top_n")) > 0;
			if (!topN) {
				json.put("message", AbstractViewProcessor.resultsTruncatedMessage(tableData.length()));
			} else {
				json.put("topN", true);
			}
			json.put("truncated", true);
			if (fPivotQuery.wasTruncatedBeforeSorted()) {
				json.put("warning", "This view's sort order may not be accurate because results were truncated before they could be sorted. To resolve this, try to reduce the size of the pivot.");
			}
		} else {
			json.put("truncated", false);
		}
		// A query warning overwrites the sort-order warning written just above.
		if (fPivotQuery.getQueryWarning() != null){
			json.put("warning", fPivotQuery.getQueryWarning());
		}
		json.put("rowCount", rowCount);
	}

	private JSONArray tableColumns(PivotQueryColumnArray columnArray) throws JSONException, DataServerException{
		JSONArray result = new JSONArray();
		// Columns beyond MAX_PIVOT_COLUMNS are omitted. Ids are positional, e.g. the third column
		// gets "col2".
		for (int i = 0; i < columnArray.size() && i < MAX_PIVOT_COLUMNS; i++){
			PivotColumn column = columnArray.get(i);
			if (StringUtil.nullToBlank(column.getArea()).equals("page")){
				throw new QueryException("Page-level grouping is not yet supported in Pivot");
			}
			JSONObject obj = column(column, "pivot");
			obj.put("id", "col" + i);
			String width = fPivotQuery.getPreferenceWidth(column, null);
			if (width != null) {
				obj.put("width", StringUtil.roundIntegerFromString(width));
				obj.put("pref_width", true);
				obj.put("pref_width_px", StringUtil.roundIntegerFromString(width));
			}
			obj.put("fieldTable", fPivotQuery.empty() ? "ds_field" : "as_pivot_field");
			obj.put("sortable", false);
			String type = column.getType();
			// Numeric and duration columns get the right-aligned CSS class.
			if (FieldDescriptor.isNumeric(type) || type.equals("duration")) {
				obj.put("cssClass", "righta");
			}
			result.put(obj);
		}
		return result;
	}

	private JSONArray additionalColumnHeadings(PivotQueryColumnArray columnArray, PivotQueryTransform transform) throws JSONException, DataServerException {
		int numberOfRows = fPivotQuery.numberOfAdditionalColumnHeadingRows();
		JSONArray result = new JSONArray();
		for (int row = 0; row < numberOfRows; row++){
			String lastLabel = "";
			JSONArray headings = new JSONArray();
			for (int column = 0; column < columnArray.size(); column++){
				PivotColumn pivotColumn = columnArray.get(column);
				int subtotalFieldIndex = pivotColumn.getSubtotalFieldIndex();
				String label = additionalColumnHeadingLabel(row, column, false, transform);
				// _label keeps the text before any blanking, and value comes from the same lookup
				// with the unformatted flag set.
				String _label = label; //the label before any blanking
				String value = additionalColumnHeadingLabel(row, column, true, transform);
				boolean colspan = false;
				// A cell that repeats the previous label in its row is blanked and marked colspan,
				// except on the column's subtotal row. On deeper rows this happens only if the
				// cell above was also blanked, so a merge needs its parent heading to span too.
				// For example, row 0 "A","A" blanks column 1, and row 1 "X","X" beneath it then
				// blanks column 1 as well. If row 0 were "A","B", row 1 "X","X" would stay
				// unblanked.
				if (label.equals(lastLabel) && row != subtotalFieldIndex){
					if (row > 0){
						JSONArray lastRow = result.getJSONArray(row - 1);
						if (lastRow.getJSONObject(column).getString("label").equals("")){
							//the last two cells are involved in a colspan: omit the deepest spanning cell
							//in the html, take care not to generate the column
							label = "";
							colspan = true; //true if the cell before is colspanned
						}
					} else {
						//repeat label problems aren't an issue when it is the deepest heading
						label = "";
						colspan = true;
					}
				} else {
					//label differs. This cell is colspanned if the cell after this one has
					//the same label.
					lastLabel = label;
				}

				JSONObject heading = new JSONObject();
				heading.put("colspan", colspan);
				heading.put("label", label);
				heading.put("_label", _label);
				heading.put("value", value);
				heading.put("area", pivotColumn.getArea());
				headings.put(heading);
			}
			result.put(headings);
		}
		return result;
	}


	private String additionalColumnHeadingLabel(int row, int column, boolean unformatted, PivotQueryTransform transform) throws QueryException {
		// Page transforms supply their own headings. With no transform, as in the single-sheet
		// branch, the query's headings are used.
		if (transform != null){
			return transform.additionalColumnHeadingLabel(row, column, unformatted);
		}
		return fPivotQuery.additionalColumnHeadingLabel(row, column, unformatted);
	}

	private JSONArray columnHeadingMetadata(PivotQueryColumnArray columnHeadingColumnArray) throws JSONException, DataServerException{
		if (columnHeadingColumnArray == null){
			return null;
		}
		JSONArray result = new JSONArray();
		for (PivotColumn column: columnHeadingColumnArray){
			if (StringUtil.nullToBlank(column.getArea()).equals("page")){
				throw new QueryException("Page-level grouping is not yet supported in Pivot");
			}
			result.put(column(column, "pivot"));
		}
		return result;
	}

	/**
	 * Convert the aggregate rows contained in fPivot into Json.
	 * @param json
	 * @throws QueryException
	 * @throws JSONException 
	 */
	private void addAggregatePivotRows(JSONObject json) throws QueryException, JSONException {
		RowSet rows = fPivot.getPivotRows();
		json.put("pivotRows", JSONUtil.rowsetToJSONArray(rows, false));
	}

	private void addProcessedSubtitle(JSONObject json) throws QueryException, JSONException {
		String subtitle = fViewRow.getValue("subtitle");
		// The subtitle is processed with an empty substitution map, and it is omitted when
		// processing returns null.
		if (!StringUtil.empty(subtitle)){
			ViewSubtitle viewSubtitle = new ViewSubtitle(subtitle);
			String processedSubtitle = viewSubtitle.process(new StringHashMap());
			if (processedSubtitle != null) {
				json.put("processed_subtitle", processedSubtitle);
			}
		}
	}

	private void addPivotProperties(JSONObject json) throws JSONException, QueryException, DataServerException {
		json.put("pivotSort", pivotSort());
		json.put("pivotOptions", pivotOptions());
		json.put("pivotColoringRules", coloringRules());
		json.put("columnSortPossible", fPivotQuery.columnSortPossible());
		json.put("columnSortIn", PivotSort.getColumnSortInFieldLabel(fView, fPivotQuery));
	}

	private JSONObject pivotSort() throws QueryException, JSONException{
		IRow sort = fView.getPivotSort();
		JSONObject result = new JSONObject();
		if (sort != null) {
			result.put("valueFieldLabel", sort.getValue("value_field.label"));
			result.put("sort_direction", sort.getValue("sort_direction"));
			// location_labels is stored as a CSV string and is split into a JSON array.
			JSONArray locationLabels = new JSONArray(StringUtil.splitCSV(sort.getValue("location_labels")));
			result.put("locationLabels", locationLabels);
			result.put("entire_column", sort.getValue("entire_column"));
		}
		// Only one conflict is reported, checked in order: running total, percent running total,
		// then compare to previous or next.
		if (fPivot.hasRunningTotalsInOrBy()){
			result.put("sortConflict", "running total in/by");
		} else if (fPivot.hasPctRunningTotalsInOrBy()){
			result.put("sortConflict", "% running total in/by");
		} else if (fPivot.hasCompareToPrevOrNext()){
			result.put("sortConflict", "compare to (previous) or (next)");
		}
		return result;
	}

	private JSONArray coloringRules() throws QueryException, JSONException {
		RowSet rows = fView.getColoring().getColoringRules();
		JSONArray result = new JSONArray();
		for (IRow row: rows){
			JSONObject rule = JSONUtil.rowToJSON(row);
			String valueFieldLabel = row.getValue("value_field.label");
			rule.put("valueFieldLabel", valueFieldLabel);
			result.put(rule);
		}
		return result;
	}

	private JSONObject pivotOptions() throws QueryException, JSONException{
		IRow row = fView.getPivotOptions();
		JSONObject result = new JSONObject();
		// column_totals and row_totals are copied as raw values, while animation_all is normalized
		// to a boolean through checkTrue.
		result.put("column_totals", row.getValue("column_totals"));
		result.put("row_totals", row.getValue("row_totals"));
		result.put("animation_all", StringUtil.checkTrue(row.getValue("animation_all")));
		return result;
	}
	
	public JSONArray getAdditionalColumnHeadings(){
		return fAdditionalColumnHeadings;
	}
}
