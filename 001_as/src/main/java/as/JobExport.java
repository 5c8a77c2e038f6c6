/*
 * Streams one job to a caller-supplied XMLStreamWriter using rows read from the data server. The
 * job's ds_job row is written first, then its ds_schedule row, then every row of three task tables
 * whose job column matches the job's unique id. Each task row is followed by a wrapper element
 * holding the export of its input view or dashboard. Each trend task row is preceded by an export
 * of its trend table. JobImport later finds these wrappers by the tag names declared here.
 */
package as;

import ds.DataServerException;
import ds.IConstants;
import ds.IRow;
import ds.Job;
import ds.Query;
import ds.QueryException;
import ds.Row;
import ds.StringUtil;
import ds.XMLUtil;

import java.io.IOException;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Generate an XML describing a job that is about to be exported.
 **/

public class JobExport implements IConstants, IAppConstants
    {

    /**
     * JobImport looks these tags up by name and uses only the first match, so renaming one here
     * breaks import.
     */
    public static final String JOB_TASK_INPUT_VIEW_TAG = "job_task_input_view";
    public static final String JOB_TASK_INPUT_DASHBOARD_TAG = "job_task_input_dashboard";
    public static final String JOB_TASK_TABLE = "job_task_table";

    /**
     * The one piece of state; its unique id and its schedule value are the keys for every query
     * below.
     */
    private IRow fJobRow;

    public JobExport(IRow pJobRow)
        {
        fJobRow = pJobRow;
        }

    /**
     * The steps run in a fixed order, and an exception in any step stops the later ones, leaving a
     * partly written stream.
     */
    public void export(final XMLStreamWriter pXMLStreamWriter) throws XMLStreamException,
        IOException, DataServerException
        {
        exportJobRecord(pXMLStreamWriter);
        exportScheduleRecord(pXMLStreamWriter);
        // The third argument names the task column that holds the input object's id; JobImport
        // remaps that same column on import.
        exportTaskRecord(pXMLStreamWriter, "as_view_scheduled_task", "job", 
            "view");
        exportTaskRecord(pXMLStreamWriter, "as_dashboard_scheduled_task", "job", 
            "dashboard");
        exportTaskRecord(pXMLStreamWriter, "as_view_track_trend_task", "job", 
            "view");
        }
    
    private void exportScheduleRecord(final XMLStreamWriter pXMLStreamWriter)
        throws QueryException, XMLStreamException
        {
        // Selects the schedule whose ds_id equals the job's schedule value, then writes the whole
        // result.
        final Query q = new Query("ds_schedule");
        try
            {
            q.addCondition("ds_id", fJobRow.getValue("schedule"));
            q.query();
            XMLUtil.queryToXMLStream(q.getTableDescriptor(), q, pXMLStreamWriter);
            }
        finally
            {
            // Closing in finally releases the query even when writing throws.
            q.close();
            }        
        }
    
    private void exportTaskRecord(final XMLStreamWriter pXMLStreamWriter, 
        final String pTableName, final String pKeyField, final String pViewField)
        throws XMLStreamException, IOException, DataServerException
        {
        // Runs first so that trend rows with no actual_table_name can get one before
        // exportTaskTrendTable looks the table up.
        if (pTableName.equals("as_view_track_trend_task"))
            createMissingTrendTables(pTableName, pKeyField);
        final Query q = new Query(pTableName);
        try
            {
            q.addCondition(pKeyField, fJobRow.getUniqueId());
            q.query();
            
            while (q.next())
                {
                if (pTableName.equals("as_view_track_trend_task"))
                    {
                    final String actualTableName = q.getValue("actual_table_name");
                    // The trend table is written before its task row, once for each row.
                    exportTaskTrendTable(pXMLStreamWriter, actualTableName);
                    }
                XMLUtil.queryRowToXMLStream(q.getTableDescriptor(), q, pXMLStreamWriter);
                
                // Every table other than the dashboard one, including the trend task table, is
                // exported through the view path.
                if (pTableName.equals("as_dashboard_scheduled_task"))
                    exportTaskInputDashboardRecord(pXMLStreamWriter, q, pViewField);
                else
                    exportTaskInputViewRecord(pXMLStreamWriter, q, pViewField);                                    
                }
            }
        finally
            {
            q.close();
            }      
        }
    
    private void createMissingTrendTables(final String pTableName, final String pKeyField)
        throws DataServerException
        {
        final Query q = new Query(pTableName);
        try
            {
            q.addCondition(pKeyField, fJobRow.getUniqueId());
            q.query();
            while (q.next())
                {
                // The first row with an empty table name triggers one runNow with
                // create_table_only set, then returns, so later rows are not checked.
                if (StringUtil.empty(q.getValue("actual_table_name")))
                    {
                    // Try to create the trend table one more time
                    final Row jobRow = Row.rowFromIRow(fJobRow);
                    jobRow.putAttachedMetaData("create_table_only", "true");
                    Job.runNow(jobRow);
                    return;
                    }
                }
            }
        finally
            {
            q.close();
            }
        }

    private void exportTaskInputDashboardRecord(final XMLStreamWriter pXMLStreamWriter,
        final Query pQuery, final String pViewField)
        throws XMLStreamException, IOException, DataServerException
        {
        // Loads the dashboard whose id is stored in the given task column. Its export is nested
        // inside a wrapper element, with newlines after the start and end tags.
        final IRow dashboardRow = 
            Query.querySingleRow("as_dashboard", pQuery.getValue(pViewField));       
        pXMLStreamWriter.writeStartElement(JOB_TASK_INPUT_DASHBOARD_TAG);
        pXMLStreamWriter.writeCharacters("\n");
        final DashboardExport export = new DashboardExport(dashboardRow);
        export.export(pXMLStreamWriter);
        pXMLStreamWriter.writeEndElement();
        pXMLStreamWriter.writeCharacters("\n");            
        }

    private void exportTaskInputViewRecord(final XMLStreamWriter pXMLStreamWriter,
        final Query pQuery, final String pViewField)
        throws QueryException, XMLStreamException, IOException
        {
        final IRow viewRow = Query.querySingleRow("as_view", pQuery.getValue(pViewField));        
        pXMLStreamWriter.writeStartElement(JOB_TASK_INPUT_VIEW_TAG);
        pXMLStreamWriter.writeCharacters("\n");
        // getViewExport picks the exporter for this view row, and its output is wrapped like the
        // dashboard case.
        final ViewExport export = ViewExport.getViewExport(viewRow);
        export.export(pXMLStreamWriter);
        pXMLStreamWriter.writeEndElement();
        pXMLStreamWriter.writeCharacters("\n");		
        }

    private void exportTaskTrendTable(final XMLStreamWriter pXMLStreamWriter,
    	final String pActualTableName)
        throws XMLStreamException, IOException, DataServerException
        {
        final Query q = new Query("ds_table");
        try
            {
            q.addCondition("name", pActualTableName);
            // Matches by name only among tables whose data source has explore set to true. Only
            // the first match is exported, and no match throws an error naming the table.
            q.addCondition("data_source.explore", "true");
            q.query();
            
            if (!q.next())
                throw new QueryException("Trend table \"" + pActualTableName + "\" not found");
            
            pXMLStreamWriter.writeStartElement(JOB_TASK_TABLE);
            pXMLStreamWriter.writeCharacters("\n");
            final TableExport export = new TableExport(q.getUniqueId());
            export.export(pXMLStreamWriter);
            pXMLStreamWriter.writeEndElement();
            pXMLStreamWriter.writeCharacters("\n");		
            }
        finally
            {
            q.close();
            }  
        }
    
    private void exportJobRecord(final XMLStreamWriter pXMLStreamWriter)
        throws QueryException, XMLStreamException
        {
        final Query q = new Query("ds_job");
        try
            {
            // Selects the job's own row by its unique id.
            q.addCondition("ds_id", fJobRow.getUniqueId());
            q.query();
            XMLUtil.queryToXMLStream(q.getTableDescriptor(), q, pXMLStreamWriter);
            }
        finally
            {
            q.close();
            }
        }
    
    }
