/*
 * Handles chart requests for a saved view, routing on the s_action request parameter to one of two
 * groups of handlers. Map-library actions work on custom geo maps (as_geo_map) and location maps
 * (as_location_geo_map), each backed by an uploaded ds_file record, and run without loading a
 * view. The other actions run only after findView() succeeds: they save chart settings on the
 * view's chart rows, return data, export CSV or fetch map shapes. Most setters follow one pattern:
 * check edit rights, read parameters, validate them in a fixed order, stop at the first failure
 * with a message, otherwise write every value, update the row and mark the view changed, then send
 * a JSON reply with a success flag. Data is built by getLiveData() into a ChartLiveData that keeps
 * the export and grand-totals flags set before it runs; the row set, column and grand-total
 * getters read that object.
 */
package as;

import ds.DBFile;
import ds.DataServer;
import ds.DataServerException;
import ds.IRow;
import ds.JSONUtil;
import ds.Processor;
import ds.Query;
import ds.QueryException;
import ds.RowSet;
import ds.StringArray;
import ds.StringUtil;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request processor for chart views; the request and response of the current call are held in
 * inherited fields, so one instance serves one request at a time.
 */
public class ChartProcessor extends AbstractViewProcessor {
    /**
     * Values of s_action that process() compares against, one per setter handler; "export",
     * "get_data" and "get_map_data" are matched as literals instead.
     */
    private static final String ACTION_SET_CHART = "set_chart";
    private static final String ACTION_SET_TIMELINE = "set_timeline";
    private static final String ACTION_SET_CATEGORY = "set_category";
    private static final String ACTION_SET_PARETO = "set_pareto";
    private static final String ACTION_SET_CALENDAR = "set_calendar";
    private static final String ACTION_SET_OHLC = "set_ohlc";
    private static final String ACTION_SET_CHART_FIELDS = "set_chart_fields";
    private static final String ACTION_SET_XY = "set_xy";
    private static final String ACTION_SET_MAP = "set_map";
    private static final String ACTION_SET_MAP_FIELDS = "set_map_fields";
    private static final String ACTION_SET_CALENDAR_FIELDS = "set_calendar_fields";
    private static final String ACTION_SET_CHART_COLORS = "set_chart_colors";
    /**
     * Map-library actions, matched before findView() is called, so they work without any view in
     * the request.
     */
    private static final String ACTION_GET_GEO_MAP_LIST = "get_geo_map_list";
    private static final String ACTION_UPDATE_GEO_MAP = "update_geo_map";
    private static final String ACTION_ADD_GEO_MAP = "add_geo_map";
    private static final String ACTION_UPDATE_GEO_MAP_FILE = "update_geo_map_file";
    private static final String ACTION_REMOVE_GEO_MAP = "remove_geo_map";
    private static final String ACTION_GET_LOCATION_MAP_LIST = "get_location_map_list";
    private static final String ACTION_UPDATE_LOCATION_MAP = "update_location_map";
    private static final String ACTION_ADD_LOCATION_MAP = "add_location_map";
    private static final String ACTION_UPDATE_LOCATION_MAP_FILE = "update_location_map_file";
    private static final String ACTION_REMOVE_LOCATION_MAP = "remove_location_map";
    private static final String ACTION_ANALYZE_LOCATION_MAP = "analyze_location_map";

    /**
     * Messages sent back through writeJSONUserError when a file, geo map or location map row
     * cannot be found or a map file cannot be analyzed.
     */
    private static final String ERROR_LOCATING_FILE = "Error: could not locate the uploaded file. Perhaps it was deleted.";
    private static final String ERROR_LOCATING_MAP = "Error: could not locate the custom map. Perhaps it was deleted.";
    private static final String ERROR_LOCATING_MAP2 = "The custom map is not valid. Please select another map";
    private static final String ERROR_LOCATING_LOCATION_MAP = "The location custom map is not valid. Please select another map";
    private static final String ERROR_ANALYZING_GEO_MAP = "Sorry, an error was encountered while processing the map file. You may contact Contoso Support for help obtaining a map in a supported GeoJSON format.";
    private static final String NO_LOCATION_MAP = "Please select a location map for this chart. If no maps are available, then add a new map";

    /**
     * Passed into each ChartLiveData built by getLiveData(); processExport() sets it to true
     * before any data is fetched.
     */
    private boolean fExportData;
    /**
     * Also passed into ChartLiveData; it must be set before getLiveData() runs for
     * getGrandTotals() to see its effect.
     */
    private boolean fGetGrandTotals;
    /**
     * The most recent ChartLiveData built by getLiveData(), or null before the first call; the
     * public getters at the end read from it.
     */
    private ChartLiveData fChartLiveData;

    /**
     * Passes null for both servlet and path; the cast chooses the HttpServlet constructor
     * overload, since a bare null would be ambiguous with the Processor one.
     */
    public ChartProcessor() {
        super((HttpServlet) null, null);
    }

    public ChartProcessor(HttpServlet servlet, String servletPath) {
        super(servlet, servletPath);
    }

    /**
     * Builds a processor that shares the context of another processor, the same way this class
     * hands itself to PivotFieldProcessor.
     */
    public ChartProcessor(Processor processor, String servletPath) {
        super(processor, servletPath);
    }

    /**
     * Routes one request: first to the fields sub-processor by path, then to map-library handlers
     * by action, then to view handlers once the view is found, falling back to the view JSP when
     * no action matches.
     */
    @Override
    public void process(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // A "fields" item at path position 2 is handed to PivotFieldProcessor before the request
        // fields are stored, so none of the dispatch below runs for it.
        if (checkPathItem(2, "fields")) {
            PivotFieldProcessor p = new PivotFieldProcessor(this, getServletPath());
            p.process(request, response);
            return;
        }
        // Stored before dispatch because inherited helpers such as getData() and
        // dispatchToViewJSP() use these fields rather than the parameters.
        fRequest = request;
        fResponse = response;
        try {
            // The branches are tested in order and only the first matching action runs; each call
            // compares the single s_action value against one constant.
            if (checkParameter(fRequest, "s_action", ChartProcessor.ACTION_GET_GEO_MAP_LIST))
                this.processGetGeoMapList(request, response);
            else if (checkParameter(fRequest, "s_action", ChartProcessor.ACTION_UPDATE_GEO_MAP))
                this.processUpdateGeoMap(request, response);
            else if (checkParameter(fRequest, "s_action", ChartProcessor.ACTION_ADD_GEO_MAP))
                this.processAddGeoMap(request, response);
            else if (checkParameter(fRequest, "s_action", ChartProcessor.ACTION_UPDATE_GEO_MAP_FILE))
                this.processUpdateGeoMapFile(request, response);
            else if (checkParameter(fRequest, "s_action", ChartProcessor.ACTION_REMOVE_GEO_MAP))
                this.processRemoveGeoMap(request, response);
            else if (checkParameter(fRequest, "s_action", ChartProcessor.ACTION_GET_LOCATION_MAP_LIST))
                this.processGetLocationMapList(request, response);
            else if (checkParameter(fRequest, "s_action", ChartProcessor.ACTION_UPDATE_LOCATION_MAP))
                this.processUpdateLocationMap(request, response);
            else if (checkParameter(fRequest, "s_action", ChartProcessor.ACTION_ADD_LOCATION_MAP))
                this.processAddLocationMap(request, response);
            else if (checkParameter(fRequest, "s_action", ChartProcessor.ACTION_UPDATE_LOCATION_MAP_FILE))
                this.processUpdateLocationMapFile(request, response);
            else if (checkParameter(fRequest, "s_action", ChartProcessor.ACTION_REMOVE_LOCATION_MAP))
                this.processRemoveLocationMap(request, response);
            else if (checkParameter(fRequest, "s_action", ChartProcessor.ACTION_ANALYZE_LOCATION_MAP))
                this.processAnalyzeLocationMap(request, response);
            else if (findView()) {
                // Reached only when findView() returns true, so every handler below may use fView,
                // fViewId and fViewName.
                if (checkParameter(fRequest, "s_action", "export"))
                    this.processExport(response);
                else if (checkParameter(fRequest, "s_action", "get_data"))
                    this.getData();
                else if (checkParameter(fRequest, "s_action", ChartProcessor.ACTION_SET_CHART))
                    this.processSetChart(request, response);
                else if (checkParameter(fRequest, "s_action", "get_map_data"))
                    this.processGetMapData(request, response);
                else if (checkParameter(fRequest, "s_action", ChartProcessor.ACTION_SET_TIMELINE))
                    this.processSetTimeline(request, response);
                else if (checkParameter(fRequest, "s_action", ChartProcessor.ACTION_SET_XY))
                    this.processSetXY(request, response);
                else if (checkParameter(fRequest, "s_action", ChartProcessor.ACTION_SET_MAP))
                    this.processSetMap(request, response);
                else if (checkParameter(fRequest, "s_action", ChartProcessor.ACTION_SET_PARETO))
                    this.processSetPareto(request, response);
                else if (checkParameter(fRequest, "s_action", ChartProcessor.ACTION_SET_CALENDAR))
                    this.processSetCalendar(request, response);
                else if (checkParameter(fRequest, "s_action", ChartProcessor.ACTION_SET_CALENDAR_FIELDS))
                    this.processSetCalendarFields(request, response);
                else if (checkParameter(fRequest, "s_action", ChartProcessor.ACTION_SET_CATEGORY))
                    this.processSetCategory(request, response);
                else if (checkParameter(fRequest, "s_action", ChartProcessor.ACTION_SET_CHART_FIELDS))
                    this.processSetChartFields(request, response);
                else if (checkParameter(fRequest, "s_action", ChartProcessor.ACTION_SET_MAP_FIELDS))
                    this.processSetMapFields(request, response);
                else if (checkParameter(fRequest, "s_action", ChartProcessor.ACTION_SET_OHLC))
                    this.processSetOHLC(request, response);
                else if (checkParameter(fRequest, "s_action", ChartProcessor.ACTION_SET_CHART_COLORS))
                    this.processSetChartColors(request, response);
                else
                    this.dispatchToViewJSP();
            }
        } catch (Exception e) {
            // Any exception from any handler, including a JSON parse or database failure, ends
            // here and becomes a logged error page tagged with the view id.
            this.logExceptionAndReturnErrorPage(e, "error processing chart request", fViewId);
        }
    }

