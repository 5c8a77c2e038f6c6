/*
 * Copies an exported app (its app row, track trend jobs, views, dashboards, publishing options,
 * scheduled jobs and files) from an XML document into this server, remapping ids, data sources and
 * trend table names along the way. importData runs the steps in a fixed order because each step
 * reads maps filled by earlier ones: fAppReferenceMap collects exported-id to new-id pairs from
 * every sub-import, fDataSourceNameMap and fDataSourceIdMap translate data sources, and
 * fTrendTableMap records the trend tables actually created here. On re-import the existing app is
 * reused, and views, dashboards and jobs already present in it are skipped through skip sets built
 * from that app. Views that fail validation are not imported; their errors go to fErrorList, which
 * is written to xs_app_import_error at the end.
 */
package xs;

import as.AbstractMashupViewImport;
import as.Dashboard;
import as.DashboardImport;
import as.Import;
import as.JobImport;
import as.View;
import as.ViewFactory;
import as.ViewImport;
import as.ViewImportValidationError;
import as.ViewImportValidationErrorList;
import as.ViewImportValidationException;

import ds.DataServer;
import ds.DataServerException;
import ds.DataSourceDescriptor;
import ds.FieldDescriptor;
import ds.IRow;
import ds.IRowArray;
import ds.JSONUtil;
import ds.Job;
import ds.Query;
import ds.QueryException;
import ds.Row;
import ds.RowSet;
import ds.StringHashMap;
import ds.StringSet;
import ds.StringUtil;
import ds.TableDescriptor;
import ds.TableNotFoundException;
import ds.TableUtil;

import java.text.MessageFormat;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Imports an application, with its views, dashboards, jobs, publishing options and files,
 * from an exported XML document.
 */
public class AppImport extends Import implements IXSConstants {
    /**
     * Thrown through AppException when an exported data source name has no entry in the data
     * source name map.
     */
    private static final String ERROR_BAD_DATA_SOURCE = "There is a problem with the XML file being imported. The data source specified for one of the app views does not match any of the app data sources";
    /**
     * Name and instance come from the setters; a new app gets this name, and a re-import uses both
     * to find the existing app.
     */
    private String fImportedAppName;
    private String fImportedAppInstance;
    /**
     * JSON objects that must carry data_source_name, data_source and selectedDataSource; this must
     * be set before importData, because getDataSourceMap dereferences it first thing.
     */
    private JSONArray fImportedAppDataSources;
    /**
     * Exported unique id to new unique id, for the app row, views, dashboards, jobs and files;
     * later steps look up references through it.
     */
    private StringHashMap fAppReferenceMap;
    /**
     * actual_table_name values of every exported track trend task, which are the trend tables the
     * import itself will create.
     */
    private StringSet fTrendTables;
    /**
     * Exported trend table name to the table name created or found on this server; filled only as
     * trend jobs are imported.
     */
    private StringHashMap fTrendTableMap;
    /**
     * Exported data source name to the name of the data source chosen for it on this server.
     */
    private StringHashMap fDataSourceNameMap;
    /**
     * Exported data source id to the chosen data source id.
     */
    private StringHashMap fDataSourceIdMap;
    /**
     * Starts as the row read from the XML; after importApp it is either the newly inserted app or,
     * on re-import, the existing app.
     */
    private Row fAppRow;
    /**
     * Copy of the app row as exported, taken before insert changes its unique id; keeps the
     * exported app id.
     */
    private Row fSaveAppRowBeforeImport;
    /**
     * Used only to compute this server's servlet address for imported scheduled tasks.
     */
    private HttpServletRequest fRequest;
    private boolean fReImport;
    /**
     * The five skip sets and fSkippedViewMap are created only on re-import and stay null
     * otherwise; every read of them is guarded by fReImport.
     */
    private StringSet fViewIdsToSkip;
    private StringSet fDashboardIdsToSkip;
    private StringSet fViewLabelsToSkip;
    private StringSet fDashboardLabelsToSkip;
    private StringSet fTrendInputViewLabelsToSkip;
    /**
     * import_source_id of an existing view to that view's unique id on this server.
     */
    private StringHashMap fSkippedViewMap;
    private ViewImportValidationErrorList fErrorList;
    /**
     * When non-null, applied to the schedule of every imported job.
     */
    private String fTimeZone;

    /**
     * Only the maps and the error list are created here; the skip sets wait for importData on
     * re-import.
     */
    public AppImport(HttpServletRequest request, Document doc) {
        super(doc);
        fRequest = request;
        fAppReferenceMap = new StringHashMap();
        fTrendTables = new StringSet();
        fTrendTableMap = new StringHashMap();
        fDataSourceNameMap = new StringHashMap();
        fDataSourceIdMap = new StringHashMap();
        fErrorList = new ViewImportValidationErrorList();
    }

