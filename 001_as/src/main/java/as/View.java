/*
 * Wraps one as_view record and reaches its child configuration records (fields, parameters, pivot
 * sort and options, chart settings, colors, publishing, slicer) through lazily loaded fields,
 * several of which insert an empty record the first time they are read. executeViewAndSaveData
 * picks a processor from the scorecard flags and the view type, runs it, and stores the JSON
 * result through ViewData. makeACopy inserts a new view row, re-inserts every child record under
 * the new id while remapping field ids, and then rebinds this object to the copy, so later calls
 * act on the copy. deleteWithChildren removes a view's child records, drill views, jobs and mashup
 * inputs, and static helpers classify view rows and manage filters, chart colors, default views
 * and table field metadata.
 */
package as;

import ds.Condition;
import ds.DataServer;
import ds.DataServerException;
import ds.DataSourceDescriptor;
import ds.FieldDescriptor;
import ds.IConstants;
import ds.IRow;
import ds.Job;
import ds.LogicalCondition;
import ds.Operator;
import ds.PredicateCondition;
import ds.Query;
import ds.QueryException;
import ds.Row;
import ds.RowArray;
import ds.RowSet;
import ds.ServiceNowDataAccess;
import ds.StringArray;
import ds.StringHashMap;
import ds.StringSet;
import ds.StringUtil;
import ds.TableDescriptor;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import xs.AnalyticalServer;

public class View implements IAppConstants, IConstants {
	/**
	 * Dot-walk depth passed to TableFieldMetaData by tableFieldsMetaData when the view's data
	 * source is not ServiceNow; the next constant is used when the RDBMS is "servicenow".
	 */
	private static final int FIELD_METADATA_DOTWALK_MAX = 0;
	private static final int FIELD_METADATA_DOTWALK_MAX_SERVICENOW = 0;

	/**
	 * Read once when the class loads, from property as.max_view_autocreate_fields with default
	 * "100"; a non-numeric value makes Integer.parseInt throw and class initialization fail.
	 * createOrReplaceDefaultView stops adding fields once this many have been inserted.
	 */
	protected static final int MAX_VIEW_AUTOCREATE_FIELDS = Integer.parseInt(DataServer.getProperty("as.max_view_autocreate_fields",  "100"));

	/**
	 * Limit on the length of the XML form of the view filter, checked by checkFilterLength and
	 * updateFilter before anything is stored.
	 */
	private static final int FILTER_MAX_LENGTH = 16000;
	/**
	 * Same kind of limit for the per-type output filter written by updateOutputFilter.
	 */
	private static final int OUTPUT_FILTER_MAX_LENGTH = 16000;

	/**
	 * Message shared by both filter-length checks, so callers cannot tell from the text which
	 * limit was hit.
	 */
	private static final String FILTER_MAX_LENGTH_EXCEEDED = "Sorry, the filter cound not be updated because the filter maximum length would be excceded.";

	/**
	 * Stored as the name of list fields built by createCalculatedListField, whose values come from
	 * their calculation and not from a table column.
	 */
	public static final String CALCULATED_VIEW_FIELD_NAME = "--calculated--";

	public static final String[] PURPOSE_USER_OR_INPUT = { "user_view", "mashup_input_view", "scorecard_input_view",
		"scorecard_group_input_view", "trend_input_view", "slicer_input_view", "composite_input_view" };

	/**
	 * Holds the same eleven purposes that isUserView accepts: user_view, the four drill/filtered
	 * purposes and the six input-view purposes.
	 */
	public static final String[] PURPOSE_USER_OR_INPUT_OR_DRILL = { "user_view", "drill_through_view", "drill_down_view",
		"drill_up_view", "filtered_view", "mashup_input_view", "scorecard_input_view", "scorecard_group_input_view",
		"trend_input_view", "slicer_input_view", "composite_input_view" };

	/**
	 * The as_view record this object stands for; makeACopy replaces it with the new copy's row, so
	 * every later getter reads the copy.
	 */
	protected IRow fViewRow;
	/**
	 * Built in the constructor around this object; makeACopy reads aggregate rows and calculated
	 * columns through it.
	 */
	private Pivot fPivot;
	private Coloring fColoring;
	/**
	 * Lazily loaded caches below: null means not loaded yet. makeACopy sets each back to null
	 * after re-inserting its rows under the copy.
	 */
	private RowSet fViewFields;
	private RowSet fViewParameters;
	private IRow fPivotSort;
	private IRow fPivotOptions;
	private PivotQuery fPivotQuery;
	private IRow fChart;
	private IRow fChartTimeline;
	private IRow fChartCategory;
	private IRow fChartXY;
	private IRow fChartMap;
	private IRow fChartPareto;
	private IRow fChartCalendar;
	private IRow fChartColors;
	private IRow fViewPublishing;
	private IRow fSlicer;

	/**
	 * Result flags of the last executeViewAndSaveData run; they keep their old values when the
	 * view type matches no branch.
	 */
	private boolean fDataSavedEmpty;
	private String fDataSavedSubtitle;
		
	/**
	 * Maps from source record ids to the ids of their copies, rebuilt by each makeACopy call and
	 * null before the first one.
	 */
	private StringHashMap fPivotFieldIds;
	private StringHashMap fListFieldIds;

	/**
	 * This runs before any subclass constructor body, so a MashupView passed to MashupPivot or
	 * MashupColoring here is not fully constructed yet.
	 */
	public View(IRow viewRow) throws QueryException {
		fViewRow = viewRow;

		fPivot = this instanceof MashupView ? new MashupPivot((MashupView)this) : new Pivot(this);
		fColoring = this instanceof MashupView ? new MashupColoring((MashupView)this) : new Coloring(this);
	}

	public IRow getViewRow() throws QueryException {
		return fViewRow;
	}

	public Pivot getPivot() {
		return fPivot;
	}

	public Coloring getColoring() {
		return fColoring;
	}

	/**
	 * Falls back to the JVM default zone when the view's table has no data source descriptor or
	 * the descriptor's zone is empty; getViewDataSourceDescriptor throws when the view's table
	 * cannot be found.
	 */
	public String getTimeZone() throws DataServerException {
		DataSourceDescriptor dsd = getViewDataSourceDescriptor();
		String timeZone = dsd == null ? TimeZone.getDefault().getID() : dsd.getTimeZone();
		if (StringUtil.empty(timeZone)) {
			timeZone = TimeZone.getDefault().getID();
		}
		return timeZone;
	}

	/**
	 * Wraps DataServerException in QueryException; TimeZone.getTimeZone yields GMT for an ID it
	 * does not recognize.
	 */
	public TimeZone getTimeZoneObject() throws QueryException {
		try {
			String tz = getTimeZone();
			return StringUtil.empty(tz) ? null : TimeZone.getTimeZone(tz);
		} catch (DataServerException e) {
			throw new QueryException(e);
		}
	}

	/**
	 * Each of these ViewData helpers builds a fresh ViewData over the current row, so nothing is
	 * cached between calls.
	 */
	public boolean hasData() throws QueryException {
		return new ViewData(fViewRow).hasData();
	}

	public String getViewDataContent() throws DataServerException {
		return new ViewData(fViewRow).getViewDataContent();
	}

	public boolean isFrozen() throws QueryException {
		return new ViewData(fViewRow).isFrozen();
	}

	public boolean isCached() throws QueryException {
		return new ViewData(fViewRow).isCached();
	}

	public String getCachedAtFormatted() throws DataServerException {
		return new ViewData(fViewRow).getCachedAtFormatted(getTimeZone());
	}

	/**
	 * The cached flag is passed through to ViewData.saveData; export mode is only honoured by the
	 * chart, list and pivot branches.
	 */
	public void executeViewAndSaveData(boolean cached) throws JSONException, IOException, DataServerException, ParseException {
		executeViewAndSaveData0(false, cached);
	}

	public void executeViewAndSaveDataForExport() throws JSONException, IOException, DataServerException, ParseException {
		executeViewAndSaveData0(true, false);
	}

	/**
	 * Branch order matters: the scorecard group flag is tested first, then the scorecard flag, and
	 * only then the type, so a scorecard whose type is "chart" takes the scorecard branch. Each
	 * branch selects this view, sets company separation, fetches live JSON, records emptiness and
	 * subtitle, then saves the JSON text. Scorecard results are never marked empty. A type other
	 * than chart, list or pivot saves nothing.
	 */
	private void executeViewAndSaveData0(boolean forExport, boolean cached) throws JSONException, IOException, DataServerException, ParseException {
		String viewType = getViewType();

		if (isScorecardGroup(fViewRow)) {
			ScorecardgroupProcessor p;
			JSONObject json;
			
			p = new ScorecardgroupProcessor();
			p.selectView(fViewRow);
			p.setIgnoreCompanySeparation(isIgnoreCompanySeparation());
			json = p.getLiveData();
			setDataSavedEmpty(false);
			setDataSavedSubtitle(getDataSavedSubtitle(json, viewType));
			saveData(json.toString(), cached);
		}
		else if (isScorecardView(fViewRow)) {
			ScorecardProcessor p;
			JSONObject json;

			p = new ScorecardProcessor();
			p.selectView(fViewRow);
			p.setIgnoreCompanySeparation(isIgnoreCompanySeparation());
			json = p.getLiveData();
			setDataSavedEmpty(false);
			setDataSavedSubtitle(getDataSavedSubtitle(json, viewType));
			saveData(json.toString(), cached);
		}
		else if (viewType.equals("chart")) {
			ChartProcessor p;
			JSONObject json;

			p = new ChartProcessor();
			p.selectView(fViewRow);
			if (forExport) {
				p.setExportData(true);
			}
			p.setIgnoreCompanySeparation(isIgnoreCompanySeparation());
			json = p.getLiveData();
			setDataSavedEmpty(isDataEmpty(json));
			setDataSavedSubtitle(getDataSavedSubtitle(json, viewType));
			saveData(json.toString(), cached);
		}
		else if (viewType.equals("list")) {
			ListProcessor p;
			JSONObject json;

			p = new ListProcessor();
			p.selectView(fViewRow);
			if (forExport) {
				p.setExportData(true);
			}
			p.setIgnoreCompanySeparation(isIgnoreCompanySeparation());
			json = p.getLiveData();
			setDataSavedEmpty(isDataEmpty(json));
			setDataSavedSubtitle(getDataSavedSubtitle(json, viewType));
			saveData(json.toString(), cached);
		}
		else if (viewType.equals("pivot")) {
			PivotProcessor p;
			JSONObject json;

			p = new PivotProcessor();
			p.selectView(fViewRow);
			if (forExport) {
				p.setExportData(true);
			}
			p.setIgnoreCompanySeparation(isIgnoreCompanySeparation());
			json = p.getLiveData();
			setDataSavedEmpty(isDataEmpty(json));
			setDataSavedSubtitle(getDataSavedSubtitle(json, viewType));
			saveData(json.toString(), cached);
		}
	}

	private String getDataSavedSubtitle(JSONObject json, String viewType) throws JSONException {
		// With page levels the subtitle is read from the first page only; getJSONArray and
		// getJSONObject(0) throw JSONException if page_list is missing or empty.
		if (viewType.equals("chart") && json.has("has_page_level") && json.getString("has_page_level").equals("true")) {
			json = json.getJSONArray("page_list").getJSONObject(0);
		}
		if (json.has("processed_subtitle")) {
			return json.getString("processed_subtitle");
		}
		else {
			return null;
		}
	}
	