    /**
     * Registers an uploaded GeoJSON file as a custom map: role check, file lookup, label check,
     * parse, insert, then analysis, with the insert undone if analysis fails.
     */
    private void processAddGeoMap(HttpServletRequest request, HttpServletResponse response)
            throws IOException, JSONException, DataServerException {
        // Only users with the explorer role may add maps; others get a JSON user error and nothing
        // is written.
        if (!DataServer.userHasRole("explorer")) {
            this.writeJSONUserError(response, "You do not have the necessary role to perform this action");
            return;
        }

        // The fileId parameter must name an existing ds_file row; a missing row means the upload
        // was removed in the meantime.
        String fileId = this.getParameter(request, "fileId");
        IRow file = Query.querySingleRow("ds_file", fileId);
        if (file == null) {
            this.writeJSONUserError(response, ChartProcessor.ERROR_LOCATING_FILE);
            return;
        }

        String label = this.getParameter(request, "label");
        // An empty label stops the request here, before the file is parsed or any row is created.
        if (!this.validateRequired(label))
            return;

        // The file is parsed before the insert, so if parsing throws, the exception reaches
        // process() and no as_geo_map row exists yet.
        JSONObject geoJSON = new MapData().getCustomMapJSONData(fileId, true);

        // The row is inserted first with only file and label, because analyzeGeoMap() fills in the
        // extent and owner and then calls update() on that same row.
        Query query = new Query("as_geo_map");
        query.setValue("file", fileId);
        query.setValue("label", label);
        query.insert();

        try {
            // A JSONException during analysis deletes the new row again, so a map the analyzer
            // cannot read is never left in the list.
            this.analyzeGeoMap(query, geoJSON);
        } catch (JSONException e) {
            query.delete();
            this.writeJSONUserError(response, ChartProcessor.ERROR_ANALYZING_GEO_MAP);
            return;
        }

        // The reply carries the saved row as JSON under "item", including the values written by
        // the analysis.
        JSONObject a = new JSONObject();
        a.put("item", JSONUtil.rowToJSON(query, true));
        this.writeJSONOutput(response, a, true);
    }

    /**
     * Runs GeoJSONAnalyzer over the parsed map and writes its origin longitude, latitude and width
     * and height in degrees onto the row as strings, then stamps the current user as owner and
     * saves; used both when a map is added and when its file is replaced.
     */
    private void analyzeGeoMap(IRow query, JSONObject geoJSON) throws QueryException, IOException,
            JSONException {
        GeoJSONAnalyzer analyzer = new GeoJSONAnalyzer(geoJSON);
        analyzer.analyze();

        query.setValue("origin_longitude", String.valueOf(analyzer.getOriginLongitude()));
        query.setValue("origin_latitude", String.valueOf(analyzer.getOriginLatitude()));
        query.setValue("degrees_width", String.valueOf(analyzer.getDegreesWidth()));
        query.setValue("degrees_height", String.valueOf(analyzer.getDegreesHeight()));
        // The owner written here is what the remove and file-replace handlers compare against the
        // current user.
        query.setValue("owner", DataServer.getUserDsId());
        query.update();
    }

    /**
     * Deletes a custom geo map together with its file, then detaches it from every chart map that
     * used it.
     */
    private void processRemoveGeoMap(HttpServletRequest request, HttpServletResponse response)
            throws IOException, JSONException, DataServerException {
        if (!DataServer.userHasRole("explorer")) {
            this.writeJSONUserError(response, "You do not have the necessary role to perform this action");
            return;
        }

        String dsId = this.getParameter(request, "ds_id");
        IRow geoMap = Query.querySingleRow("as_geo_map", dsId);
        if (geoMap == null) {
            this.writeJSONUserError(response, ChartProcessor.ERROR_LOCATING_MAP);
            return;
        }

        // A row with no owner can be removed by any explorer; otherwise the caller must be the
        // owner or hold tenant_admin. Example: owner "u1", caller "u2" without tenant_admin is
        // refused.
        String owner = geoMap.getValue("owner");
        if (owner != null && !owner.equals(DataServer.getUserDsId())
                && !DataServer.userHasRole("tenant_admin")) {
            this.writeJSONUserError(response, "You do not have the necessary role to perform this action");
            return;
        }

        // The file is cleaned up and the row deleted before the charts are fixed, so the charts
        // are repointed only once the map is gone.
        String fileId = geoMap.getValue("file");
        DBFile.cleanupDbFile(fileId, true);
        geoMap.delete();

        // Without this step charts would keep a custom_map id for a row that no longer exists.
        this.fixAllChartsWithJustDeletedMap(dsId);

        this.writeJSONOutput(response, null, true);
    }

    /**
     * Finds every as_chart_map row whose custom_map is the deleted id, clears that reference and
     * resets the area; the query is closed in finally even if an update fails.
     */
    private void fixAllChartsWithJustDeletedMap(String dsId) throws QueryException {
        Query query = new Query("as_chart_map");
        try {
            query.addCondition("custom_map", dsId);
            query.query();
            while (query.next()) {
                query.setValue("custom_map", null);
                String mapArea = query.getValue("map_area");
                // A chart that was showing the custom area falls back to "world", so it still has
                // a built-in map to draw; charts on another area keep it.
                if (mapArea.equals("custom")) {
                    query.setValue("map_area", "world");
                }
                query.update();
            }
        } finally {
            query.close();
        }
    }

    /**
     * Renames a custom geo map; only the label changes. This handler checks the explorer role but
     * makes no owner comparison, unlike removal and file replacement.
     */
    private void processUpdateGeoMap(HttpServletRequest request, HttpServletResponse response)
            throws IOException, JSONException, DataServerException {
        if (!DataServer.userHasRole("explorer")) {
            this.writeJSONUserError(response, "You do not have the necessary role to perform this action");
            return;
        }

        String dsId = this.getParameter(request, "ds_id");
        IRow geoMap = Query.querySingleRow("as_geo_map", dsId);
        if (geoMap == null) {
            this.writeJSONUserError(response, ChartProcessor.ERROR_LOCATING_MAP);
            return;
        }

        // The label is the only value taken from the request, and it must not be empty.
        String label = this.getParameter(request, "label");
        if (!this.validateRequired(label))
            return;

        geoMap.setValue("label", label);
        geoMap.update();
        this.writeJSONOutput(response, null, true);
    }

