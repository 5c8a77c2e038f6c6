/*
 * Builds a JSON description of one view for the client and writes it to the response: identity and
 * labels, permission and state flags, the filter, a title and extra info that depend on which
 * system list the view is, and the operator and date-part choice lists for predicates. A
 * GetViewInfo holds the view, its row and optional parameters given at construction, and
 * processGetInfo is the only entry point; the private helpers only feed the object it assembles.
 * Parameters given at construction replace the request's "parameters" value for every lookup,
 * including favorite, titles and breadcrumbs. Several list views need a key in those parameters
 * and throw QueryException when it is empty or does not resolve.
 */
package as;

import ds.Condition;
import ds.DBSQL;
import ds.DataServer;
import ds.DataServerException;
import ds.DataSourceDescriptor;
import ds.IConstants;
import ds.IRow;
import ds.Processor;
import ds.Query;
import ds.QueryException;
import ds.StringHashMap;
import ds.StringUtil;
import ds.TableDescriptor;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import xs.AnalyticalServer;

public class GetViewInfo implements IConstants, IAppConstants, IViewInfo {
    private static final String PARAMETER_PARAMETERS                 = "parameters";

    private static final String USER_MESSAGE_MISSING_REQUIRED_PARAMETER = "Error: request is missing a required parameter";

    private static final String JS_NUMBER               = "number";
    private static final String JS_DATETIME_FUNCTION    = "datetimeFunction";
    private static final String JS_VARIABLE             = "variable";
    private static final String JS_CI                   = "ci";

    private static final String GET_INFO_LABEL         = "viewLabel";
    private static final String GET_INFO_SUBTITLE      = "subtitle";
    private static final String GET_INFO_VIEW_TYPE     = "viewType";
    private static final String GET_INFO_CHART_TYPE    = "chartType";
    private static final String GET_INFO_HAS_ANIMATION = "hasAnimation";
    private static final String GET_INFO_FILTER        = "filter";
    private static final String GET_INFO_OPTIONS       = "options";
    private static final String GET_INFO_OPTIONS_VIEW_ID = "viewId";

    private static final String GET_INFO_CAN_FILTER        = "canFilter";
    private static final String GET_INFO_CAN_DRILL_THROUGH = "canDrillThrough";
    private static final String GET_INFO_CAN_DRILL_DOWN    = "canDrillDown";

    private static final String GET_INFO_TAGS              = "tags";
    private static final String GET_INFO_LIST_TOP_N        = "listTopN";
    private static final String GET_INFO_PIVOT_TOP_N       = "pivotTopN";
    private static final String GET_INFO_PARAMETERS        = "parameters";
    private static final String GET_INFO_TABLE_INFO        = "tableInfo";
    private static final String GET_INFO_MASHUP_INFO       = "mashupInfo";
    private static final String GET_INFO_APP_INFO          = "appInfo";
    private static final String GET_INFO_SCORECARD_HAS_TREND = "scorecardHasTrend";

    private static final String GET_INFO_DRILL_VIEW = "drillView";
    private static final String GET_INFO_LIST_MASHUP_TYPE  = "listMashupType";

    private View fView;
    private IRow fViewRow;
    /**
     * Null means the request's "parameters" value is used; when non-null it takes precedence and
     * is also echoed back under "parameters".
     */
    private String fViewInfoParameters;

	/**
	 * urlParameters may be null, in which case processGetInfo reads the parameters from the
	 * request instead.
	 */
	public GetViewInfo(View view, IRow viewRow, String urlParameters) {
    	fView = view;
    	fViewRow = viewRow;
    	fViewInfoParameters = urlParameters;
	}	
    