	/**
	 * Emptiness rule: with page levels, zero pages is empty, one page is empty only if its
	 * tableData array is empty, and two or more pages count as not empty without looking inside.
	 * For example page_list = [{tableData: []}] gives true, while two pages with empty tables give
	 * false. Without page levels, only the top-level tableData length is checked.
	 */
	private boolean isDataEmpty(JSONObject json) throws JSONException {
		JSONArray pageList, tableData;
		JSONObject page;
		int length;
		boolean hasPageLevel;
		
		hasPageLevel = json.has("has_page_level") && StringUtil.checkTrue(json.getString("has_page_level")); 
		if (hasPageLevel) {
			pageList = json.getJSONArray("page_list");
			length = pageList.length();
			if (length == 0) {
				return true;
			}
			else if (length == 1) {
				page = pageList.getJSONObject(0);
				length = page.getJSONArray("tableData").length();
				return length == 0;
			}
			else {
				return false;
			}
		}
		else {
			length = json.getJSONArray("tableData").length();
			return length == 0;
		}
	}
	
	private void saveData(String data, boolean cached) throws DataServerException {
		new ViewData(fViewRow).saveData(data, cached);
	}

	public IRow getChart() throws QueryException {
		return getOwnChart();
	}

	/**
	 * Read-or-create: the cached row is returned if present, otherwise the first as_chart row for
	 * the view is loaded, and when none exists an empty one holding only the view id is inserted,
	 * so reading a chart can write to the database. makeACopy calls this method directly, so the
	 * copied row is this view's own as_chart record even if a subclass overrides getChart.
	 */
	public IRow getOwnChart() throws QueryException {
		if (fChart != null) {
			return fChart;
		}

		fChart = getChart(fViewRow.getUniqueId());
		if (fChart == null) {
			fChart = createChart(fViewRow.getUniqueId());
		}

		return fChart;
	}

	/**
	 * Same read-or-create pattern as getOwnChart, for the timeline settings table; the category,
	 * XY, map, Pareto and calendar getters below follow it too.
	 */
	public IRow getChartTimeline() throws QueryException {
		if (fChartTimeline != null) {
			return fChartTimeline;
		}

		fChartTimeline = getChartTimeline(fViewRow.getUniqueId());
		if (fChartTimeline == null) {
			fChartTimeline = createChartTimeline(fViewRow.getUniqueId());
		}

		return fChartTimeline;
	}

	public IRow getChartCategory() throws QueryException {
		if (fChartCategory != null) {
			return fChartCategory;
		}

		fChartCategory = getChartCategory(fViewRow.getUniqueId());
		if (fChartCategory == null) {
			fChartCategory = createChartCategory(fViewRow.getUniqueId());
		}

		return fChartCategory;
	}

	public IRow getChartXY() throws QueryException {
		if (fChartXY != null) {
			return fChartXY;
		}

		fChartXY = getChartXY(fViewRow.getUniqueId());
		if (fChartXY == null) {
			fChartXY = createChartXY(fViewRow.getUniqueId());
		}

		return fChartXY;
	}

	public IRow getChartMap() throws QueryException {
		return getOwnChartMap();
	}

	public IRow getOwnChartMap() throws QueryException {
		if (fChartMap != null) {
			return fChartMap;
		}

		fChartMap = getChartMap(fViewRow.getUniqueId());
		if (fChartMap == null) {
			fChartMap = createChartMap(fViewRow.getUniqueId());
		}

		return fChartMap;
	}

	public IRow getChartPareto() throws QueryException {
		if (fChartPareto != null) {
			return fChartPareto;
		}

		fChartPareto = getChartPareto(fViewRow.getUniqueId());
		if (fChartPareto == null) {
			fChartPareto = createChartPareto(fViewRow.getUniqueId());
		}

		return fChartPareto;
	}

	public IRow getChartCalendar() throws QueryException {
		if (fChartCalendar != null) {
			return fChartCalendar;
		}

		fChartCalendar = getChartCalendar(fViewRow.getUniqueId());
		if (fChartCalendar == null) {
			fChartCalendar = createChartCalendar(fViewRow.getUniqueId());
		}

		return fChartCalendar;
	}

	/**
	 * Unpublished views get null without any query, so no publishing row is created for them;
	 * published views get the read-or-create pattern.
	 */
	public IRow getViewPublishing() throws QueryException {
		if (fViewPublishing != null) {
			return fViewPublishing;
		}

		if (!isPublished(fViewRow)) {
			return null;
		}

		fViewPublishing = getViewPublishing(fViewRow.getUniqueId());
		if (fViewPublishing == null) {
			fViewPublishing = createViewPublishing(fViewRow.getUniqueId());
		}

		return fViewPublishing;
	}
	/**
	 * Unlike the chart getters, no slicer row is created when none exists; a null result is not
	 * cached, so each call queries again.
	 */
	public IRow getSlicer() throws QueryException {
		if (fSlicer != null) {
			return fSlicer;
		}

		fSlicer = getSlicer(fViewRow.getUniqueId());

		return fSlicer;
	}

	/**
	 * Only the first matching row is used; the query is closed in finally on both the found and
	 * not-found paths.
	 */
	private IRow getSlicer(String viewId) throws QueryException {
		Query query;

		query = new Query("as_slicer");
		try {
			query.addCondition("view", viewId);
			query.query();

			if (!query.next()) {
				return null;
			}

			return query.getRow();
		}
		finally {
			query.close();
		}
	}
	/**
	 * Each permission check builds a new ViewSecurity over the row, so results reflect the row's
	 * current values.
	 */
	public static boolean canDelete(IRow viewRow) throws DataServerException {
		return new ViewSecurity(viewRow).canDelete();
	}

	public boolean canRead() throws QueryException {
		return canRead(fViewRow);
	}

	public static boolean canRead(IRow viewRow) throws QueryException {
		return new ViewSecurity(viewRow).canRead();
	}

	public boolean canWrite() throws QueryException {
		return canWrite(fViewRow);
	}

	public static boolean canWrite(IRow viewRow) throws QueryException {
		return new ViewSecurity(viewRow).canWrite();
	}

	/**
	 * Uses the instance isSystemView, which looks only at the name prefix, while the static
	 * isSystemView also requires an empty ds_tenant.
	 */
	public boolean canDrillThrough() throws QueryException {
		// System views can't be drilled through
		if (isSystemView()) {
			return false;
		}
		return new ViewSecurity(fViewRow).canDrillThrough();
	}

	public boolean canDrillDown() throws QueryException {
		return new ViewSecurity(fViewRow).canDrillDown();
	}

	public boolean canCopy() throws QueryException {
		return new ViewSecurity(fViewRow).canCopy();
	}

	public boolean isPublished() throws QueryException {
		return isPublished(fViewRow);
	}

	/**
	 * A view counts as published only when checkTrue accepts its "published" value.
	 */
	public static boolean isPublished(IRow viewRow) throws QueryException {
		return StringUtil.checkTrue(viewRow.getValue("published"));
	}

	/**
	 * A system view has no tenant and a name beginning with "as_".
	 */
	public static boolean isSystemView(IRow viewRow) throws QueryException {
		return StringUtil.empty(viewRow.getValue("ds_tenant"))
			&& viewRow.getValue("name").startsWith("as_");
	}

	public String getDataSourceRDBMS() throws DataServerException {
		return StringUtil.nullToBlank(DataServer.getRdbms(getViewDataSourceId()));
	}

	/**
	 * Returns a single zone only when every table behind the view has a descriptor with a
	 * non-empty zone and all zones share the first one's rules; for example "America/New_York" and
	 * "US/Eastern" agree, and the first ID is returned. Any missing descriptor, empty zone or
	 * differing rules gives null, and so does a view with no tables.
	 */
	public String getDataSourceTimeZone() throws DataServerException {
		ArrayList<TableDescriptor> tables;
		String timeZone;
		DataSourceDescriptor dsd;
		String tz;

		timeZone = null;
		tables = getViewTableDescriptors();
		for (TableDescriptor table : tables) {
			dsd = table.getDataSourceDescriptor();
			if (dsd == null) {
				return null;
			}
			tz = StringUtil.emptyToNull(dsd.getTimeZone());
			if (tz == null) {
				return null;
			}
			else if (timeZone == null) {
				timeZone = tz;
			}
			else if (!TimeZone.getTimeZone(timeZone).hasSameRules(TimeZone.getTimeZone(tz))) {
				return null;
			}
		}

		return timeZone;
	}

	public ArrayList<TableDescriptor> getViewTableDescriptors() throws DataServerException {
		ArrayList<TableDescriptor> array;

		array = new ArrayList<TableDescriptor>();
		getViewTableDescriptors(this, array);
		
		return array;
	}

	/**
	 * Depth-first over mashup input views, recursing into nested mashups; each table is added
	 * once, using TableDescriptor equality to drop repeats, in the order first met.
	 */
	private void getViewTableDescriptors(View view, ArrayList<TableDescriptor> array) throws DataServerException {
		AbstractMashupView mashup;
		TableDescriptor td;
		
		if (view instanceof AbstractMashupView) {
			mashup = (AbstractMashupView)view;
			for (View input : mashup.getInputViews()) {
				getViewTableDescriptors(input, array);
			}
		}
		else {
			td = view.getViewTableDescriptor();
			if (!array.contains(td)) {
				array.add(td);
			}
		}
	}
	
	/**
	 * table.name is read through the view's table reference; null means the table record is gone,
	 * and the exception is raised before any descriptor lookup.
	 */
	public TableDescriptor getViewTableDescriptor() throws DataServerException {
		String tableName;
		String dataSourceId;
		
		tableName = getViewTableName();
		dataSourceId = getViewDataSourceId();
		if (tableName == null) {
			throw new DataServerException("Could not locate the table for this view (id: " + fViewRow.getUniqueId() + "). The table may have been dropped.");
		}

		return DataServer.getTableDescriptor(dataSourceId, tableName);
	}

	public FieldDescriptor getViewFieldDescriptor(String name) throws DataServerException {
		FieldDescriptor fd;

		// Names may contain dots to walk through reference fields; an unresolved name raises
		// QueryException, which is a DataServerException.
		fd = getViewTableDescriptor().getFieldDotWalk(name);
		if (fd == null) {
			throw new QueryException("Field " + name + " was not found in the view's table", null);
		}
		return fd;
	}

	public DataSourceDescriptor getViewDataSourceDescriptor() throws DataServerException {
		return getViewTableDescriptor().getDataSourceDescriptor();
	}

	public String getViewType() throws QueryException {
		return fViewRow.getValue("type");
	}
	
	public boolean isViewTypePivot() throws QueryException {
		return getViewType().equals("pivot");
	}
	
	public boolean isViewTypeChart() throws QueryException {
		return getViewType().equals("chart");
	}
	
	public boolean isViewAChart() throws QueryException {
		// Scorecards and scorecard groups can carry type "chart"; this excludes them so only plain
		// charts match.
		return isViewTypeChart() && !isScorecardView(fViewRow) && !isScorecardGroup(fViewRow);
	}
	
	public boolean isViewTimelineChart() throws QueryException {
		if (!getViewType().equals("chart")) {
			return false;
		}
		// Goes through getChart, so this check can insert an empty as_chart row when the view has
		// none.
		return getChart().getValue("type").equals("timeline");
	}
	
	public RowSet getViewFields() throws QueryException {
		return getOwnViewFields();
	}
	
	/**
	 * Cached rows are ordered by display_order; makeACopy and createCalculatedListField use this
	 * cache directly.
	 */
	public RowSet getOwnViewFields() throws QueryException {
		if (fViewFields != null) {
			return fViewFields;
		}

		fViewFields = getViewFields(fViewRow.getUniqueId());

		return fViewFields;
	}

