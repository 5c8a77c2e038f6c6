/*
 * Serves requests for a list view. Requests whose second path item is "fields" go to
 * ListFieldProcessor. For all other requests the processor finds the view and chooses a handler by
 * the "s_action" parameter: CSV export, JSON data, column widths, calculated fields or coloring
 * rules, falling back to the view JSP. getLiveData runs the view's list query and builds one JSON
 * object holding column metadata, escaped and unescaped rows, truncation messages, output-filter
 * metadata and coloring rules. The handlers share the request and response fields, the user's
 * sort-preference fields and the last executed row set. The calculated-field actions parse an
 * expression, map field labels to view field ids and types, and follow references between fields
 * to reject cycles.
 */
package as;

import ds.Condition;
import ds.ConditionList;
import ds.DataServer;
import ds.DataServerException;
import ds.DataSourceDescriptor;
import ds.Formatter;
import ds.HyperlinkFormatter;
import ds.IRow;
import ds.JSONUtil;
import ds.PredicateCondition;
import ds.Preference;
import ds.Processor;
import ds.Query;
import ds.QueryException;
import ds.Row;
import ds.RowSet;
import ds.StringHashMap;
import ds.StringSet;
import ds.StringUtil;
import ds.TableDescriptor;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListProcessor extends AbstractViewProcessor {

	/**
	 * getLiveData turns escaping off only when this parameter is exactly "no"; any other value, or
	 * no value, keeps escaping on.
	 */
	private static final String PARAMETER_ESCAPE_HTML = "escapeHTML";
	/**
	 * process compares this and the next three action names against the "s_action" request
	 * parameter.
	 */
	private static final String ACTION_GET_CALCULATED_FIELD_CALCULATION = "get_calculated_field_calculation";
	private static final String ACTION_VALIDATE_CALCULATED_FIELD = "validate_calculated_field";
	private static final String ACTION_CALCULATED_FIELD = "calculated_field";
	private static final String ACTION_GET_DEPENDENT_FIELDS = "get_dependent_fields";
	/**
	 * MessageFormat pattern; locateFields fills {0} with the label it could not find among the
	 * view fields.
	 */
	private static final String VALIDATION_ERROR_FIELD_NOT_FOUND = "Validation Error: the field \"{0}\" does not exist";

	TableDescriptor fTable;
	/**
	 * View field id read from the user's "sort field" preference for this view; it stays null when
	 * the user has set none, and tableColumns compares it with each column's field id.
	 */
	private String fUserPreferenceSortField;
	/**
	 * Sort direction stored next to the sort field; getUserSortPreferenceOverride leaves it null
	 * when no sort field exists and defaults it to "true", which tableColumns reads through
	 * StringUtil.checkTrue as ascending.
	 */
	private String fUserPreferenceSortDirection;
	/**
	 * Set through setExportData and handed to the list query in getLiveData before prepare, so it
	 * must be set before the data is built.
	 */
	private boolean fExportData;
	/**
	 * Row set from the most recent getLiveData run, exposed by getRowSet; it is null until
	 * getLiveData has executed.
	 */
	private RowSet fRowSet;

	public ListProcessor() {
		// The cast picks the HttpServlet constructor; a bare null would match both two-argument
		// superclass constructors and fail to compile.
		super((HttpServlet) null, null);

	}

	public ListProcessor(HttpServlet servlet, String servletPath) {
		super(servlet, servletPath);
	}

	public ListProcessor(Processor processor, String servletPath) {
		super(processor, servletPath);
	}

	@Override
	public void process(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		// This check runs before fRequest and fResponse are assigned and before the view lookup,
		// so ListFieldProcessor handles field requests on its own.
		if (checkPathItem(2, "fields")) {
			ListFieldProcessor p = new ListFieldProcessor(this, getServletPath());
			p.process(request, response);
			return;
		}

		// findView and the action handlers take no request argument and read these fields, so both
		// must be set before findView runs.
		fRequest = request;
		fResponse = response;

		// When findView reports failure the request ends here and none of the actions below run.
		if (!findView()) {
			return;
		}

		try {
			// Only export and get_data go through checkSystemViewPermissions; the write actions
			// call checkWriteAccess themselves, and set_pixel_width picks its storage by the
			// view's write access.
			if (checkParameter(fRequest, "s_action", "export")) {
				checkSystemViewPermissions();
				processExport(response);
			}

			else if (checkParameter(fRequest, "s_action", "get_data")) {
				checkSystemViewPermissions();
				getData();
			}

			else if (checkParameter(fRequest, "s_action", "set_pixel_width")) {
				processSetPixelWidth(request, response);
			}

			else if (checkParameter(fRequest, "s_action", ACTION_GET_CALCULATED_FIELD_CALCULATION)) {
				processGetCalculatedFieldCalculation(request, response);
			}

			else if (checkParameter(fRequest, "s_action", ACTION_VALIDATE_CALCULATED_FIELD)) {
				processValidateCalculatedField(request, response);
			}

			else if (checkParameter(fRequest, "s_action", ACTION_CALCULATED_FIELD)) {
				processCalculatedField(request, response);
			}

			else if (checkParameter(fRequest, "s_action", ACTION_GET_DEPENDENT_FIELDS)) {
				processGetDependentFields(request, response);
			}

			else if (checkParameter(fRequest, "s_action", "delete_coloring_rule")) {
				processDeleteColoringRule(request, response);
			}

			else if (checkParameter(fRequest, "s_action", "set_coloring_rule")) {
				processSetColoringRule(request, response);
			}

			else {
				// Reached when "s_action" is missing or matches none of the names above.
				dispatchToViewJSP();
			}
		} catch (Exception e) {
			// Permission failures raised as QueryException land here as well, so a denied request
			// is logged and answered with the error page for this view id.
			logExceptionAndReturnErrorPage(e, "error processing list request", fViewId);
		}
	}

	/**
	 * Determine whether the user has the roles necessary to display a list for
	 * the table view. Only the system views need special protection.
	 *
	 * @throws DataServerException
	 */
	private void checkSystemViewPermissions() throws DataServerException {

		// the only views that aren't always available to users are the system views
		if (DataServer.isSystemAdmin())
			return;

		// For the "as_tables" system view a non-admin must name a data source and hold either that
		// source's read roles or the tenant_admin role. A missing "data_source" parameter is
		// refused outright.
		if (fViewName.equals("as_tables")) {
			String dataSourceId = fRequest.getParameter("data_source");
			if (dataSourceId == null) {
				throw new QueryException("You do not have the necessary role to perform this action", null);
			}

			DataSourceDescriptor dsd = new DataSourceDescriptor(dataSourceId);
			if (!DataServer.userHasRole(dsd.getReadRoles()) && !DataServer.userHasRole("tenant_admin")) {
				throw new QueryException("You do not have the necessary role to perform this action", null);
			}
		}

		// Listing a table's views or fields needs the table id in the "table" parameter and read
		// access on that table. Views with any other name pass without checks.
		if (fViewName.equals("as_table_views") || fViewName.equals("as_table_fields")) {
			String tableDsId = fRequest.getParameter("table");
			if (tableDsId == null) {
				throw new QueryException("You do not have the necessary role to perform this action", null);
			}
			TableDescriptor td = DataServer.getTableDescriptorById(tableDsId);

			// table read access needed in order to list the table's fields and views
			if (!td.canRead()) {
				throw new QueryException("You do not have the necessary role to perform this action", null);
			}
		}
	}

	@Override
	protected JSONObject getLiveData() throws QueryException, DataServerException, JSONException, IOException {

		// The list query is built from the view, filled with request parameters, prepared, and
		// only then given the user's sort override; the override call comes after prepare.
		IListQuery listQuery = ListQuery.getListQuery(fView);
		setParameterValues(fRequest, listQuery);

		// For the user-views list the "ds_tags" parameter narrows the query to views carrying
		// those tags; an empty value adds no tag check.
		if (fViewName.equals("as_user_views")) {
			String tags = fRequest.getParameter("ds_tags");
			if (!StringUtil.empty(tags)) {
				listQuery.setCheckForTags(tags, true);
			}
		}

		// The export flag must reach the query before prepare.
		listQuery.setExportData(fExportData);
		listQuery.prepare();

		// see if user has overridden the sort order
		if (fRequest != null && isLoggedIn(fRequest, fResponse)) {
			getUserSortPreferenceOverride();
		}

		if (fUserPreferenceSortField != null) {
			listQuery.setUserPreferenceSort(fUserPreferenceSortField, fUserPreferenceSortDirection);
		}

		// Column JSON is built from the prepared columns before execution; tableColumns reads the
		// sort preference again for its sortOrder keys.
		ListColumnArray listColumnArray = listQuery.getListColumnArray();
		JSONArray tableColumns = tableColumns(listColumnArray);
		// With "s_no_data" the query is marked to return no data, but execute still runs below, so
		// the rest of the JSON object is still built.
		if (fRequest != null && getBooleanParameter(fRequest, "s_no_data")) {
			listQuery.setNoData(true);
		}

		listQuery.setIgnoreCompanySeparation(isIgnoreCompanySeparation());
		RowSet rowset = listQuery.execute();
		// This same row set has its hyperlink formatters stripped below, so callers of getRowSet
		// get it in that stripped state.
		fRowSet = rowset;
		boolean truncated = listQuery.wasLimitReached();

		// The raw subtitle is always returned; the processed form is added only when a subtitle
		// exists, and it is built with an empty substitution map.
		String subtitle = fViewRow.getValue("subtitle");
		String processedSubtitle = null;
		if (!StringUtil.empty(subtitle)) {
			ViewSubtitle viewSubtitle = new ViewSubtitle(subtitle);
			processedSubtitle = viewSubtitle.process(new StringHashMap());
		}

		// escape by default unless user explicitly says no. values coming in as
		// "no" => don't escape
		boolean escapeHTML = true;
		String escapeHTMLParam = fRequest != null ? getParameter(fRequest, PARAMETER_ESCAPE_HTML) : null;
		if (escapeHTMLParam != null && escapeHTMLParam.equals("no")) {
			escapeHTML = false;
		}

		// The order matters: tableData is converted while hyperlink formatters are still in place,
		// then they are removed so unescapedTableData holds the values without them. Swapping
		// these steps would strip the links from tableData as well.
		JSONArray tableData = AppJSONUtil.listRowSetToJSONArray(rowset, listColumnArray, escapeHTML);

		// After getting tableData, remove the hyperlink formatters before getting
		// unescapedTableData
		removeHyperlinkFormatters(rowset, listColumnArray);
		JSONArray unescapedTableData = AppJSONUtil.listRowSetToJSONArray(rowset, listColumnArray, false);

		JSONArray additionalColumnHeadings = new JSONArray();
		JSONObject result = new JSONObject();
		result.put("tableColumns", tableColumns);
		result.put("tableData", tableData);
		result.put("unescaped_table_data", unescapedTableData);
		result.put("additionalColumnHeadings", additionalColumnHeadings);
		// No rows gives only a message and no "truncated" key. Truncated results give a row-count
		// message for an ordinary limit, or a "topN" flag and no message for a top-N query.
		if (tableData.length() == 0) {
			result.put("message", noRowsMessage());
		} else {
			if (truncated) {
				if (!listQuery.isTopN()) {
					result.put("message", resultsTruncatedMessage(rowset.size()));
				}

				else {
					result.put("topN", true);
				}
				result.put("truncated", true);
			} else {
				result.put("truncated", false);
			}
		}

		// rowCount counts JSON rows, so with truncation it is the number returned, not the number
		// matching.
		result.put("rowCount", tableData.length());

		IRow publishingOptions = fView.getViewPublishing();
		if (publishingOptions != null) {
			// Guests get "hide_explore_button" set to "true" on the view's publishing row itself
			// before it is serialized.
			if (isGuest()) {
				publishingOptions.setValue("hide_explore_button", "true");
			}

			result.put("publishingOptions", JSONUtil.rowToJSON(publishingOptions, true));
		}

		if (getDataSourceUrlParameter() != null) {
			result.put("dataSourceUrlParameter", getDataSourceUrlParameter());
		}

		result.put("formalParameters", JSONUtil.stringSetToJSONArray(fView.getFormalParameters()));
		result.put("subtitle", StringUtil.nullToBlank(subtitle));
		if (processedSubtitle != null) {
			result.put("processed_subtitle", processedSubtitle);
		}

		// Output filter
		Condition outputFilter = fView.getOutputFilter();
		// An empty string stands for no filter, so clients should read "has_output_filter" instead
		// of testing for the key.
		result.put("outputFilter", outputFilter == null ? "" : outputFilter.toJSON());
		result.put("has_output_filter", outputFilter != null);

		// Find out if this is a list mashup. If yes mashup fields will be availble
		// to be added to Output Filter
		boolean allFields = !StringUtil.empty(fViewRow.getValue("list_mashup_type")) ? true : false;
		result.put("outputFilterMetaData", new ListOutputFilterMetaData(listColumnArray).getMetaData(allFields));
		// Coloring rules are added last; see coloringRules for how each rule gets the label of its
		// field.
		result.put("listColoringRules", coloringRules());
		return result;
	}

	/**
	 * Formatters can sit on the whole row set or on single rows, so both levels are stripped.
	 */
	private void removeHyperlinkFormatters(RowSet rowset, ListColumnArray listColumns) throws QueryException {
		removeRowsetLevelHyperlinkFormatters(rowset, listColumns);
		removeRowLevelHyperlinkFormatters(rowset, listColumns);
	}

	/**
	 * For each column's field, a HyperlinkFormatter on the row set is replaced by the formatter it
	 * wraps (getBefore), or cleared when it wraps none. For example, a link wrapped around a
	 * number formatter leaves the number formatter in place.
	 */
	private void removeRowsetLevelHyperlinkFormatters(RowSet rowset, ListColumnArray listColumns) {
		for (ListColumn listColumn : listColumns) {
			String fieldName = listColumn.getField();
			Formatter formatter = rowset.getFormatter(fieldName);
			if (formatter != null && formatter instanceof HyperlinkFormatter) {

				// Hyperlink formatter could exist implicitly in a Compound formatter...
				Formatter before = formatter.getBefore();
				rowset.setFormatter(fieldName, null);

				// Adding back the before formatter
				if (before != null) {
					rowset.setFormatter(fieldName, before);
				}
			}
		}
	}

	/**
	 * Same replacement per row: for each column every row is visited, so the cost is columns times
	 * rows.
	 */
	private void removeRowLevelHyperlinkFormatters(RowSet rowset, ListColumnArray listColumns) throws QueryException {
		for (ListColumn listColumn : listColumns) {
			Iterator<IRow> iter = rowset.iterator();
			while (iter.hasNext()) {
				Row row = Row.rowFromIRow(iter.next());
				String fieldName = listColumn.getField();
				Formatter formatter = row.getFormatter(fieldName);
				if (formatter != null && formatter instanceof HyperlinkFormatter) {

					// Adding back the before formatter
					Formatter before = formatter.getBefore();
					row.setFormatter(fieldName, null);
					if (before != null) {
						row.setFormatter(fieldName, before);
					}
				}
			}
		}
	}

	/**
	 * Builds one JSON object per visible column; hidden columns are skipped but still count, so
	 * their ids keep their place in the full column array (col0, col2 when column 1 is hidden).
	 */
	private JSONArray tableColumns(ListColumnArray listColumns) throws JSONException, DataServerException, IOException {

		JSONArray result = new JSONArray();

		// see if user has customized the sort order
		if (fRequest != null && isLoggedIn(fRequest, fResponse)) {
			getUserSortPreferenceOverride();
		}

		for (int i = 0; i < listColumns.size(); i++) {
			ListColumn listColumn = listColumns.get(i);
			if (!listColumn.isHidden()) {
				JSONObject obj = new JSONObject();
				obj.put("id", "col" + i);
				obj.put("ds_id", listColumn.getTableFieldId());
				obj.put("viewFieldId", listColumn.getFieldId());
				// "name" is HTML-escaped for display, while "label" keeps the raw text.
				obj.put("name", StringUtil.escapeHTML(listColumn.getColumnLabel()));
				obj.put("label", listColumn.getColumnLabel());
				obj.put("fullName", listColumn.getName());
				obj.put("field", listColumn.getField());
				obj.put("type", listColumn.getType());

				// A width stored on the view field wins; otherwise a logged-in user's "pixel
				// width" preference, keyed by the table field id, is used. processSetPixelWidth
				// writes one or the other.
				String width = listColumn.getPixelWidth();
				if (width == null
						&& fRequest != null
						&& isLoggedIn(fRequest, fResponse)) {
					width = new Preference().getUserPreference("ds_field", listColumn.getTableFieldId(), "pixel width", null);
				}

				if (width != null) {
					// The width string is rounded to an integer and sent both as "width" and as
					// "pref_width_px".
					obj.put("width", StringUtil.roundIntegerFromString(width));
					obj.put("pref_width", true);
					obj.put("pref_width_px", StringUtil.roundIntegerFromString(width));
				}

				obj.put("fieldTable", "ds_field");
				boolean calculated = listColumn.isCalculated();
				boolean serviceNowVariable = listColumn.isServiceNowVariable();
				obj.put("sortable", true);

				// ServiceNow variables are flagged as calculated too, and only they get a variable
				// name; ordinary calculated fields send an empty "variable".
				if (calculated
						|| serviceNowVariable) {
					obj.put("calculated", true);
					String variable = "";
					if (serviceNowVariable) {
						variable = new ServiceNowVariable(listColumn.getCalculation()).getVariableName();
					}
					obj.put("variable", variable);
				}

				if (!StringUtil.empty(listColumn.getDataSourceFunction())) {
					// The stored function text is parsed as a JSON object, so invalid text raises
					// a JSONException for the whole request.
					obj.put("dataSourceFunction", new JSONObject(listColumn.getDataSourceFunction()));
				}

				// determine the cssClass and sortType
				if (listColumn.getType().equals("duration")
						|| listColumn.isNumeric()) {
					obj.put("cssClass", "righta");
					obj.put("sortType", "numeric");
				} else {
					obj.put("sortType", listColumn.getType().equals("datetime") ? "datetime" : "text");
				}

				// See if  user preference has overriden sort order
				if (fUserPreferenceSortField != null) {

					if (fUserPreferenceSortField.equals(listColumn.getFieldId())) {
						obj.put("sortOrder", 1);
						obj.put("ascending", StringUtil.checkTrue(fUserPreferenceSortDirection));
					}
				}

				else {
					String sortOrder = listColumn.getSortOrder();
					if (!StringUtil.empty(sortOrder)) {
						obj.put("sortOrder", Integer.valueOf(sortOrder).intValue());
						obj.put("ascending", listColumn.getSortDirection().equals("ascending"));
					}
				}

				//Hyperlink formatter
				String hyperlink = listColumn.getHyperlink();
				// The flag is sent as the string "true" or "false", not as a JSON boolean.
				obj.put("hyperlink", StringUtil.empty(hyperlink) ? "false" : "true");

				// A link is external when it starts with http: or https: (any case), starts with
				// the data source URL placeholder, or is a single ${...} placeholder as a whole.
				// Because && binds tighter than ||, "${url}" matches but "${url}/page" does not.
				if (!StringUtil.empty(hyperlink) &&
						(hyperlink.toLowerCase().startsWith("http:") ||
								hyperlink.toLowerCase().startsWith("https:") ||
								hyperlink.startsWith("${ds_data_source_url}") ||
								hyperlink.startsWith("${") && hyperlink.endsWith("}"))) {
					obj.put("externalLink", true);
				}

				result.put(obj);
			}
		}

		return result;
	}

	private void exportJSONDataToCSV(HttpServletResponse response)
			throws JSONException, IOException, DataServerException, QueryException, UnsupportedEncodingException, ParseException {
		// Cached JSON lacking unescaped rows is rebuilt with getLiveData, because the CSV export
		// reads the data from this object.
		JSONObject data = getJSONData();
		if (!data.has("unescaped_table_data"))
			data = getLiveData();

		response.setContentType("text/csv");
		// The same encoding goes into the response header and the writer, so the bytes written
		// match the charset that was declared.
		String encoding = getDataExportEncoding();
		response.setCharacterEncoding(encoding);
		// The download name is the cleaned view name with ".csv" added.
		StringUtil.sendDownloadHeaders(response, StringUtil.cleanFileName(fViewName) + ".csv");
		OutputStreamWriter writer = new OutputStreamWriter(response.getOutputStream(), encoding);
		new ExportViewData().exportListToCSV(data, writer);
	}

	private void processExport(HttpServletResponse response) throws QueryException, JSONException, IOException, DataServerException, UnsupportedEncodingException, ParseException {

		// Views with data are exported from their JSON data; otherwise the
		// list query results are streamed directly.
		if (fView.hasData()) {
			// hasData decides the path: views with data export their JSON data, others stream
			// their query results.
			exportJSONDataToCSV(response);
		} else {
			exportQueryDataToCSV(response);
		}
	}

	/**
	 * Stream the data from the query instead of first building up the data in
	 * memory.
	 * 
	 * @throws DataServerException
	 */
	private void exportQueryDataToCSV(HttpServletResponse response) throws IOException, DataServerException, JSONException {

		// Repeats getLiveData's query setup, with the export flag forced on and no JSON building,
		// then streams the rows straight to the response.
		IListQuery listQuery = ListQuery.getListQuery(fView);
		setParameterValues(fRequest, listQuery);

		if (fViewName.equals("as_user_views")) {
			String tags = fRequest.getParameter("ds_tags");
			if (!StringUtil.empty(tags)) {
				listQuery.setCheckForTags(tags, true);
			}
		}

		listQuery.setExportData(true);
		listQuery.prepare();

		// see if user has overridden the sort order
		if (fRequest != null && isLoggedIn(fRequest, fResponse)) {
			getUserSortPreferenceOverride();
		}

		if (fUserPreferenceSortField != null) {
			listQuery.setUserPreferenceSort(fUserPreferenceSortField, fUserPreferenceSortDirection);
		}

		listQuery.executeAndStream(response, getDataExportEncoding());
	}

	/**
	 * Request parameters are matched to the query's formal parameters ignoring case; parameters
	 * absent from the request leave the query's values unchanged, and a null request sets none.
	 */
	public static void setParameterValues(HttpServletRequest request, IListQuery listQuery) throws QueryException {
		StringSet formalParameters = listQuery.getFormalParameters();
		for (String name : formalParameters) {
			if (request == null)
				continue;

			String value = StringUtil.getRequestParameterCaseInsensitive(request, name);
			if (value != null) {
				listQuery.setActualParameter(name, value);
			}
		}
	}

	/**
	 * Read the sort field and direction from the user preferences in case the
	 * user has overridden the sort order.
	 * 
	 * @throws DataServerException
	 */
	private void getUserSortPreferenceOverride() throws DataServerException {
		// Both fields are overwritten on every call; the direction is looked up only when a sort
		// field exists.
		Preference pref = new Preference();
		fUserPreferenceSortField = pref.getUserPreference("as_view", fViewId, "sort field", null);
		fUserPreferenceSortDirection = (fUserPreferenceSortField == null) ? null : pref.getUserPreference("as_view", fViewId, "sort direction", "true");
	}

	private void processSetPixelWidth(HttpServletRequest request, HttpServletResponse response)
			throws QueryException, DataServerException, IOException, JSONException {
		JSONObject result = new JSONObject();

		String table = getParameter(request, "table");
		String field = getParameter(request, "field");
		String width = getParameter(request, "width");
		String viewFieldId = getParameter(request, "viewFieldId");

		// The width is saved on the view field only when the view is writable, unpublished and not
		// a system view, and that also marks the view changed. Otherwise it becomes the user's own
		// preference, which needs both table and field. An unknown viewFieldId stores nothing, and
		// either way an empty JSON object is returned.
		if (fView.canWrite() && !fView.isPublished() && !fView.isSystemView()) {
			IRow viewField = Query.querySingleRow("as_view_field", viewFieldId);
			if (viewField != null) {
				viewField.setValue("pixel_width", width);
				viewField.update();
				markViewAsChanged();
			}
		} else {
			if (!StringUtil.empty(table) && !StringUtil.empty(field)) {
				Preference pref = new Preference();
				pref.setUserPreference(table, field, "pixel width", width);
			}
		}

		writeJSONOutput(response, result, true);
	}

	private void processDeleteColoringRule(HttpServletRequest request, HttpServletResponse response)
			throws JSONException, IOException, NumberFormatException, DataServerException, ParseException {

		// When checkWriteAccess returns false the handler stops without deleting anything.
		if (!checkWriteAccess(response)) {
			return;
		}

		// The rule is removed by the label of its list field, and the view is then marked changed.
		String label = getParameter(request, "label");
		Coloring coloring = fView.getColoring();
		coloring.deleteRuleForListField(label);
		markViewAsChanged();

		writeJSONOutput(response, null, true);
	}

	private void processSetColoringRule(HttpServletRequest request, HttpServletResponse response)
			throws IOException, JSONException, DataServerException, NumberFormatException, ParseException {

		if (!checkWriteAccess(response)) {
			return;
		}

		String label = getParameter(request, "label");
		// The label must name an existing view field before any rule is built, since new rules are
		// attached to that label.
		IRow viewField = fView.getViewFields().findRow("label", label);
		if (viewField == null) {
			writeJSONUserError(response, "Error: couldn't find the field to which the coloring rule is being applied");
			return;
		}

		String dataType = getParameter(request, "dataType");

		// The rule is built from the request parameters and validated against the data type the
		// client sent.
		ColoringRule binning = new ColoringRule(this, request);
		binning.validate(dataType);

		boolean update = getBooleanParameter(request, "update");

		Coloring coloring = fView.getColoring();
		// With "update" the rule with id "rule_id" is changed in place; otherwise a new
		// coloring-rule row is filled and attached to the labelled field.
		if (update) {
			String ruleId = getParameter(request, "rule_id");
			IRow coloringRule = coloring.getColoringRules().findRow("ds_id", ruleId);
			if (coloringRule == null) {
				writeJSONUserError(response, "Error: coloring rule not found");
				return;
			}

			binning.updateColoringRule(coloringRule);
			coloringRule.update();
		}

		else {
			IRow coloringRule = new Row(DataServer.getSystemTableDescriptor("as_coloring_rule"));
			binning.updateColoringRule(coloringRule);
			coloring.addListColoringRule(coloringRule, label);
		}

		markViewAsChanged();
		writeJSONOutput(response, null, true);
	}

	private void processGetCalculatedFieldCalculation(HttpServletRequest request, HttpServletResponse response)
			throws JSONException, IOException, DataServerException {
		JSONObject result = new JSONObject();

		if (!checkWriteAccess(response)) {
			return;
		}

		String viewFieldId = getParameter(request, "viewFieldId");
		IRow viewField = getViewFieldById(viewFieldId);
		// Stored calculations refer to fields by view field id. Each id is swapped for that
		// field's label so the user sees readable text; an id no longer in the view raises
		// QueryException.
		Expression expression = Expression.fromJSONString(viewField.getValue("calculation"));
		StringSet listFieldIds = expression.getListFieldIds();
		StringHashMap map = new StringHashMap();
		for (String id : listFieldIds) {
			map.put(id, getViewFieldById(id).getValue("label"));
		}

		expression.substituteListFieldIds(map);

		result.put("calculation", expression.toString());
		writeJSONOutput(response, result, true);
	}

	private void processCalculatedField(HttpServletRequest request, HttpServletResponse response) throws JSONException, IOException, DataServerException {
		JSONObject result = new JSONObject();
		// All parameters are read before the write check.
		String calculation = getParameter(request, "calculation");
		String calculationDataType = getParameter(request, "calculation_data_type");
		String label = getParameter(request, "label");
		String listFieldId = getParameter(request, "fieldId");
		boolean edit = getBooleanParameter(request, "edit");
		boolean outputFilterModified = false;

		if (!checkWriteAccess(response)) {
			return;
		}

		// A label already used by a different field is rejected. Reusing the label of the field
		// being edited is allowed, which lets an edit keep its name.
		IRow listField = fView.getViewFields().findRow("label", label);
		if (listField != null && !listField.getUniqueId().equals(listFieldId)) {
			result.put("message", "There's already a field with the label \"" + label + "\"");
			writeJSONOutput(response, result, false);
			return;
		}

		if (!validateChoiceField("as_view_field", "calculation_data_type", calculationDataType)) {
			result.put("message", "Invalid calculation data type: " + calculationDataType);
			writeJSONOutput(response, result, false);
			return;
		}

		// The text is parsed, its labels are mapped to view field ids (an unknown label throws)
		// and to column types, the expression is validated with those types, and the labels are
		// then replaced by ids for storage.
		Expression expression = ExpressionParser.parseCalculatedField(calculation);
		StringSet listFields = expression.getListFieldIds();
		StringHashMap map = locateFields(listFields);
		StringHashMap typeMap = validateDataTypes(listFields);
		expression.setListFieldDataTypes(typeMap);
		expression.validate();
		expression.substituteListFieldIds(map);
		String jsonCalculationString = expression.toJSONString();

		if (edit) {
			// The cycle check runs only on edit, because only an existing field id can be
			// referenced by other calculated fields.
			checkCalculatedFieldForCircularReferences(fView, listFieldId, expression);
			IRow viewField = getViewFieldById(listFieldId);
			// The old values are kept so the row can be restored if the new calculation breaks
			// another calculated field.
			String undoLabel = viewField.getValue("label");
			String undoCalculation = viewField.getValue("calculation");
			String undoCalculationDataType = viewField.getValue("calculation_data_type");
			String undoFormat = viewField.getValue("format");

			viewField.setValue("label", label);
			viewField.setValue("calculation", jsonCalculationString);
			viewField.setValue("calculation_data_type", calculationDataType);

			// If data type has changed, remove the format for that field
			if (undoCalculationDataType != null && !calculationDataType.equals(undoCalculationDataType)) {
				viewField.setValue("format", null);
			}

			viewField.update();

			try {
				// The whole list query is prepared again to surface errors in other calculated
				// fields that use this one; the column array is requested only so those errors are
				// raised, and its value is discarded.
				IListQuery listQuery = ListQuery.getListQuery(fView);
				listQuery.prepare();
				listQuery.getListColumnArray();
			} catch (QueryException e) {
				// The saved values are written back and a generic error is thrown, so a failed
				// edit leaves the stored field unchanged.
				viewField.setValue("label", undoLabel);
				viewField.setValue("calculation", undoCalculation);
				viewField.setValue("calculation_data_type", undoCalculationDataType);
				viewField.setValue("format", undoFormat);
				viewField.update();
				throw new QueryException("Calculation changes could not be saved because they cause an error in another calculated field. Please check the data type of your calculation.", null);
			}

			// Remove the calculated field from the ouput filter if either the calculation or
			// calculation data type has been modified
			if (calculationOrTypeChanged(undoCalculation, undoCalculationDataType, jsonCalculationString, calculationDataType)) {

				Condition outputFilter = fView.getOutputFilter();
				if (outputFilter != null) {
					ConditionList predicates = Condition.findPredicatesByFieldName(outputFilter, undoLabel);

					if (predicates.size() > 0) {

						for (Condition predicate : predicates) {
							// If a removal returns null, later predicates are skipped and null is
							// saved as the filter.
							if (outputFilter != null) {
								outputFilter = Condition.removePredicateFromCondition(outputFilter, (PredicateCondition) predicate);
							}
						}

						outputFilterModified = true;
						fView.updateOutputFilter(outputFilter);

					}
				}
			} else if (!undoLabel.equals(label)) {

				// Adjust the output filter incase the label for this calcuated field has been
				// changed
				StringHashMap labelChanges = new StringHashMap();
				labelChanges.put(undoLabel, label);
				ListFieldProcessor.adjustOutputFilter(fView, labelChanges);
			}
		}

		else {
			// A new field gets its id from createCalculatedListField, and the response returns
			// that id.
			listFieldId = fView.createCalculatedListField(jsonCalculationString, label, calculationDataType);
		}

		result.put("name", "--calculated--");
		result.put("label", label);
		result.put("listFieldId", listFieldId);
		// The stored JSON form and the user's original text are both returned.
		result.put("calculation", new JSONObject(jsonCalculationString));
		result.put("calculation_text", calculation);
		result.put("calculation_data_type", calculationDataType);
		if (outputFilterModified)
			result.put("message", MessageFormat.format("The field \"{0}\" was removed from the output filter because its calculation changed.", label));

		writeJSONOutput(response, result, true);
	}

	private boolean calculationOrTypeChanged(String beforeCalculation, String beforeCalculationDataType, String afterCalculation, String afterCalculationDataType) {
		// Null counts as blank, so null and "" compare as unchanged.
		return !StringUtil.nullToBlank(beforeCalculation).equals(StringUtil.nullToBlank(afterCalculation)) ||
				!StringUtil.nullToBlank(beforeCalculationDataType).equals(StringUtil.nullToBlank(afterCalculationDataType));
	}

	private void processValidateCalculatedField(HttpServletRequest request, HttpServletResponse response)
			throws JSONException, IOException, DataServerException {
		JSONObject result = new JSONObject();

		String calculation = getParameter(request, "calculation");
		String listFieldId = getParameter(request, "fieldId");
		boolean edit = getBooleanParameter(request, "edit");

		if (!checkWriteAccess(response)) {
			return;
		}

		// Runs the same parse, lookup and type checks as processCalculatedField but saves nothing;
		// the empty result means the calculation is valid.
		Expression expression = ExpressionParser.parseCalculatedField(calculation);
		StringSet fields = expression.getListFieldIds();
		StringHashMap fieldIdMap = locateFields(fields);
		StringHashMap typeMap = validateDataTypes(fields);
		expression.setListFieldDataTypes(typeMap);
		expression.validate();

		if (edit) {
			// The cycle check compares view field ids, so the labels must be replaced before it
			// runs.
			expression.substituteListFieldIds(fieldIdMap);
			checkCalculatedFieldForCircularReferences(fView, listFieldId, expression);
		}

		writeJSONOutput(response, result, true);
	}

	private StringHashMap validateDataTypes(StringSet labels) throws DataServerException {
		StringHashMap map = new StringHashMap();
		// The types come from the prepared list columns, found by label; ServiceNow variables are
		// given the type "automatic".
		IListQuery listQuery = ListQuery.getListQuery(fView);
		listQuery.prepare();
		ListColumnArray listColumns = listQuery.getListColumnArray();
		for (String label : labels) {
			ListColumn listColumn = listColumns.findColumnByLabel(label);
			if (!listColumn.isServiceNowVariable()) {
				map.put(label, listColumn.getType());
			}

			else {
				map.put(label, "automatic");
			}
		}

		return map;
	}

	private StringHashMap locateFields(StringSet labels) throws QueryException {
		StringHashMap map = new StringHashMap();
		RowSet viewFields = fView.getViewFields();
		// Each label is looked up among the view fields; the first label with no match throws the
		// validation error.
		for (String label : labels) {
			IRow viewField = viewFields.findRow("label", label);
			if (viewField == null) {
				throw new QueryException(MessageFormat.format(VALIDATION_ERROR_FIELD_NOT_FOUND, label), null);
			}

			map.put(label, viewField.getUniqueId());
		}

		return map;
	}

	private static void checkCalculatedFieldForCircularReferences(View view, String listFieldId, Expression expression) throws DataServerException, JSONException {
		// Starts the search with an empty set of visited field ids.
		checkCalculatedFieldForCircularReferences(view, listFieldId, expression, new StringSet());
	}

	/**
	 * Depth-first walk over the fields an expression references. Reaching listFieldId throws.
	 * Visited ids are skipped, which stops loops that do not involve the target. Example: editing
	 * A with A = B + C and B = C * 2 visits B, then C, and throws only if C's calculation refers
	 * to A.
	 */
	private static void checkCalculatedFieldForCircularReferences(View view, String listFieldId, Expression expression, StringSet checked) throws DataServerException, JSONException {
		StringSet fieldIds = expression.getListFieldIds();
		for (String id : fieldIds) {

			if (id.equals(listFieldId)) {
				throw new QueryException("Calculated field has circular or self reference.", null);
			}

			if (checked.contains(id)) {
				continue;
			}

			checked.add(id);
			IRow viewField = getViewFieldById(view, id);
			if (viewField != null
					&& ListColumn.isCalculated(viewField)) {
				String calculation = viewField.getValue("calculation");
				Expression subExpression = Expression.fromJSONString(calculation);
				checkCalculatedFieldForCircularReferences(view, listFieldId, subExpression, checked);
			}
		}
	}

	private void processGetDependentFields(HttpServletRequest request, HttpServletResponse response)
			throws JSONException, IOException, DataServerException {
		JSONObject result = new JSONObject();

		if (!checkWriteAccess(response)) {
			return;
		}

		String fieldId = getParameter(request, "fieldId");
		JSONArray dependent = getDependantFields(fView, fieldId);
		int cnt = dependent.length();
		// Builds three message strings; the first lists the dependent labels in quotes, separated
		// by commas, such as "X", "Y". "has_dependents" is set to the string "true" only when
		// dependents exist.
		if (cnt > 0) {
			JSONArray messageArray = new JSONArray();
			String message = "The field you are trying to remove has the following dependent calculated field(s): ";
			for (int i = 0; i < cnt; i++) {
				if (i > 0) {
					message += ", ";
				}

				message += "\"" + dependent.getJSONObject(i).getString("label") + "\"";
			}

			message += ". Are you sure that you want to remove it? ";
			messageArray.put(message);
			messageArray.put("Select Yes to remove the calculated field and also remove its dependent field(s). ");
			messageArray.put("Select No to keep the field. You can then hide the field instead of removing it.");
			result.put("message", messageArray);
			result.put("has_dependents", "true");
		}

		result.put("fieldId", fieldId);
		result.put("dependent", dependent);
		writeJSONOutput(response, result, true);
	}

	public static JSONArray getDependantFields(View view, String fieldId) throws QueryException, DataServerException, JSONException {
		JSONArray dependent = new JSONArray();
		// For a mashup input view the dependency search runs over the fields of its mashup view
		// instead of the input view.
		if (View.isMashupInputView(view.getViewRow())) {
			IRow mview = View.getAbstractMashupViewForInputView(view.getViewRow().getUniqueId());
			View mashup = new ViewFactory().getView(mview);
			getDependantFields(mashup, fieldId, dependent);
		}

		else {
			getDependantFields(view, fieldId, dependent);
		}

		return dependent;
	}

	/**
	 * A calculated field counts as dependent when the cycle check from its expression reaches
	 * fieldId. The match relies on the exact exception message, so that text must stay in step
	 * with checkCalculatedFieldForCircularReferences; any other QueryException is rethrown.
	 */
	private static void getDependantFields(View view, String fieldId, JSONArray dependent) throws QueryException, DataServerException, JSONException {
		RowSet fields = view.getViewFields();
		for (IRow field : fields) {
			if (!ListColumn.isCalculated(field))
				continue;

			Expression expression = Expression.fromJSONString(field.getValue("calculation"));

			try {
				checkCalculatedFieldForCircularReferences(view, fieldId, expression);
			} catch (QueryException e) {
				if (e.getMessage().equals("Calculated field has circular or self reference.")) {
					JSONObject pair = new JSONObject();
					pair.put("label", field.getValue("label"));
					pair.put("id", field.getUniqueId());
					dependent.put(pair);
				}

				else
					throw e;
			}
		}
	}

	private JSONArray coloringRules() throws QueryException, JSONException {
		RowSet rows = fView.getColoring().getColoringRules();
		JSONArray result = new JSONArray();
		for (IRow row : rows) {
			JSONObject rule = JSONUtil.rowToJSON(row);
			// The label of each rule's list field is read through the "list_field.label" path and
			// added next to the rule's own columns.
			String listFieldLabel = row.getValue("list_field.label");
			rule.put("listFieldLabel", listFieldLabel);
			result.put(rule);
		}

		return result;
	}

	private IRow getViewFieldById(String viewFieldId) throws QueryException {
		return getViewFieldById(fView, viewFieldId);
	}

	/**
	 * Linear search by unique id; a missing id throws QueryException naming it, so this method
	 * never returns null.
	 */
	private static IRow getViewFieldById(View view, String viewFieldId) throws QueryException {
		for (IRow viewField : view.getViewFields()) {
			if (viewField.getUniqueId().equals(viewFieldId)) {
				return viewField;
			}
		}

		throw new QueryException("Error: view field not found in view. id: " + viewFieldId, null);
	}

	public void setExportData(boolean exportData) {
		fExportData = exportData;
	}

	public RowSet getRowSet() {
		return fRowSet;
	}

}