    @Override
    public void importData() throws DataServerException {
        // Order matters: trend tables must be known before validation, the app row before the skip
        // sets, trend jobs before views (views read fTrendTableMap), and views and dashboards
        // before publishing options and scheduled jobs, which look them up in fAppReferenceMap.
        try {
            getListOfTrendTables();
            getDataSourceMap();
            importApp();
            if (fReImport) {
                makeListOfViewsToSkip();
                makeListOfDashboardsToSkip();                
            }
            importTrackTrendJobs();
            importAppViews();
            importAppDashboards();
            importAppPublishingOptions();
            importScheduledJobs("as_view_scheduled_task");
            importScheduledJobs("as_dashboard_scheduled_task");
            importXMLFiles();
            insertErrorList();
            refreshApp();
        } catch (JSONException e) {
            throw new DataServerException(e);
        }
    }

    //  set of trend tables associated with this app
    private void getListOfTrendTables() throws DataServerException {
        // getElementsByTagName searches the whole document, so tasks nested at any depth are
        // found.
        NodeList list = fDoc.getElementsByTagName("as_view_track_trend_task");
        for (int i = 0; i < list.getLength(); ++i) {
            checkForTrendTable(list.item(i));
        }
    }

    private void checkForTrendTable(Node taskNode) throws DataServerException {
        // The task node is read into a system-table row only to pull its actual_table_name.
        Row row = new Row(DataServer.getSystemTableDescriptor("as_view_track_trend_task"));
        row.fromDOM(taskNode);
        fTrendTables.add(row.getValue("actual_table_name"));
    }

    // maps for data source id conversion
    private void getDataSourceMap() throws JSONException, DataServerException {
        // Example: an entry with data_source_name "sales", data_source "17" and selectedDataSource
        // "42", whose descriptor name is "sales_prod", adds sales to sales_prod in the name map
        // and 17 to 42 in the id map.
        for (int i = 0; i < fImportedAppDataSources.length(); ++i) {
            JSONObject appDataSource = fImportedAppDataSources.getJSONObject(i);
            String oldDataSourceName = appDataSource.getString("data_source_name");
            String oldDataSourceId = appDataSource.getString("data_source");
            String newDataSourceId = appDataSource.getString("selectedDataSource");
            DataSourceDescriptor dsd = new DataSourceDescriptor(newDataSourceId);
            String newDataSourceName = dsd.getName();
            fDataSourceNameMap.put(oldDataSourceName, newDataSourceName);
            fDataSourceIdMap.put(oldDataSourceId, newDataSourceId);
        }
    }

    // validates that the tables and fields used by a view exist in the target data sources;
    // validation errors are collected in the error list
    private void validateViewImport(ViewImport imp) throws DataServerException, JSONException {
        // Mashup views read several tables and validate themselves given the data source map;
        // other views read one table, which is checked here.
        if (imp instanceof AbstractMashupViewImport) {
            validateAbstractMashupView((AbstractMashupViewImport) imp);
        } else {
            validateView(imp);
        }
    }

    private void validateAbstractMashupView(AbstractMashupViewImport imp) throws DataServerException {
        // Tables listed in fTrendTables under "explore" are exempt because the trend jobs create
        // them during this import.
        imp.setSkipBadListFieldsForNonListView(true);
        imp.setDataSourceMap(fDataSourceNameMap);
        imp.setSkipValidationTableNames("explore", fTrendTables);
        try {
            imp.validate();
        } catch (ViewImportValidationException e) {
            // Errors are kept for insertErrorList and the exception is rethrown so the caller
            // skips the view.
            fErrorList.addAll(imp.getValidationErrors());
            throw e;
        }
    }