	/**
	 * Builds the info object in a fixed order: defaults for "title", "tableInfo" and "appInfo" are
	 * put first and the view-name branches below overwrite them, so the defaults must stay ahead
	 * of those branches. Any QueryException is thrown before writeJSONOutput, so a request with a
	 * missing parameter writes no partial JSON.
	 */
	public void processGetInfo(HttpServletRequest request, HttpServletResponse response) throws JSONException, DataServerException, UnsupportedEncodingException, IOException {

		JSONObject info = new JSONObject();
		
        // Load url parameters for the view.
        String urlParameters = StringUtil.nullToBlank(request.getParameter(PARAMETER_PARAMETERS));
        // If we got passed parameters use those instead.
        if (fViewInfoParameters != null) {
            // The constructor value wins even when it is an empty string, because only null falls
            // back to the request.
            urlParameters = fViewInfoParameters;
        }

        String viewName = fViewRow.getValue("name");
        info.put("viewName", viewName);
        
        String viewId = fViewRow.getUniqueId();
        info.put(GET_INFO_OPTIONS_VIEW_ID, viewId);
        
		info.put(GET_INFO_LABEL,            fViewRow.getValue("label"));	        
		info.put(GET_INFO_SUBTITLE, StringUtil.nullToBlank(fViewRow.getValue("subtitle")));
		
		String viewType = fViewRow.getValue("type");
		info.put(GET_INFO_VIEW_TYPE, viewType);
		
        // Chart-only keys; for other view types "chartType" and "hasAnimation" are absent rather
        // than blank.
        if (viewType.equals("chart")) {
            info.put(GET_INFO_CHART_TYPE,    fView.getChart().getValue("type"));
            info.put(GET_INFO_HAS_ANIMATION, fView.getPivot().hasPageLevel());
        }
        
		Condition filter = fView.getFilter();
		// The client sees either an empty string or the condition's JSON form under "filter", so
		// it must handle both.
		info.put(GET_INFO_FILTER, filter == null ? "" : filter.toJSON());

		JSONObject options = new JSONObject();
		options.put(GET_INFO_OPTIONS_VIEW_ID, viewId);
		info.put(GET_INFO_OPTIONS, options);
	
		// Favorite status is checked with the effective parameters, not just the view id.
		info.put("favorite",             new Favorite().isFavorite(viewId, urlParameters));
		// System views are never reported writable, whatever the view itself allows; canEdit below
		// further requires the view to be unpublished.
		boolean canWrite = fView.canWrite() && !fView.isSystemView();
	    info.put("canWrite",             canWrite);
	    info.put("isPublished",          fView.isPublished());
	    // hasData, isFrozen and isCached are reported false for any unpublished view, whatever the
	    // view's own answer.
	    info.put("hasData",              fView.isPublished() && fView.hasData());
	    info.put("isFrozen",             fView.isPublished() && fView.isFrozen());
	    info.put("isCached",             fView.isPublished() && fView.isCached());
	    
		boolean canCopy = fView.canCopy();
		info.put("canCopy", canCopy);
		// Filtering needs copy permission and is refused for system views and for frozen views.
		info.put(GET_INFO_CAN_FILTER, canCopy && !fView.isSystemView() && !fView.isFrozen());
		info.put(GET_INFO_CAN_DRILL_THROUGH, fView.canDrillThrough());
		info.put(GET_INFO_CAN_DRILL_DOWN,    fView.canDrillDown());
		info.put("canEdit", canWrite && !fView.isPublished());
			
		info.put("purpose", fViewRow.getValue("purpose"));
		info.put("shared",                    fView.isShared());
		// See isOwnedByAnotherUser: published or shared views are never reported as owned by
		// another user.
		info.put("ownedByAnotherUser",   isOwnedByAnotherUser());

		info.put("systemView", fView.isSystemView());
		
            // Null column values become blank strings so the client always gets a string for these
            // keys.
            info.put(GET_INFO_TAGS,        StringUtil.nullToBlank(fViewRow.getValue("tags")));
            info.put(GET_INFO_LIST_TOP_N,  StringUtil.nullToBlank(fViewRow.getValue("list_top_n")));
            info.put(GET_INFO_PIVOT_TOP_N, StringUtil.nullToBlank(fViewRow.getValue("pivot_top_n")));
        
		// Placeholders; the list-view branches below replace them when they apply, otherwise they
		// stay blank.
		info.put("title", "");
		info.put(GET_INFO_TABLE_INFO, "");
		
		// Echo back the parameters passed in.
		if (fViewInfoParameters != null) {
	        info.put(GET_INFO_PARAMETERS, fViewInfoParameters);
		}
	
		// Title and source table info for the table views and table fields lists.
        if (   viewName.equals("as_table_views") 
        	|| viewName.equals("as_table_views_tenant_admin") 
        	|| viewName.equals("as_table_fields")) {

        	// The table id comes from the "table" parameter; an id that resolves to no descriptor
        	// raises QueryException with the missing-parameter message. For a table labelled
        	// Orders in as_table_fields the title becomes "\"Orders\" - Fields", in the other two
        	// views "\"Orders\" - Views".
        	String tableDsId = StringHashMap.fromParameters(urlParameters).get("table");
            TableDescriptor td = DataServer.getTableDescriptorById(tableDsId);
            if (td == null) {
                throw new QueryException(USER_MESSAGE_MISSING_REQUIRED_PARAMETER, null);
            }
            
            info.put("title", "\"" + td.getLabel() + "\" - " + (viewName.equals("as_table_fields") ? "Fields" : "Views"));

            JSONObject tableInfo = new JSONObject();
            tableInfo.put("dsId", tableDsId);
            tableInfo.put("label", td.getLabel());

            DataSourceDescriptor dsd = td.getDataSourceDescriptor();
            // A table without a data source descriptor reports blank name and type instead of
            // failing.
            tableInfo.put("dataSourceName", dsd == null ? "" : dsd.getName());
            tableInfo.put("dataSourceType", dsd == null ? "" : dsd.getType());
            
        	info.put(GET_INFO_TABLE_INFO, tableInfo);
        }
    
        // Title and data source id for the tables list of a data source.
        if (viewName.equals("as_tables")) {

            // Only emptiness is checked here; tableInfo is set from the raw id even when no data
            // source row is found, and then the title stays blank.
            String dataSourceId = StringHashMap.fromParameters(urlParameters).get("data_source");
            if (StringUtil.empty(dataSourceId)) {
                throw new QueryException(USER_MESSAGE_MISSING_REQUIRED_PARAMETER, null);
            }

            JSONObject tableInfo = new JSONObject();
            tableInfo.put("dataSourceId", dataSourceId);
            info.put(GET_INFO_TABLE_INFO, tableInfo);
            
            IRow row = Query.querySingleRow("ds_data_source", dataSourceId);
            if (row != null) {
                info.put("title", "\"" + row.getValue("label") + "\" - Tables");
            }
        }
    
        if (viewName.equals("as_my_views_data_source")) {

            // This view filters through the table's data source, so its key is "table.data_source"
            // rather than "data_source".
            String dataSourceId = StringHashMap.fromParameters(urlParameters).get("table.data_source");
            if (StringUtil.empty(dataSourceId)) {
                throw new QueryException(USER_MESSAGE_MISSING_REQUIRED_PARAMETER, null);
            }
            
            IRow row = Query.querySingleRow("ds_data_source", dataSourceId);
            if (row != null) {
                info.put("title", "\"" + row.getValue("label") + "\" - My Views");
            }
        }
    
	    // Append mashup label and mashup kind flags for the mashup inputs list.
        if (viewName.equals("as_mashup_inputs")) {

    		// Unlike the other branches, "mashupInfo" has no default: when no view is found for
    		// the id, the key is absent and the title stays blank.
    		String mashupViewId = StringHashMap.fromParameters(urlParameters).get("view.ds_id");                
            if (StringUtil.empty(mashupViewId)) {
                throw new QueryException(USER_MESSAGE_MISSING_REQUIRED_PARAMETER, null);
            }

            View mashup = new ViewFactory().getViewById(mashupViewId);
            if (mashup != null) {
                String label = mashup.getViewRow().getValue("label");
                info.put("title", "\"" + label + "\" - Input Views");
                
                JSONObject mashupInfo = new JSONObject();
                mashupInfo.put("viewId",           mashupViewId);
                mashupInfo.put("viewLabel",        label);
                // Each flag is an instanceof test on the loaded mashup view, so the client can
                // tell which kind of mashup the inputs belong to.
                mashupInfo.put("scorecard",        (mashup instanceof ScorecardView));
                mashupInfo.put("scorecardGroup",   (mashup instanceof ScorecardGroup));
                mashupInfo.put("composite",        (mashup instanceof CompositeView));
                mashupInfo.put("slicer",           (mashup instanceof Slicer));

                info.put(GET_INFO_MASHUP_INFO, mashupInfo);
            }
        }
    
    	// Title from the tags parameter; a single tag is shown without quotes.
        if (viewName.equals("as_user_views")) {

            String tags = StringHashMap.fromParameters(urlParameters).get("ds_tags");
            if (StringUtil.empty(tags)) {
                throw new QueryException(USER_MESSAGE_MISSING_REQUIRED_PARAMETER, null);
            }
	
            // Counting CSV entries decides the title form: for ds_tags "\"sales\"" there is one
            // entry, so quotes are stripped and the title is sales; for "\"a\",\"b\"" there are
            // two entries and the raw string is kept as the title.
            int length = StringUtil.splitCSV(tags).length;
            if (length == 1) {
            	tags = StringUtil.stripQuotes(tags);
            }
            info.put("title", tags);
        }
    
        if (   viewName.equals("as_query_time_today")  
        	|| viewName.equals("as_data_source_counters")) {
        		
            String dataSourceId = StringHashMap.fromParameters(urlParameters).get("data_source");
            if (StringUtil.empty(dataSourceId)) {
                throw new QueryException(USER_MESSAGE_MISSING_REQUIRED_PARAMETER, null);
            }
            
            IRow row = Query.querySingleRow("ds_data_source", dataSourceId);
            if (row != null) {
                // Title joins the data source label with this view's own label, so both view names
                // share this branch.
                info.put("title", "\"" + row.getValue("label") + "\" - " + fViewRow.getValue("label"));
            }
        }
    	
        // Default kept when the view is not an app list or the app row is not found.
        info.put(GET_INFO_APP_INFO, "");
        if (isAppItemsList(viewName)) {

    		String appId = StringHashMap.fromParameters(urlParameters).get("app");                
            // The job lists are filtered by the "job" parameter, which replaces the "app" value
            // read just above.
            if (   viewName.equals("as_app_view_jobs")
                || viewName.equals("as_app_track_trend_jobs")
                || viewName.equals("as_app_dashboard_jobs")) {

        		appId = StringHashMap.fromParameters(urlParameters).get("job");                
            }

    		if (StringUtil.empty(appId)) {
                throw new QueryException(USER_MESSAGE_MISSING_REQUIRED_PARAMETER, null);
            }

            // The id is looked up in xs_app in both cases. A non-empty instance is appended to the
            // label, so an app "Sales" with instance EU yields "Sales (EU)", used both in the
            // title and in appInfo's label.
            IRow row = Query.querySingleRow("xs_app", appId);
            if (row != null) {
            	String label = row.getValue("label");
            	String instance = row.getValue("instance");
            	if (!StringUtil.empty(instance)) {
            		label = label + " (" + instance + ")";
            	}

            	// Views default to "Views"; each name matches at most one test, so the order of
            	// the checks does not matter. For as_app_view_jobs with the app above the title
            	// becomes "\"Sales (EU)\" - Scheduled Jobs".
            	String suffix = "Views";
            	if (viewName.equals("as_app_dashboards")) {
            		suffix = "Dashboards";
            	}
            	if (viewName.equals("as_app_data_sources")) {
            		suffix = "Data Sources";
            	}
            	if (viewName.equals("as_app_view_jobs")) {
            		suffix = "Scheduled Jobs";
            	}
            	if (viewName.equals("as_app_dashboard_jobs")) {
            		suffix = "Dashboard Jobs";
            	}
            	if (viewName.equals("as_app_track_trend_jobs")) {
            		suffix = "Track Trend Jobs";
            	}
            	if (viewName.equals("as_app_xmls")) {
            		suffix = "XML Files";
            	}
            	if (viewName.equals("as_app_import_errors")) {
            		suffix = "Import Validation Errors";
            	}
                info.put("title", "\"" + label + "\" - " + suffix);

                JSONObject appInfo = new JSONObject();
                appInfo.put("dsId",  appId);
                appInfo.put("label", label);

                info.put(GET_INFO_APP_INFO, appInfo);
            }
        }
    	
        info.put("fieldMetaData", fView.tableFieldsMetaData());
        info.put("mashup",        (fView instanceof MashupView));
        info.put("scorecard",     (fView instanceof ScorecardView));
        info.put("scorecard_group",    (fView instanceof ScorecardGroup));
        info.put("composite",     (fView instanceof CompositeView));
        
		// "scorecardHasTrend" is present only for scorecard views; the client must treat its
		// absence as no trend.
		if (fView instanceof ScorecardView) {
			boolean hasTrend = ((ScorecardView)fView).hasTrend();
			info.put(GET_INFO_SCORECARD_HAS_TREND, hasTrend);
		}
		
        info.put("drillView", View.isDrillView(fViewRow));
        info.put("appObject", AnalyticalServer.isViewAppView(fViewRow.getUniqueId()));
        info.put("dataSourceType", fView.getDataSourceRDBMS());
   
        // Adds the predicate choice lists, which depend on the view's data source RDBMS.
        addDateGroupingChoices(info);
        
        // Breadcrumbs display.
        ViewBreadcrumbs breadcrumbs = new ViewBreadcrumbs(fView, urlParameters);
		info.put("breadcrumbMetaData", breadcrumbs.getBreadcrumbs());	
        info.put("sourceId", StringUtil.nullToBlank(fViewRow.getValue("source_id")));		

        // Set only for list views that are mashups; every other view gets a blank string.
        info.put(GET_INFO_LIST_MASHUP_TYPE, viewType.equals("list") && (fView instanceof MashupView) 
        		? StringUtil.nullToBlank(fViewRow.getValue("list_mashup_type")) : "");

        // Receives the assembled object before it is written, so anything it puts there ends up in
        // the output.
        ScorecardViewInfo.getInfoForScorecardInputView(fView, info);
        info.put("dashboardId", "");
        
		// The JSON is written only here, after every lookup has succeeded.
		Processor.writeJSONOutput(response, info, true);
	}