    /**
     * Swaps the GeoJSON file behind an existing custom map and re-analyzes it, restoring the
     * previous file id if the new one cannot be analyzed.
     */
    private void processUpdateGeoMapFile(HttpServletRequest request, HttpServletResponse response)
            throws IOException, JSONException, DataServerException {
        if (!DataServer.userHasRole("explorer")) {
            this.writeJSONUserError(response, "You do not have the necessary role to perform this action");
            return;
        }

        String dsId = this.getParameter(request, "ds_id");
        IRow geoMap = Query.querySingleRow("as_geo_map", dsId);
        if (geoMap == null) {
            this.writeJSONUserError(response, ChartProcessor.ERROR_LOCATING_MAP);
            return;
        }

        // Same ownership rule as removal: a null owner allows any explorer, otherwise the caller
        // must be the owner or a tenant_admin.
        String owner = geoMap.getValue("owner");
        if (owner != null && !owner.equals(DataServer.getUserDsId())
                && !DataServer.userHasRole("tenant_admin")) {
            this.writeJSONUserError(response, "You do not have the necessary role to perform this action");
            return;
        }

        // The old file id is kept so it can be restored on failure and deleted on success.
        String oldFileId = geoMap.getValue("file");
        String fileId = this.getParameter(request, "fileId");
        IRow file = Query.querySingleRow("ds_file", fileId);
        if (file == null) {
            this.writeJSONUserError(response, ChartProcessor.ERROR_LOCATING_FILE);
            return;
        }

        // Parsed before the row is touched, so a parse exception at this point leaves the map on
        // its old file.
        JSONObject geoJSON = new MapData().getCustomMapJSONData(fileId, true);

        // The new file id is saved before analysis because analyzeGeoMap() ends with its own
        // update() of this row.
        geoMap.setValue("file", fileId);
        geoMap.update();
        try {
            this.analyzeGeoMap(geoMap, geoJSON);
        } catch (JSONException e) {
            // Rolls the row back to the old file so the map stays usable; the new upload is left
            // in place and the old file is kept.
            geoMap.setValue("file", oldFileId);
            geoMap.update();
            this.writeJSONUserError(response, ChartProcessor.ERROR_ANALYZING_GEO_MAP);
            return;
        }

        // Everything is OK, now we can delete the old MapData file
        DBFile.cleanupDbFile(oldFileId);

        // Returns the refreshed row, with the new extent and owner, under "item".
        JSONObject a = new JSONObject();
        a.put("item", JSONUtil.rowToJSON(geoMap, true));
        this.writeJSONOutput(response, a, true);
    }

    /**
     * Returns every custom geo map ordered by label under "list"; no role check is made, and the
     * query is closed in finally.
     */
    private void processGetGeoMapList(HttpServletRequest request, HttpServletResponse response)
            throws IOException, JSONException, QueryException {
        JSONObject a = new JSONObject();

        Query query = new Query("as_geo_map");
        try {
            query.addOrderBy("label");
            query.query();
            a.put("list", JSONUtil.queryToJSONArray(query, false));
        } finally {
            query.close();
        }

        this.writeJSONOutput(response, a, true);
    }

    /**
     * Same as the geo map list, but over as_location_geo_map.
     */
    private void processGetLocationMapList(HttpServletRequest request, HttpServletResponse response)
            throws IOException, JSONException, QueryException {
        JSONObject a = new JSONObject();

        Query query = new Query("as_location_geo_map");
        try {
            query.addOrderBy("label");
            query.query();
            a.put("list", JSONUtil.queryToJSONArray(query, false));
        } finally {
            query.close();
        }

        this.writeJSONOutput(response, a, true);
    }

    /**
     * Registers an uploaded file as a location map; unlike geo maps the file is read inside
     * analyzeLocationMap() after the insert, and only a QueryException deletes the row again.
     */
    private void processAddLocationMap(HttpServletRequest request, HttpServletResponse response)
            throws IOException, JSONException, DataServerException {
        if (!DataServer.userHasRole("explorer")) {
            this.writeJSONUserError(response, "You do not have the necessary role to perform this action");
            return;
        }

        // The file row must exist before anything is inserted.
        String fileId = this.getParameter(request, "fileId");
        IRow file = Query.querySingleRow("ds_file", fileId);
        if (file == null) {
            this.writeJSONUserError(response, ChartProcessor.ERROR_LOCATING_FILE);
            return;
        }

        String label = this.getParameter(request, "label");
        if (!this.validateRequired(label))
            return;

        // Inserted with file and label first; analyzeLocationMap() reads the file id back from
        // this row and then fills in match_by.
        Query query = new Query("as_location_geo_map");
        query.setValue("file", fileId);
        query.setValue("label", label);
        query.insert();

        try {
            this.analyzeLocationMap(query);
        } catch (QueryException e) {
            query.delete();
            this.writeJSONUserError(response, ChartProcessor.ERROR_ANALYZING_GEO_MAP);
            return;
        }

        JSONObject a = new JSONObject();
        a.put("item", JSONUtil.rowToJSON(query, true));
        this.writeJSONOutput(response, a, true);
    }

    /**
     * Loads the row's file, checks whether its features carry ids and properties, and stores the
     * matching mode. Example: hasId=false and hasProperties=true gives "property"; hasId=true
     * gives "id" whatever the properties; both false also gives "id".
     */
    private void analyzeLocationMap(IRow query) throws QueryException, IOException, JSONException {
        JSONObject geoJSON = new MapData().getCustomMapJSONData(query.getValue("file"), true);

        GeoJSONAnalyzer analyzer = new GeoJSONAnalyzer(geoJSON);
        analyzer.analyzeLocationMap();

        query.setValue("match_by", !analyzer.getHasId() && analyzer.getHasProperties() ? "property" : "id");
        query.update();
    }

    /**
     * Reports the structure of a saved location map so a client can choose how to match it;
     * nothing is written back to the row.
     */
    private void processAnalyzeLocationMap(HttpServletRequest request, HttpServletResponse response)
            throws DataServerException, IOException, JSONException {
        if (!DataServer.userHasRole("explorer")) {
            this.writeJSONUserError(response, "You do not have the necessary role to perform this action");
            return;
        }

        String dsId = this.getParameter(request, "ds_id");
        IRow locationMap = Query.querySingleRow("as_location_geo_map", dsId);
        if (locationMap == null) {
            this.writeJSONUserError(response, ChartProcessor.ERROR_LOCATING_MAP);
            return;
        }

        String fileId = locationMap.getValue("file");
        // Passes false where the add and replace paths pass true, so the file is read here with a
        // different setting from analysis at upload time.
        JSONObject geoJSON = new MapData().getCustomMapJSONData(fileId, false);

        GeoJSONAnalyzer analyzer = new GeoJSONAnalyzer(geoJSON);
        analyzer.analyzeLocationMap();

        JSONObject a = new JSONObject();
        // has_id and has_properties are always sent; the property names are added only when the
        // analyzer returns a list.
        a.put("has_id", analyzer.getHasId());
        a.put("has_properties", analyzer.getHasProperties());
        StringArray properties = analyzer.getProperties();
        if (properties != null) {
            a.put("properties", new JSONArray(properties));
        }

        this.writeJSONOutput(response, a, true);
    }