    private void validateView(ViewImport imp) throws DataServerException, JSONException {
        // check that the view's single table and data source are valid (exist)
        String tableName = imp.getTableName();
        // Throws AppException when the exported data source was not mapped, which aborts the whole
        // import rather than skipping the view.
        String dataSourceName = translateDataSourceName(imp.getDataSourceName());

        // "explore" tables created by track trend are treated specially.
        // They are new tables, so no need to validate.
        if (dataSourceName.equals("explore")) {
            if (fTrendTables.contains(tableName)) {
                return;                // table was created at import by import of its track_trend job
            }
        }
        TableDescriptor td = null;
        // Any failure to find the table becomes a recorded error plus a
        // ViewImportValidationException; in the MessageFormat pattern, '' produces one literal
        // apostrophe.
        try {
            td = DataServer.getTableDescriptorByDataSourceName(tableName, dataSourceName);
        } catch (Exception e) {            
            String viewLabel = imp.getViewRow().getValue("label");
            fErrorList.add(new ViewImportValidationError(viewLabel, dataSourceName, tableName));
            throw new ViewImportValidationException(MessageFormat.format("Can''t import view \"{0}\". The table \"{1}\" does not exist in data source \"{2}\"", viewLabel, tableName, dataSourceName), null);
        }
        // With the table known, the view's fields are validated against it.
        imp.setSkipBadListFieldsForNonListView(true);
        try {
            imp.validate(td);
        } catch (ViewImportValidationException e) {
            fErrorList.addAll(imp.getValidationErrors());
            throw e;
        }
    }

    /**
     * Every embedded view is checked even after a failure, so all errors are collected; returns
     * true only when none failed, and true for a dashboard without views.
     */
    private boolean validateDashboard(DashboardImport imp) throws DataServerException, JSONException {
        boolean errors = false;
        ArrayList<Element> list = imp.getViewNodes();
        for (Element viewElement : list) {
            // Each view element is turned into its own document so it can be validated like a
            // standalone view.
            Document doc = ViewImport.elementToDocument(viewElement, fExportDate);
            ViewImport viewImport = ViewImport.getViewImport(doc);
            try {
                validateViewImport(viewImport);
            } catch (ViewImportValidationException e) {
                errors = true;
            }
        }
        return !errors;
    }

    // Imports the track trend jobs. A job whose input view reads a trend table that
    // hasn't been created yet is deferred to a later pass; passes stop when no progress is made.
    private void importTrackTrendJobs() throws DataServerException, JSONException {
        // Example: job A's input view reads trend table T, which job B creates, and A comes first;
        // pass one imports B and defers A, and pass two imports A once T is in fTrendTableMap.
        ArrayList<JobImport> deferred;
        for (ArrayList<JobImport> jobList = getTrackTrendJobImports(); jobList.size() > 0; jobList = deferred) {
            deferred = new ArrayList<JobImport>();
            for (JobImport imp : jobList) {
                String taskType = imp.getJobTask();
                if (!taskType.equals("as.ViewTrackTrendScheduledTask")) {
                    continue;
                }
                ViewImport viewImport = imp.getViewImportForInputView();
                if (canImportTrackTrendInputView(viewImport)) {
                    try {
                        // Jobs whose input view fails validation are dropped, not deferred.
                        validateViewImport(viewImport);
                    } catch (ViewImportValidationException e) {
                        continue;
                    }
                    String trendTableName = imp.getTrendTableName();                
                    // On re-import, the input view already exists from an earlier import, so no
                    // job is created; the trend table name is instead mapped to the table the
                    // existing view's task uses.
                    if (fReImport && fViewIdsToSkip.contains(viewImport.getViewId())) {
                        addViewJobTableToTrendTableMap(viewImport.getViewId(), trendTableName);
                        continue;
                    }
                    if (fReImport && fTrendInputViewLabelsToSkip.contains(viewImport.getViewLabel())) {
                        continue;
                    }
                    String jobId = imp.getJobId();
                    // The maps let the job's input view point at the translated data sources and
                    // at trend tables created in earlier passes.
                    imp.setDoNotReuseId(isDoNotReuseId());
                    imp.setUser(DataServer.getUserDsId());
                    imp.setRecordSourceId(true);
                    imp.setDataSourceMap(fDataSourceNameMap);
                    imp.setDataSourceIdMap(fDataSourceIdMap);
                    imp.setTableNameMap("explore", fTrendTableMap);
                    imp.setSkipBadListFieldsForNonListView(true);
                    imp.importData();
                    fAppReferenceMap.putAll(imp.getReferenceMap());
                    // The new job id is found by looking up the exported id in the reference map
                    // the job import just filled.
                    String newJobId = fAppReferenceMap.get(jobId);
                    // If the job import created the table, its name is recorded; otherwise a
                    // unique table name is set on the task and the job is run once to create the
                    // table and report its actual name.
                    if (imp.hasTable()) {
                        fTrendTableMap.put(trendTableName, imp.getCreatedTable().getName());
                    } else {
                        setTrendTableName(newJobId, trendTableName);
                        String actualTableName = runTrackTrendJob(newJobId);
                        fTrendTableMap.put(trendTableName, actualTableName);
                    }
                    // The job row is read back after the import so the time zone and app link use
                    // the stored row.
                    IRow jobRow = Query.querySingleRow("ds_job", newJobId);
                    if (fTimeZone != null) {
                        Job.setJobScheduleTimeZone(jobRow, fTimeZone);
                    }
                    new App().addJobToApp(fAppRow, jobRow);
                    continue;
                }
                deferred.add(imp);
            }
            // A pass that deferred every job made no progress; the remaining jobs are never
            // imported.
            if (deferred.size() == jobList.size()) {
                break;
            }
        }
    }

