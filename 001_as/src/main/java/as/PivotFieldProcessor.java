/*
 * Handles HTTP requests that edit the fields of a pivot or chart view (their row, column, value
 * and page areas) and the sort, binning, option and chart-type settings tied to them, and answers
 * each one with JSON. process reads the s_action parameter and hands off to one handler; with no
 * recognised action it returns every area's fields plus the choice lists the client's field
 * editors need. The change action runs in a fixed order: validate the layout, then add, relink,
 * delete and update fields, then repair chart references and reconcile sort state. All handlers
 * share the inherited request, response, view and pivot fields plus fViewId, so process must set
 * them before any handler runs.
 */
package as;

import ds.ChoiceDescriptor;
import ds.Condition;
import ds.DBSQL;
import ds.DataServer;
import ds.DataServerException;
import ds.FieldDescriptor;
import ds.IRow;
import ds.JSONUtil;
import ds.Processor;
import ds.Query;
import ds.QueryException;
import ds.Row;
import ds.RowSet;
import ds.StringHashMap;
import ds.StringUtil;
import ds.TableDescriptor;

import java.io.IOException;
import java.text.ParseException;
import java.util.Iterator;
import java.util.TimeZone;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads fRequest, fResponse, fView, fPivot and fViewRow without declaring them, so they come from
 * AbstractViewProcessor; only fViewId is declared here.
 */
public class PivotFieldProcessor extends AbstractViewProcessor {

	/**
	 * Values of the s_action request parameter that choose a branch in process. ADD_FIELD is never
	 * matched against a request; it is written back as the s_action of each added-field entry in a
	 * change response.
	 */
	private static final String CHANGE = "change";
	private static final String ADD_FIELD = "add_field";
	private static final String SET_FIELD_SORT_DIRECTION = "set_field_sort_direction";
	private static final String SET_FIELD_SUBTOTAL = "set_field_subtotal";
	private static final String SET_PIVOT_SORT = "set_pivot_sort";
	private static final String SET_OPTIONS = "set_options";
	private static final String SET_CHART_TYPE = "set_chart_type";
	private static final String SET_CATEGORY_SORT = "set_category_sort";
	private static final String GET_CATEGORY_SORT_METADATA = "get_category_sort_metadata";
	private static final String SET_BINNING = "set_binning";
	/**
	 * Keys read from the JSON items of a change request, or written into the items and the
	 * response entries built from them.
	 */
	private static final String PARAM_ID = "id";
	private static final String PARAM_DATA = "data";
	private static final String PARAM_DOM_ID = "dom_id";
	private static final String PARAM_DONT_SHOW_SETTINGS_DIALOG = "dont_show_settings_dialog";
	private static final String PARAM_NEWLY_ASSIGNED_DOM_ID = "newly_assigned_id";
	private static final String PARAM_FIELD_ID = "field_id";
	private static final String PARAM_SORT_FIELD_LABEL = "sort_field_label";
	/**
	 * A dom_id starting with this prefix marks a field the client created but has not saved. For
	 * example, temp_0 is inserted, and the id assigned by the insert replaces it wherever it was
	 * referenced.
	 */
	private static final String NEW_FIELD_ID_PREFIX = "temp_";

	/**
	 * Unique id of the view row, captured in process once findView succeeds. addField stamps it on
	 * new fields, and processChangeRequest compares each field's view to it to tell this view's
	 * own fields from fields of another view.
	 */
	private String fViewId;

	public PivotFieldProcessor(Processor processor, String servletPath) {
		super(processor, servletPath);
	}

	/**
	 * Stores the request and response for the helpers, locates the view, loads the field rows once
	 * and branches on s_action. Each named action checks edit rights (change does so inside
	 * processChange); the default metadata reply does not. Any exception from a branch is logged
	 * and turned into an error page.
	 */
	@Override
	public void process(HttpServletRequest request, HttpServletResponse response) throws ServletException,
			IOException {

		fRequest = request;
		fResponse = response;

		// The rest of the method reads fViewRow and the view, so it stops when findView reports
		// failure.
		if (!findView())
			return;
		fViewId = fViewRow.getUniqueId();

		try {

			// Handed to each handler that finds or changes a field by ds_id, so they all work from
			// this one loaded set.
			RowSet rows = fPivot.getAggregateRows();

			if (checkParameter(request, "s_action", CHANGE)) {

				processChange(response, rows);

			} else if (checkParameter(request, "s_action", SET_FIELD_SORT_DIRECTION)) {

				if (!checkCanEdit())
					return;
				String fieldId = getParameter(request, PARAM_FIELD_ID);
				String sortDirection = getParameter(request, "sort_direction");
				processFieldAttributeRequest(rows, fieldId, "sort_direction", sortDirection);
				// A field-level sort direction and a stored pivot sort would compete, so the pivot
				// sort is invalidated along with the change.
				fView.invalidatePivotSort();
				markViewAsChanged();
				writeJSONOutput(fResponse, null, true);

			} else if (checkParameter(request, "s_action", SET_FIELD_SUBTOTAL)) {

				if (!checkCanEdit())
					return;
				String fieldId = getParameter(request, PARAM_FIELD_ID);
				String subtotal = getParameter(request, "subtotal");
				processFieldAttributeRequest(rows, fieldId, "subtotal", subtotal);
				markViewAsChanged();
				writeJSONOutput(fResponse, null, true);

			} else if (checkParameter(request, "s_action", SET_PIVOT_SORT)) {

				if (!checkCanEdit())
					return;

				// The client identifies the value field by its label; it is resolved here to the
				// field's unique id, which is what the pivot sort row stores.
				String valueFieldLabel = getParameter(request, "value_field_label");
				String valueField = fPivot.findValueFieldByLabel(valueFieldLabel).getUniqueId();
				String sortAxis = getParameter(request, "sort_axis");
				String sortDirection = getParameter(request, "sort_direction"); 
				String locationLabels = getParameter(request, "location_labels");
				String entireColumn = getParameter(request, "entire_column");
				
				// location_labels arrives as a JSON array of strings and is stored as one CSV
				// string. A two-label array becomes a two-entry CSV; later readers split it with
				// splitCSV and use only the first entry.
				JSONArray array = new JSONArray(locationLabels);
				locationLabels = StringUtil.joinCSV(JSONUtil.stringArray(array)); 
				setPivotSort(fView, valueField, sortAxis, sortDirection, locationLabels, entireColumn);
				markViewAsChanged();
				writeJSONOutput(fResponse, null, true);
				
			} else if (checkParameter(fRequest, "s_action", SET_CATEGORY_SORT)) {

				if (!checkCanEdit())
					return;
				
				// sort_field, area and sort_field_label come from one of the candidates returned
				// by the get_category_sort_metadata action.
				String sortField = getParameter(request, "sort_field");				
				String sortDirection = getParameter(request, "sort_direction");
				String sortStackedBars = getParameter(request, "sort_stacked_bars");
				String area = getParameter(request, "area");
				String sortFieldLabel = getParameter(request, PARAM_SORT_FIELD_LABEL);
				
				// Writes its own response, including failure messages, so this branch does not
				// call writeJSONOutput.
				processSetCategorySortRequest(rows, sortField, sortFieldLabel, sortDirection, sortStackedBars, area); 
				markViewAsChanged();
				
			} else if (checkParameter(fRequest, "s_action", GET_CATEGORY_SORT_METADATA)) {

				if (!checkCanEdit())
					return;
				// Read-only, but it still requires edit rights, and it does not mark the view as
				// changed.
				processGetCategorySortMetaDataRequest(rows); 
				
			} else if (checkParameter(request, "s_action", SET_OPTIONS)) {

				if (!checkCanEdit())
					return;
				processSetOptionsRequest(request, response); 
				markViewAsChanged();
				
			} else if (checkParameter(request, "s_action", SET_CHART_TYPE)) {

				if (!checkCanEdit())
					return;
				// Validated against the chart table's type choices inside
				// processSetChartTypeRequest before anything is stored.
				String type = getParameter(request, "type");
				processSetChartTypeRequest(type); 
				markViewAsChanged();

			} else if (checkParameter(request, "s_action", SET_BINNING)) {

				if (!checkCanEdit())
					return;
				processSetBinning(rows, request, response); 
				markViewAsChanged();

			} else {

				// No recognised action: describe every area's fields and offer choice lists
				// trimmed to what the view's data source dialect supports.
				try {

					JSONObject json = new JSONObject();
					String type = fViewRow.getValue("type");

					json.put("row", areaList(rows, "row"));
					json.put("column", areaList(rows, "column"));
					json.put("value", areaList(rows, "value"));
					json.put("page", areaList(rows, "page"));

					String rdbms = fView.getDataSourceRDBMS();
					// The servicenow source is special-cased: it counts as able to calculate age
					// even when its DBSQL does not report so, and below it loses sum of age and
					// the hour groupings.
					boolean servicenow = rdbms.equals("servicenow");
					DBSQL dbsql = new DBSQL(rdbms);

					boolean canCalculateAge = dbsql.canCalculateAge() || servicenow;
					boolean canDistinct = dbsql.canDistinct();
					boolean canGroupByWeekSaturday = dbsql.canGroupByWeekSaturday();
					boolean canGroupByWeek = dbsql.canGroupByWeek();
					// Median and percentile aggregates are offered only for composite views; the
					// same flag is passed for both.
					boolean composite = fView instanceof CompositeView;

					json.put("display_as_choices", displayAsChoices(false, type));
					json.put("aggregate_choices",
							aggregateChoices(false, canDistinct, composite, composite));
					// The count-only list serves both as the choices for non-numeric fields and as
					// the base of the datetime list, which appends age aggregates to it.
					JSONArray nonNumericChoices = aggregateChoices(true, canDistinct, composite, composite);
					json.put("non_numeric_aggregate_choices", nonNumericChoices);
					json.put("datetime_aggregate_choices", aggregateDatetimeChoices(nonNumericChoices,
							canCalculateAge, !servicenow));
					json.put("display_as_choices_for_average", displayAsChoices(true, type));

					// Pivot options are included only for pivots and only when an options row
					// exists.
					if (type.equals("pivot")) {
						IRow options = fView.getPivotOptions();
						if (options != null)
							json.put("pivot_options", JSONUtil.rowToJSON(options));
					}

					json.put("date_grouping_choices",
							dateGroupingChoices(servicenow, canGroupByWeek, canGroupByWeekSaturday, false));

					if (type.equals("chart"))
						addChartMetadata(json);

					// Pivots get a second, plain value/label grouping list in addition to the
					// flagged list sent to every view.
					if (type.equals("pivot"))
						json.put("pivot_date_grouping_choices",
							pivotDateGroupingChoices(servicenow, canGroupByWeek, canGroupByWeekSaturday, false));

					writeJSONOutput(fResponse, json, true);

				} catch (Exception e) {
					logExceptionAndReturnErrorPage(e, "error processing pivot or chart field request");
				}
			}

		} catch (Exception de) {
			logExceptionAndReturnErrorPage(de, "error processing pivot or chart field request");
		}
	}

