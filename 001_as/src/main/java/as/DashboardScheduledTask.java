/*
 * Runs one scheduled dashboard-publishing job. process loads the task row linked to the job and
 * the dashboard it names, checks that the current user may read that dashboard, then calls
 * performTask. performTask expands name and label through a TextTemplate in the schedule's time
 * zone and publishes a copy through DashboardProcessor. It can then publish a content block, and
 * it queues one email per address in the task's CSV list, each carrying a link to the published
 * dashboard. The fields pass state between steps, so getScheduledTask must run before getDashboard
 * and performTask, and every failure is rethrown as a QueryException.
 */
package as;

import ds.DataServerException;
import ds.Email;
import ds.IConstants;
import ds.IRow;
import ds.Query;
import ds.QueryException;
import ds.ScheduledTask;
import ds.StringUtil;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;

import org.json.JSONException;

public class DashboardScheduledTask extends ds.ScheduledTask implements IAppConstants, IConstants
	{
	/**
	 * Template variable that exposes the published link to the email subject and content.
	 */
	private static final String VARIABLE_LINK = "link";

	/**
	 * Row of as_dashboard_scheduled_task for the current job; performTask reads every publishing
	 * and mail setting from it and may write a new published_dashboard_id back to it.
	 */
	private IRow fTaskParameters;
	/**
	 * Time zone from the job's schedule, set on the template so that expansion of name, label,
	 * subject and content uses it.
	 */
	private String fTimeZone;
	private String fDashboardId;
	private IRow fDashboardRow;
	private Dashboard fDashboard;

	//--------------------------------------------------------------------------------------------------------------------------
	@Override
	public void process( IRow job) throws QueryException
		{
		try
			{
			// Order matters: fDashboardId comes from the task row, and getDashboard reads it.
			fTaskParameters = getScheduledTask( job);
			fDashboardId = fTaskParameters.getValue( "dashboard");
			getDashboard();
			fTimeZone = job.getValue( "schedule.time_zone");
			performTask();
			}
		catch ( Exception e)
			{
			// Wraps every failure, including a missing task, a missing dashboard, access denial
			// and mail errors, so callers see one exception type.
			throw new QueryException( e);
			}
		}

	//--------------------------------------------------------------------------------------------------------------------------
	private void getDashboard() throws QueryException
		{
		fDashboardRow = Query.querySingleRow( "as_dashboard", fDashboardId);
		if ( fDashboardRow == null)
			{
			throw new QueryException( "Dashboard not found: " + fDashboardId);
			}
		// Read permission is checked for the current session user, so the job fails instead of
		// publishing a dashboard that user cannot read.
		if ( ! new DashboardSecurity( fDashboardRow).canRead())
			{
			throw new QueryException( "You do not have the necessary role to perform this action");
			}
		fDashboard = new Dashboard( fDashboardRow);
		}

	//--------------------------------------------------------------------------------------------------------------------------
	private IRow getScheduledTask( IRow job) throws QueryException
		{
		Query dashboardScheduledTask = new Query( "as_dashboard_scheduled_task");
		try
			{
			// Matches the task by the job's unique id and uses only the first matching row; the
			// query is closed in finally even when no row is found.
			dashboardScheduledTask.addCondition( "job", job.getUniqueId());
			dashboardScheduledTask.query();
			if ( ! dashboardScheduledTask.next())
				{
				throw new QueryException( "View task failed. Task not found.");
				}
			return dashboardScheduledTask.getRow();
			}
		finally
			{
			dashboardScheduledTask.close();
			}
		}

	//--------------------------------------------------------------------------------------------------------------------------
	private void performTask() throws JSONException, IOException, DataServerException, NoSuchAlgorithmException, ParseException
		{
		String name = fTaskParameters.getValue( "name");
		String label = fTaskParameters.getValue( "label");
		String requireLogin = fTaskParameters.getValue( "publish_requires_login");
		String publishedDashboardId = fTaskParameters.getValue( "published_dashboard_id");
		String servletAddress = fTaskParameters.getValue( "servlet_address");

		DashboardPublishingOptions publishingOptions = new DashboardPublishingOptions( fTaskParameters);
		ContentBlockPublishingOptions contentBlockOptions = new ContentBlockPublishingOptions( fTaskParameters);

		TextTemplate template = new TextTemplate();
		template.setTimeZone( fTimeZone);
		name = template.process( name);
		label = template.process( label);
		template.setVariable( "title", label);

		Dashboard dashboard =
			DashboardProcessor.publish( fDashboard, name, label, requireLogin, publishedDashboardId, publishingOptions, false);
		IRow newDashboard = dashboard.getDashboardRow();
		// With republishing of frozen views on, a fresh UUID is stored after publishing, so the
		// next run passes a different published_dashboard_id from this one.
		if ( publishingOptions.isRepublishFrozenViews())
			{
			fTaskParameters.setValue( "published_dashboard_id", StringUtil.genUUID());
			fTaskParameters.update();
			}
		// Built from the row of the newly published dashboard, not the source; for example servlet
		// address S and row id 42 give S/pub/dashboard/42.
		String link = servletAddress + "/pub/dashboard/" + newDashboard.getUniqueId();

		if ( contentBlockOptions.isPublishContentBlock())
			{
			DashboardProcessor.publishContentBlock( contentBlockOptions, dashboard, link);
			}

		String emailList = fTaskParameters.getValue( "email_list");
		// A missing or empty email_list gives null, which skips the whole mail step below.
		String [] emails = StringUtil.empty( emailList) ? null : StringUtil.splitCSV( emailList);
		String replyTo = fTaskParameters.getValue( "reply_to");
		String subject = fTaskParameters.getValue( "subject");
		String content = fTaskParameters.getValue( "content");

		if ( emails != null)
			{
			// The link variable is only set here, so subject and content can use it, while name
			// and label were expanded earlier without it.
			template.setVariable( VARIABLE_LINK, link);
			subject = template.process( subject);
			content = template.process( content);
			// If the expanded content does not contain the link, a line with the label and the
			// link is appended, so every mail still carries it.
			if ( content.indexOf( link) == -1)
				{
				content += "\n" + "Link to\"" + label + "\":\n" + link;
				}

			Email mailer = new Email();
			for ( String email : emails)
				{
				// Queues one mail per address; all of them share the same reply-to, subject and
				// body.
				mailer.queueMail( email, null, null, replyTo, subject, content);
				}
			}
		}
	}