	private RowSet getViewFields(String viewId) throws QueryException {
		Query query;

		query = new Query("as_view_field");
		query.addCondition("view", viewId);
		query.addOrderBy("display_order");
		query.query();

		return query.getRowSet();
	}

	public RowSet getViewParameters() throws QueryException {
		if (fViewParameters != null) {
			return fViewParameters;
		}

		fViewParameters = getViewParameters(fViewRow.getUniqueId());

		return fViewParameters;
	}

	/**
	 * A parameter is formal when its value is null or starts with "$$"; its key is the alias if
	 * set, else the name, lower-cased, and the set merges duplicates. For example name "Region"
	 * with value "$$region" adds "region", while value "EMEA" adds nothing.
	 */
	public StringSet getFormalParameters() throws QueryException {
		StringSet formalParameters;
		RowSet viewParameters;
		String name;
		String alias;
		String value;
		
		formalParameters = new StringSet();
		viewParameters = getViewParameters();
		for (IRow param : viewParameters) {
			name = param.getValue("name");
			alias = param.getValue("alias");
			value = param.getValue("value");
			if (value == null || value.startsWith("$$")) {
				formalParameters.add((alias != null ? alias : name).toLowerCase());
			}
		}
		return formalParameters;
	}
	
	public IRow getPivotSort() throws QueryException {
		if (fPivotSort != null) {
			return fPivotSort;
		}

		// The sort row is selected by view id and the view's current type, so pivot and chart keep
		// separate sort rows; a null result is not cached.
		fPivotSort = getPivotSort(fViewRow.getUniqueId(), getViewType());

		return fPivotSort;
	}

	public IRow getPivotOptions() throws QueryException {
		return getOwnPivotOptions();
	}

	/**
	 * Read-or-create like getOwnChart, so a view always has a pivot options row after this call.
	 */
	public IRow getOwnPivotOptions() throws QueryException {
		if (fPivotOptions != null) {
			return fPivotOptions;
		}

		fPivotOptions = getPivotOptions(fViewRow.getUniqueId());
		if (fPivotOptions == null) {
			fPivotOptions = createPivotOptions(fViewRow.getUniqueId());
		}

		return fPivotOptions;
	}

	public void setPivotOptions(String rowTotals, String columnTotals, boolean animationAll) throws QueryException {
		setOwnPivotOptions(rowTotals, columnTotals, animationAll);
	}

	/**
	 * A freshly built Query gets the view id and is inserted; otherwise the fetched row is
	 * updated. The branch depends on the runtime class: a Query object takes insert, any other
	 * IRow takes update. animation_all is stored as "true" or null, never "false".
	 */
	public void setOwnPivotOptions(String rowTotals, String columnTotals, boolean animationAll) throws QueryException {
		IRow o;
		
		o = getPivotOptions();
		if (o == null) {
			o = new Query("as_pivot_options");
			o.setValue("view", fViewRow.getUniqueId());
		}
		
		o.setValue("row_totals", rowTotals);
		o.setValue("column_totals", columnTotals);
		o.setValue("animation_all", animationAll ? "true" : null);
		
		if (o instanceof Query) {
			o.insert();
		}
		else {
			o.update();
		}
	}

	private RowSet getViewParameters(String viewId) throws QueryException {
		Query query;

		query = new Query("as_view_parameter");
		try {
			query.addCondition("view", viewId);
			query.query();
			return query.getRowSet();
		}
		finally {
			query.close();
		}
	}

	private IRow getPivotSort(String viewId, String viewType) throws QueryException {
		Query query;

		query = new Query("as_pivot_sort");
		try {
			query.addCondition("view", viewId);
			query.addCondition("view_type", viewType);
			query.query();

			if (!query.next()) {
				return null;
			}

			return query.getRow();
		}
		finally {
			query.close();
		}
	}

	private IRow getChart(String viewId) throws QueryException {
		Query query;

		query = new Query("as_chart");
		try {
			query.addCondition("view", viewId);
			query.query();

			if (!query.next()) {
				return null;
			}

			return query.getRow();
		}
		finally {
			query.close();
		}
	}

	private IRow createChart(String viewId) throws QueryException {
		Query query;

		query = new Query("as_chart");
		query.setValue("view", viewId);
		query.insert();

		return query;
	}

	private IRow getChartTimeline(String viewId) throws QueryException {
		Query query;

		query = new Query("as_chart_timeline");
		try {
			query.addCondition("view", viewId);
			query.query();

			if (!query.next()) {
				return null;
			}

			return query.getRow();
		}
		finally {
			query.close();
		}
	}

	private IRow getChartCategory(String viewId) throws QueryException {
		Query query;

		query = new Query("as_chart_category");
		try {
			query.addCondition("view", viewId);
			query.query();

			if (!query.next()) {
				return null;
			}

			return query.getRow();
		}
		finally {
			query.close();
		}
	}

	private IRow getChartXY(String viewId) throws QueryException {
		Query query;

		query = new Query("as_chart_xy");
		try {
			query.addCondition("view", viewId);
			query.query();

			if (!query.next()) {
				return null;
			}

			return query.getRow();
		}
		finally {
			query.close();
		}
	}

	private IRow getChartMap(String viewId) throws QueryException {
		Query query;

		query = new Query("as_chart_map");
		try {
			query.addCondition("view", viewId);
			query.query();

			if (!query.next()) {
				return null;
			}

			return query.getRow();
		}
		finally {
			query.close();
		}
	}

	private IRow getChartPareto(String viewId) throws QueryException {
		Query query;

		query = new Query("as_chart_pareto");
		try {
			query.addCondition("view", viewId);
			query.query();

			if (!query.next()) {
				return null;
			}

			return query.getRow();
		}
		finally {
			query.close();
		}
	}

	private IRow getChartCalendar(String viewId) throws QueryException {
		Query query;

		query = new Query("as_chart_calendar");
		try {
			query.addCondition("view", viewId);
			query.query();

			if (!query.next()) {
				return null;
			}

			return query.getRow();
		}
		finally {
			query.close();
		}
	}

	private IRow getViewPublishing(String viewId) throws QueryException {
		Query query;

		query = new Query("as_chart_publishing");
		try {
			query.addCondition("view", viewId);
			query.query();

			if (!query.next()) {
				return null;
			}

			return query.getRow();
		}
		finally {
			query.close();
		}
	}

	private IRow createChartTimeline(String viewId) throws QueryException {
		Query query;

		query = new Query("as_chart_timeline");
		query.setValue("view", viewId);
		query.insert();

		return query;
	}

	private IRow createChartCategory(String viewId) throws QueryException {
		Query query;

		query = new Query("as_chart_category");
		query.setValue("view", viewId);
		query.insert();

		return query;
	}

	private IRow createChartXY(String viewId) throws QueryException {
		Query query;

		query = new Query("as_chart_xy");
		query.setValue("view", viewId);
		query.insert();

		return query;
	}

	private IRow createChartMap(String viewId) throws QueryException {
		Query query;

		query = new Query("as_chart_map");
		query.setValue("view", viewId);
		query.insert();

		return query;
	}

	private IRow createChartPareto(String viewId) throws QueryException {
		Query query;

		query = new Query("as_chart_pareto");
		query.setValue("view", viewId);
		query.insert();

		return query;
	}

	private IRow createChartCalendar(String viewId) throws QueryException {
		Query query;

		query = new Query("as_chart_calendar");
		query.setValue("view", viewId);
		query.insert();

		return query;
	}

	private IRow createViewPublishing(String viewId) throws QueryException {
		Query query;

		query = new Query("as_chart_publishing");
		query.setValue("view", viewId);
		query.insert();

		return query;
	}

	private IRow getPivotOptions(String viewId) throws QueryException {
		Query query;

		query = new Query("as_pivot_options");
		try {
			query.addCondition("view", viewId);
			query.query();

			if (!query.next()) {
				return null;
			}

			return query.getRow();
		}
		finally {
			query.close();
		}
	}

	private IRow createPivotOptions(String viewId) throws QueryException {
		Query query;

		query = new Query("as_pivot_options");
		query.setValue("view", viewId);
		query.insert();

		return query;
	}

	/**
	 * Created on the first call with that call's request; later calls return the same object
	 * whatever request they pass.
	 */
	public PivotQuery getPivotQuery(HttpServletRequest request) throws QueryException {
		if (fPivotQuery == null) {
			fPivotQuery = new PivotQuery(this, request);
		}
		return fPivotQuery;
	}

	/**
	 * Only user views get the current user set through setUserValue, so other purposes stay
	 * ownerless; the label falls back to the name when null.
	 */
	protected static IRow insertView(String viewName, String viewLabel, TableDescriptor td, String viewType, String purpose) throws QueryException {
		IRow view;
		Query insert;

		insert = new Query("as_view");
		if (purpose.equals("user_view")) {
			insert.setUserValue();
		}
		insert.setValue("table", td.getId());
		insert.setValue("name", viewName);
		insert.setValue("label", viewLabel != null ? viewLabel : viewName);
		insert.setValue("type", viewType);
		insert.setValue("purpose", purpose);
		insert.insert();

		view = insert.getRow();

		return view;
	}

	/*
	 * Copies this view as an unpublished user view.
	 */
	public IRow makeAUserViewCopy(String newName, String newLabel, boolean addToFavorites, boolean checkCanCopy, boolean drillView) throws DataServerException {
		// The tenant is read before makeACopy because makeACopy rebinds fViewRow to the new row.
		// The copy is then forced to an unpublished, parentless user view, and when there is no
		// current user the source tenant is written back explicitly before the single update.
		IRow newView;
		String tenant;
		
		tenant = getViewRow().getValue("ds_tenant");
		newView = makeACopy(newName, newLabel, null, addToFavorites, checkCanCopy);
		newView.setValue("purpose", "user_view");
		newView.setValue("published", "false");
		newView.setValue("parent", null);
		if (DataServer.getUser() == null) {
			newView.setValue("ds_tenant", tenant);
		}
		newView.update();
		
		return newView;
	}
	
	/*
	 * Publishes this view by creating a published copy, optionally replacing an earlier published copy.
	 */
	public IRow makeAPublishedCopy(String newName, String newLabel, String requireLogin, boolean overwrite,
		String publishedViewId, String subtitle, ViewPublishingOptions publishingOptions) throws DataServerException {

		String oldViewId;
		IRow oldView;
		IRow newView;
		boolean shared;
		String tenant;
		
		// The source is shared when it has no owning user; this decides both which published views
		// are searched for overwrite and whether the copy's user is cleared.
		shared = StringUtil.empty(getViewRow().getValue("user"));
		tenant = getViewRow().getValue("ds_tenant");
		oldViewId = null;
		if (overwrite) {
			/*
			 * Overwriting an old view.
			 */
			oldView = null;
			if (publishedViewId != null) {
				oldViewId = publishedViewId;
				// oldViewId is set from publishedViewId even if no row comes back, so the copy
				// still takes that id.
				oldView = Query.querySingleRow("as_view", publishedViewId);
			}
			else {
				oldView = lookupPublishedView(newName, newLabel, shared, tenant);
				if (oldView != null) {
					oldViewId = oldView.getUniqueId();
				}
			}
			
			// The old view is deleted with deleteExternalReferences false so grants, preferences,
			// favorites, dashboard items and jobs stay attached to its id, which the new copy
			// reuses.
			if (oldView != null) {
				/*
				 * Delete the old view, keeping its external references; the copy reuses its ID.
				 */
				deleteWithChildren(oldView, false);
			}
		}
		
		// Copies with the permission check on and no favorite; the returned row is then marked
		// published and saved in one update.
		newView = makeACopy(newName, newLabel, oldViewId, false, true);
		newView.setValue("published", "true");
		newView.setValue("published_requires_login", requireLogin);
		newView.setValue("purpose", "user_view");
		newView.setValue("subtitle", StringUtil.emptyToNull(subtitle));
		newView.setValue("parent", null);
		// Disallowed drill-through or drill-down is enforced by setting the role column to
		// "system_noone".
		if (publishingOptions.isDisallowDrillThrough()) {
			newView.setValue("drill_through_roles", "system_noone");
		}
		if (publishingOptions.isDisallowDrillDown()) {
			newView.setValue("drill_down_roles", "system_noone");
		}
		if (DataServer.getUser() == null) {
			newView.setValue("ds_tenant", tenant);
		}
		// makeACopy sets the copy's user to the current user, so a shared source clears it again
		// to keep the published copy shared.
		if (shared) {
			newView.setValue("user", null);
		}
		newView.update();
				
		return newView;
	}
	