	/**
	 * Finds the field by pivotFieldId, has BinningRow validate the request against the field's
	 * column type and copy its settings onto the row, then flags the row as binned and saves it.
	 * For user defined bins a choice list is generated using the server's default time zone and
	 * returned so the client can show the bins. An unknown field id produces a failure message
	 * instead of an exception.
	 */
	private void processSetBinning(RowSet rows, HttpServletRequest request, HttpServletResponse response)
			 throws JSONException, IOException, DataServerException, NumberFormatException, ParseException
	{
		JSONObject json = new JSONObject();

		String pivotFieldId = getParameter(request, "pivotFieldId");

		IRow pivotField = rows.findRow("ds_id", pivotFieldId);
		if (pivotField == null) {

			json.put("message", "Request failed. Couldn't locate the field being modified.");
			writeJSONOutput(response, json, false);

			return;
		}

		// The column type comes from the view table, so binning is validated against what the
		// field holds rather than anything the client sends.
		String dataType = getTableFieldType(pivotField.getValue("name"));

		BinningRow binning= new BinningRow(this, request);
		binning.validate(dataType);
		binning.applyToRow(pivotField);

		// Associated pivot field data
		pivotField.setValue("binning", "true");
		// Datetime fields also switch their interval_function to binning, the same value as the
		// Group into Bins date-grouping choice.
		if (dataType.equals("datetime"))
			pivotField.setValue("interval_function", "binning");
		pivotField.update();

		// Only user defined bins need a generated list; other binning types return an empty
		// success object.
		if (binning.getType().equals("user defined")) {
			binning.setDataType(dataType);
			binning.setTimeZone(TimeZone.getDefault().getID());
			binning.generateChoiceList();
			json.put("choice_list", binning.getChoiceList().toJSONArray());
		}

		writeJSONOutput(response, json, true);
	}

	/**
	 * Resolves a field name, which may be dot-walked through references, against the view's table
	 * descriptor. An unknown name raises QueryException, which process reports as an error page.
	 */
	private String getTableFieldType(String fieldName) throws DataServerException, QueryException {

		FieldDescriptor fd = fView.getViewTableDescriptor().getFieldDotWalk(fieldName);
		if (fd == null)
			throw new QueryException("Field " + fieldName + " not found");

		return(fd.getType());
	}

	/**
	 * Serialises the chart row under chartMetaData together with whichever optional sub-rows exist
	 * (category, xy, map, calendar, pivot sort). A missing sub-row simply leaves its key out, so
	 * the client must treat each one as optional.
	 */
	private void addChartMetadata(JSONObject response) throws QueryException, JSONException
	{
		IRow chart = fView.getChart();
		JSONObject chartMetaData = JSONUtil.rowToJSON(chart, true);

		IRow category = fView.getChartCategory();
		if (category != null) {
			chartMetaData.put("category", JSONUtil.rowToJSON(category, true));
		}

		IRow xy = fView.getChartXY();
		if (xy != null) {
			chartMetaData.put("xy", JSONUtil.rowToJSON(xy, true));
		}

		IRow map = fView.getChartMap();
		if (map != null) {
			chartMetaData.put("map", JSONUtil.rowToJSON(map, true));
		}

		IRow calendar = fView.getChartCalendar();
		if (calendar != null) {
			chartMetaData.put("calendar", JSONUtil.rowToJSON(calendar, true));
		}

		IRow pivotSort = fView.getPivotSort();
		if (pivotSort != null) {
			chartMetaData.put("pivotSort", JSONUtil.rowToJSON(pivotSort, true));
		}

		response.put("chartMetaData", chartMetaData);
	}

	/**
	 * Keeps a category chart's sort consistent after fields have moved. It handles three states:
	 * sorting by stacked-bar totals, sorting by a row field with no pivot sort, and sorting
	 * through a pivot sort on a value field. When the referenced field is gone or no longer fits,
	 * the sort falls back to the first row-area field ascending through clearCategorySort.
	 */
	private void adjustCategoryChartSort() throws QueryException
	{
		IRow category = fView.getChartCategory();

		// Stacked-bar sorting is checked only when there are no column fields, and then sort_field
		// must still name a visible value field. If that field was just hidden, no row matches,
		// the loop ends and the sort is cleared.
		if (StringUtil.checkTrue(category.getValue("sort_stacked_bars"))) {

			if (fPivot.isColumnAreaEmpty()) {
				String fieldName = category.getValue("sort_field");
				for (IRow row : fPivot.getAggregateRowsForArea("value")) {
					if (row.getValue("name").equals(fieldName) &&
							!StringUtil.checkTrue(row.getValue("hide")))
						return;
				}
				clearCategorySort();
			}
			return;
		}

		// Without a pivot sort the chart sorts on a row field, so the sort is cleared once that
		// field has left the row area. An empty sort_field is left as it is.
		IRow pivotSort = fView.getPivotSort();
		if (pivotSort == null) {
			String fieldName = category.getValue("sort_field");
			if (!StringUtil.empty(fieldName)) {
				if (!fPivot.isFieldInRowArea(fieldName)) 
					clearCategorySort();
			}
			return;
		}

		String pivotSortFieldId = pivotSort.getValue("value_field");
		String locationLabels = pivotSort.getValue("location_labels");
		// The first location label is the value field's label, in the single quoted-label form
		// written by processSetCategorySortRequest.
		String pivotSortFieldLabel = StringUtil.splitCSV(locationLabels)[0];

		IRow field = fPivot.getPivotRowById(pivotSortFieldId);
		if (field == null || !field.getValue("area").equals("value") ||
				StringUtil.checkTrue(field.getValue("hide"))) {

			// Pivot sort field no longer exists (or isn't in the value area or is hidden)

			clearCategorySort();
			fView.invalidatePivotSort();
			return;
		}

		// With no column fields the sort follows the value field's own label, so a rename is
		// written back in quoted form. For example, renaming Count to Total stores "Total".
		if (fPivot.isColumnAreaEmpty()) {

			// Pivot sort field is present and there are no fields in the column area, so keep its location label in sync

			String fieldLabel = field.getValue("label");
			if (!fieldLabel.equals(pivotSortFieldLabel)) {
				pivotSort.setValue("location_labels", "\"" + fieldLabel + "\"");
				pivotSort.update();
			}

			return;
		} 

		// With column fields present, a pivot sort survives only as stacked-bar sorting, and only
		// when the sorted field is the first value field. The pivot sort row is invalidated in
		// both outcomes. The value area cannot be empty here because the sort field was just found
		// in it.
		RowSet rows = fPivot.getAggregateRowsForArea("value");
		IRow firstValueField = rows.getRow(0);

		if (firstValueField.getUniqueId().equals(pivotSortFieldId)) {

			// Pivot sort field is present and is the first value field, so change the chart category's "sort stacked bars" to true

			fView.invalidatePivotSort();
			category.setValue("sort_stacked_bars", "true");
			category.update();
		} else {

			clearCategorySort();
			fView.invalidatePivotSort();
		}
	}

