/*
 * Runs a "Track Trend" scheduled job by copying a view into a database table with a date field
 * added. process loads the task row linked to the job, initializes the view that row names, then
 * calls performTask. performTask hands the table name and label to a view-to-table converter. When
 * the converter reports that it created a table, performTask writes the table's actual name back
 * to the task row and logs an event. process must run first because performTask reads
 * fTaskParameters and fJob, which process sets.
 */
package as;

import ds.DataServer;
import ds.DataServerException;
import ds.IConstants;
import ds.IRow;
import ds.Query;
import ds.QueryException;
import ds.Row;
import ds.ScheduledTask;
import ds.StringUtil;

import java.io.IOException;
import java.text.ParseException;

import org.json.JSONException;

public class ViewTrackTrendScheduledTask extends ScheduledTask implements IAppConstants, IConstants
{	
	private IRow fTaskParameters;
	private IRow fJob;
		
	public void process (IRow job) throws QueryException
	{
		try
		{
			fJob = job;
			
			fTaskParameters = getScheduledTask (job);
			
			String viewId = fTaskParameters.getValue ("view");
			initView (viewId);
			
			performTask ();		
		}
		catch (Exception exception)
		{
			// A QueryException is rethrown unchanged so it is not wrapped twice; any other
			// exception is wrapped in a new QueryException.
			if (exception instanceof QueryException)
			    throw (QueryException)exception;
			
			throw new QueryException (exception);
		}		
	}
	
	private IRow getScheduledTask (IRow job) throws QueryException
	{
		Query query = new Query ("as_view_track_trend_task");
		
		try
		{
			query.addCondition ("job", job.getUniqueId());
			query.query();		
			
			// Only the first task row for the job is used, and a job with no task row fails with a
			// QueryException.
			if (query.next())
				return query.getRow();
			else
				throw new QueryException ("View task failed. Job not found.");			
		}
		finally
		{
			// close runs in finally, so the query is released whether the method returns the row
			// or throws.
			query.close();
		}
	}
	
	private void performTask() throws JSONException, IOException, DataServerException, ParseException
	{
		String tableName = fTaskParameters.getValue ("actual_table_name");
		String tableLabel = fTaskParameters.getValue ("table_name");
		
		AbstractViewToTable vtt = ViewToTable.getViewToTable (fView);
		vtt.setAddDateField (true);
		vtt.setTaskName ("Track Trend");
		
		// The create_table_only flag is read only when the job is a Row, because
		// getAttachedMetaData is only available after the cast.
		if ((fJob instanceof Row) && StringUtil.checkTrue (((Row)fJob).getAttachedMetaData ("create_table_only")))
			vtt.setCreateTableOnly(true);

		vtt.process (tableName, tableLabel);
		
		if (vtt.isTableCreated())
		{
			String actualTableName = vtt.getActualTableName();
			
			// Saving the created table's actual name means the next run reads it back as
			// tableName.
			fTaskParameters.setValue ("actual_table_name", actualTableName);
			fTaskParameters.update();
			
			DataServer.logEvent ("create trend table", actualTableName, null);
		}			
	}
}