	private IRow lookupPublishedView(String newName, String newLabel, boolean shared, String tenant) throws DataServerException {
		Condition matchName;
		Condition matchSourceId;
		Condition sourceIdIsNull;
		Condition matchNameAndId;
		Condition matchNameWithoutId;
		IRow publishedView;
		
		// Both name and label must match for matchName to hold.
		matchName = new LogicalCondition(new PredicateCondition("name", newName), Operator.AND, new PredicateCondition("label", newLabel));
		matchSourceId = new PredicateCondition("source_id", getViewRow().getUniqueId());
		sourceIdIsNull = new PredicateCondition("source_id", Operator.IS_NULL);
		
		/*
		 * First look for a published view with the same name and label whose source is this view.
		 */
		matchNameAndId = new LogicalCondition(matchName, Operator.AND, matchSourceId);
		publishedView = lookupPublishedView(matchNameAndId, shared, tenant);
		if (publishedView != null) {
			return publishedView;
		}
		
		/*
		 * See if there is an already published view for which this view is the source.
		 */
		publishedView = lookupPublishedView(matchSourceId, shared, tenant);
		if (publishedView != null) {
			return publishedView;
		}
		
		/*
		 * Finally look by name and label among published views without a source ID.
		 */
		matchNameWithoutId = new LogicalCondition(matchName, Operator.AND, sourceIdIsNull);
		return lookupPublishedView(matchNameWithoutId, shared, tenant);
	}
	
	/**
	 * All lookups require published "true" and purpose user_view or slicer, and owner null for
	 * shared views or the current user otherwise. Without a current user the source tenant is
	 * required; a system admin is limited to the current tenant; other users get no tenant
	 * condition. The newest row by ds_created wins.
	 */
	private IRow lookupPublishedView(Condition condition, boolean shared, String tenant) throws DataServerException {
		Query query;
		
		query = new Query("as_view");
		try {
			query.addCondition("published", "true");
			query.addCondition(condition);
			String[] list = { "user_view", "slicer" };
			query.addCondition(new PredicateCondition("purpose", Operator.IN, list));
			if (shared) {
				query.addCondition(new PredicateCondition("user", Operator.IS_NULL));
			}
			else {
				query.addCondition(new PredicateCondition("user", DataServer.getUserDsId()));
			}
			if (DataServer.getUser() == null) {
				query.addCondition("ds_tenant", tenant);
			}
			else if (DataServer.isSystemAdmin()) {
				query.addCondition("ds_tenant", DataServer.getTenant());
			}
			query.addOrderBy("ds_created", "descending");
			query.query();
			
			if (!query.next()) {
				return null;
			}
			
			return query.getRow();
		}
		finally {
			query.close();
		}
	}
	
	/**
	 * Convenience form: a fresh id and the permission check turned on.
	 */
	public IRow makeACopy(String newName, String newLabel, boolean addToFavorites) throws QueryException {
		return makeACopy(newName, newLabel, null, addToFavorites, true);
	}
	
	public IRow makeACopy(String newName, String newLabel, String newViewId, boolean addToFavorites, boolean checkCanCopy) throws QueryException {
		IRow newViewRow;
		String viewId;
		String oldId;
		String newId;
		String baseFieldId;
		String valueFieldId;
		String listFieldNameId;
		String colorFieldPivotField;
		String markerFieldPivotField;
		String startTimePivotField;
		String endTimePivotField;
		String calculation;
		String titlePivotField;
		String subtitlePivotField;
		String categoryFieldPivotField;
		Expression expression;
		boolean needToUpdate;

		// Fresh maps on every copy; callers read them afterwards through the ...AfterCopy getters.
		fPivotFieldIds = new StringHashMap();
		fListFieldIds = new StringHashMap();

		if (checkCanCopy && !canCopy()) {
			throw new QueryException("You do not have the necessary role to copy view " + getViewName(), null);
		}

		// The new view row starts from the source row's values and is then inserted as a separate
		// record.
		newViewRow = fViewRow.getRow();

		// The copy belongs to the current user and starts with reset counters, no data and no
		// attachment.
		newViewRow.setValue("user", DataServer.getUserDsId());
		newViewRow.setValue("name", newName);
		newViewRow.setValue("label", newLabel);
		newViewRow.setValue("get_data_counter", "0");
		newViewRow.setValue("demo_view_table_name", null);
		newViewRow.setValue("has_data", "false");
		newViewRow.setValue("attached_data", null);

		// Permissions are not inherited from the source view
		newViewRow.setValue("read_roles", null);
		// With read and write roles cleared, access to the copy falls back to whatever
		// ViewSecurity grants when no roles are set.
		newViewRow.setValue("write_roles", null);
		newViewRow.setValue("auth_data_source", null);
		newViewRow.setValue("import_source_id", null);
		// source_id ties the copy to this view; lookupPublishedView later matches published copies
		// through it.
		newViewRow.setValue("source_id", fViewRow.getUniqueId());

		newViewRow.setValue("tags", null);

		// Reuse the given view ID, if any
		if (newViewId != null) {
			// insertWithDsId keeps the supplied id, which makeAPublishedCopy relies on to reuse a
			// deleted view's id.
			newViewRow.setValue("ds_id", newViewId);
			Row.rowFromIRow(newViewRow).insertWithDsId();
		}
		else {
			newViewRow.insert();
		}
		viewId = newViewRow.getUniqueId();
		
		if (addToFavorites) {
			new Favorite().makeViewFavorite(newViewRow, null);
		}
		
		getViewFields();
		// First pass re-inserts every list field under the new view and records old id to new id;
		// all inserts must finish before any calculation is rewritten, because a calculation can
		// refer to a field later in the list.
		for (int i = 0; i < fViewFields.size(); i++) {
			IRow field = fViewFields.getRow(i);
			oldId = field.getUniqueId();
			field.setValue("view", viewId);
			field.insert();
			newId = field.getUniqueId();
			fListFieldIds.put(oldId, newId);
		}

		// Second pass rewrites list-field ids inside each calculation; mashup views keep
		// calculations unchanged. Only rows whose calculation changed are updated.
		for (int i = 0; i < fViewFields.size(); i++) {
			IRow field = fViewFields.getRow(i);
			needToUpdate = false;

			calculation = field.getValue("calculation");
			if (calculation != null && !(this instanceof MashupView)) {
				try {
					expression = Expression.fromJSONString(calculation);
					expression.substituteListFieldIds(fListFieldIds);
					calculation = expression.toJSONString();
				}
				catch (Exception e) {
					// Preserve QueryExceptions when thrown from inside Expression
					if (e instanceof QueryException) {
						// Other exceptions are wrapped, so callers only ever see QueryException
						// from this step.
						throw (QueryException)e;
					}
					throw new QueryException(e);
				}
				field.setValue("calculation", calculation);
				needToUpdate = true;
			}

			if (needToUpdate) {
				field.update();
			}
		}

		// The cached field rows now belong to the copy, so the cache is dropped.
		fViewFields = null;

		// Pivot aggregate rows get the same two-pass treatment: insert all and map ids, then remap
		// base_field and calculations for non-mashup views.
		RowSet pivotRows = fPivot.getAggregateRows(fViewRow.getUniqueId(), null);
		for (int i = 0; i < pivotRows.size(); i++) {
			IRow pivotRow = pivotRows.getRow(i);
			oldId = pivotRow.getUniqueId();
			pivotRow.setValue("view", viewId);
			pivotRow.insert();
			newId = pivotRow.getUniqueId();
			fPivotFieldIds.put(oldId, newId);
		}

		for (int i = 0; i < pivotRows.size(); i++) {
			IRow field = pivotRows.getRow(i);
			needToUpdate = false;

			baseFieldId = field.getValue("base_field");
			if (baseFieldId != null && !(this instanceof MashupView)) {
				field.setValue("base_field", fPivotFieldIds.get(baseFieldId));
				needToUpdate = true;
			}

			calculation = field.getValue("calculation");
			if (calculation != null && !(this instanceof MashupView)) {
				try {
					expression = Expression.fromJSONString(calculation);
					expression.substitutePivotFieldIds(fPivotFieldIds);
					calculation = expression.toJSONString();
				}
				catch (Exception e) {
					// Preserve QueryExceptions when thrown from inside Expression
					if (e instanceof QueryException) {
						throw (QueryException)e;
					}
					throw new QueryException(e);
				}
				field.setValue("calculation", calculation);
				needToUpdate = true;
			}

			if (needToUpdate) {
				field.update();
			}
		}

		// Parameters hold no field ids, so a single pass re-inserting them is enough.
		getViewParameters();
		for (int i = 0; i < fViewParameters.size(); i++) {
			IRow param = fViewParameters.getRow(i);
			param.setValue("view", viewId);
			param.insert();
		}

		fViewParameters = null;

		// Only the sort row for the current view type is copied; its value_field is remapped
		// through the pivot id map except for mashups.
		getPivotSort();
		if (fPivotSort != null) {
			fPivotSort.setValue("view", viewId);
			valueFieldId = fPivotSort.getValue("value_field");
			if (valueFieldId != null && !(this instanceof MashupView)) {
				fPivotSort.setValue("value_field", fPivotFieldIds.get(valueFieldId));
			}
			fPivotSort.insert();
			fPivotSort = null;
		}

		// getPivotOptions creates an options row on the source if missing, so the copy receives
		// one in every case.
		getPivotOptions();
		if (fPivotOptions != null) {
			fPivotOptions.setValue("view", viewId);
			fPivotOptions.insert();
			fPivotOptions = null;
		}

		// Calculated columns are re-pointed to the copy's pivot field ids before insert; clearing
		// afterwards keeps Pivot from serving the source's cached rows.
		RowSet calculatedColumns = fPivot.getOwnCalculatedColumns();
		if (calculatedColumns.size() > 0) {
			for (IRow row : calculatedColumns) {
				row.setValue("view", viewId);
				PivotQueryCalculateColumns.updatePivotFieldReferences(row, fPivotFieldIds, true);
				row.insert();
			}
			fPivot.clearCalculatedColumns();
		}

		// Coloring rules are not cached: value_field is remapped with the pivot map and list_field
		// with the list-field map.
		RowSet coloringRules = fColoring.getOwnColoringRules(fViewRow.getUniqueId(), null);
		for (IRow coloringRule : coloringRules) {
			coloringRule.setValue("view", viewId);
			listFieldNameId = coloringRule.getValue("value_field");
			if (listFieldNameId != null) {
				coloringRule.setValue("value_field", fPivotFieldIds.get(listFieldNameId));
			}
			listFieldNameId = coloringRule.getValue("list_field");
			if (listFieldNameId != null) {
				coloringRule.setValue("list_field", fListFieldIds.get(listFieldNameId));
			}
			coloringRule.insert();
		}

		// The chart getters create missing rows on the source before copying, so the copy gets
		// every chart settings table; pivot field references are remapped where a table has them.
		getOwnChart();
		if (fChart != null) {
			fChart.setValue("view", viewId);
			colorFieldPivotField = fChart.getValue("color_field_pivot_field");
			markerFieldPivotField = fChart.getValue("marker_field_pivot_field");
			if (colorFieldPivotField != null) {
				fChart.setValue("color_field_pivot_field", fPivotFieldIds.get(colorFieldPivotField));
			}
			if (markerFieldPivotField != null) {
				fChart.setValue("marker_field_pivot_field", fPivotFieldIds.get(markerFieldPivotField));
			}
			fChart.insert();
			fChart = null;
		}

		getChartTimeline();
		if (fChartTimeline != null) {
			fChartTimeline.setValue("view", viewId);
			fChartTimeline.insert();
			fChartTimeline = null;
		}

		getChartCategory();
		if (fChartCategory != null) {
			fChartCategory.setValue("view", viewId);
			fChartCategory.insert();
			fChartCategory = null;
		}

		getChartXY();
		if (fChartXY != null) {
			fChartXY.setValue("view", viewId);
			fChartXY.insert();
			fChartXY = null;
		}

		getOwnChartMap();
		if (fChartMap != null) {
			fChartMap.setValue("view", viewId);
			categoryFieldPivotField = fChartMap.getValue("category_field_pivot_field");
			if (categoryFieldPivotField != null) {
				fChartMap.setValue("category_field_pivot_field", fPivotFieldIds.get(categoryFieldPivotField));
			}
			fChartMap.insert();
			fChartMap = null;
		}

		getChartPareto();
		if (fChartPareto != null) {
			fChartPareto.setValue("view", viewId);
			fChartPareto.insert();
			fChartPareto = null;
		}

		// The calendar row has four pivot field references, each remapped when set.
		getChartCalendar();
		if (fChartCalendar != null) {
			fChartCalendar.setValue("view", viewId);
			startTimePivotField = fChartCalendar.getValue("start_time_pivot_field");
			if (startTimePivotField != null) {
				fChartCalendar.setValue("start_time_pivot_field", fPivotFieldIds.get(startTimePivotField));
			}
			endTimePivotField = fChartCalendar.getValue("end_time_pivot_field");
			if (endTimePivotField != null) {
				fChartCalendar.setValue("end_time_pivot_field", fPivotFieldIds.get(endTimePivotField));
			}
			titlePivotField = fChartCalendar.getValue("title_pivot_field");
			if (titlePivotField != null) {
				fChartCalendar.setValue("title_pivot_field", fPivotFieldIds.get(titlePivotField));
			}
			subtitlePivotField = fChartCalendar.getValue("subtitle_pivot_field");
			if (subtitlePivotField != null) {
				fChartCalendar.setValue("subtitle_pivot_field", fPivotFieldIds.get(subtitlePivotField));
			}
			fChartCalendar.insert();
			fChartCalendar = null;
		}

		// Chart colors are not auto-created; reading them may first convert legacy as_chart_color
		// rows for the source.
		getOwnChartColors();
		if (fChartColors != null) {
			fChartColors.setValue("view", viewId);
			fChartColors.insert();
			fChartColors = null;
		}

		// Only published sources return a publishing row, so only they pass one to the copy.
		getViewPublishing();
		if (fViewPublishing != null) {
			fViewPublishing.setValue("view", viewId);
			fViewPublishing.insert();
			fViewPublishing = null;
		}

		// Slicer settings are copied only for slicer-purpose views.
		if (isSlicer(fViewRow)) {
			getSlicer();
			if (fSlicer != null) {
				fSlicer.setValue("view", viewId);
				fSlicer.insert();
				fSlicer = null;
			}
		}

		// From here on this object stands for the copy; with the caches cleared above, later
		// getters load the copy's children.
		fViewRow = newViewRow;

		return fViewRow;
	}

