package as;

import ds.DOMUtil;
import ds.DataServer;
import ds.DataServerException;
import ds.IRow;
import ds.Job;
import ds.QueryException;
import ds.Row;
import ds.StringHashMap;
import ds.TableDescriptor;
import ds.TableUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Utility to import a job from an XML structure that was, in most cases,
 * previously exported by the JobExport class.
 **/

public class JobImport extends ObjectWithViewsImport
    {

    /**
     * Raised by the node lookups below. They demand exactly one job, one schedule and, in
     * getTaskNode, one trend task element, and at most one table element.
     */
    private static final String ERROR_MISSING_TASK = "Error. Missing task element in the file being imported";
    private static final String ERROR_MISSING_JOB = "Error. Missing job element in the file being imported";
    private static final String ERROR_MISSING_SCHEDULE = "Error. Missing schedule element in the file being imported";
    private static final String ERROR_MULTIPLE_TASKS = "Error. Multiple task elements in the file being imported";
    private static final String ERROR_MULTIPLE_JOBS = "Error. Multiple job elements in the file being imported";
    private static final String ERROR_MULTIPLE_SCHEDULES = "Error. Multiple schedule elements in the file being imported";
    private static final String ERROR_MULTIPLE_TABLES = "Error. Multiple table elements in the file being imported";

    private String fUser;

    /**
     * Kept apart from fUser so that an explicitly set null user still overrides the owner given in
     * the file.
     */
    private boolean fUserWasExplicitlySet;

    /**
     * Should we write the original source ID back to
     * the field?
     **/

    private boolean fRecordSourceId;

    /**
     * Correlation of data source IDs in the import file and
     * their replacement in the current server
     **/
    private StringHashMap fDataSourceIdMap;

    /**
     * The row inserted for the imported job
     **/
    private IRow fJobRow;

    private boolean fSkipBadListFieldsForNonListView;

    /**
     * The table created during the import
     **/

    private TableDescriptor fCreatedTable;

    /**
     * If true, do not recreate the dashboard(s) and views that are used as
     * input to the job
     **/

    private boolean fSkipScheduledJobInput;

    public JobImport(Document pDoc)
        {
        super(pDoc);
        }

    /**
     * Import job
     **/

    @Override
    public void importData() throws DataServerException
        {
        // Order matters. The job looks up its schedule's new id, and the task rows look up the
        // job, view and dashboard ids in the reference map, so those must be imported or mapped
        // first.
        importSchedule();
        importJob();
        // When skipped, the ids mapped through setSkipScheduledJobInput stand in for the input
        // dashboard and view.
        if (!fSkipScheduledJobInput)
            {
           importInputDashboard();
           importInputView();
            }
        importTrackTrendTask();
        importScheduledTask();
        // Runs last, after every task row exists. next_execution was cleared in importJob and is
        // recomputed from fJobRow after this.
        importDashboardTask();

        // Calculate next execution date/time:
        new Job().calcNextExecution(fJobRow);
        }

    /**
     * Instead of creating/importing the dashboard(s) and views that are used as
     * input to the job, simply map the old id to the "new" id.
     *
     * @param pOldId - Id of the dashboard or view
     * @param pNewId - The Id the old one is mapped to
     **/

    public void setSkipScheduledJobInput(String pOldId, String pNewId)
        {
        // Each call adds one mapping, so a job with both an input dashboard and an input view
        // needs one call per id. Any call turns off both input imports.
        getReferenceMap().put(pOldId, pNewId);
        fSkipScheduledJobInput = true;
        }

    /**
     * Establish the schedule found in the DOM
     *
     * @throws DataServerException
     **/

    private void importSchedule() throws DataServerException
        {
        // Find ds_schedule node
        Node node = getScheduleRowNode();

        // Create only one row
        Row row = new Row(DataServer.getSystemTableDescriptor("ds_schedule"));

        row.fromDOM(node);
        insertNewRow(row);
        }

    private void importJob() throws DataServerException
        {
        // Find ds_job node
        Node node = getJobNode();

        // Create only one row
        Row row = new Row(DataServer.getSystemTableDescriptor("ds_job"));

        row.fromDOM(node);

        // Change ownership if necessary:
        if (isUserExplicitlySet())
            row.setValue("user", getUser());

        // The schedule was imported first, so its new id is already in the reference map.
        row.setValue("schedule", getReferenceMap().get(row.getValue("schedule")));

        // Run history and error state are cleared so that the imported job starts fresh.
        row.setValue("last_execution", null);
        row.setValue("next_execution", null);
        row.setValue("error", null);
        row.setValue("error_count", null);

        insertNewRow(row);

        // Kept for importInputView, which reads the job's task, and for the next-execution
        // calculation at the end of importData.
        fJobRow = row;
        }

    /**
     * Import the dashboard that was used as input to the job, if one exists
     *
     * @throws DataServerException
     **/
    private void importInputDashboard() throws DataServerException
        {
            final DashboardImport imp = getDashboardImport();
            if (imp == null) // Not necessarily an error
                return;

            // The child import follows this import's id policy and data source mapping. Its
            // reference map is merged back so that the dashboard task row can translate the
            // dashboard id.
            imp.setDoNotReuseId(isDoNotReuseId());

            if (getTableNameMap() != null)
                imp.setTableNameMap(getTableNameMap());
            imp.setDataSourceMap(getDataSourceMap());

            imp.importData();
            getReferenceMap().putAll(imp.getReferenceMap());
        }

    /**
     * Get the dash import of the dash used as input from the XML
     *
     * @return An import object suitable to import the dashboard, or null if
     * no dashboard was included in this file
     *
     * @throws DataServerException
     **/

    public DashboardImport getDashboardImport() throws DataServerException
        {
        final NodeList list = fDoc.getElementsByTagName(JobExport.JOB_TASK_INPUT_DASHBOARD_TAG);
        if (list.getLength() == 0)
            return null; // not found

        // Only the first input dashboard element is used. Its subtree becomes a standalone
        // document carrying this file's export date.
        final Document doc = ViewImport.elementToDocument(
            (Element) list.item(0), fExportDate);
        return new DashboardImport(doc);
        }

    /**
     * Import the view that was used as input to the job, if one exists
     *
     * @throws DataServerException
     **/
    private void importInputView() throws DataServerException
        {
        ViewImport imp = getViewImportForInputView();
        if (imp == null) // Not necessarily an error
            return;

        imp.setDoNotReuseId(isDoNotReuseId());

        // The input view is always imported unpublished.
        imp.setPublished("false");
        if (isUserExplicitlySet())
            imp.setUser(getUser());

        imp.setRecordSourceId(isRecordSourceId());

        // Requires importJob to have run and the job row to have a "task" value.
        if (fJobRow.getValue("task").equals("as.ViewTrackTrendScheduledTask"))
            {
            // Distinguish trend task input view (for diagnostics):
            imp.setPurpose("trend_input_view");
            }
        else
            imp.setPurpose("user_view");

        // A mashup view resolves its tables through the name and data source maps. A single-table
        // view is bound to its target table here instead.
        if (imp instanceof AbstractMashupViewImport)
            {
            if (getTableNameMap() != null)
                {
                ((AbstractMashupViewImport) imp).setTableNameMap(getTableNameMap());
                }
            ((AbstractMashupViewImport) imp).setDataSourceMap(getDataSourceMap());
            }
        else
            {
            // Handle a name change caused by data source name collision:
            final String tableName = imp.getTableName();
            // The data source name is translated first because the table name translation is keyed
            // by it.
            final String dataSourceName = translateDataSourceName(imp.getDataSourceName());
            final String dataSourceTableName = translateTableName(dataSourceName, tableName);

            final TableDescriptor td = DataServer.getTableDescriptorByDataSourceName(dataSourceTableName, dataSourceName);
            imp.setTable(td);
            }

        imp.setSkipBadListFieldsForNonListView(isSkipBadListFieldsForNonListView());

        imp.importData();
        // Merged back so that the view task rows can translate the view id.
        getReferenceMap().putAll(imp.getReferenceMap());
        }

    /**
     * Get the view import of the view used as input from the XML
     *
     * @return An import object suitable to import the view, or null if no view
     * was included in this file
     *
     * @throws DataServerException
     **/

    public ViewImport getViewImportForInputView() throws DataServerException
        {
        final NodeList list = fDoc.getElementsByTagName(JobExport.JOB_TASK_INPUT_VIEW_TAG);
        if (list.getLength() == 0)
            return null; // not found

        final Document doc = ViewImport.elementToDocument(
            (Element) list.item(0), fExportDate);
        return ViewImport.getViewImport(doc);
        }

    /**
     * Import global parameters for a track trend task
     *
     * @throws DataServerException
     **/

    private void importTrackTrendTask() throws DataServerException
        {
        // Find as_view_track_trend_task node
        NodeList list = fDoc.getElementsByTagName("as_view_track_trend_task");

        for (int i = 0; i < list.getLength(); i++)
            {
            Row row = new Row(DataServer.getSystemTableDescriptor("as_view_track_trend_task"));

            row.fromDOM(list.item(i));

            // Set new job ID in the reference map:
            row.setValue("job", getReferenceMap().get(row.getValue("job")));
            // The job and view ids are replaced through the reference map filled by the earlier
            // steps.
            row.setValue("view", getReferenceMap().get(row.getValue("view")));
            
            // NULL the "ACTUAL_TABLE_NAME" field because we try to regenerate
            // an actual table name using the table import:
            row.setValue("actual_table_name", null);
            
            // Create the trend table from the exported table node, if present
            if (hasTable())
                {
                // The Trend task has a table export node
                Document tableDocument = ViewImport.elementToDocument(
                    (Element) getTableNode(), fExportDate);
                // The trend table is created under a name unique in the database, and both
                // table_name and actual_table_name take that name. Every trend task row re-imports
                // the single table element, so fCreatedTable holds the last table created.
                TableImport tableImport = new TableImport(tableDocument);
                tableImport.setDoNotReuseId(isDoNotReuseId());
                tableImport.setCreateTable(true);
                tableImport.setMakeTableNameUniqueInDatabase(true);
                tableImport.importData();
                // Set actual table name:
                fCreatedTable = tableImport.getTable();
                row.setValue("table_name", fCreatedTable.getName());
                row.setValue("actual_table_name",fCreatedTable.getName());
                }
            else
                {
                // Make table name unique:
                String tableName = row.getValue("table_name");
                // Without a table element only the name is made unique, and actual_table_name
                // stays empty.
                tableName = TableUtil.uniqueTableName(tableName);
                row.setValue("table_name", tableName);
                }

            insertNewRow(row);
            }
        }

    /**
     * Import global parameters for a scheduled view task
     *
     * @throws DataServerException
     **/

    private void importScheduledTask() throws DataServerException
        {
        // Find as_view_scheduled_task node
        NodeList list = fDoc.getElementsByTagName("as_view_scheduled_task");

        for (int i = 0; i < list.getLength(); i++)
            {
            Row row = new Row(DataServer.getSystemTableDescriptor("as_view_scheduled_task"));

            row.fromDOM(list.item(i));

            // Set new job ID in the reference map:
            row.setValue("job", getReferenceMap().get(
                row.getValue("job")));

            row.setValue("view", getReferenceMap().get(row.getValue("view")));

            final String contentBlockDataSource = row.getValue("publish_content_block_data_source");
            // A data source id that has no entry in the map passes through unchanged.
            row.setValue("publish_content_block_data_source", translateDataSourceId(contentBlockDataSource));

            insertNewRow(row);
            }
        }

    /**
     * Import global parameters for a send dashboard task
     *
     * @throws DataServerException
     **/

    private void importDashboardTask() throws DataServerException
        {
        // Find as_dashboard_scheduled_task node
        NodeList list = fDoc.getElementsByTagName("as_dashboard_scheduled_task");

        for (int i = 0; i < list.getLength(); i++)
            {
            Row row = new Row(DataServer.getSystemTableDescriptor("as_dashboard_scheduled_task"));

            row.fromDOM(list.item(i));

            // Set new job ID in the reference map:
            row.setValue("job", getReferenceMap().get(
                row.getValue("job")));

            row.setValue("dashboard", getReferenceMap().get(row.getValue("dashboard")));

            final String contentBlockDataSource = row.getValue("publish_content_block_data_source");
            row.setValue("publish_content_block_data_source", translateDataSourceId(contentBlockDataSource));

            insertNewRow(row);
            }
        }

    /**
     * Force the import to set ownership of the views and tables
     * to a user different from the original source
     **/

    public void setUser(String pUser)
        {
        // The ownership override reaches the job row and the input view. The input dashboard
        // import is not given the user.
        fUser = pUser;
        fUserWasExplicitlySet = true;
        }

    /**
     * Has the user been explicitly changed
     *
     * @return True if the user was explicitly set and it must
     * not be changed to another user
     **/

    protected boolean isUserExplicitlySet()
        {
        return fUserWasExplicitlySet;
        }

    /**
     * The user that should take ownership
     **/

    public String getUser()
        {
        return fUser;
        }

    /**
     * Get the Id of the imported job
     *
     * @return the id, or null if not found
     *
     * @throws QueryException
     **/

    public String getJobId() throws QueryException
        {
        final Node node = getJobNode();

        // Read from the document, so this is the job id as exported, not the id of the inserted
        // row.
        Node jobIdNode = DOMUtil.findChild(node, "ds_id");
        if (jobIdNode != null)
            return DOMUtil.getNodeText(jobIdNode);

        return null;
        }

    /**
     * Get the task name for the imported Task
     *
     * @return the task name, or null if not found
     *
     * @throws QueryException
     **/

    public String getJobTask() throws QueryException
        {
        final Node node = getJobNode();

        Node jobTaskNode = DOMUtil.findChild(node, "task");
        if (jobTaskNode != null)
            return DOMUtil.getNodeText(jobTaskNode);

        return null;
        }

    /**
     * Get the actual table name of the imported trend task
     *
     * @return the actual table name, or null if not found
     *
     * @throws QueryException
     */

    public String getTrendTableName() throws QueryException
        {
        // Also read from the document, which the import never writes back, so this is the exported
        // name. It throws unless exactly one trend task element exists.
        final Node node = getTaskNode();

        Node actualTableNameNode = DOMUtil.findChild(node, "actual_table_name");
        if (actualTableNameNode != null)
            return DOMUtil.getNodeText(actualTableNameNode);

        return null;
        }

    /**
     * Get the first task node
     *
     * @return It is an as_view_track_trend_task node
     *
     * @throws QueryException
     */

    private Node getTaskNode() throws QueryException
        {
        // Find as_view_track_trend_task node
        NodeList list = fDoc.getElementsByTagName("as_view_track_trend_task");

        if (list.getLength() == 0)
            throw new QueryException(ERROR_MISSING_TASK, null);
        if (list.getLength() > 1)
            throw new QueryException(ERROR_MULTIPLE_TASKS, null);

        return list.item(0);
        }

    /**
     * Retrieves the exported table node of the track trend task
     *
     * @return The table node, or null if there is none
     *
     * @throws QueryException
     **/

    private Node getTableNode() throws QueryException
        {
        // Find job_task_table node
        NodeList list = fDoc.getElementsByTagName(JobExport.JOB_TASK_TABLE);

        if (list.getLength() == 0)
            return null;
        // A second table element is rejected because the trend task import handles only one table.
        if (list.getLength() > 1)
            throw new QueryException(ERROR_MULTIPLE_TABLES, null);

        return list.item(0);
        }

    /**
     * Is there a table in the import?
     **/

    public boolean hasTable() throws QueryException
        {
        return (getTableNode() != null);
        }

    /**
     * Return the XML node containing the ds_job node
     *
     * @return The DOM node containing the ds_job info
     *
     * @throws QueryException
     **/

    private Node getJobNode() throws QueryException
        {
        // Find ds_job node
        NodeList list = fDoc.getElementsByTagName("ds_job");

        if (list.getLength() == 0)
            throw new QueryException(ERROR_MISSING_JOB, null);
        if (list.getLength() > 1)
            throw new QueryException(ERROR_MULTIPLE_JOBS, null);

        return list.item(0);
        }

    /**
     * Return the XML node containing the ds_schedule node
     *
     * @return the schedule node
     *
     * @throws QueryException
     **/
    private Node getScheduleRowNode() throws QueryException
        {
        // Find ds_schedule node
        NodeList list = fDoc.getElementsByTagName("ds_schedule");

        if (list.getLength() == 0)
            throw new QueryException(ERROR_MISSING_SCHEDULE, null);
        if (list.getLength() > 1)
            throw new QueryException(ERROR_MULTIPLE_SCHEDULES, null);

        return list.item(0);
        }

    /**
     * Correlation of data source IDs in the import file and
     * their replacement in the current server
     **/

    public void setDataSourceIdMap(StringHashMap pDataSourceIdMap)
        {
        fDataSourceIdMap = pDataSourceIdMap;
        }

    /**
     * Correlation of data source IDs in the import file and
     * their replacement in the current server
     **/

    public StringHashMap getDataSourceIdMap()
        {
        return fDataSourceIdMap;
        }

    /**
     * Replace a data source ID found in the Import's Document, using
     * the data source ID map.
     *
     * @param pDataSourceId - The data source ID in the Document
     *
     * @return The updated value for this data source
     **/

    private String translateDataSourceId(String pDataSourceId)
        {
        // With no map, or no entry for this id, the id is returned unchanged.
        if (fDataSourceIdMap == null)
            return pDataSourceId;

        String v = fDataSourceIdMap.get(pDataSourceId);

        if (v == null) // No need to replace
            return pDataSourceId;

        return v;
        }

    /**
     * Should we write the original source ID back to
     * the field?
     **/

    public void setRecordSourceId(boolean pRecordSourceId)
        {
        // Passed on to the input view import only.
        fRecordSourceId = pRecordSourceId;
        }

    /**
     * Should we write the original source ID back to
     * the field?
     **/

    public boolean isRecordSourceId()
        {
        return fRecordSourceId;
        }

    /**
     * Should the import ignore "bad" list fields (like deleted fields) while
     * importing a view that supports only aggregations or aggregate common predicates
     */
    public void setSkipBadListFieldsForNonListView(boolean pSkipBadListFieldsForNonListView)
        {
        fSkipBadListFieldsForNonListView = pSkipBadListFieldsForNonListView;
        }

    /**
     * Should the import ignore "bad" list fields (like deleted fields) while
     * importing a view that supports only aggregations or aggregate common predicates
     */
    public boolean isSkipBadListFieldsForNonListView()
        {
        return fSkipBadListFieldsForNonListView;
        }

    /**
     * Null until a trend task has been imported from a file that contains a table element.
     */
    public TableDescriptor getCreatedTable()
        {
        return fCreatedTable;
        }

    }