	// True when the view is neither published nor shared and belongs to a user other than the session user.
	private boolean isOwnedByAnotherUser() throws QueryException {
		// Published or shared views count as nobody else's; otherwise a missing owner or missing
		// session user also gives false, so only two known, different ids give true.
		if (fView.isPublished() || fView.isShared()) {
			return false;
		} else {
			String owner      = fViewRow.getValue("user");
			String sessionUser  = DataServer.getUserDsId();	
			return (sessionUser != null) && (owner != null) && !sessionUser.equals(owner); 
		}
	}

	// Date grouping and predicate operator choice lists

	private void addDateGroupingChoices(JSONObject json) throws DataServerException, QueryException, JSONException {
		// All choice lists are derived from the view's RDBMS name; the flags below compare it with
		// fixed names.
		String rdbms = fView.getDataSourceRDBMS();
		boolean canCalculateWeekOfYear = new DBSQL(rdbms).canCalculateWeekOfYear();
		boolean servicenow = rdbms.equals("servicenow"); 
		boolean dataDirectCloud = rdbms.equals("data_direct_cloud");
		boolean mysql = rdbms.equals("mysql");
		
		// Tenant local time is turned off only for data_direct_cloud, and the last argument marks
		// these as predicate choices.
		json.put("predicateDateGroupingChoices", dateGroupingChoices(servicenow, !dataDirectCloud, mysql, true));
		json.put("predicateIsSameDatePartChoices", isSameDatePartChoices(servicenow, canCalculateWeekOfYear));
		
		json.put("predicateOperatorChoices", operatorChoices(rdbms));
	}
	