    /**
     * The exported view id is replaced by the existing view's id, and that view's trend task
     * supplies the actual table; with no task row the map is left unchanged.
     */
    private void addViewJobTableToTrendTableMap(String viewId, String trendTableName) throws QueryException {
        viewId = fSkippedViewMap.get(viewId);
        Query query = new Query("as_view_track_trend_task");
        try {
            query.addCondition("view", viewId);
            query.query();
            if (query.next()) {
                fTrendTableMap.put(trendTableName, query.getValue("actual_table_name"));
            }
        } finally {
            query.close();
        }
    }
    
    /**
     * Only the first task row of the job is updated; its table_name becomes the name
     * TableUtil.uniqueTableName returns for the exported name.
     */
    private void setTrendTableName(String newJobId, String trendTableName) throws QueryException {
        Query query = new Query("as_view_track_trend_task");
        try {
            query.addCondition("job", newJobId);
            query.query();
            if (query.next()) {
                String tableName = TableUtil.uniqueTableName(trendTableName);
                query.setValue("table_name", tableName);
                query.update();
            }
        } finally {
            query.close();
        }
    }
    
    /**
     * Each app_xml_file element goes through a generic Import; only the ds_file rows it creates
     * are attached to the app.
     */
    private void importXMLFiles() throws DataServerException {
        NodeList list = fDoc.getElementsByTagName("app_xml_file");
        for (int i = 0; i < list.getLength(); ++i) {
            Document doc = ViewImport.elementToDocument((Element) list.item(i), fExportDate);
            Import imp = new Import(doc);
            imp.setDoNotReuseId(isDoNotReuseId());
            imp.importData();
            fAppReferenceMap.putAll(imp.getReferenceMap());
            IRowArray objectsCreated = imp.getObjectsCreated();
            for (IRow obj : objectsCreated) {
                if (obj.getTableDescriptor().getName().equals("ds_file")) {
                    App app = new App();
                    // On re-import the app's file with the same name is deleted before the new one
                    // is added.
                    if (fReImport) {
                        app.deleteFileByName(fAppRow, obj.getValue("name"));
                    }
                    app.addFile(fAppRow, obj);
                }
            }
        }        
    }
    
    /**
     * Called once per task table; the flags below limit each call to the matching job type.
     */
    private void importScheduledJobs(String taskTableName) throws DataServerException, JSONException {
        NodeList list = fDoc.getElementsByTagName("app_job_job");
        for (int i = 0; i < list.getLength(); ++i) {
            Document doc = ViewImport.elementToDocument((Element) list.item(i), fExportDate);
            JobImport imp = new JobImport(doc);
            String taskType = imp.getJobTask();
            boolean view = taskTableName.equals("as_view_scheduled_task");
            boolean dashboard = taskTableName.equals("as_dashboard_scheduled_task");
            // Example: for "as_view_scheduled_task", view is true and dashboard false, so a job
            // whose task is as.DashboardScheduledTask fails the first clause and is skipped.
            if ((!view || taskType.equals("as.ViewScheduledTask")) && (!dashboard || taskType.equals("as.DashboardScheduledTask"))) {
                ViewImport viewImport = view ? imp.getViewImportForInputView() : null;
                DashboardImport dashboardImport = dashboard ? imp.getDashboardImport() : null;
                // On re-import, jobs whose input view or dashboard exists already, by import
                // source id or label, are not imported again.
                if (fReImport) {
                    if (taskTableName.equals("as_view_scheduled_task")) {
                        if (fViewIdsToSkip.contains(viewImport.getViewId()) || fViewLabelsToSkip.contains(viewImport.getViewLabel())) {
                            continue;
                        }
                    }
                    else if (taskTableName.equals("as_dashboard_scheduled_task")) {
                        if (fDashboardIdsToSkip.contains(dashboardImport.getDashboardId()) || fDashboardLabelsToSkip.contains(dashboardImport.getDashboardLabel())) {
                            continue;
                        }
                    }
                }
                String oldInputObjectId = view ? viewImport.getViewId() : dashboardImport.getDashboardId();
                // If the job's input was imported earlier in this run, the job import is given the
                // new id through setSkipScheduledJobInput.
                boolean inputObjectAlreadyImported = fAppReferenceMap.containsKey(oldInputObjectId);
                String jobId = imp.getJobId();
                imp.setDoNotReuseId(isDoNotReuseId());
                imp.setUser(DataServer.getUserDsId());
                imp.setRecordSourceId(true);
                imp.setDataSourceMap(fDataSourceNameMap);
                imp.setDataSourceIdMap(fDataSourceIdMap);
                imp.setTableNameMap("explore", fTrendTableMap);
                imp.setSkipBadListFieldsForNonListView(true);
                if (inputObjectAlreadyImported) {
                    imp.setSkipScheduledJobInput(oldInputObjectId, fAppReferenceMap.get(oldInputObjectId));
                }
                imp.importData();
                fAppReferenceMap.putAll(imp.getReferenceMap());
                String newJobId = fAppReferenceMap.get(jobId);                    
                IRow jobRow = Query.querySingleRow("ds_job", newJobId);
                // Must run after the job row exists, since it queries task rows by the new job id.
                fixImportedScheduledTask(jobRow, taskTableName);
                if (fTimeZone != null) {
                    Job.setJobScheduleTimeZone(jobRow, fTimeZone);
                }
                new App().addJobToApp(fAppRow, jobRow);
            }
        }
    }