    /**
     * Deletes a location map and its file, then clears the reference from charts, using the same
     * ownership rule as geo map removal.
     */
    private void processRemoveLocationMap(HttpServletRequest request, HttpServletResponse response)
            throws IOException, JSONException, DataServerException {
        if (!DataServer.userHasRole("explorer")) {
            this.writeJSONUserError(response, "You do not have the necessary role to perform this action");
            return;
        }

        String dsId = this.getParameter(request, "ds_id");
        IRow locationMap = Query.querySingleRow("as_location_geo_map", dsId);
        if (locationMap == null) {
            this.writeJSONUserError(response, ChartProcessor.ERROR_LOCATING_MAP);
            return;
        }

        // Null owner allows any explorer; otherwise only the owner or a tenant_admin may delete.
        String owner = locationMap.getValue("owner");
        if (owner != null && !owner.equals(DataServer.getUserDsId())
                && !DataServer.userHasRole("tenant_admin")) {
            this.writeJSONUserError(response, "You do not have the necessary role to perform this action");
            return;
        }

        String fileId = locationMap.getValue("file");
        DBFile.cleanupDbFile(fileId, true);
        locationMap.delete();

        // Charts that located data by this map would otherwise point at a missing row.
        this.fixAllChartsWithJustDeletedLocationMap(dsId);

        this.writeJSONOutput(response, null, true);
    }

    /**
     * Clears location_by_custom_map on each chart map that names the deleted id; unlike the geo
     * map fix, no other column changes. The query is closed in finally.
     */
    private void fixAllChartsWithJustDeletedLocationMap(String dsId) throws QueryException {
        Query query = new Query("as_chart_map");
        try {
            query.addCondition("location_by_custom_map", dsId);
            query.query();
            while (query.next()) {
                query.setValue("location_by_custom_map", null);
                query.update();
            }
        } finally {
            query.close();
        }
    }

    /**
     * Saves a location map's label, matching mode and property. The explorer role is checked but
     * no owner comparison is made.
     */
    private void processUpdateLocationMap(HttpServletRequest request, HttpServletResponse response)
            throws IOException, JSONException, DataServerException {
        if (!DataServer.userHasRole("explorer")) {
            this.writeJSONUserError(response, "You do not have the necessary role to perform this action");
            return;
        }

        String dsId = this.getParameter(request, "ds_id");
        IRow locationMap = Query.querySingleRow("as_location_geo_map", dsId);
        if (locationMap == null) {
            this.writeJSONUserError(response, ChartProcessor.ERROR_LOCATING_MAP);
            return;
        }

        String label = this.getParameter(request, "label");
        if (!this.validateRequired(label))
            return;

        // match_by must be one of the choices defined for that column, which includes the "id" and
        // "property" values the analyzer writes.
        String matchBy = this.getParameter(request, "match_by");
        if (!this.validateChoiceField("as_location_geo_map", "match_by", matchBy)) {
            this.writeJSONUserError(response, "invalid match by");
            return;
        }

        String property = this.getParameter(request, "property");
        // do not validate

        locationMap.setValue("label", label);
        locationMap.setValue("match_by", matchBy);
        // An empty property is stored as null rather than an empty string.
        locationMap.setValue("property", StringUtil.emptyToNull(property));
        locationMap.update();
        this.writeJSONOutput(response, null, true);
    }

    /**
     * Points a location map at a new uploaded file and re-analyzes it, restoring the old file id
     * if analysis throws QueryException. No owner comparison is made here.
     */
    private void processUpdateLocationMapFile(HttpServletRequest request, HttpServletResponse response)
            throws IOException, JSONException, DataServerException {
        if (!DataServer.userHasRole("explorer")) {
            this.writeJSONUserError(response, "You do not have the necessary role to perform this action");
            return;
        }

        String dsId = this.getParameter(request, "ds_id");
        IRow locationMap = Query.querySingleRow("as_location_geo_map", dsId);
        if (locationMap == null) {
            this.writeJSONUserError(response, ChartProcessor.ERROR_LOCATING_MAP);
            return;
        }

        String oldFileId = locationMap.getValue("file");
        String fileId = this.getParameter(request, "fileId");
        IRow file = Query.querySingleRow("ds_file", fileId);
        if (file == null) {
            this.writeJSONUserError(response, ChartProcessor.ERROR_LOCATING_FILE);
            return;
        }

        // Saved before analysis because analyzeLocationMap() reads the file id from this row
        // rather than taking it as an argument.
        locationMap.setValue("file", fileId);
        locationMap.update();

        try {
            this.analyzeLocationMap(locationMap);
        } catch (QueryException e) {
            // Rollback to the previous file so the map keeps a file it could read before.
            locationMap.setValue("file", oldFileId);
            locationMap.update();
            this.writeJSONUserError(response, ChartProcessor.ERROR_ANALYZING_GEO_MAP);
            return;
        }

        // Everything is OK, now we can delete the old MapData file
        DBFile.cleanupDbFile(oldFileId);

        this.writeJSONOutput(response, null, true);
    }

    /**
     * Replaces the view's chart colours with the JSON array in the "colors" parameter and echoes
     * it back; text that is not a JSON array throws JSONException, which process() turns into an
     * error page.
     */
    private void processSetChartColors(HttpServletRequest request, HttpServletResponse response)
            throws IOException, QueryException, JSONException {
        if (!this.checkCanEdit())
            return;
        JSONArray colors = new JSONArray(this.getParameter(request, "colors"));
        fView.setChartColors(colors);
        JSONObject a = new JSONObject();
        a.put("colors", colors);
        this.writeJSONOutput(response, a, true);
    }

    /**
     * Switches the chart to an open-high-low-close layout. The OHLC helper must accept the current
     * pivot columns before the timeline type is validated and saved.
     */
    private void processSetOHLC(HttpServletRequest request, HttpServletResponse response)
            throws IOException, QueryException, DataServerException, JSONException {
        if (!this.checkCanEdit())
            return;

        JSONObject a = new JSONObject();

        String type = this.getParameter(request, "type");

        // Built from the columns of the view's current pivot query, so whether it succeeds depends
        // on the fields already on the pivot.
        OHLC ohlc = new OHLC(fView, fView.getPivotQuery(request).getColumnArray());
        boolean success = ohlc.setOhlc();
        if (!success) {
            // When setOhlc() fails, its own message is returned and the type is not checked or
            // saved.
            a.put("message", ohlc.getMessage());
        } else if (!this.validateChoiceField("as_chart_timeline",
                "type", type)) {
            a.put("message", "invalid timeline type");
            success = false;
        } else {
            IRow timeline = fView.getChartTimeline();
            timeline.setValue("type", type);
            timeline.update();
            this.markViewAsChanged();
        }

        this.writeJSONOutput(response, a, success);
    }

    /**
     * Saves how a map chart places and colours its data. Choice fields are checked in a fixed
     * order, and only the first failure is reported.
     */
    private void processSetMapFields(HttpServletRequest request, HttpServletResponse response)
            throws IOException, QueryException, DataServerException, JSONException {
        if (!this.checkCanEdit())
            return;

        JSONObject a = new JSONObject();

        String type = this.getParameter(request, "type");
        String locationType = this.getParameter(request, "location_type");
        String mapArea = this.getParameter(request, "map_area");
        boolean pie = this.getBooleanParameter(request, "pie");
        String colorBy = this.getParameter(request, "color_by");
        String location1Field = this.getParameter(request, "location1_field");
        String location2Field = this.getParameter(request, "location2_field");
        String categoryField = this.getParameter(request, "category_field");
        String categoryFieldIntervalFunction = this.getParameter(request, "category_field_interval_function");
        String categoryFieldPivotField = this.getParameter(request, "category_field_pivot_field");
        // Empty means no location map; a non-empty id must match an existing as_location_geo_map
        // row.
        String locationCustomMap = this.getParameter(request, "location_by_custom_map");

        IRow map = fView.getChartMap();

        boolean success = true;
        if (!this.validateChoiceField("as_chart_map",
                "type", type)) {
            a.put("message", "invalid map chart type");
            success = false;
        } else if (!this.validateChoiceField("as_chart_map", "location_type",
                locationType)) {
            a.put("message", "invalid map location type");
            success = false;
        } else if (!this.validateChoiceField("as_chart_map", "color_by", colorBy)) {
            a.put("message", "invalid map color_by option");
            success = false;
        } else if (!this.validateChoiceField("as_chart_map", "map_area", mapArea)) {
            a.put("message", "invalid map map_area option");
            success = false;
        } else if (!StringUtil.empty(locationCustomMap)
                && !this.validateLocationMap(locationCustomMap)) {
            a.put("message", "invalid map location-by custom map settings");
            success = false;
        } else {
            map.setValue("type", type);
            map.setValue("location_type", locationType);
            // Example: location_type "custom" with map_area "usa" leaves the stored map_area
            // unchanged; any other location type overwrites it.
            if (!locationType.equals("custom")) {
                // If the user selects a custom map, don't wipe the previous area setting
                map.setValue("map_area", mapArea);
            }
            // Stored as the text "true" or "false".
            map.setValue("pie", String.valueOf(pie));
            map.setValue("color_by", colorBy);
            map.setValue("location1_field", location1Field);
            map.setValue("location2_field", location2Field);
            map.setValue("category_field", categoryField);
            map.setValue("category_field_interval_function", categoryFieldIntervalFunction);
            // Empty pivot field and location map values become null, so clearing them in the
            // client clears them in the row.
            map.setValue("category_field_pivot_field", StringUtil
                    .emptyToNull(categoryFieldPivotField));
            map.setValue("location_by_custom_map", StringUtil.emptyToNull(locationCustomMap));
            map.update();
            this.markViewAsChanged();
        }

        this.writeJSONOutput(response, a, success);
    }