	/**
	 * Delegates to the pivot field processor so predicates and pivots share one date grouping
	 * list.
	 */
	private JSONArray dateGroupingChoices(boolean servicenow, boolean tenantLocalTime, boolean mysql, boolean predicate) throws JSONException {
		return PivotFieldProcessor.pivotDateGroupingChoices(servicenow, tenantLocalTime, mysql, predicate);
	}
	
	/**
	 * Builds one operator list per field type, keyed by type name; every list is newly created on
	 * each call.
	 */
	private JSONObject operatorChoices(String rdbms) throws JSONException {
		JSONObject json = new JSONObject();
		
		json.put("choice",   choiceOperatorChoices(rdbms));
		json.put("duration", durationOperatorChoices(rdbms));
		json.put(JS_NUMBER, numberOperatorChoices(rdbms));
		json.put("varchar",  varcharOperatorChoices(rdbms));
		json.put("datetime", datetimeOperatorChoices(rdbms));
		json.put(JS_DATETIME_FUNCTION, datetimeFunctionOperatorChoices(rdbms));
		json.put(JS_VARIABLE, variableOperatorChoices(rdbms));
		json.put(JS_CI, ciOperatorChoices(rdbms));

		return json;
	}

	/**
	 * Offers 10 operators, or 8 on informix where the two empty tests are left out; no range or
	 * ordering operators for choice fields.
	 */
	private JSONArray choiceOperatorChoices(String rdbms) {
		// Informix gets no empty / not empty operators.
		boolean informix = rdbms.equals("informix");
		
		JSONArray choiceArray = new JSONArray();
		choiceArray.put("=");
		choiceArray.put("!=");
		choiceArray.put("in");
		choiceArray.put("not in");
		choiceArray.put("is null");
		choiceArray.put("is not null");
		if (!informix) {
			choiceArray.put("is empty");
			choiceArray.put("is not empty");
		}
		choiceArray.put("is same as");
		choiceArray.put("is different from");
		return choiceArray;
	}
	