    // the exported task holds the exporting server's address; point it at this server
    private void fixImportedScheduledTask(IRow jobRow, String taskTableName) throws QueryException {
        // Every task row of the job is updated, but only a non-empty servlet_address is replaced.
        Query query = new Query(taskTableName);
        try {
            query.addCondition("job", jobRow.getUniqueId());
            query.query();
            while (query.next()) {
                String addr = query.getValue("servlet_address");
                if (!StringUtil.empty(addr)) {
                    query.setValue("servlet_address", StringUtil.servletAddress(fRequest));
                }                
                query.update();
            }
        } finally {
            query.close();
        }
    }
    
    /**
     * Collects only track trend jobs, in document order, each parsed from its own document.
     */
    private ArrayList<JobImport> getTrackTrendJobImports() throws DataServerException {
        ArrayList<JobImport> jobList = new ArrayList<JobImport>();
        NodeList list = fDoc.getElementsByTagName("app_job_job");
        for (int i = 0; i < list.getLength(); ++i) {
            Document doc = ViewImport.elementToDocument((Element) list.item(i), fExportDate);
            JobImport imp = new JobImport(doc);
            String taskType = imp.getJobTask();
            if (taskType.equals("as.ViewTrackTrendScheduledTask")) {
                jobList.add(imp);
            }
        }        
        return jobList;
    }
    
    /**
     * create_table_only is attached as meta data before running the job immediately; the actual
     * table name is then read from the job's task row, or null if no task row exists.
     */
    private String runTrackTrendJob(String newJobId) throws DataServerException {
        IRow iJobRow = Query.querySingleRow("ds_job", newJobId);
        Row jobRow = Row.rowFromIRow(iJobRow);
        jobRow.putAttachedMetaData("create_table_only", "true");
        Job.runNow(jobRow);
        Query query = new Query("as_view_track_trend_task");
        try {
            query.addCondition("job", newJobId);
            query.query();
            if (!query.next()) {
                return null;
            }
            return query.getValue("actual_table_name");
        } finally {
            query.close();
        }
    }
    