	/**
	 * Pivot-view counterpart of adjustCategoryChartSort. It reports whether the stored pivot sort
	 * still points at a visible value field while the column area is empty, and rewrites the
	 * stored label when that field was renamed. Having no pivot sort counts as valid; on false,
	 * processChange invalidates the sort.
	 */
	private boolean isPivotSortStillValid() throws QueryException
	{
		IRow pivotSort = fView.getPivotSort();
		if (pivotSort == null) 
			return true;
		
		// Clear the rows cache so the latest field changes are seen
		fPivot.clearRowsCache();

		String pivotSortFieldId = pivotSort.getValue("value_field");
		String locationLabels = pivotSort.getValue("location_labels");
		// Same single-label form as the chart path: only the first CSV entry is compared with the
		// field's current label.
		String pivotSortFieldLabel = StringUtil.splitCSV(locationLabels)[0];

		IRow field = fPivot.getPivotRowById(pivotSortFieldId);
		if (field == null || !field.getValue("area").equals("value") ||
				StringUtil.checkTrue(field.getValue("hide")) || !fPivot.isColumnAreaEmpty())
			// Pivot sort field no longer exists (or isn't in the value area or is hidden, or there are fields in the column area)
			return false;


		// Pivot sort field is present and there are no fields in the column area, so keep its location label in sync

		String fieldLabel = field.getValue("label");
		if (!fieldLabel.equals(pivotSortFieldLabel)) {
			pivotSort.setValue("location_labels", "\"" + fieldLabel + "\"");
			pivotSort.update();
		}

		return true;
	}

	/**
	 * Resets the category sort to the first row-area field, ascending, without stacked-bar
	 * sorting.
	 */
	private void clearCategorySort() throws QueryException
	{
		setCategorySort(fPivot.getFirstRowAreaFieldName(), "ascending", "false");
	}

	/**
	 * Writes all three sort columns together and saves, so the category row never holds a
	 * half-updated combination.
	 */
	private void setCategorySort(String sortField, String sortDirection, String sortStackedBars) throws QueryException
	{
		IRow category = fView.getChartCategory();
		category.setValue("sort_field", sortField);
		category.setValue("sort_direction", sortDirection);
		category.setValue("sort_stacked_bars", sortStackedBars);
		category.update();
	}
	
	/**
	 * Creates or updates the view's single pivot sort row. A row created here is a new
	 * as_pivot_sort Query bound to the view's id and type, so the instanceof test sends it to
	 * insert; a row returned by getPivotSort is updated in place.
	 */
	public static void setPivotSort(View view, String valueField, String sortAxis, String sortDirection, String locationLabels, String entireColumn) throws QueryException
	{
		// processSetCategorySortRequest passes null here, so chart category sorts always use the
		// top to bottom axis.
		if (sortAxis == null) 
			sortAxis = "top to bottom";
		
		IRow viewRow = view.getViewRow();

		IRow row = view.getPivotSort();
		if (row == null) {
			row = new Query("as_pivot_sort"); 
			row.setValue("view", viewRow.getUniqueId());
			row.setValue("view_type", viewRow.getValue("type"));
		}
		
		row.setValue("value_field", valueField);
		row.setValue("sort_axis", sortAxis);
		row.setValue("sort_direction", sortDirection);
		row.setValue("location_labels", locationLabels);
		row.setValue("entire_column", entireColumn);
		
		if (row instanceof Query)
			row.insert();
		else 
			row.update();
	}

	/**
	 * Builds the list of fields a category chart can be sorted by. The category field (the first
	 * row-area field) always comes first. With no column fields, each visible value field follows,
	 * plus a Value Fields Total stacked entry when there are two or more; with column fields
	 * present, only one stacked entry for the first value field follows. Chart metadata is added
	 * so the client also sees the current choice.
	 */
	private void processGetCategorySortMetaDataRequest(RowSet rows) throws QueryException, JSONException, IOException
	{
		JSONObject json = new JSONObject();
		JSONArray arr = new JSONArray();

		// Get the category field

		IRow firstRowField = fPivot.getFirstRowAreaField();
		// A category chart without a row-area field cannot be sorted; the exception reaches
		// process and becomes an error page.
		if (firstRowField == null)
			throw new QueryException("This category chart mashup is missing its category field", null);

		JSONObject field = new JSONObject();

		field.put("name", firstRowField.getValue("name"));
		field.put("label", firstRowField.getValue("label"));
		// The category field's type is read from metadata attached to the row object, which
		// requires the field row to be a Row.
		field.put("type", ((Row)firstRowField).getAttachedMetaData("type"));
		field.put("area", "row");
		field.put("sortStackedBars", false);
		arr.put(field);

		// Get the value fields
		
		RowSet valueFields = fPivot.getNonHiddenValueAreaRows();

		if (valueFields.size() > 0) {

			if (fPivot.isColumnAreaEmpty()) {

				for (IRow valueField : valueFields) {
					
					field = new JSONObject();

					field.put("name", valueField.getValue("name"));
					field.put("label", valueField.getValue("label"));
					field.put("type", "decimal");
					field.put("area", "value");
					field.put("sortStackedBars", false);
					
					arr.put(field);
				}
				
				// With three visible value fields the list has five entries: the category, the
				// three value fields and the total. The total reuses the first value field's name
				// and is told apart by sortStackedBars being true.
				if (valueFields.size() > 1) {

					field = new JSONObject();

					field.put("name", valueFields.getRow(0).getValue("name"));
					field.put("label", "Value Fields Total");
					field.put("type", "decimal");
					field.put("area", "value");
					field.put("sortStackedBars", true);
					
					arr.put(field);
				}

			} else {

				// The empty area sends this candidate to the non-row branch of
				// processSetCategorySortRequest, where sortStackedBars true only invalidates the
				// pivot sort.
				field = new JSONObject();

				field.put("name", valueFields.getRow(0).getValue("name"));
				field.put("label", valueFields.getRow(0).getValue("label"));
				field.put("type", "decimal");
				field.put("area", "");
				field.put("sortStackedBars", true);
				
				arr.put(field);
			}
		}

		json.put("sortFieldCandidates", arr);
		addChartMetadata(json);

		writeJSONOutput(fResponse, json, true);
	}

	/**
	 * Applies the sort candidate the client picked. A row-area candidate sorts by the category
	 * field and also sets that field's own sort_direction. A value candidate with stacked bars
	 * drops any pivot sort. Otherwise a pivot sort is stored on the chosen value field using its
	 * quoted label, with entire_column set to true.
	 */
	private void processSetCategorySortRequest(RowSet rows, String sortField, String sortFieldLabel, String sortDirection, String sortStackedBars, String area)
			    throws IOException, JSONException, DataServerException
	{
		JSONObject json = new JSONObject();

		// The direction must be one of the choices defined for as_chart_category.sort_direction.
		// Anything else returns a failure message and nothing is changed.
		if (!validateChoiceField("as_chart_category", "sort_direction", sortDirection)) {

			json.put("message", "invalid sort direction");
			writeJSONOutput(fResponse, json, false);
			return;
		}

		if (area.equals("row")) {

			// The requested field must still be a row-area field; otherwise a failure message is
			// returned before anything is written.
			String fieldId = fPivot.findRowFieldByName(sortField);
			if (fieldId == null) {
				json.put("message", "An error occurred. The field " + sortField + " does not match the category field");
				writeJSONOutput(fResponse, json, false);
				return;
			}

			setCategorySort(sortField, sortDirection, sortStackedBars);
			processFieldAttributeRequest(rows, fieldId, "sort_direction", sortDirection);
			fView.invalidatePivotSort();
			addChartMetadata(json);
			writeJSONOutput(fResponse, json, true);

		} else {

			setCategorySort(sortField, sortDirection, sortStackedBars);

			if (StringUtil.checkTrue(sortStackedBars)) {
				
				fView.invalidatePivotSort();
				addChartMetadata(json);
				writeJSONOutput(fResponse, json, true);
				
			} else {

				// The label is wrapped in quotes to make a one-entry CSV, the form
				// adjustCategoryChartSort later splits. For example, the label Count is stored as
				// "Count".
				String valueField = fPivot.findValueFieldByLabel(sortFieldLabel).getUniqueId();
				String locationLabels = "\"" + sortFieldLabel + "\"";
				setPivotSort(fView, valueField, null, sortDirection, locationLabels, "true");
				addChartMetadata(json);
				writeJSONOutput(fResponse, json, true);
			}
		}		
	}