	/**
	 * Durations get equality, range, null and ordering tests but no in / not in or text matching,
	 * and the list is the same for every RDBMS.
	 */
	private JSONArray durationOperatorChoices(String rdbms) {
		JSONArray choiceArray = new JSONArray();
		choiceArray.put("=");
		choiceArray.put("!=");
		choiceArray.put("between");
		choiceArray.put("not between");
		choiceArray.put("is null");
		choiceArray.put("is not null");
		choiceArray.put(">");
		choiceArray.put(">=");
		choiceArray.put("<");
		choiceArray.put("<=");
		choiceArray.put("is same as");
		choiceArray.put("is different from");
		return choiceArray;
	}
	
	/**
	 * Same as durations plus in / not in and the four field-to-field comparisons, 18 operators in
	 * all.
	 */
	private JSONArray numberOperatorChoices(String rdbms) {
		JSONArray choiceArray = new JSONArray();
		choiceArray.put("=");
		choiceArray.put("!=");
		choiceArray.put("between");
		choiceArray.put("not between");
		choiceArray.put("in");
		choiceArray.put("not in");
		choiceArray.put("is null");
		choiceArray.put("is not null");
		choiceArray.put(">");
		choiceArray.put(">=");
		choiceArray.put("<");
		choiceArray.put("<=");
		choiceArray.put("is same as");
		choiceArray.put("is different from");
		// Field to field conditions.
		choiceArray.put("is > field");
		choiceArray.put("is >= field");
		choiceArray.put("is < field");
		choiceArray.put("is <= field");

		return choiceArray;
	}
	