	public StringHashMap getPivotFieldIdMapAfterCopy() {
		return fPivotFieldIds;
	}

	public StringHashMap getListFieldIdMapAfterCopy() {
		return fListFieldIds;
	}

	/**
	 * The row is saved before the follow-up steps, so a failure in chart initialisation or
	 * favorites leaves the new type stored.
	 */
	public void updateViewType(String newType) throws DataServerException, JSONException {
		fViewRow.setValue("type", newType);
		fViewRow.update();

		if (newType.equals("chart")) {
			new ViewCreator().initChartIfNew(this, fViewRow);
		}
		
		new Favorite().updateFavoriteType(fViewRow.getUniqueId(), newType);
		
		// The purpose value is read without a null check.
		if (fViewRow.getValue("purpose").equals("mashup_input_view")) {
			// This must be a static/explicit mashup view
			updateMashupViewType(newType);
		}
	}

	/**
	 * Every mashup that lists this view as an input takes the same type, and its favorites are
	 * retyped; mashup ids with no view row are skipped.
	 */
	private void updateMashupViewType(String newType) throws QueryException {
		Query query;
		String mashupId;
		IRow mashup;

		query = new Query("as_mashup_input");
		try {
			query.addCondition("input_view", fViewRow.getUniqueId());
			query.query();
			while (query.next()) {
				mashupId = query.getValue("view");
				mashup = Query.querySingleRow("as_view", mashupId);
				if (mashup != null) {
					mashup.setValue("type", newType);
					mashup.update();
					new Favorite().updateFavoriteType(mashup.getUniqueId(), newType);
				}
			}
		}
		finally {
			query.close();
		}
	}

	/**
	 * The filter is stored as XML; a null column means no filter.
	 */
	public Condition getFilter() throws QueryException {
		try {
			String filter = fViewRow.getValue("filter");
			if (filter == null) {
				return null;
			}
			return Condition.fromXMLString(filter);
		}
		catch (DataServerException e) {
			throw new QueryException(e);
		}
	}

	/**
	 * The output filter lives in a different column per view type; any other type yields null.
	 */
	public Condition getOutputFilter() throws QueryException {
		try {
			String viewType = fViewRow.getValue("type");
			String filter = null;
			if (viewType.equals("pivot")) {
				filter = fViewRow.getValue("pivot_output_filter");
			}
			else if (viewType.equals("chart")) {
				filter = fViewRow.getValue("chart_output_filter");
			}
			else if (viewType.equals("list")) {
				filter = fViewRow.getValue("list_output_filter");
			}
			if (filter == null) {
				return null;
			}
			return Condition.fromXMLString(filter);
		}
		catch (DataServerException e) {
			throw new QueryException(e);
		}
	}

	public static void checkFilterLength(IRow viewRow) throws QueryException {
		String filter;

		filter = viewRow.getValue("filter");
		if (filter != null && filter.length() > FILTER_MAX_LENGTH) {
			throw new QueryException(FILTER_MAX_LENGTH_EXCEEDED, null);
		}
	}

	/**
	 * null clears the filter. The length check runs before setValue, so a rejected filter leaves
	 * the row untouched; since QueryException is a DataServerException, that exception is caught
	 * here and rethrown wrapped in a new QueryException. The update runs only after the value is
	 * set.
	 */
	public void updateFilter(Condition filter) throws QueryException {
		try {
			String value = filter == null ? null : filter.toXMLString();
			if (value != null && value.length() > FILTER_MAX_LENGTH) {
				throw new QueryException(FILTER_MAX_LENGTH_EXCEEDED, null);
			}
			fViewRow.setValue("filter", value);
		}
		catch (DataServerException e) {
			throw new QueryException(e);
		}

		fViewRow.update();
	}

	/**
	 * Accepts the JSON form of a condition; an empty string clears the filter, otherwise it is
	 * parsed and stored as XML.
	 */
	public void updateFilter(String newFilter) throws QueryException {
		try {
			if (StringUtil.empty(newFilter)) {
				updateFilter((Condition)null);
			}
			else {
				JSONObject json = new JSONObject(newFilter);
				Condition c = Condition.fromJSON(json);
				updateFilter(c);
			}
		}
		catch (DataServerException e) {
			throw new QueryException(e);
		}
		catch (JSONException e) {
			throw new QueryException(e);
		}
	}

	/**
	 * Unlike updateFilter, the update happens inside the try, and a view type other than pivot,
	 * chart or list is rejected before any value is written.
	 */
	public void updateOutputFilter(Condition filter) throws QueryException {
		try {
			String value = filter == null ? null : filter.toXMLString();
			if (value != null && value.length() > OUTPUT_FILTER_MAX_LENGTH) {
				throw new QueryException(FILTER_MAX_LENGTH_EXCEEDED, null);
			}
			String viewType = fViewRow.getValue("type");
			String fieldName;
			if (viewType.equals("pivot")) {
				fieldName = "pivot_output_filter";
			}
			else if (viewType.equals("chart")) {
				fieldName = "chart_output_filter";
			}
			else if (viewType.equals("list")) {
				fieldName = "list_output_filter";
			}
			else {
				throw new QueryException("Can't update output filter - unsupported view type: " + viewType);
			}
			fViewRow.setValue(fieldName, value);
			fViewRow.update();
		}
		catch (DataServerException e) {
			throw new QueryException(e);
		}
	}

	public void updateOutputFilter(String newFilter) throws QueryException {
		try {
			if (StringUtil.empty(newFilter)) {
				updateOutputFilter((Condition)null);
			}
			else {
				// Parsing and validation both happen before anything is written, so a rejected
				// filter leaves the stored one in place.
				JSONObject json = new JSONObject(newFilter);

				Condition c = Condition.fromJSON(json);

				// Verify that the filter is correct so we don't allow it to be saved otherwise.
				// This will throw an exception if the filter is not correct.
				new OutputFilterUtil(this).validateOutputFilter(c);

				updateOutputFilter(c);
			}
		}
		catch (DataServerException e) {
			throw new QueryException(e);
		}
		catch (JSONException e) {
			throw new QueryException(e);
		}
	}

	/**
	 * Delete unpublished views with the given name and purpose, with their child records.
	 * 
	 * @param viewName
	 */
	public static void deleteWithChildrenByName(String viewName, boolean shared, String purpose) throws QueryException {
		// A null purpose means user_view; shared selects ownerless views, otherwise only the
		// current user's views match. Every matching view is deleted with all external references.
		Query view;

		view = new Query("as_view");
		view.addCondition("name", viewName);
		view.addCondition("published", "false");
		view.addCondition("purpose", purpose != null ? purpose : "user_view");
		if (shared) {
			view.addCondition(new PredicateCondition("user", Operator.IS_NULL));
		}
		else {
			view.addUserCondition();
		}
		try {
			view.query();

			while (view.next()) {
				deleteWithChildren(view);
			}
		}
		finally {
			view.close();
		}
	}

	/**
	 * Delete view and any child records. Takes advantage of the fact that
	 * related records in other tables have a foreign key "view", whose value is
	 * the ds_id of the view.
	 * 
	 * @param view
	 */
	public static void deleteWithChildren(IRow view) throws QueryException {
		deleteWithChildren(view, true);
	}