	/**
	 * Filters the choice list of as_pivot_field.aggregate. A name is dropped if it contains
	 * distinct when the dialect cannot do distinct, if it lacks count when only counts are wanted,
	 * if it ends in " age", or if it is median or percentile when those are disallowed. Age
	 * choices are always dropped here because aggregateDatetimeChoices appends its own.
	 */
	private JSONArray aggregateChoices(boolean excludeNonCount, boolean canDistinct,
				boolean canMedian, boolean canPercentile) throws JSONException, DataServerException {

		JSONArray choiceArray = new JSONArray();

		TableDescriptor table = DataServer.getSystemTableDescriptor("as_pivot_field");
		FieldDescriptor field = table.getField("aggregate");

		for (ChoiceDescriptor choice : field.getChoiceList()) {

			String name = choice.getName();
			// Each empty branch skips the choice; only a name that passes all five tests reaches
			// the else and is kept.
			if (!canDistinct && name.toLowerCase().contains("distinct"))
				;

			else if (excludeNonCount && !name.toLowerCase().contains("count"))
				;

			else if (name.toLowerCase().endsWith(" age"))
				;

			else if (!canMedian && name.equals("median"))
				;

			else if (!canPercentile && name.equals("percentile"))
				;

			else {
				choiceArray.put(name);
			}
		}

		return choiceArray;
	}

	/**
	 * Copies the count-only list, then appends the age aggregates when the source can calculate
	 * age. Sum of age is appended only when sumOfAgeSupported is set, which process passes as
	 * false for servicenow.
	 */
	private JSONArray aggregateDatetimeChoices(JSONArray nonNumericChoices, boolean includeAge, 
				boolean sumOfAgeSupported) throws JSONException {

		JSONArray choiceArray = new JSONArray();

		for (int i = 0; i < nonNumericChoices.length(); i++)
			choiceArray.put(nonNumericChoices.get(i));

		if (includeAge) {
			choiceArray.put("average age");
			choiceArray.put("min age");
			choiceArray.put("max age");
			if (sumOfAgeSupported)
				choiceArray.put("sum of age");
		}

		return choiceArray;
	}

	/**
	 * The order of the puts is the order in which the choices are listed. Week groupings appear
	 * only when the dialect supports them; Saturday weeks have their own flag, independent of the
	 * Sunday and Monday pair.
	 */
	public static JSONArray pivotDateGroupingChoices(boolean servicenow, boolean canGroupByWeek, 
			boolean canGroupByWeekSaturday, boolean predicate) throws JSONException {

		// Date/time grouping choices for pivot fields (year, month, date and so on). For
		// predicates it is the same except it doesn't include 'binning'.
		
		JSONArray choiceArray = new JSONArray();

		choiceArray.put(StringUtil.valueAndLabel("year", "Year"));
		choiceArray.put(StringUtil.valueAndLabel("quarter", "Quarter"));
		choiceArray.put(StringUtil.valueAndLabel("month", "Month"));
		choiceArray.put(StringUtil.valueAndLabel("top_of_quarter", "Year and Quarter"));
		choiceArray.put(StringUtil.valueAndLabel("top_of_month", "Year and Month"));
		
		if (canGroupByWeek) {
			choiceArray.put(StringUtil.valueAndLabel("top_of_week_sunday", "Week (Sunday)"));
			choiceArray.put(StringUtil.valueAndLabel("top_of_week_monday", "Week (Monday)"));
		}
		
		if (canGroupByWeekSaturday)
			choiceArray.put(StringUtil.valueAndLabel("top_of_week_saturday", "Week (Saturday)"));
	
		choiceArray.put(StringUtil.valueAndLabel("day_of_month", "Day of month"));
		choiceArray.put(StringUtil.valueAndLabel("day_of_week", "Day of week"));
		choiceArray.put(StringUtil.valueAndLabel("hour_of_day", "Hour of day"));
		
		choiceArray.put(StringUtil.valueAndLabel("top_of_day", "Date"));

		if (!predicate) 
			choiceArray.put(StringUtil.valueAndLabel("binning", "Group into Bins"));

		return choiceArray;
	}

	/**
	 * Each entry carries flags for pivots, timeline charts and category charts. For example, year,
	 * quarter and month are pivot-only part-of-date groupings, whereas top_of_year, top_of_quarter
	 * and top_of_month are chart-only. Hour and quarter-hour groupings are left out for
	 * servicenow.
	 */
	private JSONArray dateGroupingChoices(boolean servicenow, boolean canGroupByWeek, 
			boolean canGroupByWeekSaturday, boolean predicate) throws JSONException {

		// Each choice is flagged with whether it is available for pivots, timeline charts and
		// category charts. For predicates, 'binning' is not offered for pivots.

		JSONArray choiceArray = new JSONArray();

		choiceArray.put(groupingProperties("year", "Year", true, false, false));
		choiceArray.put(groupingProperties("quarter", "Quarter", true, false, false));
		choiceArray.put(groupingProperties("month", "Month", true, false, false));

		choiceArray.put(groupingProperties("top_of_year", "Year", false, true, true));
		choiceArray.put(groupingProperties("top_of_quarter", "Quarter", false, true, true));
		choiceArray.put(groupingProperties("top_of_month", "Month", false, true, true));

		if (canGroupByWeek) {
			choiceArray.put(groupingProperties("top_of_week_sunday", "Week (Sunday)", true, true, true));
			choiceArray.put(groupingProperties("top_of_week_monday", "Week (Monday)", true, true, true));
		}
		
		if (canGroupByWeekSaturday)
			choiceArray.put(groupingProperties("top_of_week_saturday", "Week (Saturday)", true, true, true));

		choiceArray.put(groupingProperties("day_of_month", "Day of month", true, false, true));
		choiceArray.put(groupingProperties("day_of_week", "Day of week", true, false, true));
		choiceArray.put(groupingProperties("hour_of_day", "Hour of day", true, false, true));

		choiceArray.put(groupingProperties("top_of_day", "Date", true, true, true));
		if (!servicenow) {
			choiceArray.put(groupingProperties("top_of_hour", "Hour", false, true, true));
			choiceArray.put(groupingProperties("top_of_quarter_hour", "Quarter Hour", false, true, true));
		}
		choiceArray.put(groupingProperties("no_grouping", "Exact Time", false, true, true));

		// Binning is offered to pivots only outside predicates, and to both chart kinds in every
		// case.
		choiceArray.put(groupingProperties("binning", "Group into Bins", !predicate, true, true));

		return choiceArray;
	}

	/**
	 * Unlike the pivot list, this one always offers the Sunday and Monday weeks whatever the
	 * dialect, never offers Saturday weeks or binning, and ends with a custom choice.
	 */
	public static JSONArray viewParameterDateGroupingChoices(boolean excludeExactTime) throws JSONException {

		// Date/time grouping choices for view parameters.

		JSONArray choiceArray = new JSONArray();

		choiceArray.put(StringUtil.valueAndLabel("year", "Year"));
		choiceArray.put(StringUtil.valueAndLabel("quarter", "Quarter"));
		choiceArray.put(StringUtil.valueAndLabel("month", "Month"));
		choiceArray.put(StringUtil.valueAndLabel("top_of_quarter", "Year and Quarter"));
		choiceArray.put(StringUtil.valueAndLabel("top_of_month", "Year and Month"));
		
		choiceArray.put(StringUtil.valueAndLabel("top_of_week_sunday", "Week (Sunday)"));

		choiceArray.put(StringUtil.valueAndLabel("top_of_week_monday", "Week (Monday)"));

		choiceArray.put(StringUtil.valueAndLabel("day_of_month", "Day of month"));
		choiceArray.put(StringUtil.valueAndLabel("day_of_week", "Day of week"));
		choiceArray.put(StringUtil.valueAndLabel("hour_of_day", "Hour of day"));

		choiceArray.put(StringUtil.valueAndLabel("top_of_day", "Date"));
		if (!excludeExactTime)
			choiceArray.put(StringUtil.valueAndLabel("no_grouping", "Exact Time"));

		choiceArray.put(StringUtil.valueAndLabel("custom", "Custom"));

		return choiceArray;
	}

	/**
	 * Builds one choice object. The three booleans become the pivot, chartTimeline and
	 * chartCategory flags the client filters on.
	 */
	private JSONObject groupingProperties(String value, String label, boolean pivot, boolean chartTimeline, boolean chartCategory) 
			throws JSONException {

		JSONObject json = new JSONObject();

		json.put("value", value);
		json.put("label", label);
		json.put("pivot", pivot);
		json.put("chartTimeline", pivot);
		json.put("chartTimeline", chartTimeline);
		json.put("chartCategory", chartCategory);

		return json;
	}

