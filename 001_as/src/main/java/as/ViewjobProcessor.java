/*
 * Handles HTTP requests about one scheduled job, dispatched on the s_action parameter: get_job
 * returns the job, task, schedule and view details as JSON, and the other actions delete the job,
 * run it now, share or unshare it, or export its definition as XML. Every action first calls
 * getJobAndCheckPermission. That method picks the task table from the type parameter, loads the
 * task and job rows into fields and checks write access, and on failure it writes a JSON error and
 * returns false. The rest of each action reads those fields, so that call must come first. Any
 * exception ends in one error page.
 */
package as;

import ds.DataServerException;
import ds.IConstants;
import ds.IRow;
import ds.JSONUtil;
import ds.Job;
import ds.Processor;
import ds.Query;
import ds.QueryException;
import ds.StringUtil;
import ds.XMLUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.stream.XMLStreamWriter;

import org.json.JSONException;
import org.json.JSONObject;

public class ViewjobProcessor extends Processor implements IConstants,
    IAppConstants {
  private static final String ACTION_DELETE_JOB = "delete_job";
  private static final String ACTION_GET_JOB = "get_job";
  private static final String ACTION_RUN_JOB_NOW = "run_job_now";
  private static final String PARAM_TASK_ID = "task_id";
  private static final String JOB_REQUEST_ERROR =
      "Error processing job request";

  /**
   * Per-request state that getJobAndCheckPermission fills in and the action branches then read.
   */
  private IRow fScheduledTask;
  private IRow fJob;
  private IRow fSchedule;

  private String fScheduledTaskTable;
  private String fScheduledTaskViewLabel;

  public ViewjobProcessor(HttpServlet servlet, String servletPath) {
    super(servlet, servletPath);
  }

  public ViewjobProcessor(Processor parent, String servletPath) {
    super(parent, servletPath);
  }

  @Override
  public void process(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException {
    try {
      if (checkParameter(request, "s_action", ACTION_GET_JOB)) {
        if (!getJobAndCheckPermission(request, response)) {
          return;
        }
        
        // The schedule row is loaded by the id stored in the job's schedule column.
        fSchedule =  Query.querySingleRow ("ds_schedule", fJob.getValue ("schedule"));
        
        JSONObject json = new JSONObject();
        
        // A missing schedule returns an error message with the success flag false, and no view
        // details are sent.
        if (fSchedule == null)
        {        		
          json.put("message", JOB_REQUEST_ERROR);        	
          writeJSONOutput(response, json, false);
          
          return;
        }
       
        // Dashboard tasks are reported with viewType "pivot" and both scorecard flags false, so
        // the client handles them the same way as pivot views.
        if (fScheduledTaskTable.equals ("as_dashboard_scheduled_task"))
        {
        	IRow dashboardRow = Query.querySingleRow ("as_dashboard", fScheduledTask.getValue ("dashboard"));
        	
        	json.put("viewId", dashboardRow.getUniqueId());
        	json.put("viewName", dashboardRow.getValue ("name"));
        	json.put("viewLabel", dashboardRow.getValue ("label"));
        	json.put("viewType", "pivot");
        	json.put("scorecard", false);
        	json.put("scorecard_group", false);        	
        }
        else
        {        	
	        IRow viewRow = Query.querySingleRow ("as_view", fScheduledTask.getValue ("view"));
	        
	        json.put("viewId", viewRow.getUniqueId());
	        json.put("viewName", viewRow.getValue ("name"));
	        json.put("viewLabel", viewRow.getValue ("label"));
	        
	        String viewType = viewRow.getValue ("type");        
	        json.put("viewType", viewType); 
	        
	        json.put("scorecard", viewRow.getBooleanValue ("scorecard"));
	        json.put("scorecard_group", viewRow.getBooleanValue ("scorecard_group"));
	        
	        // Only chart views get chartType and hasAnimation. hasAnimation is true when the
	        // view's pivot has a page level.
	        if (viewType.equals ("chart"))
	        {
	        	View view = new ViewFactory().getView (viewRow);
	        	
	        	json.put("chartType", view.getChart().getValue ("type"));
	        	json.put("hasAnimation", view.getPivot().hasPageLevel());
	        }
        }        
        
        //Keep only the date part of the end_repeat value
        JSONObject schedule = JSONUtil.rowToJSON (fSchedule);
        
        if (schedule.has ("end_repeat"))
        {
        	String endRepeat = schedule.getString ("end_repeat");
        	// The value is cut to its first ten characters, the length of the yyyy-MM-dd pattern.
        	// A stored value shorter than that makes substring throw, and the catch below handles
        	// it.
        	endRepeat = endRepeat.substring (0, "yyyy-MM-dd".length());
        	schedule.put("end_repeat", endRepeat);        	
        }
        
        json.put("schedule", schedule);        
        json.put("job", JSONUtil.rowToJSON (fJob));
        json.put("task", JSONUtil.rowToJSON(fScheduledTask));
        
        // The true flag marks success; error paths in this class pass false.
        writeJSONOutput(response, json, true);
		} else if (checkParameter(request, "s_action", ACTION_DELETE_JOB)) {
			processDeleteJob(request, response);
		} else if (checkParameter(request, "s_action", ACTION_RUN_JOB_NOW)) {
			if (!getJobAndCheckPermission(request, response)) {
				return;
			}
			// Run, share and unshare send a success response with no JSON body.
			Job.runNow(fJob);
			writeJSONOutput(response, null, true);
		} else if (checkParameter(request, "s_action", "share")) {
			if (!getJobAndCheckPermission(request, response)) {
				return;
			}
			ApplicationServer.shareJob(fJob);
			writeJSONOutput(response, null, true);
		} else if (checkParameter(request, "s_action", "unshare")) {
			if (!getJobAndCheckPermission(request, response)) {
				return;
			}
			ApplicationServer.unShareJob(fJob);
			writeJSONOutput(response, null, true);
		} else if (checkParameter(request, "s_action", "export_definition")) {
			if (!getJobAndCheckPermission(request, response)) {
				return;
			}
			// The header is written with the view or dashboard label that getJobAndCheckPermission
			// stored.
			XMLUtil.writeHttpHeader(response, fScheduledTaskViewLabel);
			XMLStreamWriter writer = XMLUtil.getWriter(response);
			try {
				XMLUtil.writeExportDocumentStart(writer);
				JobExport exp = new JobExport(fJob);
				exp.export(writer);
				XMLUtil.writeExportDocumentEnd(writer);
			} finally {
				// The writer is closed even when the export throws part-way.
				writer.close();
			}
        } 
    } 
    catch (Exception exception)
    {
      // Every exception from the branches above, including failed lookups and JSON errors, ends
      // here with the same generic message.
      logExceptionAndReturnErrorPage (request, response, exception, JOB_REQUEST_ERROR);
    }
  }

  private void processDeleteJob(HttpServletRequest request,
      HttpServletResponse response) throws JSONException, IOException,
      DataServerException, QueryException {
    if (!getJobAndCheckPermission(request, response)) {
      return;
    }

    // The job and its children are deleted before the response is built. The task row was already
    // loaded into memory, so its values can still be read afterwards.
    Job.deleteJobWithChildren(fJob, ACTION_DELETE_JOB);

    JSONObject json = new JSONObject();
    // Only track-trend tasks report their table name, and nullToBlank sends "" when no table was
    // ever created.
    if (fScheduledTaskTable.equals("as_view_track_trend_task")) {
      json.put("table_name", StringUtil.nullToBlank(fScheduledTask
          .getValue("actual_table_name")));
    }
		
        writeJSONOutput (response, json, true);
	}

  private boolean getJobAndCheckPermission(HttpServletRequest request,
      HttpServletResponse response) throws JSONException, IOException,
      DataServerException {
    String type = getParameter(request, "type");
    
    // "DashboardScheduledTask" maps to the dashboard task table and "ViewScheduledTask" to the
    // view task table. Any other type value falls through to the track-trend task table.
    String taskTable =
        type.equals("DashboardScheduledTask") ? "as_dashboard_scheduled_task"
            : type.equals("ViewScheduledTask") ? "as_view_scheduled_task"
                : "as_view_track_trend_task";

    String taskId = getParameter(request, PARAM_TASK_ID);
    fScheduledTask = Query.querySingleRow(taskTable, taskId);

    JSONObject json = new JSONObject();
    if (fScheduledTask == null) {
      json.put("message", JOB_REQUEST_ERROR);
      writeJSONOutput(response, json, false);

      return false;
    }

    // The table name is recorded only after the task row is found, so action code that later
    // compares it always sees the table the row came from.
    fScheduledTaskTable = taskTable;

    fJob = Query.querySingleRow("ds_job", fScheduledTask.getValue("job"));
    if (fJob == null) {
      json.put("message", JOB_REQUEST_ERROR);
      writeJSONOutput(response, json, false);
      return false;
    }

    // A user without write access to the job gets a role message, and every action stops here.
    if (!Job.canWrite(fJob)) {
      json.put("message",
          "You do not have the necessary role to perform this action");
      writeJSONOutput(response, json, false);
      return false;
    }

    // The label is read through a dotted column path on the task row: dashboard.label for
    // dashboard tasks and view.label for the others.
    fScheduledTaskViewLabel =
        fScheduledTaskTable.equals("as_dashboard_scheduled_task") ? fScheduledTask
            .getValue("dashboard.label") : fScheduledTask.getValue("view.label");

    return true;
  }
}