    /**
     * Saves the chart's data-point, bubble, colour and marker field settings. None of these values
     * is validated: each is written as received, except that empty pivot fields become null.
     */
    private void processSetChartFields(HttpServletRequest request, HttpServletResponse response)
            throws IOException, QueryException, JSONException {
        if (!this.checkCanEdit())
            return;

        boolean allDataPoints = this.getBooleanParameter(request,
                "all_data_points");
        boolean bubble = this.getBooleanParameter(request, "bubble");
        IRow chart = fView.getChart();
        // The two booleans are stored as the text "true" or "false".
        chart.setValue("all_data_points", String.valueOf(allDataPoints));
        chart.setValue("bubble", String.valueOf(bubble));
        chart.setValue("color_field", this.getParameter(request,
                "color_field"));
        chart.setValue("color_field_interval_function", this
                .getParameter(request, "color_field_interval_function"));
        chart.setValue("color_field_variable", this.getParameter(request,
                "color_field_variable"));
        chart.setValue("color_field_pivot_field", StringUtil.emptyToNull(this
                .getParameter(request, "color_field_pivot_field")));
        chart.setValue("marker_field", this.getParameter(request,
                "marker_field"));
        chart.setValue("marker_field_interval_function", this.getParameter(
                request, "marker_field_interval_function"));
        chart.setValue("marker_field_variable", this.getParameter(request,
                "marker_field_variable"));
        chart.setValue("marker_field_pivot_field", StringUtil.emptyToNull(this
                .getParameter(request, "marker_field_pivot_field")));
        chart.update();
        this.markViewAsChanged();
        this.writeJSONOutput(response, null, true);
    }

    /**
     * Saves a map chart's area, projection, data, scale, colour and custom map, plus zoom and pan.
     * Missing levels default to "5" and a missing neutral point to "0".
     */
    private void processSetMap(HttpServletRequest request, HttpServletResponse response)
            throws IOException, QueryException, DataServerException, JSONException {
        if (!this.checkCanEdit())
            return;

        JSONObject a = new JSONObject();

        String mapArea = this.getParameter(request, "map_area");
        String projection = this.getParameter(request, "projection");
        String data = this.getParameter(request, "data");
        String levels = this.getParameter(request, "levels");
        // Example: an empty levels parameter stores "5"; a value such as "7" is stored as given
        // without range checking.
        if (StringUtil.empty(levels)) {
            levels = "5";
        }
        String scale = this.getParameter(request, "scale");
        String neutralPoint = this.getParameter(request, "neutral_point");
        if (StringUtil.empty(neutralPoint)) {
            neutralPoint = "0";
        }
        String direction = this.getParameter(request, "direction");
        String scheme = this.getParameter(request, "scheme");
        String customMap = this.getParameter(request, "custom_map");
        String zoom = this.getParameter(request, "zoom");
        String pan = this.getParameter(request, "pan");

        IRow m = fView.getChartMap();

        boolean success = true;
        if (!this.validateChoiceField("as_chart_map", "map_area", mapArea)) {
            a.put("message", "invalid map chart map setting");
            success = false;
        } else if (!this.validateChoiceField("as_chart_map", "projection",
                projection)) {
            a.put("message", "invalid map chart projection setting");
            success = false;
        } else if (!this.validateChoiceField("as_chart_map", "data", data)) {
            a.put("message", "invalid map chart data setting");
            success = false;
        } else if (!this.validateChoiceField("as_chart_map", "scale", scale)) {
            a.put("message", "invalid map chart scale setting");
            success = false;
        } else if (!this.validateChoiceField("as_chart_map", "direction",
                direction)) {
            a.put("message", "invalid map chart color direction setting");
            success = false;
        } else if (!this.validateChoiceField("as_chart_map", "scheme", scheme)) {
            a.put("message", "invalid map chart color scheme setting");
            success = false;
        } else if (!StringUtil.empty(customMap) && !this.validateMap(customMap)) {
            a.put("message", "invalid map chart custom map settings");
            success = false;
        } else {

            // zoom is optional; when present it must be a decimal from 0.01 to 1000, and a failure
            // returns before any value is written or any success reply is sent.
            if (!StringUtil.empty(zoom)) {
                if (!this.validateDecimal(response, zoom,
                        Double.valueOf(0.01), Double.valueOf(1000), "zoom"))
                    return;
            }

            // pan must be a JSON object when present; like zoom, a failure returns before anything
            // is saved.
            if (!StringUtil.empty(pan)) {
                if (!this.validateJSONObject(response, pan, "pan"))
                    return;
            }

            m.setValue("map_area", mapArea);
            m.setValue("projection", projection);
            m.setValue("data", data);
            m.setValue("levels", levels);
            m.setValue("scale", scale);
            m.setValue("neutral_point", neutralPoint);
            m.setValue("direction", direction);
            m.setValue("scheme", scheme);
            // Empty custom map, zoom and pan become null, so omitting them clears the saved
            // values.
            m.setValue("custom_map", StringUtil.emptyToNull(customMap));
            m.setValue("zoom", StringUtil.emptyToNull(zoom));
            m.setValue("pan", StringUtil.emptyToNull(pan));
            m.update();
            this.markViewAsChanged();
        }

        this.writeJSONOutput(response, a, success);
    }

    /**
     * Saves an XY chart's type and trend after both pass their choice checks.
     */
    private void processSetXY(HttpServletRequest request, HttpServletResponse response)
            throws IOException, QueryException, DataServerException, JSONException {
        if (!this.checkCanEdit())
            return;

        JSONObject a = new JSONObject();

        String type = this.getParameter(request, "type");
        String trend = this.getParameter(request, "trend");

        IRow xy = fView.getChartXY();

        boolean success = true;
        if (!this.validateChoiceField("as_chart_xy", "type",
                type)) {
            a.put("message", "invalid xy chart type");
            success = false;
        } else if (!this.validateChoiceField("as_chart_xy", "trend", trend)) {
            a.put("message", "invalid xy trend setting");
            success = false;
        } else {
            xy.setValue("type", type);
            xy.setValue("trend", trend);
            xy.update();
            this.markViewAsChanged();
        }

        this.writeJSONOutput(response, a, success);
    }