	/**
	 * Filters the choice list of as_pivot_field.display_as. Averages drop every choice containing
	 * total, and charts drop the running-total variants listed below. For example, "% running
	 * total in row" is offered only to a pivot that is not averaging.
	 */
	private JSONArray displayAsChoices(boolean average, String viewType) throws JSONException, DataServerException {

		JSONArray choiceArray = new JSONArray();
		TableDescriptor table = DataServer.getSystemTableDescriptor("as_pivot_field");
		FieldDescriptor field = table.getField("display_as");

		for (ChoiceDescriptor choice : field.getChoiceList()) {
			String name = choice.getName();
			String lcase = name.toLowerCase();
			if (average && lcase.contains("total"))
				;
			else if (viewType.equals("chart") &&
					(lcase.equals("running total in row") || lcase.equals("running total by") ||
					lcase.equals("% running total by") || lcase.equals("running total in") ||
					lcase.equals("% running total in") || lcase.equals("% running total in column") ||
					lcase.equals("% running total in row")))
				;
			else
				choiceArray.put(name);
		}

		return choiceArray;
	}

	/**
	 * Turns each field row in the given area into an object of ds_id, type, label and properties.
	 * Missing text values become empty strings so the client always sees every key. The JSON-text
	 * columns (options, format, drill_list and data_source_function) and the binning settings are
	 * sent as nested objects.
	 */
	private JSONArray areaList(RowSet rows, String area) throws JSONException, QueryException {

		JSONArray areaArray = new JSONArray();

		for (int i = 0; i < rows.size(); i++) {

			IRow row = rows.getRow(i);
			if (row.getValue("area").equals(area)) {
				JSONObject item = new JSONObject();
				item.put("ds_id", row.getUniqueId());
				item.put("type", StringUtil.nullToBlank(row.getValue("type")));
				item.put("label", StringUtil.nullToBlank(row.getValue("label")));
				
				JSONObject properties = new JSONObject();
				properties.put("name", StringUtil.nullToBlank(row.getValue("name")));
				properties.put("variable", StringUtil.nullToBlank(row.getValue("variable")));
				properties.put("aggregate", StringUtil.nullToBlank(row.getValue("aggregate")));

				// Options are parsed through PivotFieldOptions only when present; otherwise the
				// options key is omitted.
				String optionsString = row.getValue("options");
				if (!StringUtil.empty(optionsString)) {
					PivotFieldOptions options = new PivotFieldOptions(optionsString);
					properties.put("options", options.toJSON());
				}

				properties.put("interval_function", StringUtil.nullToBlank(row.getValue("interval_function")));
				properties.put("display_as", StringUtil.nullToBlank(row.getValue("display_as")));
				properties.put("base_field", StringUtil.nullToBlank(row.getValue("base_field")));
				properties.put("base_item", StringUtil.nullToBlank(row.getValue("base_item")));
				properties.put("calculation", StringUtil.nullToBlank(row.getValue("calculation")));

				// A blank calculation data type is reported as automatic rather than empty.
				String calculationDataType = row.getValue("calculation_data_type");
				if (StringUtil.empty(calculationDataType)) 
					calculationDataType = "automatic";

				properties.put("calculation_data_type", calculationDataType);
				properties.put("calculation_total", StringUtil.nullToBlank(row.getValue("calculation_total")));
				properties.put("reference_line_type", StringUtil.nullToBlank(row.getValue("reference_line_type")));
				properties.put("reference_line_threshold", StringUtil.nullToBlank(row.getValue("reference_line_threshold")));
				properties.put("sort_direction", StringUtil.nullToBlank(row.getValue("sort_direction")));
				properties.put("subtotal", StringUtil.nullToBlank(row.getValue("subtotal")));
				properties.put("empty_to_zero", StringUtil.nullToBlank(row.getValue("empty_to_zero")));
				properties.put("fill_missing_categories", StringUtil.nullToBlank(row.getValue("fill_missing_categories")));

				// Format and drill list are stored as JSON text. An empty value is sent as an
				// empty string rather than an empty object.
				properties.put("format", StringUtil.empty(row.getValue("format")) ? "" :
						new JSONObject(row.getValue("format")));
				properties.put("hide", StringUtil.nullToBlank(row.getValue("hide")));
				properties.put("view", row.getValue("view"));
				properties.put("drill_list", StringUtil.empty(row.getValue("drill_list")) ? "" :
					new JSONObject(row.getValue("drill_list")));


				// Binned fields get their binning settings built from the row itself, with the
				// data type set to int before serialising.
				if (StringUtil.checkTrue(row.getValue("binning"))) {
					BinningRow binning = new BinningRow(row);
					binning.setDataType("int");
					properties.put("binning", binning.toJSON());
				}
				
				// The data source function is sent only when the column is non-null, unlike the
				// blank-defaulted keys above.
				String dataSourceFunction = row.getValue("data_source_function");
				if (dataSourceFunction != null)
					properties.put("data_source_function", new JSONObject(dataSourceFunction));

				item.put("properties", properties);
				areaArray.put(item);
			}
		}

		return areaArray;
	}

	/**
	 * Validates the requested layout, applies all field changes, then reconciles sort state.
	 * Pivots keep or invalidate their pivot sort. Charts first clear and rebuild the field cache,
	 * because adjustCategoryChartSort reads the value area, and then return chart metadata.
	 * Composite views are notified of the change after the view is marked changed.
	 */
	protected void processChange(HttpServletResponse response, RowSet pivotRows) throws IOException, 
				QueryException, DataServerException, JSONException 
	{
		if (!checkCanEdit())
			return;

		JSONObject json = new JSONObject();
		// data is a JSON array with one item per field the client still shows, each carrying
		// dom_id plus the column values to store.
		JSONArray incoming = new JSONArray(getParameter(fRequest, PARAM_DATA));

		validateChangeRequest(incoming);
		processChangeRequest(pivotRows, json, incoming);

		if (fView.getViewType().equals("pivot")) {
			if (!isPivotSortStillValid())
				fView.invalidatePivotSort();
		} else {
			fPivot.clearRowsCache(); // Need to see any changes to value fields
			fPivot.getAggregateRows(); // Rebuild the cache
			
			IRow chart = fView.getChart();
			if (chart.getValue("type").equals("category"))
				adjustCategoryChartSort();
			else
				fView.invalidatePivotSort();

			addChartMetadata(json);
		}

		markViewAsChanged();
		CompositeView.pivotFieldChanged(fViewRow);
		writeJSONOutput(response, json, true);
	}

	/**
	 * Applies only to composite input views and counts the layout described by the request, not
	 * the stored one. It counts column fields other than the special values field and visible
	 * value fields, and notes whether the values field sits in the row area. For example, one
	 * column field plus two visible value fields fails the second check.
	 */
	private void validateChangeRequest(JSONArray incoming) throws QueryException, JSONException 
	{
		if (fViewRow.getValue("purpose").equals("composite_input_view")) {
			int columnAreaSize = 0;
			int valueAreaSize = 0;
			boolean valuesFieldInRowArea = false;
			String valuesFieldId = fPivot.getValuesFieldId();
			for (int i = 0; i < incoming.length(); i++) {
				JSONObject item = incoming.getJSONObject(i);
				String area = item.getString("area");
				String id = item.getString(PARAM_DOM_ID);
				boolean hide = StringUtil.checkTrue(item.getString("hide"));
				if (id.equals(valuesFieldId)) {
					if (area.equals("row"))
						valuesFieldInRowArea = true;
				} else {
					if (area.equals("column"))
						columnAreaSize++;
				}
				if (area.equals("value") && !hide)
					valueAreaSize++;
			}
			if (columnAreaSize > 1)
				throw new QueryException("Sorry, only one column-labels field is allowed in your pivot. You can move column-labels field to row-labels.", null);
			else if (columnAreaSize == 1 && valueAreaSize > 1)
				throw new QueryException("Sorry, when using a column-labels field or secondary category, only one value field is allowed.", null);
			else if (valuesFieldInRowArea && valueAreaSize > 1)
				throw new QueryException("Sorry, with multiple value fields, the values must be in the columns and not in the rows.", null);
		}
	}