	/**
	 * Adds emptiness and text matching (starts with, ends with, contains) to the range and
	 * ordering tests.
	 */
	private JSONArray varcharOperatorChoices(String rdbms) {
		JSONArray choiceArray = new JSONArray();
		choiceArray.put("=");
		choiceArray.put("!=");
		choiceArray.put("between");
		choiceArray.put("not between");
		choiceArray.put("in");
		choiceArray.put("not in");
		choiceArray.put("is null");
		choiceArray.put("is not null");
		choiceArray.put("is empty");
		choiceArray.put("is not empty");
		choiceArray.put("starts with");
		choiceArray.put("ends with");
		choiceArray.put("contains");
		choiceArray.put("not contains");
		choiceArray.put(">");
		choiceArray.put(">=");
		choiceArray.put("<");
		choiceArray.put("<=");
		choiceArray.put("is same as");
		choiceArray.put("is different from");
		return choiceArray;
	}
	
	/**
	 * Variables get only equality, membership, emptiness and text matching; no null, range or
	 * ordering tests.
	 */
	private JSONArray variableOperatorChoices(String rdbms) {
		JSONArray choiceArray = new JSONArray();
		choiceArray.put("=");
		choiceArray.put("!=");
		choiceArray.put("in");
		choiceArray.put("not in");
		choiceArray.put("is empty");
		choiceArray.put("is not empty");
		choiceArray.put("starts with");
		choiceArray.put("ends with");
		choiceArray.put("contains");
		choiceArray.put("not contains");
		return choiceArray;
	}
	