    /**
     * Saves timeline settings, including forecasting. Numeric forecast values are checked first
     * and return early; then choice fields are checked in order, stopping at the first failure.
     */
    private void processSetTimeline(HttpServletRequest request, HttpServletResponse response)
            throws IOException, QueryException, DataServerException, JSONException {
        if (!this.checkCanEdit())
            return;

        JSONObject a = new JSONObject();

        String type = this.getParameter(request, "type");
        String range = this.getParameter(request, "range");
        String sliderX = this.getParameter(request, "slider_x");
        String sliderW = this.getParameter(request, "slider_w");
        String trend = this.getParameter(request, "trend");
        String periods = this.getParameter(request, "periods");
        String comboLineLabel = this.getParameter(request, "combo_line_label");
        String barPercent = this.getParameter(request, "bar_percent");
        String breakdown = this.getParameter(request, "breakdown");
        String yoy = this.getParameter(request, "yoy");
        String forecast = this.getParameter(request, "forecast");
        String forecastPeriods = this.getParameter(request, "forecast_periods");
        String forecastExpType = this.getParameter(request, "forecast_exp_type");
        String forecastAlpha = this.getParameter(request, "forecast_alpha");
        String forecastBeta = this.getParameter(request, "forecast_beta");
        String forecastSeasonPeriods = this.getParameter(request, "forecast_season_periods");
        String forecastGamma = this.getParameter(request, "forecast_gamma");
        String yaxisOptions = this.getParameter(request, "yaxis_options");

        // Fetched before validation but changed only when every check passes.
        IRow timeline = fView.getChartTimeline();

        // forecast_periods and, below, forecast_season_periods must be integers from 0 to
        // Integer.MAX_VALUE; alpha, beta and gamma must be decimals from 0.0 to 1.0. Example:
        // alpha "1.5" fails at that step and nothing is saved.
        if (!this.validateInteger(response, forecastPeriods, 0, Integer.MAX_VALUE,
                "forecast periods"))
            return;
        if (!this.validateDecimal(response, forecastAlpha, Double.valueOf(0.0),
                Double.valueOf(1.0), "forecast alpha"))
            return;
        if (!this.validateDecimal(response, forecastBeta, Double.valueOf(0.0), Double
                .valueOf(1.0), "forecast beta"))
            return;
        if (!this.validateInteger(response, forecastSeasonPeriods, 0,
                Integer.MAX_VALUE, "season periods"))
            return;
        if (!this.validateDecimal(response, forecastGamma, Double.valueOf(0.0),
                Double.valueOf(1.0), "forecast gamma"))
            return;

        // Checked in this order: range, type, trend, bar_percent, breakdown, yoy, forecast,
        // forecast_exp_type.
        boolean success = true;
        if (!this.validateChoiceField("as_chart_timeline", "range", range)) {
            a.put("message", "invalid timeline type");
            success = false;
        } else if (!this.validateChoiceField("as_chart_timeline",
                "type", type)) {
            a.put("message", "invalid timeline type");
            success = false;
        } else if (!this.validateChoiceField("as_chart_timeline", "trend", trend)) {
            a.put("message", "invalid trend type");
            success = false;
        } else if (!this.validateChoiceField("as_chart_timeline", "bar_percent",
                barPercent)) {
            a.put("message", "invalid bar percent option");
            success = false;
        } else if (!this.validateChoiceField("as_chart_timeline", "breakdown",
                breakdown)) {
            a.put("message", "invalid breakdown option");
            success = false;
        } else if (!this.validateChoiceField("as_chart_timeline", "yoy", yoy)) {
            a.put("message", "invalid yoy option");
            success = false;
        } else if (!this.validateChoiceField("as_chart_timeline", "forecast", forecast)) {
            a.put("message", "invalid forecast option");
            success = false;
        } else if (!this.validateChoiceField("as_chart_timeline", "forecast_exp_type", forecastExpType)) {
            a.put("message", "invalid exponential smoothing type option");
            success = false;
        } else {
            timeline.setValue("type", type);
            timeline.setValue("range", range);
            // slider_x, slider_w, periods and yaxis_options are stored without any check.
            timeline.setValue("slider_x", sliderX);
            timeline.setValue("slider_w", sliderW);
            timeline.setValue("trend", trend);
            timeline.setValue("periods", periods);
            // An empty combo line label is stored as null; the other values are stored as
            // received.
            timeline.setValue("combo_line_label", StringUtil
                    .emptyToNull(comboLineLabel));
            timeline.setValue("bar_percent", barPercent);
            timeline.setValue("breakdown", breakdown);
            timeline.setValue("yoy", yoy);
            timeline.setValue("forecast", forecast);
            timeline.setValue("forecast_periods", forecastPeriods);
            timeline.setValue("forecast_exp_type", forecastExpType);
            timeline.setValue("forecast_alpha", forecastAlpha);
            timeline.setValue("forecast_beta", forecastBeta);
            timeline.setValue("forecast_season_periods", forecastSeasonPeriods);
            timeline.setValue("forecast_gamma", forecastGamma);
            timeline.setValue("yaxis_options", yaxisOptions);
            timeline.update();
            this.markViewAsChanged();
        }

        this.writeJSONOutput(response, a, success);
    }

    /**
     * Saves the general chart options on the view's chart row. Each choice field is checked in
     * order and the frame rate must parse as a decimal.
     */
    private void processSetChart(HttpServletRequest request, HttpServletResponse response)
            throws IOException, QueryException, DataServerException, JSONException {
        if (!this.checkCanEdit())
            return;

        JSONObject a = new JSONObject();

        String scale = this.getParameter(request, "scale");
        String markers = this.getParameter(request, "markers");
        String stacked = this.getParameter(request, "stacked");
        String yAxes = this.getParameter(request, "y_axes");
        String legendPosition = this.getParameter(request, "legend_position");
        String bubbleSize = this.getParameter(request, "bubble_size");
        String drag = this.getParameter(request, "drag");
        String frameRate = this.getParameter(request, "frame_rate");
        boolean animationAll = this.getBooleanParameter(request,
                "animation_all");
        String legendLabelsToggle = this.getParameter(request,
                "legend_labels_toggle");
        String reference = this.getParameter(request, "reference");
        String header = this.getParameter(request, "header");

        IRow chart = fView.getChart();

        boolean success = true;
        if (!this.validateChoiceField("as_chart", "scale", scale)) {
            a.put("message", "invalid scale");
            success = false;
        } else if (!this.validateChoiceField("as_chart", "markers", markers)) {
            a.put("message", "invalid markers value");
            success = false;
        } else if (!this.validateChoiceField("as_chart", "stacked", stacked)) {
            a.put("message", "invalid stacked setting");
            success = false;
        } else if (!this.validateChoiceField("as_chart", "y_axes", yAxes)) {
            a.put("message", "invalid y-axes setting");
            success = false;
        } else if (!this.validateChoiceField("as_chart", "legend_position",
                legendPosition)) {
            a.put("message", "invalid legend setting");
            success = false;
        } else if (!this.validateChoiceField("as_chart", "bubble_size",
                bubbleSize)) {
            a.put("message", "invalid bubble size setting");
            success = false;
        } else if (!this.validateChoiceField("as_chart", "drag", drag)) {
            a.put("message", "invalid drag setting");
            success = false;
        } else if (!this.validateDecimal(frameRate)) {
            a.put("message", "invalid frame rate setting");
            success = false;
        } else if (!this.validateChoiceField("as_chart", "reference", reference)) {
            a.put("message", "invalid reference setting");
            success = false;
        } else if (!this.validateChoiceField("as_chart", "header", header)) {
            a.put("message", "invalid chart header setting");
            success = false;
        } else {
            chart.setValue("scale", scale);
            chart.setValue("markers", markers);
            chart.setValue("stacked", stacked);
            chart.setValue("y_axes", yAxes);
            chart.setValue("legend_position", legendPosition);
            chart.setValue("bubble_size", bubbleSize);
            chart.setValue("drag", drag);
            chart.setValue("frame_rate", frameRate);
            // animation_all is saved as the text "true" or "false"; legend_labels_toggle is saved
            // as null when empty.
            chart.setValue("animation_all", animationAll ? "true" : "false");
            chart.setValue("legend_labels_toggle", StringUtil
                    .emptyToNull(legendLabelsToggle));
            chart.setValue("reference", reference);
            chart.setValue("header", header);
            chart.update();
            this.markViewAsChanged();
        }

        this.writeJSONOutput(response, a, success);
    }