	/**
	 * Runs four passes in a fixed order: inserts, then base_field relinking, then deletes, then
	 * updates. The collected response entries are put under data, after which chart references and
	 * layout-dependent settings are repaired.
	 */
	private void processChangeRequest(RowSet existing, JSONObject json, JSONArray incoming)
				throws DataServerException, JSONException, IOException {
		// If a new field had been added, then there will be a row with a dom_id of "temp_n" (n=0,1,2,3...)
		// Delete existing rows from the data source that don't show up in request
		JSONArray data = new JSONArray();
		// Maps a temporary field id (dom id) to its actual id after it has been written
		StringHashMap idChanges = new StringHashMap();
		
		// Variables to track the cumulative changes
		boolean columnAreaChanged = false;
		
		
		// Do all the adds first so that base_field points to a record that exists.
		for (int i = 0; i < incoming.length(); i++) {
			// The new row is inserted now, and its real id is recorded both on the item (under
			// newly_assigned_id) and in idChanges, so later passes and fixChartFieldReferences can
			// replace the temp id.
			JSONObject item = incoming.getJSONObject(i);
			if (item.getString("dom_id").startsWith(NEW_FIELD_ID_PREFIX)) {
				IRow newViewField = addField(item);
				String newId = newViewField.getUniqueId();
				item.put(PARAM_NEWLY_ASSIGNED_DOM_ID, newId);
				
				if (newViewField.getValue("area").equals("column")) 
					columnAreaChanged = true;
				
				// Decides whether the client should open the settings dialog for the new field.
				// Since && binds tighter than ||, value fields qualify on any pivot, but on a
				// chart only when all_data_points is off. Variables fields on servicenow and new
				// datetime row or column fields on pivots also qualify. Any
				// dont_show_settings_dialog key suppresses all of these.
				boolean showSettings = false;
				boolean dontShowSettings = item.has(PARAM_DONT_SHOW_SETTINGS_DIALOG);
				if (!dontShowSettings) {
					
					if (newViewField.getValue("area").equals("value")) {
						
						String viewType = fView.getViewType();
						if (viewType.equals("pivot") || viewType.equals("chart") && 
								!fView.getChart().getBooleanValue("all_data_points"))
							showSettings = true;
					} 
					if (!showSettings && showSettingsForVariables(newViewField))
						showSettings = true;
					
					if (!showSettings && showSettingsForDatetime(existing, newViewField))
						showSettings = true;
				}
				idChanges.put(item.getString("dom_id"), newId);
				data.put(jsonObject(item.getString("dom_id"), newId, ADD_FIELD, showSettings));
			}
		}
		
		// Do deferred action of assigning base_field. The base field will be a 
		// "temp_n" field which must be changed into the actual ds_id
		for (int i = 0; i < incoming.length(); i++) {
			JSONObject item = incoming.getJSONObject(i);
			// A base_field naming a temp id is resolved through the response entries built above,
			// since each entry pairs a temp dom_id with its inserted id.
			String baseField = item.getString("base_field");
			if (baseField.startsWith(NEW_FIELD_ID_PREFIX)) {
				for (int k = 0; k < data.length(); k++) {
					JSONObject responseItem = data.getJSONObject(k);
					if (responseItem.getString("dom_id").equals(baseField)) {
						String newBaseFieldId = responseItem.getString(PARAM_ID);
						item.put("base_field", newBaseFieldId);
						// If the item is itself new, its dom_id is still temp, so the row to
						// update is found through the id assigned in the first pass.
						String pivotFieldId = item.getString("dom_id");
						if (pivotFieldId.startsWith(NEW_FIELD_ID_PREFIX))
							pivotFieldId = item.getString(PARAM_NEWLY_ASSIGNED_DOM_ID);
						updatePivotFieldBaseField(pivotFieldId, newBaseFieldId);
					}
				}
				item = item == null ? null : item;
			}
		}
		
		// Delete fields no longer there
		for (int i = 0; i < existing.size(); i++) {
			// A stored field whose id appears in no incoming item was removed by the client.
			// Removing a value field also deletes each value field that PivotProcessor reports as
			// depending on it, and drops its coloring.
			IRow row = existing.getRow(i);
			if (!arrayContainsDomId(incoming, row.getUniqueId())) {
				if (row.getValue("area").equals("column"))
					columnAreaChanged = true;
				if (row.getValue("area").equals("value")) {
					// Delete any dependent value fields
					JSONArray dependents = PivotProcessor.getDependantValueFields(fView, row.getUniqueId());
					for (int index = 0; index < dependents.length(); index++) {
						JSONObject dependent = dependents.getJSONObject(index);
						if (dependent.has(PARAM_ID)) {
							String dependentPivotFieldId = dependent.getString(PARAM_ID);
							IRow dRow = Query.querySingleRow("as_pivot_field", dependentPivotFieldId);
							if (dRow != null)
								dRow.delete();
						}
					}
					fView.getColoring().invalidateValueField(row);
				}
				fPivot.deletePivotField(row);
				// A null item tells updateOutputFilterIfNeeded that the field is being removed
				// rather than renamed.
				updateOutputFilterIfNeeded(row, null);
			}
		}
		// Temp ids were handled in the first pass, and ids not found among the stored rows are
		// ignored here.
		for (int i = 0; i < incoming.length(); i++) {
			JSONObject item = incoming.getJSONObject(i);
			String domId = item.getString(PARAM_DOM_ID);
			if (!domId.startsWith(NEW_FIELD_ID_PREFIX)) {
				IRow row = existing.findRow("ds_id", domId);
				if (row != null) {
					if (movedOutOfValueArea(row, item)) {
						fView.getColoring().invalidateValueField(row);
					}

					if (columnAreaChange(row, item)) 
						columnAreaChanged = true;
					
					// These updates compare the stored label with the item's new label, so they
					// must run before the row takes the item's values.
					updateSubtitleIfNeeded(row, item);
					updateOutputFilterIfNeeded(row, item);
					updateScorecardIfNeeded(row, item);
					// Fields owned by this view take every column from the item. A field of
					// another view only takes its mashup order; if it is a values-type field it
					// also takes the area, and its options are flagged to record that it was
					// placed explicitly.
					if (row.getValue("view").equals(fViewId)) {
						setFieldValuesFromItem(row, item);
						row.update();
					} else {
						if (item.has("order_in_mashup")) {
							row = Query.querySingleRow("as_pivot_field", domId);
							if (row != null) {
								if (row.getValue("type").equals("values")) {
									row.setValue("area", item.getString("area"));
									PivotFieldOptions options = new PivotFieldOptions(row.getValue("options"));
									options.setValuesExplicitlyPlacedInMashup(true);
									row.setValue("options", options.toString());
								}
								row.setValue("order_in_mashup", item.getString("order_in_mashup"));
								row.update();
							}
						}
					}
				}
			}
		}
		json.put("data", data);
		fixChartFieldReferences(idChanges);
		postProcessChangeRequest(columnAreaChanged);
	}

	/**
	 * Chart, map and calendar rows can refer to fields by the temp id the client used. Each such
	 * reference is swapped for the real id through idChanges, and left unchanged when idChanges
	 * has no entry for it.
	 */
	private void fixChartFieldReferences(StringHashMap idChanges) throws QueryException {

		if (fView.isViewTypeChart()) {
			
			// Fix any temp field id references of chart color and marker fields
			IRow chart = fView.getChart();
			String colorFieldPivotField = chart.getValue("color_field_pivot_field");
			if (colorFieldPivotField != null && colorFieldPivotField.startsWith(NEW_FIELD_ID_PREFIX)) {
				colorFieldPivotField = idChanges.get(colorFieldPivotField);
				if (colorFieldPivotField != null) {
					chart.setValue("color_field_pivot_field", colorFieldPivotField);
					chart.update();
				}
			}
			String markerFieldPivotField = chart.getValue("marker_field_pivot_field");
			if (markerFieldPivotField != null && markerFieldPivotField.startsWith(NEW_FIELD_ID_PREFIX)) {
				markerFieldPivotField = idChanges.get(markerFieldPivotField);
				if (markerFieldPivotField != null) {
					chart.setValue("marker_field_pivot_field", markerFieldPivotField);
					chart.update();
				}
			}

			// Fix any temp field id references of map category field
			if (chart.getValue("type").equals("map")) {
				IRow map = fView.getChartMap();
				String categoryFieldPivotField = map.getValue("category_field_pivot_field");
				if (categoryFieldPivotField != null && categoryFieldPivotField.startsWith(NEW_FIELD_ID_PREFIX)) {
					categoryFieldPivotField = idChanges.get(categoryFieldPivotField);
					if (categoryFieldPivotField != null) {
						map.setValue("category_field_pivot_field", categoryFieldPivotField);
						map.update();
					}	
				}
			}
			
			// Fix any temp field id references of calendar start, end, title and subtitle fields
			if (chart.getValue("type").equals("calendar")) {
				IRow calendar = fView.getChartCalendar();

				String startTimePivotField = calendar.getValue("start_time_pivot_field");
				if (startTimePivotField != null && startTimePivotField.startsWith(NEW_FIELD_ID_PREFIX)) {
					startTimePivotField = idChanges.get(startTimePivotField);
					if (startTimePivotField != null) {
						calendar.setValue("start_time_pivot_field", startTimePivotField);
						calendar.update();
					}
				}

				String endTimePivotField = calendar.getValue("end_time_pivot_field");
				if (endTimePivotField != null && endTimePivotField.startsWith(NEW_FIELD_ID_PREFIX)) {
					endTimePivotField = idChanges.get(endTimePivotField);
					if (endTimePivotField != null) {
						calendar.setValue("end_time_pivot_field", endTimePivotField);
						calendar.update();
					}
				}

				String titlePivotField = calendar.getValue("title_pivot_field");
				if (titlePivotField != null && titlePivotField.startsWith(NEW_FIELD_ID_PREFIX)) {
					titlePivotField = idChanges.get(titlePivotField);
					if (titlePivotField != null) {
						calendar.setValue("title_pivot_field", titlePivotField);
						calendar.update();
					}
				}

				String subtitlePivotField = calendar.getValue("subtitle_pivot_field");
				if (subtitlePivotField != null && subtitlePivotField.startsWith(NEW_FIELD_ID_PREFIX)) {
					subtitlePivotField = idChanges.get(subtitlePivotField);
					if (subtitlePivotField != null) {		
						calendar.setValue("subtitle_pivot_field", subtitlePivotField);
						calendar.update();
					}
				}
			}
		}
	}