	/*
	 * With deleteExternalReferences false, the following are kept:
	 *   - as_published_view_grant
	 *   - ds_preference
	 *   - as_favorite
	 *   - as_dashboard_item
	 *   - jobs of the view
	 */
	public static void deleteWithChildren(IRow view, boolean deleteExternalReferences) throws QueryException {
		// Order of steps: redirect input views to their mashup, delete child tables, attachment
		// and drill views, capture mashup inputs, delete jobs, delete the row, notify the
		// analytical server, then delete the captured inputs.
		String id;
		IRow mashupRow;
		AbstractMashupView mashup;
		ArrayList<View> inputViews;

		id = view.getUniqueId();

		// An input view with a mashup row is never deleted on its own here: the whole mashup goes,
		// always with external references, and the method returns.
		if (isAbstractMashupInputView(view)) {
			mashupRow = getAbstractMashupViewForInputView(id);
			if (mashupRow != null) {
				// This is a mashup input view. We have to delete the mashup view instead of the input view.
				deleteWithChildren(mashupRow);
				return;
			}
		}

		// Child tables that refer to the view through their "view" column; these go whatever the
		// flag says.
		Query.deleteChildRecords("as_view_field", "view", id);
		Query.deleteChildRecords("as_pivot_field", "view", id);
		Query.deleteChildRecords("as_view_parameter", "view", id);
		Query.deleteChildRecords("as_coloring_rule", "view", id);
		Query.deleteChildRecords("as_pivot_sort", "view", id);
		Query.deleteChildRecords("as_pivot_options", "view", id);
		Query.deleteChildRecords("as_pivot_calculated_column", "view", id);
		Query.deleteChildRecords("as_chart", "view", id);
		Query.deleteChildRecords("as_chart_timeline", "view", id);
		Query.deleteChildRecords("as_chart_category", "view", id);
		Query.deleteChildRecords("as_chart_xy", "view", id);
		Query.deleteChildRecords("as_chart_map", "view", id);
		Query.deleteChildRecords("as_chart_pareto", "view", id);
		Query.deleteChildRecords("as_chart_calendar", "view", id);
		Query.deleteChildRecords("as_chart_color", "view", id);
		Query.deleteChildRecords("as_chart_colors", "view", id);
		Query.deleteChildRecords("as_slicer", "view", id);
		Query.deleteChildRecords("as_chart_publishing", "view", id);
		Query.deleteChildRecords("as_view_data", "view", id);
		// Type-specific child tables exist only for scorecards, scorecard groups and composite
		// views.
		if (isScorecardView(view)) {
			Query.deleteChildRecords("as_scorecard_item", "view", id);
		}
		if (isScorecardGroup(view)) {
			Query.deleteChildRecords("as_scorecard_group", "view", id);
		}
		if (isCompositeView(view)) {
			Query.deleteChildRecords("as_composite_field", "view", id);
		}
		// External references point to the view by id from other records; preferences and
		// favorites use object_id instead of view.
		if (deleteExternalReferences) {
			Query.deleteChildRecords("as_published_view_grant", "view", id);
			Query.deleteChildRecords("ds_preference", "object_id", id);
			Query.deleteChildRecords("as_favorite", "object_id", id);
			Query.deleteChildRecords("as_dashboard_item", "view", id);
		}

		// Delete the uploaded file (if any)
		(new ViewData(view)).deleteAttachment();

		// Delete drill views
		deleteChildDrillViews(id, false);

		// The input views are collected before the as_mashup_input links and the mashup row are
		// removed, and deleted only after them; drill views above are deleted for all users, each
		// with full deletion.
		if (isAbstractMashupView(view)) {
			mashup = (AbstractMashupView)new ViewFactory().getView(view);
			mashup.setIgnoreMissingInputViews(true);
			inputViews = mashup.getInputViews();
			Query.deleteChildRecords("as_mashup_input", "view", id);
		}
		else {
			inputViews = null;
		}

		// Delete jobs
		if (deleteExternalReferences) {
			deleteJobsForView(id);
		}

		// The analytical server is told only after the row is deleted; its DataServerException is
		// turned into QueryException, keeping a QueryException as is.
		view.delete();
		// Let the analytical server know that the view was deleted
		try {
			AnalyticalServer.onViewDeleted(id);
		}
		catch (DataServerException e) {
			// Preserve QueryExceptions when thrown from inside AnalyticalServer
			if (e instanceof QueryException) {
				throw (QueryException)e;
			}
			throw new QueryException(e);
		}
		
		// Each input is deleted with external references; because its link rows were removed
		// above, its lookup finds no mashup unless another mashup also uses it, so the delete
		// proceeds instead of looping back.
		if (inputViews != null) {
			for (View inputView : inputViews) {
				deleteWithChildren(inputView.getViewRow());
			}
		}
	}

	/**
	 * Drill views are views whose parent is this id; currentUserOnly limits deletion to those
	 * owned by the current user.
	 */
	public static void deleteChildDrillViews(String id, boolean currentUserOnly) throws QueryException {
		Query query;

		query = new Query("as_view");
		try {
			query.addCondition("parent", id);
			if (currentUserOnly) {
				query.addCondition("user", DataServer.getUserDsId());
			}
			query.query();
			while(query.next()) {
				deleteWithChildren(query);
			}
		}
		finally {
			query.close();
		}
	}

	/**
	 * Jobs are reached through two link tables, scheduled tasks and track-trend tasks; each linked
	 * job is deleted with its child tasks.
	 */
	private static void deleteJobsForView(String id) throws QueryException {
		Query viewScheduledTask;

		viewScheduledTask = new Query("as_view_scheduled_task");
		try {
			viewScheduledTask.addCondition("view", id);
			viewScheduledTask.query();
			while(viewScheduledTask.next()) {
				deleteJob(viewScheduledTask.getValue("job"));
			}
		}
		finally {
			viewScheduledTask.close();
		}
		viewScheduledTask = new Query("as_view_track_trend_task");
		try {
			viewScheduledTask.addCondition("view", id);
			viewScheduledTask.query();
			while(viewScheduledTask.next()) {
				deleteJob(viewScheduledTask.getValue("job"));
			}
		}
		finally {
			viewScheduledTask.close();
		}
	}

	private static void deleteJob(String jobId) throws QueryException {
		IRow job;

		// Delete job and all child tasks
		job = Query.querySingleRow("ds_job", jobId);
		Job.deleteJobWithChildren(job, "delete view jobs");
	}

	/**
	 * Deletes the sort row for the current type and clears the cache, so the next getPivotSort
	 * queries again.
	 */
	public void invalidatePivotSort() throws QueryException {
		IRow pivotSort;

		pivotSort = getPivotSort();
		if (pivotSort != null) {
			pivotSort.delete();
		}
		fPivotSort = null;
	}

	public void deletePivotOptions() throws QueryException {
		Query.deleteChildRecords("as_pivot_options", "view", fViewRow.getUniqueId());
	}
	
	/**
	 * @see as.View#referenceFieldTableMetaData(java.lang.String)
	 */
	public JSONArray tableFieldsMetaData() throws DataServerException, JSONException {
		// Starts from the table's own field metadata at the depth chosen by RDBMS, then adds
		// nested field_list entries for each dotted name the view uses; alreadyIncluded is shared
		// across names so each reference path is fetched once.
		DataSourceDescriptor dsd;
		int dotwalkMax;
		JSONArray tableMetaData;

		TableDescriptor table = getViewTableDescriptor();
		dsd = table.getDataSourceDescriptor();
		dotwalkMax = dsd != null && dsd.getRdbms().equals("servicenow") ? FIELD_METADATA_DOTWALK_MAX_SERVICENOW : FIELD_METADATA_DOTWALK_MAX;
		tableMetaData = (new TableFieldMetaData()).tableFieldsMetaData(table, dotwalkMax);

		StringSet alreadyIncluded = new StringSet();
		for (String fieldName : allViewFieldFullNames()) {
			includeFieldInTableFieldMetaData(tableMetaData, fieldName, alreadyIncluded);
		}

		return tableMetaData;
	}

	/*
	 * If the passed field is not part of the view's table, nothing is changed.
	*/	
	private void includeFieldInTableFieldMetaData(JSONArray tableMetaData, String fieldName, StringSet alreadyIncluded) throws DataServerException, JSONException {
		// A reference field keeps its whole path; any other field drops its last segment. For
		// example "caller_id.department.name" with a string "name" becomes path
		// "caller_id.department", split into two chunks, and is skipped if that path was already
		// added.
		if (!fieldName.contains(".")) {
			// Does not contain dots, and the base fields have already been inclued
			return;
		}
		
		TableDescriptor table = getViewTableDescriptor();
		FieldDescriptor field = table.getFieldDotWalk(fieldName);
		
		// Names that do not resolve on the view's table are ignored.
		if (field == null) return;
		
		String[] chunks = fieldName.split("\\.");
		
		if (field.getType().equals("reference")) {
			// Meta data is constructed from reference field names
			if (alreadyIncluded.contains(fieldName)) {
				return;
			}
		}
		else {
			// Meta data is constructed from reference field names, so drop the last, non-reference part
			fieldName = StringUtil.join(chunks, ".", chunks.length - 1);
			if (alreadyIncluded.contains(fieldName)) {
				return;
			}
			chunks = fieldName.split("\\.");
		}

		includeFieldInTableFieldMetaData(tableMetaData, chunks, 0, alreadyIncluded);
	}

	private void includeFieldInTableFieldMetaData(JSONArray tableMetaData, String[] chunks, int depth, StringSet alreadyIncluded) throws JSONException, DataServerException {
		JSONObject item;
		JSONObject a;
		JSONArray fieldList;
		String referenceFieldName;

		// Find the item with the field name
		item = null;
		// Walks the metadata one path segment per depth. For chunks [caller_id, department]: at
		// depth 0 the "caller_id" item gets the field list of its target table if it has none,
		// then depth 1 looks for "department" inside that list and attaches the list for
		// "caller_id.department".
		for (int i = 0; i < tableMetaData.length(); i++) {
			a = tableMetaData.getJSONObject(i);
			if (a.get("name").equals(chunks[depth])) {
				item = a;
				break;
			}
		}
		// A segment missing from the metadata is an error, not a skip.
		if (item == null) {
			throw new QueryException("Item not found in meta data. name=" + chunks[depth] + " depth=" + depth);
		}

		if (item.has("field_list")) {
			fieldList = (JSONArray)item.get("field_list");
		}
		else {
			// The joined prefix up to this depth names the reference whose target table supplies
			// the nested list.
			referenceFieldName = StringUtil.join(chunks, ".", depth + 1);
			fieldList = referenceFieldTableMetaData(referenceFieldName);
			item.put("field_list", fieldList);
			// Remember reference fields in order to avoid repeating this for every full field.
			alreadyIncluded.add(referenceFieldName);
		}
		// Recursion stops after the last chunk, so the final reference gets its list but nothing
		// below it.
		if (depth + 1 < chunks.length) {
			includeFieldInTableFieldMetaData(fieldList, chunks, depth + 1, alreadyIncluded);
		}
	}
	
	/**
	 * The instance form lists the target table's fields at depth 0 and keeps ServiceNow CI fields,
	 * unlike the static form below.
	 */
	public JSONArray referenceFieldTableMetaData(String referenceFieldName) throws DataServerException, JSONException {
		TableDescriptor table = getViewTableDescriptor();
		TableDescriptor targetTable = getReferenceFieldTargetTable(referenceFieldName, table);
		return (new TableFieldMetaData()).tableFieldsMetaData(targetTable, 0);
	}