    /**
     * Saves category chart options (type, "other" grouping, pie and bar settings, labels,
     * colours). Each choice field is checked in order before anything is written.
     */
    private void processSetCategory(HttpServletRequest request, HttpServletResponse response)
            throws IOException, QueryException, DataServerException, JSONException {
        if (!this.checkCanEdit())
            return;

        JSONObject a = new JSONObject();

        String type = this.getParameter(request, "type");
        String other = this.getParameter(request, "other");
        String piePercent = this.getParameter(request, "pie_percent");
        String pieLabel = this.getParameter(request, "pie_label");
        String pieValue = this.getParameter(request, "pie_value");
        String barPercent = this.getParameter(request, "bar_percent");
        String breakdown = this.getParameter(request, "breakdown");
        String topN = this.getParameter(request, "top_n");
        String labels = this.getParameter(request, "labels");
        String singleDimensionColor = this.getParameter(request, "single_dimension_color");
        String subCategoryLabels = this.getParameter(request, "sub_category_labels");

        IRow category = fView.getChartCategory();

        boolean success = true;
        if (!this.validateChoiceField("as_chart_category",
                "type", type)) {
            a.put("message", "invalid category chart type");
            success = false;
        } else if (!this.validateChoiceField("as_chart_category", "other",
                other)) {
            a.put("message", "invalid category other setting");
            success = false;
        } else if (!this.validateChoiceField("as_chart_category", "pie_percent",
                piePercent)) {
            a.put("message", "invalid pie percent setting");
            success = false;
        } else if (!this.validateChoiceField("as_chart_category", "pie_label",
                pieLabel)) {
            a.put("message", "invalid pie label setting");
            success = false;
        } else if (!this.validateChoiceField("as_chart_category", "pie_value",
                pieValue)) {
            a.put("message", "invalid pie value setting");
            success = false;
        } else if (!this.validateChoiceField("as_chart_category", "bar_percent",
                barPercent)) {
            a.put("message", "invalid bar percent setting");
            success = false;
        } else if (!this.validateChoiceField("as_chart_category", "breakdown",
                breakdown)) {
            a.put("message", "invalid breakdown setting");
            success = false;
        } else if (!this.validateChoiceField("as_chart_category", "labels",
                labels)) {
            a.put("message", "invalid labels setting");
            success = false;
        } else if (!this.validateChoiceField("as_chart_category",
                "single_dimension_color", singleDimensionColor)) {
            a.put("message", "invalid single dimension color setting");
            success = false;
        } else if (!this.validateChoiceField("as_chart_category", "sub_category_labels",
                subCategoryLabels)) {
            a.put("message", "invalid sub-category labels setting");
            success = false;
        } else {
            category.setValue("type", type);
            category.setValue("other", other);
            category.setValue("pie_percent", piePercent);
            category.setValue("pie_label", pieLabel);
            category.setValue("pie_value", pieValue);
            category.setValue("bar_percent", barPercent);
            category.setValue("breakdown", breakdown);
            // top_n is not among the checked fields and is stored as received.
            category.setValue("top_n", topN);
            category.setValue("labels", labels);
            // An empty single-dimension colour is stored as null.
            category.setValue("single_dimension_color",
                    StringUtil.emptyToNull(singleDimensionColor));
            category.setValue("sub_category_labels", subCategoryLabels);
            category.update();
            this.markViewAsChanged();
        }

        this.writeJSONOutput(response, a, success);
    }

    /**
     * Saves Pareto chart options after its choice fields pass; cutoff and top_n are not validated.
     */
    private void processSetPareto(HttpServletRequest request, HttpServletResponse response)
            throws IOException, QueryException, DataServerException, JSONException {
        if (!this.checkCanEdit())
            return;

        JSONObject a = new JSONObject();

        String cutoff = this.getParameter(request, "cutoff");
        String other = this.getParameter(request, "other");
        String barPercent = this.getParameter(request, "bar_percent");
        String topN = this.getParameter(request, "top_n");
        String labels = this.getParameter(request, "labels");
        String singleDimensionColor = this.getParameter(request, "single_dimension_color");
        String axes = this.getParameter(request, "axes");

        IRow pareto = fView.getChartPareto();

        boolean success = true;
        if (!this.validateChoiceField("as_chart_pareto", "other", other)) {
            a.put("message", "invalid setting for \"other\"");
            success = false;
        } else if (!this.validateChoiceField("as_chart_pareto", "bar_percent",
                barPercent)) {
            a.put("message", "invalid bar percent setting");
            success = false;
        } else if (!this.validateChoiceField("as_chart_pareto", "labels",
                labels)) {
            a.put("message", "invalid labels setting");
            success = false;
        } else if (!this.validateChoiceField("as_chart_pareto",
                "single_dimension_color", singleDimensionColor)) {
            a.put("message", "invalid single dimension color setting");
            success = false;
        } else if (!this.validateChoiceField("as_chart_pareto", "axes",
                axes)) {
            a.put("message", "invalid y-axes setting");
            success = false;
        } else {
            // An empty cutoff is stored as null rather than as an empty string.
            pareto.setValue("cutoff", StringUtil.emptyToNull(cutoff));
            pareto.setValue("other", other);
            pareto.setValue("bar_percent", barPercent);
            pareto.setValue("top_n", topN);
            pareto.setValue("labels", labels);
            pareto.setValue("single_dimension_color",
                    StringUtil.emptyToNull(singleDimensionColor));
            pareto.setValue("axes", axes);
            pareto.update();
            this.markViewAsChanged();
        }

        this.writeJSONOutput(response, a, success);
    }

    /**
     * Saves calendar display options, including the projection, label mode, time, first day of
     * week, past and time zone, after each passes its choice check.
     */
    private void processSetCalendar(HttpServletRequest request, HttpServletResponse response)
            throws IOException, QueryException, DataServerException, JSONException {
        if (!this.checkCanEdit())
            return;

        JSONObject a = new JSONObject();

        String projection = this.getParameter(request, "projection");
        boolean hideWeekend = this.getBooleanParameter(request,
                "hide_weekend");
        String label = this.getParameter(request, "label");
        String time = this.getParameter(request, "time");
        String weekStarts = this.getParameter(request, "first_day_of_week");
        String past = this.getParameter(request, "past");
        String timeZone = this.getParameter(request, "time_zone");

        IRow calendar = fView.getChartCalendar();

        boolean success = true;
        if (!this.validateChoiceField("as_chart_calendar", "projection",
                projection)) {
            a.put("message", "invalid setting for \"projection\"");
            success = false;
        } else if (!this.validateChoiceField("as_chart_calendar", "label",
                label)) {
            a.put("message", "invalid setting for event label");
            success = false;
        } else if (!this.validateChoiceField("as_chart_calendar", "time",
                time)) {
            a.put("message", "invalid setting for \"time\"");
            success = false;
        } else if (!this.validateChoiceField("as_chart_calendar",
                "first_day_of_week", weekStarts)) {
            a.put("message", "invalid setting for \"first day of the week\"");
            success = false;
        } else if (!this.validateChoiceField("as_chart_calendar", "past", past)) {
            a.put("message", "invalid setting for \"past\"");
            success = false;
        } else if (!this.validateChoiceField("as_chart_calendar", "time_zone",
                timeZone)) {
            a.put("message", "invalid setting for \"time zone\"");
            success = false;
        } else {
            calendar.setValue("projection", projection);
            // hide_weekend is written through setBooleanValue rather than as text, unlike the
            // booleans in the other setters.
            calendar.setBooleanValue("hide_weekend", hideWeekend);
            calendar.setValue("label", label);
            calendar.setValue("time", time);
            calendar.setValue("first_day_of_week", weekStarts);
            calendar.setValue("past", past);
            calendar.setValue("time_zone", timeZone);
            calendar.update();
            this.markViewAsChanged();
        }

        this.writeJSONOutput(response, a, success);
    }