	/**
	 * Clears the field cache first, so every read below sees the layout just written. It clears
	 * the output filter when the column area changed, turns a combo timeline with fewer than two
	 * visible value fields into a bar, drops legend toggles on a column change, and converts row-
	 * and column-relative percentages on category and timeline charts.
	 */
	private void postProcessChangeRequest(boolean columnAreaChanged) throws QueryException {

		if (columnAreaChanged) 
			fView.updateOutputFilter((Condition)null);

		// Clear the rows cache so the latest field changes are seen
		fPivot.clearRowsCache();

		if (fView.getViewType().equals("chart")) {
			
			if (fView.getChart().getValue("type").equals("timeline")) {
				IRow timeline = fView.getChartTimeline();
				// For example, a combo timeline left with one visible value field becomes a bar
				// timeline.
				if (timeline.getValue("type").equals("combo") && fPivot.getNonHiddenValueAreaSize() < 2) {
					timeline.setValue("type", "bar");
					timeline.update();
				}
			}

			if (columnAreaChanged) {
				IRow chart = fView.getChart();
				if (!StringUtil.empty(chart.getValue("legend_labels_toggle"))) {
					chart.setValue("legend_labels_toggle", null);
					chart.update();
				}
			}

			if (fPivot.isCategoryOrTimelineChart()) {
				for (IRow row : fPivot.getAggregateRowsForArea("value")) {
					String displayAs = StringUtil.nullToBlank(row.getValue("display_as"));

					// On these charts, % of row becomes % of total by the first row-area field.
					if (displayAs.equals("% of row")) {
						row.setValue("display_as", "% of total by");
						row.setValue("base_field", fPivot.getAggregateRowsForArea("row").getRow(0).getUniqueId());
						row.update();
					}

					// % of column becomes % of total by a base field. With several visible value
					// fields the base is the second row field; otherwise it is the first column
					// field. When that field does not exist, display_as is set back to % of
					// column. For example, two value fields and a single row field leave it
					// unchanged.
					if (displayAs.equals("% of column")) {

						row.setValue("display_as", "% of total by");

						boolean multiValue = fPivot.getNonHiddenValueAreaSize() > 1;
						if (multiValue) {
							RowSet rowArea = fPivot.getAggregateRowsForArea("row");
							if (rowArea.size() > 1)
								row.setValue("base_field", rowArea.getRow(1).getUniqueId());
							else
								row.setValue("display_as", "% of column");
						} else {
							if (!fPivot.isColumnAreaEmpty())
								row.setValue("base_field", fPivot.getFirstColumnField("chart").getUniqueId());
							else
								row.setValue("display_as", "% of column");
						}
						row.update();
					}
				}
			}
		}
		
		// A scorecard built on this view has its value-field references re-matched against the
		// updated fields.
		if (View.isScorecardInputView(fViewRow)) {
			
			IRow sview = View.getAbstractMashupViewForInputView(fViewRow.getUniqueId());
			ScorecardView scorecard = new ScorecardView(sview);
			scorecard.adjustValueFieldReferences(fViewRow, fPivot);
		} 
	}

	/**
	 * Sets one column of the field with the given ds_id and saves it. The field id must be present
	 * in rows.
	 */
	private void processFieldAttributeRequest(RowSet rows, String fieldId, String attribute,
			String value)
			throws QueryException, IOException, JSONException {

		// Single attribute of a single field was modified

		IRow row = rows.findRow("ds_id", fieldId);
		row.setValue(attribute, value);
		row.update();
	}

	private void processSetOptionsRequest(HttpServletRequest request, HttpServletResponse response)
			throws QueryException, JSONException, IOException 
	{
		String rowTotals = getParameter(request, "row_totals");
		String columnTotals = getParameter(request, "column_totals");
		boolean animationAll = getBooleanParameter(request, "animation_all");
		fView.setPivotOptions(rowTotals, columnTotals, animationAll);
		writeJSONOutput(response, null, true);
	}

	/**
	 * For calendar charts, all_data_points follows whether the calendar is of the event type; xy
	 * charts keep their current setting; any other type turns it off. Switching to timeline drops
	 * the pivot sort and resets sorting to the first row field ascending. The stored type is
	 * echoed back in the response.
	 */
	private void processSetChartTypeRequest(String type) throws IOException, JSONException, 
				DataServerException 
	{
		// The chart type was changed
		JSONObject json = new JSONObject();

		if (!validateChoiceField("as_chart", "type", type)) {
			json.put("message", "Invalid chart type");
			writeJSONOutput(fResponse, json, false);
			return;
		}

		IRow chart = fView.getChart();
		chart.setValue("type", type);
		if (type.equals("calendar")) {
			IRow calendar = fView.getChartCalendar();
			boolean event = calendar.getValue("type").equals("event");
			chart.setBooleanValue("all_data_points", event);
		} else if (!type.equals("xy")) 
			chart.setValue("all_data_points", "false");
			
		chart.update();

		if (type.equals("timeline")) {

			fView.invalidatePivotSort();

			IRow sortField = fPivot.getFirstRowAreaField();
			if (sortField != null) {
				sortField.setValue("sort_direction", "ascending");
				sortField.update();
			}
			clearCategorySort();
		}

		// Return the chart type in the response
		json.put("type", type);
		writeJSONOutput(fResponse, json, true);
	}

	/**
	 * Loads the field by ds_id and rewrites only its base_field. A missing field raises
	 * QueryException, and the query is closed in either case.
	 */
	private void updatePivotFieldBaseField(String fieldDsId, String newBaseFieldId) throws QueryException {

		Query query = new Query("as_pivot_field");
		try {
			query.addCondition("ds_id", fieldDsId);
			query.query();
			if (query.next()) {
				query.setValue("base_field", newBaseFieldId);
				query.update();
			} else {
				throw new QueryException("Base field not found");
			}
		} finally {
			query.close();
		}
	}

	/**
	 * Linear scan comparing each item's dom_id with a stored field id.
	 */
	private boolean arrayContainsDomId(JSONArray array, String domId) throws JSONException {

		for (int i = 0; i < array.length(); i++) {
			if (array.getJSONObject(i).getString(PARAM_DOM_ID).equals(domId))
				return true;
		}
		return false;
	}

	/**
	 * Builds an as_pivot_field row bound to this view and its type, copies the item's columns,
	 * applies the default subtotal and inserts it. The returned row's unique id is read only after
	 * the insert.
	 */
	private IRow addField(JSONObject item) throws DataServerException, JSONException {

		Query pivotField = new Query("as_pivot_field");
		pivotField.setValue("view", fViewId);
		pivotField.setValue("view_type", fView.getViewType());

		setFieldValuesFromItem(pivotField, item);
		setDefaultSubtotal(pivotField);
		pivotField.insert();

		return pivotField;
	}

	/**
	 * Copies every item key as a column except the request-only dom_id and dialog keys and the
	 * ownership and identity keys view, view_type and ds_id. Those therefore keep the values set
	 * by the caller, and empty strings are stored as null.
	 */
	private void setFieldValuesFromItem(IRow field, JSONObject item) throws QueryException, JSONException {

		Iterator<String> iter = item.keys();
		while (iter.hasNext()) {

			String key = iter.next();
			if (!key.equals(PARAM_DOM_ID) && !key.equals(PARAM_DONT_SHOW_SETTINGS_DIALOG) &&
					!key.equals("view") && !key.equals("view_type") && !key.equals("ds_id"))
				field.setValue(key, StringUtil.emptyToNull(item.getString(key)));
		}
	}