	public static JSONArray referenceFieldTableMetaData(String referenceFieldName, TableDescriptor table) throws DataServerException, JSONException {
		TableDescriptor targetTable = getReferenceFieldTargetTable(referenceFieldName, table);
		
		// Leave out ServiceNow CI fields
		TableFieldMetaData generator = new TableFieldMetaData();
		generator.setNoServiceNowCIs(true);
		return generator.tableFieldsMetaData(targetTable, 0);
	}
	
	/**
	 * Rejects names that do not resolve on the table or resolve to a non-reference field before
	 * asking for the target table.
	 */
	private static TableDescriptor getReferenceFieldTargetTable(String referenceFieldName, TableDescriptor table)
			throws DataServerException, QueryException {
		FieldDescriptor field;

		field = table.getFieldDotWalk(referenceFieldName);
		if (field == null) {
			throw new QueryException("Can't obtain field list for \"" + referenceFieldName + "\". The field was not found in the table: " + table.getName());
		}
		if (!field.getType().equals("reference")) {
			throw new QueryException("Can't obtain field list for \"" + referenceFieldName + "\". A reference field is expected.");
		}

		// Get the destination table
		TableDescriptor targetTable = field.getTargetTableDescriptor();
		
		return targetTable;
	}

	/**
	 * Delete all views belonging to the table
	 * 
	 * @param tableId
	 * @throws QueryException
	 */
	public static void deleteTableViews(String tableId) throws QueryException {
		// Each view is deleted with all external references and then logged, using the values
		// still loaded on the query row.
		Query query;

		query = new Query("as_view");
		try {
			query.addCondition("table", tableId);
			query.query();
			while (query.next()) {
				deleteWithChildren(query);
				logViewDeletion(query, "delete table views");
			}
		}
		finally {
			query.close();
		}
	}

	/**
	 * Delete all views belonging to a table in the data source
	 * 
	 * @param dataSourceId
	 * @throws QueryException
	 */
	public static void deleteDataSourceViews(String dataSourceId) throws QueryException {
		Query query;

		query = new Query("as_view");
		try {
			// The dotted condition filters views through their table's data_source column.
			query.addCondition("table.data_source", dataSourceId);
			query.query();
			while (query.next()) {
				deleteWithChildren(query);
				logViewDeletion(query, "delete data source views");
			}
		}
		finally {
			query.close();
		}
	}

	/**
	 * Name prefix only; the tenant is not checked here.
	 */
	public boolean isSystemView() throws QueryException {
		return getViewName().startsWith("as_");
	}

	public boolean isShared() throws QueryException {
		return StringUtil.empty(fViewRow.getValue("user"));
	}

	/**
	 * Builds one JSON object per stored category, pairing category i with color i.
	 */
	public JSONArray getChartColorsJSON() throws JSONException, QueryException {
		ChartColors cc = new ChartColors(getChartColors());
		StringArray category = cc.getCategory();
		StringArray color = cc.getColor();
		JSONArray results = new JSONArray();
		for (int i = 0; i < category.size(); i++) {
			JSONObject item = new JSONObject();
			item.put("category", category.get(i));
			item.put("color", color.get(i));
			results.put(item);
		}
		return results;
	}

	public IRow getChartColors() throws QueryException {
		return getOwnChartColors();
	}

	/**
	 * Not auto-created, and a null result is not cached, so each call with no colors queries
	 * again.
	 */
	public IRow getOwnChartColors() throws QueryException {
		if (fChartColors != null) {
			return fChartColors;
		}

		fChartColors = getChartColors(fViewRow.getUniqueId());

		return fChartColors;
	}

	/**
	 * Legacy as_chart_color rows are read and deleted one by one, then written as a single CSV row
	 * in as_chart_colors with the view's tenant. The deletes must happen before setChartColors,
	 * because that method calls getChartColors again; with the legacy rows gone the inner call
	 * goes straight to as_chart_colors instead of converting again.
	 */
	private IRow getChartColors(String viewId) throws QueryException {
		Query query;
		StringArray category;
		StringArray color;
		String tenantId;

		// Convert as_chart_color records to as_chart_colors records
		category = new StringArray();
		color = new StringArray();
		query = new Query("as_chart_color");
		try {
			query.addCondition("view", viewId);
			query.query();
			while (query.next()) {
				category.add(query.getValue("category"));
				color.add(query.getValue("color"));
				query.delete();
			}
		}
		finally {
			query.close();
		}
		if (category.size() > 0) {
			setChartColors(category, color);
			tenantId = fViewRow.getValue("ds_tenant");
			fChartColors.setValue("ds_tenant", tenantId);
			fChartColors.update();
			return fChartColors;
		}
		
		query = new Query("as_chart_colors");
		try {
			query.addCondition("view", viewId);
			query.query();

			if (!query.next()) {
				return null;
			}

			return query.getRow();
		}
		finally {
			query.close();
		}
	}

	/**
	 * Forces the next color read to go back to the database.
	 */
	protected void resetChartColors() {
		fChartColors = null;
	}

	/**
	 * Each item must have string "category" and "color" keys or getString throws; an empty array
	 * deletes the existing colors row.
	 */
	public void setChartColors(JSONArray colors) throws QueryException, JSONException {
		JSONObject item;
		StringArray category;
		StringArray color;

		category = new StringArray();
		color = new StringArray();
		for (int i = 0; i < colors.length(); i++) {
			item = colors.getJSONObject(i);
			category.add(item.getString("category"));
			color.add(item.getString("color"));
		}

		setChartColors(category, color);
	}

	/**
	 * An existing row with zero categories is deleted; otherwise both lists are stored as CSV, the
	 * row inserted or updated, and cached.
	 */
	private void setChartColors(StringArray category, StringArray color) throws QueryException {
		IRow chartColors;
		boolean exists;

		chartColors = getChartColors();
		exists = chartColors != null;
		if (exists && category.size() == 0) {
			// "Zero colors" means delete
			chartColors.delete();
			fChartColors = null;
			return;
		}

		if (!exists) {
			chartColors = new Query("as_chart_colors");
			chartColors.setValue("view", fViewRow.getUniqueId());
		}

		chartColors.setValue("category", StringUtil.joinCSV(category));
		chartColors.setValue("color", StringUtil.joinCSV(color));
		if (exists) {
			chartColors.update();
		}
		else {
			chartColors.insert();
		}

		fChartColors = exists ? chartColors : chartColors.getRow();
	}

	/**
	 * Merges into the stored colors: a known category gets its color replaced, a new one is
	 * appended, and order is kept. Existing [A, B] with [red, blue] plus [B, C] with [green, gray]
	 * gives [A, B, C] with [red, green, gray].
	 */
	public void applyColors(StringArray category, StringArray color) throws QueryException {
		ChartColors cc;
		StringArray existingCategory;
		StringArray existingColor;
		String cat;
		String col;
		int index;

		cc = new ChartColors(getChartColors());
		existingCategory = cc.getCategory();
		existingColor = cc.getColor();
		for (int i = 0; i < category.size(); i++) {
			cat = category.get(i);
			col = color.get(i);
			index = existingCategory.indexOf(cat);
			if (index >= 0) {
				existingColor.set(index, col);
			}
			else {
				existingCategory.add(cat);
				existingColor.add(col);
			}
		}

		setChartColors(existingCategory, existingColor);
	}

	/**
	 * Creates or replaces a default view.
	 * A new view is created and assigned purpose "default_view".
	 * Existing views of the table with the same purpose are deleted.
	 */
	public static void createOrReplaceDefaultView(TableDescriptor table, StringArray fieldList) throws DataServerException {
		// Old default views for the table are deleted first, so at most one remains; the new one
		// is a list view.
		Query query;
		String name;
		IRow defaultView;
		DataSourceDescriptor dsd;
		boolean servicenow;
		FieldDescriptor field;
		String fieldName;
		String tableName;
		String url;
		int displayOrder;
		boolean hasPKHyperlink;
		RowArray newFields;
		Query insert;

		query = new Query("as_view");
		try {
			query.addCondition("table", table.getId());
			query.addCondition("purpose", "default_view");
			query.query();
			while (query.next()) {
				deleteWithChildren(query);
			}

			name = "default view for " + table.getName();
			defaultView = insertView(name, name, table, "list", "default_view");
			dsd = table.getDataSourceDescriptor();
			servicenow = dsd.getType().equals("servicenow");
			displayOrder = 1;
			hasPKHyperlink = false;
			newFields = new RowArray();
			// One Query object is reused for every field insert; the view id is set once, and
			// hyperlink is reset each time so a link from the previous field does not carry over.
			insert = new Query("as_view_field");
			insert.setValue("view", defaultView.getUniqueId());
			for (String f : fieldList) {
				field = table.getField(f);
				fieldName = f;
				tableName = table.getName();
				// A reference field is shown through its target: the stored name becomes the
				// target's full name and links point at the target table.
				if (field.isReferenceField()) {
					fieldName = field.getTargetFullName();
					tableName = field.getTargetTableDescriptor().getName();
				}
				insert.setValue("hyperlink", null);
				if (servicenow && (field.isUseAsLabel() || field.isReferenceField())) {
					// Create a hyperlink
					String key = field.isReferenceField() ? field.getName() : "sys_id";
					// A hyperlink uses the reference field's own name or sys_id as key, and only
					// when the table has that field; a sys_id link marks the primary key as
					// linked.
					if (table.getField(key) != null) {
						url = ServiceNowDataAccess.getHyperlinkURL(dsd, key, tableName);
						insert.setValue("hyperlink", url);
						if (key.equals("sys_id")) {
							hasPKHyperlink = true;
						}
					}
				}
				insert.setValue("name", fieldName);
				insert.setValue("label", field.getLabel());
				insert.setIntValue("display_order", displayOrder++);
				insert.insert();

				// A separate Row copy is kept because the reused insert object is overwritten on
				// the next field.
				newFields.add(Row.rowFromIRow(insert.getRow()));
				
				// displayOrder is already one past the field just inserted; with the default 100
				// the loop stops after the 100th insert, when displayOrder reaches 101.
				if (displayOrder > MAX_VIEW_AUTOCREATE_FIELDS) {
					break;
				}
			}

			// If no field links the record's sys_id, the first field without a hyperlink gets one
			// to it.
			if (servicenow && !hasPKHyperlink && table.getField("sys_id") != null) {
				// Link the first field without a hyperlink to the record's sys_id
				for (int i = 0; i < newFields.size(); i++) {
					IRow newField = newFields.get(i);
					if (newField.getValue("hyperlink") == null) {
						url = ServiceNowDataAccess.getHyperlinkURL(dsd, "sys_id", table.getName());
						newField.setValue("hyperlink", url);
						newField.update();
						break;
					}
				}
			}

			// Create the initial pivot fields
			Pivot.createSpecialValuesPivotField(defaultView, "pivot");
			Pivot.createSpecialValuesPivotField(defaultView, "chart");
			// Special-values pivot fields are created for both pivot and chart, then the first
			// pivot row from the table.
			Pivot.createInitialPivotRow(defaultView, table, "pivot");
		}
		finally {
			query.close();
		}
	}

	public static boolean isUserView(IRow viewRow) throws QueryException {
		String purpose;

		purpose = viewRow.getValue("purpose");
		return purpose.equals("user_view")
			|| isDrillView(viewRow)
			|| purpose.equals("mashup_input_view")
			|| purpose.equals("trend_input_view")
			|| purpose.equals("scorecard_input_view")
			|| purpose.equals("scorecard_group_input_view")
			|| purpose.equals("composite_input_view")
			|| purpose.equals("slicer_input_view");
	}