	/**
	 * The varchar set followed by relationship operators (upstream, downstream, belongs to
	 * service), 27 entries in all.
	 */
	private JSONArray ciOperatorChoices(String rdbms) {
		JSONArray choiceArray = new JSONArray();
		choiceArray.put("=");
		choiceArray.put("!=");
		choiceArray.put("between");
		choiceArray.put("not between");
		choiceArray.put("in");
		choiceArray.put("not in");
		choiceArray.put("is null");
		choiceArray.put("is not null");
		choiceArray.put("is empty");
		choiceArray.put("is not empty");
		choiceArray.put("starts with");
		choiceArray.put("ends with");
		choiceArray.put("contains");
		choiceArray.put("not contains");
		choiceArray.put(">");
		choiceArray.put(">=");
		choiceArray.put("<");
		choiceArray.put("<=");
		choiceArray.put("is same as");
		choiceArray.put("is different from");
		choiceArray.put("is downstream from");
		choiceArray.put("is upstream from");
		choiceArray.put("belongs to service");
		choiceArray.put("belongs to services");
		choiceArray.put("belongs to");
		choiceArray.put("belongs to any business service");
		choiceArray.put("not belongs to");
		return choiceArray;
	}


	/**
	 * Date fields use date-oriented wording; the list has 22 entries, or 20 on data_direct_cloud
	 * where the last two are left out.
	 */
	private JSONArray datetimeOperatorChoices(String rdbms) {
		boolean dataDirectCloud = rdbms.equals("data_direct_cloud");
		
		JSONArray choiceArray = new JSONArray();
        choiceArray.put("on");
        choiceArray.put("not on");
        choiceArray.put("during");
        choiceArray.put("not during");
        choiceArray.put("before");
        choiceArray.put("after");
        choiceArray.put("earlier than");
        choiceArray.put("later than");
        choiceArray.put("during last");
        choiceArray.put("during next");
        choiceArray.put(">");
        choiceArray.put(">=");
        choiceArray.put("<");
        choiceArray.put("<=");
        choiceArray.put("between");
        choiceArray.put("not between");
        choiceArray.put("is null");
        choiceArray.put("is not null");
        choiceArray.put("is same");
        choiceArray.put("is different");
        // Not offered for Data Direct Cloud.
        if (!dataDirectCloud) {
        	choiceArray.put("is more than");
        	choiceArray.put("is less than");
        }
		return choiceArray;
	}