    /**
     * False when any table the view reads is a trend table not yet created by this import;
     * getTableInfo entries are CSV pairs of table name and data source name.
     */
    private boolean canImportTrackTrendInputView(ViewImport imp) throws QueryException, DataServerException, JSONException {
        if (imp instanceof AbstractMashupViewImport) {
            AbstractMashupViewImport mImp = (AbstractMashupViewImport) imp;
            mImp.setDataSourceMap(fDataSourceNameMap);
            StringSet tableInfo = mImp.getTableInfo();
            for (String tInfo : tableInfo) {
                String[] pair = StringUtil.splitCSV(tInfo);
                String tableName = pair[0];
                String dataSourceName = pair[1];
                if (unavailable(tableName, dataSourceName)) {
                    return false;
                }
            }
        } else {
            String tableName = imp.getTableName();
            // Throws AppException if the view's data source has no mapping.
            String dataSourceName = translateDataSourceName(imp.getDataSourceName());
            if (unavailable(tableName, dataSourceName)) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Example: table T in "explore" that appears in fTrendTables but not yet in fTrendTableMap is
     * unavailable; any table in another data source is always available.
     */
    private boolean unavailable(String tableName, String dataSourceName) {
        return dataSourceName.equals("explore") && fTrendTables.contains(tableName) && fTrendTableMap.get(tableName) == null;        
    }
    
    // Import the Application Row
    private void importApp() throws DataServerException {
        // The copy is taken before insertNewRow so the exported unique id survives the insert.
        fAppRow = getAppRow();
        fSaveAppRowBeforeImport = fAppRow.makeCopy();
        if (fReImport) {
            // On re-import no app row is inserted; the existing app is found by name and instance,
            // and the exported app id maps to it.
            fAppRow = new App().findApp(fImportedAppName, fImportedAppInstance);
            fAppReferenceMap.put(fSaveAppRowBeforeImport.getUniqueId(), fAppRow.getUniqueId());
            return;
        }
        fAppRow.setValue("name", fImportedAppName);
        fAppRow.setValue("label", fImportedAppName);
        // An empty instance is stored as null.
        fAppRow.setValue("instance", StringUtil.emptyToNull(fImportedAppInstance));
        fAppRow.setUserValue();
        fAppRow.setValue("purpose", "user");
        // Roles from the exporting server are cleared rather than copied.
        fAppRow.setValue("read_roles", null);
        fAppRow.setValue("write_roles", null);
        insertNewRow(fAppRow);
    }
    
    // imports the views of the app; views whose table is missing are skipped
    private void importAppViews() throws DataServerException, JSONException {
        // A TableNotFoundException skips only the view that raised it; the loop carries on.
        NodeList list = fDoc.getElementsByTagName("app_view_view");
        for (int i = 0; i < list.getLength(); ++i) {
            try {
                importAppView((Element) list.item(i));
            } catch (TableNotFoundException e) {
                // skip this view
            }
        }
    }
    
    /**
     * Validation failures return quietly because their errors are already in fErrorList.
     */
    private void importAppView(Element appViewElement) throws DataServerException, JSONException {
        Document doc = ViewImport.elementToDocument(appViewElement, fExportDate);
        ViewImport imp = ViewImport.getViewImport(doc);
        try {
            validateViewImport(imp);
        } catch (ViewImportValidationException e) {
            return;
        }        
        // The exported id is taken before importData so the new id can be found in the reference
        // map afterwards.
        String viewId = imp.getViewId();
        if (fReImport) {
            if (fViewLabelsToSkip.contains(imp.getViewLabel())) {
                return;
            }
        }
        imp.setDoNotReuseId(isDoNotReuseId());
        imp.setUser(DataServer.getUserDsId());
        imp.setRecordSourceId(true);
        // Mashup views translate their own data sources and trend table names from the maps.
        if (imp instanceof AbstractMashupViewImport) {
            ((AbstractMashupViewImport) imp).setDataSourceMap(fDataSourceNameMap);
            ((AbstractMashupViewImport) imp).setTableNameMap("explore", fTrendTableMap);
        } else {
            // trend tables may have been given new names when their track trend jobs were imported
            String tableName = imp.getTableName();
            String dataSourceName = translateDataSourceName(imp.getDataSourceName());
            if (dataSourceName.equals("explore")) {
                // A trend table is replaced by the name it was given here; other explore tables
                // keep their names.
                tableName = translateTableName(tableName);
            }        
            TableDescriptor td = DataServer.getTableDescriptorByDataSourceName(tableName, dataSourceName);
            imp.setTable(td);
        }
        imp.setSkipBadListFieldsForNonListView(true);
        imp.importData();
        fAppReferenceMap.putAll(imp.getReferenceMap());
        String newViewId = fAppReferenceMap.get(viewId);
        View view = new ViewFactory().getViewById(newViewId);
        App app = new App();
        // removeViewOrDashboardTags receives the exported app row, before the view is added to the
        // app.
        app.removeViewOrDashboardTags(fSaveAppRowBeforeImport, view.getViewRow());
        app.addViewToApp(fAppRow, view.getViewRow());
    }

    // imports the dashboards of the app; dashboards whose table is missing are skipped
    private void importAppDashboards() throws DataServerException, JSONException {
        NodeList list = fDoc.getElementsByTagName("app_dashboard_dashboard");
        for (int i = 0; i < list.getLength(); ++i) {
            try {
                importAppDashboard((Element) list.item(i));
            } catch (TableNotFoundException e) {
                // just skip
            }
        }
    }
    
    /**
     * A dashboard is skipped entirely if any of its views fails validation.
     */
    private void importAppDashboard(Element appDashboardElement) throws DataServerException, JSONException {
        Document doc = ViewImport.elementToDocument(appDashboardElement, fExportDate);
        DashboardImport imp = new DashboardImport(doc);
        if (!validateDashboard(imp)) {
            return;
        }        
        String dashboardId = imp.getDashboardId();
        if (fReImport) {
            if (fDashboardLabelsToSkip.contains(imp.getDashboardLabel())) {
                return;
            }
        }
        imp.setDoNotReuseId(isDoNotReuseId());
        imp.setDataSourceMap(fDataSourceNameMap);
        imp.setTableNameMap("explore", fTrendTableMap);
        // Views already imported by importAppViews are passed through the reference map so the
        // dashboard import can skip them.
        imp.skipAlreadyImportedViews(fAppReferenceMap);
        imp.importData();
        fAppReferenceMap.putAll(imp.getReferenceMap());
        String newDashboardId = fAppReferenceMap.get(dashboardId);
        IRow dashboardRow = Query.querySingleRow("as_dashboard", newDashboardId);
        App app = new App();
        app.removeViewOrDashboardTags(fSaveAppRowBeforeImport, dashboardRow);
        app.addDashboardToApp(fAppRow, dashboardRow);
    }

    // importAppPublishingOptions publishing options for views and dashboards
    private void importAppPublishingOptions() throws DataServerException {
        // Each publishing option row belongs to a view or, when view is empty, to a dashboard.
        NodeList list = fDoc.getElementsByTagName("xs_view_publishing_options");
        for (int i = 0; i < list.getLength(); ++i) {
            importAppPublishingOptions(list.item(i));
        }
    }

    private void importAppPublishingOptions(Node node) throws DataServerException {
        Row row = new Row(DataServer.getSystemTableDescriptor("xs_view_publishing_options"));
        row.fromDOM(node);
        boolean isAView = row.getValue("view") != null;
        // On re-import, options of views or dashboards whose labels already exist in the app are
        // not inserted again.
        if (fReImport) {
            if (isAView) {
                String label = row.getValue("view.label");
                if (fViewLabelsToSkip.contains(label)) {
                    return;
                }
            } else {
                String label = row.getValue("dashboard.label");
                if (fDashboardLabelsToSkip.contains(label)) {
                    return;
                }
            }
        }
        
        // The app, view or dashboard and data source references are rewritten from exported ids to
        // new ids through the maps.
        row.setValue("app", fAppRow.getUniqueId());
        if (isAView) {
            row.setValue("view", fAppReferenceMap.get(row.getValue("view")));
        } else {
            row.setValue("dashboard", fAppReferenceMap.get(row.getValue("dashboard")));
        }
        row.setValue("publish_content_block_data_source", fDataSourceIdMap.get(row.getValue("publish_content_block_data_source")));
        insertNewRow(row);
    }

    /**
     * Throws AppException when the exported name has no mapping.
     */
    private String translateDataSourceName(String dataSourceName) throws DataServerException, JSONException {
        String value = fDataSourceNameMap.get(dataSourceName);
        if (value == null) {
            throw new AppException(ERROR_BAD_DATA_SOURCE, null);
        }
        return value;
    }

    /**
     * Names not created as trend tables here fall back to the given name.
     */
    private String translateTableName(String tableName) {
        String value = fTrendTableMap.get(tableName);
        if (value == null) {
            return tableName;
        }
        return value;
    }

    
    ////////////////////////////////////////////////////////////////////////////////////
    //                         XML document manipulation
    ///////////////////////////////////////////////////////////////////////////////////////
    //
    //
    // getAppDataSources and getApp return the app data sources and the app row of the imported XML document as JSON
    public JSONArray getAppDataSources() throws DataServerException, JSONException {
        // A data_source_name field is added to a copy of the descriptor so that value from the XML
        // is kept in the JSON; getDataSourceMap reads that key later.
        NodeList list = fDoc.getElementsByTagName("xs_app_data_source");
        TableDescriptor td = DataServer.getSystemTableDescriptor("xs_app_data_source").copyWithFields();
        FieldDescriptor dataSourceName = new FieldDescriptor();
        dataSourceName.setName("data_source_name");
        td.addField(dataSourceName);
        RowSet rows = new RowSet(td);
        rows.fromDOM(list);
        return JSONUtil.rowsetToJSONArray(rows, false);
    }

    public JSONObject getApp() throws DataServerException, JSONException {
        Row row = getAppRow();
        return JSONUtil.rowToJSON(row, true);
    }

    /**
     * Exactly one xs_app element is required; zero or several raise AppException.
     */
    private Row getAppRow() throws DataServerException {
        NodeList list = fDoc.getElementsByTagName("xs_app");
        if (list.getLength() != 1) {
            throw new AppException("Bad application XML file. Expecting a single app", null);
        }
        Node appNode = list.item(0);
        Row row = new Row(DataServer.getSystemTableDescriptor("xs_app"));
        row.fromDOM(appNode);
        return row;
    }
    
    /**
     * Inserting assigns a new unique id, and the old-to-new pair goes into the reference map.
     */
    private void insertNewRow(Row row) throws QueryException {
        String oldId = row.getUniqueId();
        row.insert();
        String newId = row.getUniqueId();
        fAppReferenceMap.put(oldId, newId);
    }
    
    /**
     * Built from the existing app's views: import_source_id holds the exported id recorded by an
     * earlier import, and trend input views go to their own label set so they block only the
     * re-import of trend jobs.
     */
    private void makeListOfViewsToSkip() throws QueryException {
        fViewIdsToSkip = new StringSet();
        fViewLabelsToSkip = new StringSet();
        fTrendInputViewLabelsToSkip = new StringSet();
        fSkippedViewMap = new StringHashMap();
        ArrayList<View> list = new App().getAppViews(fAppRow, true, false);        
        for (View view: list) {
            IRow viewRow = view.getViewRow();
            String importSourceId = viewRow.getValue("import_source_id");
            String label = viewRow.getValue("label");
            if (!StringUtil.empty(importSourceId)) {
                fViewIdsToSkip.add(importSourceId);
                fSkippedViewMap.put(importSourceId, viewRow.getUniqueId());
            }
            // need to check that inputs to trend jobs are not reimported
            if (viewRow.getValue("purpose").equals("trend_input_view")) {
                fTrendInputViewLabelsToSkip.add(label);
            } else {
                fViewLabelsToSkip.add(label);
            }
        }
    }
    
    /**
     * Every existing dashboard's label is added; its import source id only when non-empty.
     */
    private void makeListOfDashboardsToSkip() throws QueryException {
        fDashboardIdsToSkip = new StringSet();
        fDashboardLabelsToSkip = new StringSet();
        ArrayList<Dashboard> list = new App().getAppDashboards(fAppRow, true);        
        for (Dashboard dashboard: list) {
            IRow dashboardRow = dashboard.getDashboardRow();
            String importSourceId = dashboardRow.getValue("import_source_id");
            String label = dashboardRow.getValue("label");
            if (!StringUtil.empty(importSourceId)) {
                fDashboardIdsToSkip.add(importSourceId);
            }
            fDashboardLabelsToSkip.add(label);
        }
    }
    
    /**
     * Earlier errors for this app are deleted first, so the table holds only this run's errors;
     * one row object is cleared and reused for each insert.
     */
    private void insertErrorList() throws DataServerException {
        clearErrorList();
        Row row = new Row(DataServer.getSystemTableDescriptor("xs_app_import_error"));
        for (ViewImportValidationError error : fErrorList) {
            row.clear();
            row.setValue("app", fAppRow.getUniqueId());
            row.setValue("view_label", error.getViewLabel());
            row.setValue("input_view_label", error.getInputViewLabel());
            row.setValue("type", error.getType());
            row.setValue("data_source_name", error.getDataSourceName());
            row.setValue("table_name", error.getTableName());
            row.setValue("field_name", error.getFieldName());
            row.setValue("field_type", error.getFieldType());
            row.insert();
        }        
    }
    
    private void clearErrorList() throws QueryException {
        Query query = new Query("xs_app_import_error");
        query.addCondition("app", fAppRow.getUniqueId());
        query.deleteAll();
    }
    
    ///////////////////////////////////////////////////////////////////////////////////
    //            Application import setters, getters and processing
    
    public void setImportedAppDataSources(JSONArray importedAppDataSources) {
        fImportedAppDataSources = importedAppDataSources;
    }
    
    private void refreshApp() throws DataServerException {
        new App().refresh(fAppRow);
    }
    
    /**
     * True when any validation error was collected, including errors from dashboards' embedded
     * views.
     */
    public boolean anyErrors() {
        return fErrorList.size() > 0;
    }
    
    public JSONArray getImportedAppDataSources() {
        return fImportedAppDataSources;
    }
    
    public void setImportedAppInstance(String importedAppInstance) {
        fImportedAppInstance = importedAppInstance;
    }
    
    public String getImportedAppInstance() {
        return fImportedAppInstance;
    }

    public void setImportedAppName(String importedAppName) {
        fImportedAppName = importedAppName;
    }
    
    public String getImportedAppName() {
        return fImportedAppName;
    }
    
    public void setReImport(boolean reImport) {
        fReImport = reImport;
    }
    
    public boolean isReImport() {
        return fReImport;
    }

    public String getTimeZone() {
        return fTimeZone;
    }
    
    public void setTimeZone(String timeZone) {
        fTimeZone = timeZone;
    }
}