    /**
     * Saves which pivot fields feed a calendar, and switches on the title or subtitle label when
     * one is newly assigned. Only the type is validated.
     */
    private void processSetCalendarFields(HttpServletRequest request, HttpServletResponse response)
            throws IOException, JSONException, DataServerException {
        if (!this.checkCanEdit())
            return;

        JSONObject a = new JSONObject();

        String type = this.getParameter(request, "type");
        String workDays = this.getParameter(request, "work_days");
        String workHours = this.getParameter(request, "work_hours");
        String startTimePivotField = this.getParameter(request, "start_time_pivot_field");
        String endTimePivotField = this.getParameter(request, "end_time_pivot_field");
        String titlePivotField = this.getParameter(request, "title_pivot_field");
        String subtitlePivotField = this.getParameter(request, "subtitle_pivot_field");

        IRow calendar = fView.getChartCalendar();

        boolean success = true;
        if (!this.validateChoiceField("as_chart_calendar",
                "type", type)) {
            a.put("message", "invalid setting for \"type\"");
            success = false;
        } else {
            // The old values are read before the new ones are written, so the code can tell
            // whether a title or subtitle field has just been added.
            String oldTitle = calendar.getValue("title_pivot_field");
            String oldSubtitle = calendar.getValue("subtitle_pivot_field");
            // True only when there was no title field before and one is given now; replacing one
            // title field with another does not count.
            boolean titleAdded = StringUtil.empty(oldTitle)
                    && !StringUtil.empty(titlePivotField);
            boolean subtitleAdded = StringUtil.empty(oldSubtitle)
                    && !StringUtil.empty(subtitlePivotField);
            // Example: label "off" with both a title and a subtitle added becomes "title" in the
            // first step and "both" in the second; a label already "title" or "both" is left alone
            // by the title step.
            String label = calendar.getValue("label");
            if (titleAdded) {
                // If a title was added to the chart, show it on the canvas
                if (label.equals("off")) {
                    calendar.setValue("label", "title");
                } else if (label.equals("subtitle")) {
                    calendar.setValue("label", "both");
                }
            }
            if (subtitleAdded) {
                // If a subtitle was added to the chart, show it on the canvas
                label = calendar.getValue("label");
                if (label.equals("off")) {
                    calendar.setValue("label", "subtitle");
                } else if (label.equals("title")) {
                    calendar.setValue("label", "both");
                }
            }
            // Empty field names are stored as null, so removing a field in the client clears it
            // here.
            calendar.setValue("type", type);
            calendar.setValue("work_days", StringUtil.emptyToNull(workDays));
            calendar.setValue("work_hours", StringUtil.emptyToNull(workHours));
            calendar.setValue("start_time_pivot_field", StringUtil.emptyToNull(startTimePivotField));
            calendar.setValue("end_time_pivot_field", StringUtil.emptyToNull(endTimePivotField));
            calendar.setValue("title_pivot_field", StringUtil.emptyToNull(titlePivotField));
            calendar.setValue("subtitle_pivot_field", StringUtil
                    .emptyToNull(subtitlePivotField));
            calendar.update();

            // This update is on the chart row, a second row, after the calendar row is saved;
            // event type sets all_data_points to true, and any other type sets it to false.
            IRow chart = fView.getChart();
            // Only event calendars use all data points
            chart.setBooleanValue("all_data_points", type.equals("event"));
            chart.update();

            this.markViewAsChanged();
        }

        this.writeJSONOutput(response, a, success);
    }

    /**
     * Streams the chart's data as a CSV download named after the view, using the configured export
     * encoding.
     */
    private void processExport(HttpServletResponse response) throws JSONException, IOException,
            DataServerException, UnsupportedEncodingException, QueryException, ParseException {
        // Set first so that any ChartLiveData built while fetching the data below is created with
        // the export flag.
        this.setExportData(true);
        JSONObject data = this.getJSONData();
        response.setContentType("text/csv");
        String encoding = this.getDataExportEncoding();
        // The same encoding is used for the response header and the writer, so the bytes sent
        // match the declared charset.
        response.setCharacterEncoding(encoding);
        StringUtil.sendDownloadHeaders(response, StringUtil
                .cleanFileName(fViewName)
                + ".csv");
        // The writer wraps the servlet output stream; ExportViewData writes the rows through it
        // using the pivot in fPivot.
        OutputStreamWriter writer = new OutputStreamWriter(response.getOutputStream(), encoding);
        new ExportViewData().exportChartToCSV(data, writer, fPivot);
    }

    /**
     * Builds a fresh ChartLiveData on each call from the view, guest status, data source
     * parameter, current request and both flags, keeps it in fChartLiveData and returns its data.
     */
    @Override
    protected JSONObject getLiveData() throws JSONException, IOException, DataServerException,
            ParseException {
        fChartLiveData = new ChartLiveData(fView, this.isGuest(), this
                .getDataSourceUrlParameter(), fRequest, fExportData, fGetGrandTotals);
        // The company-separation setting is applied before getLiveData() is called on the new
        // object.
        fChartLiveData.setIgnoreCompanySeparation(this.isIgnoreCompanySeparation());
        return fChartLiveData.getLiveData();
    }

    /**
     * Returns map shape data for the map named in "name": a stored custom geo map, a stored
     * location map, or a built-in map. No edit check is made, since nothing is written.
     */
    protected void processGetMapData(HttpServletRequest request, HttpServletResponse response)
            throws QueryException, JSONException, IOException, DataServerException {
        JSONObject a = new JSONObject();

        String name = this.getParameter(request, "name");
        // "custom" looks up the as_geo_map row given in custom_map and loads its file; a missing
        // row gives a user error.
        if (name.equals("custom")) {
            String customMapId = this.getParameter(request, "custom_map");
            IRow geoMap = Query.querySingleRow("as_geo_map", customMapId);
            if (geoMap == null) {
                this.writeJSONUserError(response, ChartProcessor.ERROR_LOCATING_MAP2);
                return;
            }
            a.put("data", new MapData().getCustomMapJSONData(geoMap.getValue("file"),
                    false));
        } else if (name.equals("location_custom")) {
            String customMapId = this.getParameter(request, "location_by_custom_map");
            if (StringUtil.empty(customMapId)) {
                this.writeJSONUserError(response, ChartProcessor.NO_LOCATION_MAP);
                return;
            }
            IRow locationMap = Query.querySingleRow("as_location_geo_map", customMapId);
            if (locationMap == null) {
                this.writeJSONUserError(response, ChartProcessor.ERROR_LOCATING_LOCATION_MAP);
                return;
            }
            a.put("data", new MapData().getCustomMapJSONData(locationMap.getValue("file"),
                    false));
        } else {
            // Any other name is passed to getMapJSONData as a built-in map name.
            a.put("data", new MapData().getMapJSONData(name));
        }
        // The name is echoed back next to the data.
        a.put("name", name);

        this.writeJSONOutput(response, a, true);
    }

    /**
     * Reports whether data fetched by this processor is built for export.
     */
    public boolean isExportData() {
        return fExportData;
    }

    public void setExportData(boolean exportData) {
        fExportData = exportData;
    }

    /**
     * Null until getLiveData() has run in this request; afterwards it gives the rows of the last
     * ChartLiveData built.
     */
    public RowSet getRowSet() {
        return fChartLiveData == null ? null : fChartLiveData.getRowSet();
    }

    /**
     * Null until getLiveData() has run; otherwise the pivot columns of the last ChartLiveData.
     */
    public PivotQueryColumnArray getColumns() {
        return fChartLiveData == null ? null : fChartLiveData.getColumns();
    }

    /**
     * Must be called before getLiveData(), because the flag is copied into the ChartLiveData when
     * it is built.
     */
    public void setGetGrandTotals(boolean getGrandTotals) {
        fGetGrandTotals = getGrandTotals;
    }

    /**
     * Null until getLiveData() has run; otherwise the grand totals of the last ChartLiveData, by
     * key.
     */
    public HashMap<String, Value> getGrandTotals() {
        return fChartLiveData == null ? null : fChartLiveData.getGrandTotals();
    }

    /**
     * True when the id matches an existing as_geo_map row; used by processSetMap() only for
     * non-empty ids.
     */
    private boolean validateMap(String customMap) throws QueryException {
        IRow mapRow = Query.querySingleRow("as_geo_map", customMap);
        return mapRow != null;
    }

    /**
     * True when the id matches an existing as_location_geo_map row; used by processSetMapFields()
     * only for non-empty ids.
     */
    private boolean validateLocationMap(String locationCustomMap) throws QueryException {
        IRow mapRow = Query.querySingleRow("as_location_geo_map", locationCustomMap);
        return mapRow != null;
    }
}