	/**
	 * Values from date functions are compared like numbers: equality, ordering and ranges only.
	 */
	private JSONArray datetimeFunctionOperatorChoices(String rdbms) {
		JSONArray choiceArray = new JSONArray();
		choiceArray.put("=");
		choiceArray.put("!=");
		choiceArray.put(">");
		choiceArray.put(">=");
		choiceArray.put("<");
		choiceArray.put("<=");
		choiceArray.put("between");
		choiceArray.put("not between");
		return choiceArray;
	}
    
	/**
	 * Each entry is a name and label pair. ServiceNow drops every top_of_* part, and week-of-year
	 * parts depend on the SQL dialect; a ServiceNow source that cannot calculate week of year gets
	 * 5 entries (year, quarter, month, day of the month, hour of the day), while a full source
	 * gets 13.
	 */
	private JSONArray isSameDatePartChoices(boolean servicenow, boolean canCalculateWeekOfYear) throws JSONException {
		JSONArray choiceArray = new JSONArray();	
      	choiceArray.put(StringUtil.nameAndLabel("year", "year"));
      	// Top-of-period parts are not offered for ServiceNow.
      	if (!servicenow) {
      		choiceArray.put(StringUtil.nameAndLabel("top_of_quarter", "quarter"));
      	}
      	choiceArray.put(StringUtil.nameAndLabel("quarter", "quarter of the year"));
      	if (!servicenow) {
      		choiceArray.put(StringUtil.nameAndLabel("top_of_month", "month"));
      	}
      	choiceArray.put(StringUtil.nameAndLabel("month", "month of the year"));
      	if (!servicenow) {
      		choiceArray.put(StringUtil.nameAndLabel("top_of_week_sunday", "week (sunday)"));
      	}
      	if (!servicenow) {
      		choiceArray.put(StringUtil.nameAndLabel("top_of_week_monday", "week (monday)"));
      	}
      	if (canCalculateWeekOfYear) { 
      		choiceArray.put(StringUtil.nameAndLabel("week_of_year_sunday", "week of the year (sunday)"));
      		choiceArray.put(StringUtil.nameAndLabel("week_of_year_monday", "week of the year (monday)"));
      	}
      	if (!servicenow) {
      		choiceArray.put(StringUtil.nameAndLabel("top_of_day", "day"));
      	}
      	choiceArray.put(StringUtil.nameAndLabel("day_of_month", "day of the month"));
      	if (!servicenow) {
      		choiceArray.put(StringUtil.nameAndLabel("top_of_hour", "hour"));
      	}
      	choiceArray.put(StringUtil.nameAndLabel("hour_of_day", "hour of the day"));
      	return choiceArray;
	}
	
	/**
	 * The names for which processGetInfo requires an "app" or "job" parameter and builds appInfo;
	 * a name added here also needs a suffix in processGetInfo, or its title ends in "Views".
	 */
	public static boolean isAppItemsList(String viewName) {
		return viewName.equals("as_app_views")
			|| viewName.equals("as_app_data_sources")
			|| viewName.equals("as_app_view_jobs")
			|| viewName.equals("as_app_track_trend_jobs")
			|| viewName.equals("as_app_xmls")
			|| viewName.equals("as_app_import_errors")
			|| viewName.equals("as_app_dashboard_jobs")		
			|| viewName.equals("as_app_dashboards")		
			|| viewName.equals("as_app_dashboards");		
	}

}