	/**
	 * A null purpose counts as not a drill view.
	 */
	public static boolean isDrillView(IRow viewRow) throws QueryException {
		String purpose;

		purpose = viewRow.getValue("purpose");
		if (purpose == null) {
			return false;
		}
		return purpose.equals("drill_down_view")
			|| purpose.equals("drill_up_view")
			|| purpose.equals("drill_through_view")
			|| purpose.equals("filtered_view");
	}

	/**
	 * Covers the five container kinds; deleteWithChildren uses this to decide whether input views
	 * must be gathered and deleted.
	 */
	public static boolean isAbstractMashupView(IRow viewRow) throws QueryException {
		return isMashupView(viewRow)
			|| isScorecardView(viewRow)
			|| isScorecardGroup(viewRow)
			|| isCompositeView(viewRow)
			|| isSlicer(viewRow);
	}

	public static boolean isMashupView(IRow viewRow) throws QueryException {
		return StringUtil.checkTrue(viewRow.getValue("mashup"));
	}

	public static boolean isScorecardView(IRow viewRow) throws QueryException {
		return StringUtil.checkTrue(viewRow.getValue("scorecard"));
	}

	public static boolean isScorecardGroup(IRow viewRow) throws QueryException {
		return StringUtil.checkTrue(viewRow.getValue("scorecard_group"));
	}

	public static boolean isCompositeView(IRow viewRow) throws QueryException {
		return StringUtil.checkTrue(viewRow.getValue("composite"));
	}

	/**
	 * nullToBlank makes a missing purpose compare as not matching instead of throwing.
	 */
	public static boolean isSlicer(IRow viewRow) throws QueryException {
		return StringUtil.nullToBlank(viewRow.getValue("purpose")).equals("slicer");
	}

	public static boolean isAbstractMashupInputView(IRow viewRow) throws QueryException {
		return isMashupInputView(viewRow)
			|| isScorecardInputView(viewRow)
			|| isScorecardGroupInputView(viewRow)
			|| isCompositeInputView(viewRow)
			|| isSlicerInputView(viewRow);
	}

	public static boolean isSlicerInputView(IRow viewRow) throws QueryException {
		return StringUtil.nullToBlank(viewRow.getValue("purpose")).equals("slicer_input_view");
	}

	public static boolean isMashupInputView(IRow viewRow) throws QueryException {
		return StringUtil.nullToBlank(viewRow.getValue("purpose")).equals("mashup_input_view");
	}

	public static boolean isScorecardInputView(IRow viewRow) throws QueryException {
		return StringUtil.nullToBlank(viewRow.getValue("purpose")).equals("scorecard_input_view");
	}

	public static boolean isScorecardGroupInputView(IRow viewRow) throws QueryException {
		return StringUtil.nullToBlank(viewRow.getValue("purpose")).equals("scorecard_group_input_view");
	}

	public static boolean isCompositeInputView(IRow viewRow) throws QueryException {
		return StringUtil.nullToBlank(viewRow.getValue("purpose")).equals("composite_input_view");
	}

	public static boolean isIgnoreCompanySeparation(IRow viewRow) throws QueryException {
		return viewRow.getBooleanValue("ignore_company_separation");
	}

	public boolean isIgnoreCompanySeparation() throws QueryException {
		return isIgnoreCompanySeparation(getViewRow());
	}

	/**
	 * Uses the first as_mashup_input row for the input; returns null when there is none or the
	 * referenced view row cannot be loaded.
	 */
	public static IRow getAbstractMashupViewForInputView(String inputViewId) throws QueryException {
		Query query;
		String mashupId;
		IRow mashup;

		query = new Query("as_mashup_input");
		mashupId = null;
		try {
			query.addCondition("input_view", inputViewId);
			query.query();
			if (query.next()) {
				mashupId = query.getValue("view");
			}
		}
		finally {
			query.close();
		}

		if (mashupId == null) {
			return null;
		}

		mashup = Query.querySingleRow("as_view", mashupId);

		return mashup;
	}

	/**
	 * Writes the options into the publishing row, creating it for a published view that has none,
	 * and saves it.
	 */
	public void setViewPublishingOptions(ViewPublishingOptions publishingOptions) throws QueryException {
		IRow row = getViewPublishing();

		setViewPublishingOptionsValues(row, publishingOptions);
		row.update();
	}

	/**
	 * Copies each option onto its column without saving; the caller updates the row.
	 */
	public static void setViewPublishingOptionsValues(IRow row, ViewPublishingOptions publishingOptions) throws QueryException {
		row.setBooleanValue("hide_title", publishingOptions.isHideTitle());
		row.setBooleanValue("hide_subtitle", publishingOptions.isHideSubtitle());
		row.setBooleanValue("hide_header", publishingOptions.isHideHeader());
		row.setBooleanValue("hide_animation_controls", publishingOptions.isHideAnimationControls());
		row.setBooleanValue("hide_legend", publishingOptions.isHideLegend());
		row.setBooleanValue("hide_map_controls", publishingOptions.isHideMapControls());
		row.setBooleanValue("hide_timeline_controls", publishingOptions.isHideTimelineControls());
		row.setBooleanValue("hide_explore_button", publishingOptions.isHideExploreButton());
		row.setBooleanValue("hide_full_screen_button", publishingOptions.isHideFullScreenButton());
		row.setValue("animation_autoplay", publishingOptions.getAnimationAutoplay());
		row.setBooleanValue("hide_row_count", publishingOptions.isHideRowCount());
		row.setBooleanValue("fit_to_width", publishingOptions.isFitToWidth());
		row.setBooleanValue("hide_background_and_border", publishingOptions.isHideBackgroundAndBorder());
		row.setBooleanValue("disallow_drill_through", publishingOptions.isDisallowDrillThrough());
		row.setBooleanValue("disallow_drill_down", publishingOptions.isDisallowDrillDown());
		row.setBooleanValue("drill_down_new_tab", publishingOptions.isDrillDownNewTab());
		row.setBooleanValue("drill_through_new_tab", publishingOptions.isDrillThroughNewTab());
		row.setBooleanValue("overwrite", publishingOptions.isOverwrite());
		row.setValue("label", publishingOptions.getLabel());
	}
	
	private void setDataSavedEmpty(boolean dataSavedEmpty) {
		fDataSavedEmpty = dataSavedEmpty;
	}

	public boolean isDataSavedEmpty() {
		return fDataSavedEmpty;
	}

	private void setDataSavedSubtitle(String dataSavedSubtitle) {
		fDataSavedSubtitle = dataSavedSubtitle;
	}

	public String getDataSavedSubtitle() {
		return fDataSavedSubtitle;
	}
	
	/**
	 * Read through the view's table reference, like getViewTableName below.
	 */
	private String getViewDataSourceId() throws QueryException {
		return fViewRow.getValue("table.data_source");
	}

	public String getViewName() throws QueryException {
		return fViewRow.getValue("name");
	}
	
	private String getViewTableName() throws QueryException {
		return fViewRow.getValue("table.name");
	}
	
	/**
	 * A null argument leaves that value as it was; a renamed drill view is detached from its
	 * parent and becomes a user view. The row is saved only when something changed.
	 */
	public void rename(String newName, String newLabel) throws QueryException {
		boolean dirty;
	
		dirty = false;
		if (newName != null) {
			fViewRow.setValue("name", newName);
			dirty = true;
		}
		if (newLabel != null) {
			fViewRow.setValue("label", newLabel);
			dirty = true;
		}
		// A renamed drill view becomes a user view
		if (isDrillView(fViewRow)) {
			fViewRow.setValue("purpose", "user_view");
			fViewRow.setValue("parent", null);
			dirty = true;
		}
		if (dirty) {
			fViewRow.update();
		}
	}
	
	public static boolean exists(String viewName) throws QueryException {
		View test;

		test = new ViewFactory().getViewByName(viewName);
		return test != null;
	}
	
	/**
	 * getChart may insert an empty chart row; the all_data_points flag counts only for xy and
	 * calendar charts.
	 */
	public boolean isChartAllDataPoints() throws QueryException {
		String chartType;

		chartType = getChart().getValue("type");
		return (chartType.equals("xy") || chartType.equals("calendar")) && getChart().getBooleanValue("all_data_points");
	}
	
	/**
	 * One Row is reused, overwriting view and to_email before each insert, so each grant of the
	 * source view yields one grant on the target.
	 */
	public static void copyPublishedViewGrants(String fromId, String toId) throws DataServerException {
		Row insert;
		Query query;

		insert = new Row(DataServer.getSystemTableDescriptor("as_published_view_grant"));
		query = new Query("as_published_view_grant");
		try {
			query.addCondition("view", fromId);
			query.query();
			while (query.next()) {
				insert.setValue("view", toId);
				insert.setValue("to_email", query.getValue("to_email"));
				insert.insert();
			}
		}
		finally {
			query.close();
		}
	}

	/**
	 * System admins get false without a query; otherwise any grant to the current user's email
	 * counts.
	 */
	public static boolean currentUserHasPublishedViewsGrantedToThem() throws DataServerException {
		Query query;

		if (DataServer.isSystemAdmin()) {
			return false;
		}

		query = new Query("as_published_view_grant");
		try {
			query.addCondition("to_email", DataServer.getUser().getValue("email"));
			query.query();

			return query.next();
		}
		finally {
			query.close();
		}
	}
	
	/**
	 * Collects the field names used by the view (chart and pivot table fields, list fields, filter fields and
	 * parameters) so the table metadata can include their full field names.
	 */
	private StringSet allViewFieldFullNames() throws QueryException {
		// Chart and pivot aggregates count only table_field rows; list fields, filter fields and
		// parameter names are added as stored, and the set merges duplicates.
		StringSet list;
		RowSet chartRows;
		RowSet pivotRows;
		RowSet listRows;
		Condition condition;
		RowSet params;
		StringArray fields;

		list = new StringSet();
		chartRows = getPivot().getAggregateRows("chart");
		for (IRow row : chartRows) {
			if (row.getValue("type").equals("table_field")) {
				list.add(row.getValue("name"));
			}
		}
		pivotRows = getPivot().getAggregateRows("pivot");
		for (IRow row : pivotRows) {
			if (row.getValue("type").equals("table_field")) {
				list.add(row.getValue("name"));
			}
		}
		listRows = getViewFields();
		for (IRow row : listRows) {
			list.add(row.getValue("name"));
		}
		condition = getFilter();
		if (condition != null) {
			fields = condition.getFieldNameArray();
			for (String field : fields) {
				list.add(field);
			}
		}
		params = getViewParameters();
		for (IRow row : params) {
			list.add(row.getValue("name"));
		}

		return list;
	}

	/**
	 * Records the view's label and id with the caller-supplied source text.
	 */
	public static void logViewDeletion(IRow row, String source) throws QueryException {
		DataServer.logEvent("delete view", row.getValue("label"), row.getUniqueId(), source);
	}

	public String createCalculatedListField(String calculation, String label, String calculationDataType) throws QueryException {
		Query viewField;
		
		viewField = new Query("as_view_field");
		viewField.setValue("view", getViewRow().getUniqueId());
		viewField.setValue("name", CALCULATED_VIEW_FIELD_NAME);
		viewField.setValue("label", label);
		viewField.setValue("calculation", calculation);
		viewField.setValue("calculation_data_type", calculationDataType);
		// Appends at the end: with four existing fields display_order becomes "5"; getViewFields
		// loads the cache first, so the add below always has a set to append to.
		viewField.setValue("display_order", String.valueOf(getViewFields().size() + 1));
		viewField.insert();
		fViewFields.add(viewField);
		return viewField.getUniqueId();
	}
}