	/**
	 * A field placed first (order "1") in the row or column area gets subtotals switched on;
	 * fields in other positions or areas keep what the item sent.
	 */
	private void setDefaultSubtotal(IRow field) throws QueryException {

		// If adding a field to the pivot row or column and it's the first one, set subtotal

		String area = field.getValue("area");
		String order = field.getValue("order");
		if (order.equals("1") && (area.equals("row") || area.equals("column"))) {
			field.setValue("subtotal", "true");
		}
	}

	/**
	 * Builds one response entry pairing a temp dom_id with its new id. A JSONException is logged
	 * and the partly filled object is returned.
	 */
	private JSONObject jsonObject(String domId, String id, String action, boolean showSettings) {

		JSONObject obj = new JSONObject();
		try {

			obj.put("dom_id", domId);
			obj.put(PARAM_ID, id);
			obj.put("s_action", action);
			obj.put("showSettings", showSettings);

		} catch (JSONException je) {

			DataServer.logError(je, "error processing pivot or chart field request");
		}

		return obj;
	}

	/**
	 * Only servicenow sources prompt for settings on fields whose names the StringUtil check
	 * reports as using variables.
	 */
	private boolean showSettingsForVariables(IRow newPivotField) throws DataServerException {

		boolean showSettings = false;
		String fieldName = newPivotField.getValue("name");
		if (StringUtil.fieldNameVariables(fieldName)) {
			String rdbms = fView.getDataSourceRDBMS();
			if (rdbms.equals("servicenow"))
				showSettings = true;
		}

		return showSettings;
	}

	/**
	 * Prompts only for new pivot fields in the row or column area whose view field is datetime.
	 * The prompt is skipped when the same field name is already used outside the value area; for
	 * example, adding a datetime field to columns while it already sits in rows opens no dialog.
	 */
	private boolean showSettingsForDatetime(RowSet rows, IRow newViewField) throws DataServerException {

		String viewType = fView.getViewType();
		if (!viewType.equals("pivot"))
			return false;
		
		String area = newViewField.getValue("area");
		if (area.equals("value") || area.equals("page"))
			return false;

		String fieldName = newViewField.getValue("name");
		FieldDescriptor field = fView.getViewFieldDescriptor(fieldName);
		if (!field.getType().equals("datetime"))
			return false;
		
		// Skip showing settings if the field is already used outside the value area
		for (IRow row : rows) {
			String rowArea = row.getValue("area");
			if (rowArea.equals("value"))
				continue;
			if (row.getValue("name").equals(fieldName))
				return false;
		}

		return true;
	}

	/**
	 * Reports whether the column area's contents or order changed, with a key missing from the
	 * item treated as unchanged. For example, a column field moving from order 1 to 2 gives true,
	 * row to column gives true, and row to value gives false.
	 */
	private boolean columnAreaChange(IRow row, JSONObject item) throws JSONException, QueryException {

		String areaBeforeChange = row.getValue("area");
		String orderBeforeChange = row.getValue("order");

		String areaAfterChange = areaBeforeChange;
		if (item.has("area"))
			areaAfterChange = item.getString("area");

		String orderAfterChange = orderBeforeChange;
		if (item.has("order"))
			orderAfterChange = item.getString("order");
		
		if (areaBeforeChange.equals(areaAfterChange)) {
			
			if (areaBeforeChange.equals("column") && !orderBeforeChange.equals(orderAfterChange))
					return true;
			else 
				return false;

		} else
			return areaBeforeChange.equals("column") || areaAfterChange.equals("column");
	}

	/**
	 * True only when the item moves the field from the value area to a different area; a missing
	 * area key counts as no move.
	 */
	private boolean movedOutOfValueArea(IRow row, JSONObject item) throws JSONException, QueryException {

		String areaBeforeChange = row.getValue("area");

		String areaAfterChange = areaBeforeChange;
		if (item.has("area"))
			areaAfterChange = item.getString("area");

		if (areaBeforeChange.equals(areaAfterChange))
			return false;
		else 
			return areaBeforeChange.equals("value");
	}

	/**
	 * A null item means the field is being removed. With an item, nothing happens unless the label
	 * actually changes. For row or page fields with a data source function, the filter is adjusted
	 * by field label. For value fields, it acts only when the values are not in the row area and
	 * either there are no column fields or there are several visible value fields.
	 */
	private void updateOutputFilterIfNeeded(IRow row, JSONObject item) throws QueryException, JSONException {

		// Strategy is that we always use the new field label if available. Otherwise, use the old field 
		// label with the assumption that the label is going away and it is more like a remove operation.
		// I.e. the label name changes.

		Condition condition = fView.getOutputFilter();
		if (condition == null)
			return;
		
		String label = row.getValue("label");
		String newLabel = item != null && item.has("label") ? item.getString("label") : null;
		if (item != null && (newLabel == null || newLabel.equals(label)))
			return;
		
		OutputFilterUtil util = new OutputFilterUtil(fView);

		String area = row.getValue("area");
		
		// For predicates on dot-walk or variable:
		//		item null and area is VALUE 			-> remove value label
		// 		item has label_new and area is VALUE 	-> rename value label in predicates
		// 		item null and area is ROW or PAGE		-> remove field name from predicates
		// 		item has label_new and area is ROW or PAGE		-> rename field in predicates
		
		boolean dataSourceFunction = row.getValue("data_source_function") != null;
		if (dataSourceFunction && (area.equals("row") || area.equals("page"))) {
			
			if (item == null)
				util.adjustOutputFilterForRemovedField(condition, label); 	
			else {
				 if (util.renameFieldNameInOutputFilter(condition, label, newLabel))
					 fView.updateOutputFilter(condition);
			}

			return;
		}
			
		if (!area.equals("value")) 
			return;
			
		// Predicates on value fields are stored referring to the value field name. If the values are in the columns, 
		// then the last part of the referenced name (a.k.a. the label) becomes one of the column field labels

		if (!fPivot.isValuesFieldInRowArea() && (fPivot.isColumnAreaEmpty() || fPivot.getNonHiddenValueAreaSize() > 1)) {
			
			// Determine index of fields where they are currently
			
			int valuesIndex = -1;

			// valuesIndex ends at the last values-type column field. With none, no predicate is
			// touched.
			RowSet columnArea = fPivot.getAggregateRowsForArea("column");
			for (int i = 0; i < columnArea.size(); i++) {
				if (columnArea.getRow(i).getValue("type").equals("values")) {
					valuesIndex = i;
				}
			}

			if (valuesIndex >= 0) {
				if (item == null) {

					util.removePredicatesForValueFieldLabel(condition, valuesIndex, label);

				} else {

					util.renameValueLabelInOutputCondition(condition, valuesIndex, label, newLabel);
					fView.updateOutputFilter(condition);
				}
			}
		}
	}
	
	/**
	 * Applies only when the view subtitle uses grand totals and names this value field's label; a
	 * rename is then written into the subtitle and the view row is saved.
	 */
	private void updateSubtitleIfNeeded(IRow row, JSONObject item) throws QueryException, JSONException {
		
		String subtitle = fViewRow.getValue("subtitle");
		if (StringUtil.empty(subtitle))
			return;
		
		ViewSubtitle viewSubtitle = new ViewSubtitle(subtitle);
		if (!viewSubtitle.hasGrandTotals())
			return;
		
		if (!row.getValue("area").equals("value"))
			return;
		
		String label = row.getValue("label");
		if (!viewSubtitle.hasGrandTotalVariable(label))
			return;
		
		String newLabel = item.has("label") ? item.getString("label") : null;
		if (newLabel != null && !newLabel.equals(label)) {
			
			subtitle = viewSubtitle.renameGrandTotalVariable(label, newLabel);
			fViewRow.setValue("subtitle", subtitle);
			fViewRow.update();
		}
	}

	/**
	 * On scorecard input views, a label change is passed to the scorecard built on this view so
	 * its references follow the rename.
	 */
	private void updateScorecardIfNeeded(IRow row, JSONObject item) throws QueryException, JSONException {
		
		if (!View.isScorecardInputView(fViewRow))
			return;
		
		String label = row.getValue("label");			
		String newLabel = item.has("label") ? item.getString("label") : null;
		if (newLabel != null && !newLabel.equals(label)) {
			
			IRow sview = View.getAbstractMashupViewForInputView(fViewRow.getUniqueId());
			ScorecardView scorecard = new ScorecardView(sview);
			scorecard.adjustValueFieldReferences(fViewRow, label, newLabel);
		} 
	}
}
