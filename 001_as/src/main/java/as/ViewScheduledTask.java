/*
 * Runs a scheduled publish of a view. process loads the task row tied to the job, prepares the
 * view and stores the schedule's time zone, and then performTask does the work. performTask
 * publishes the view, may publish a content block and attach a CSV export, and queues an email to
 * each listed address.
 */
package as;

import ds.DataServerException;
import ds.DataSourceDescriptor;
import ds.Email;
import ds.EmailAttachment;
import ds.IConstants;
import ds.IRow;
import ds.Query;
import ds.QueryException;
import ds.ScheduledTask;
import ds.StringUtil;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.util.ArrayList;

import org.json.JSONException;

public class ViewScheduledTask extends ScheduledTask implements IAppConstants, IConstants
{
	private static final String VARIABLE_LINK = "link";
	private IRow fTaskParameters;
	private String fTimeZone;

	/**
	 * The view id comes from the task row, so getScheduledTask must run before initView. Any
	 * failure is rethrown wrapped in a QueryException.
	 */
	@Override
	public void process(IRow job) throws QueryException
	{
		try
		{
			fTaskParameters = getScheduledTask(job);
			String viewId = fTaskParameters.getValue("view");

			initView(viewId);

			fTimeZone = job.getValue("schedule.time_zone");
			performTask();
		}
		catch (Exception e)
		{
			throw new QueryException(e);
		}
	}

	/**
	 * Returns the first as_view_scheduled_task row whose job column holds the job's unique id, and
	 * throws when there is none. The query is closed in the finally block on both paths.
	 */
	private IRow getScheduledTask(IRow job) throws QueryException
	{
		Query viewScheduledTask = new Query("as_view_scheduled_task");

		try
		{
			viewScheduledTask.addCondition("job", job.getUniqueId());
			viewScheduledTask.query();

			if (viewScheduledTask.next())
				return viewScheduledTask.getRow();
			else
				throw new QueryException("View task failed. Task not found.");
		}
		finally
		{
			viewScheduledTask.close();
		}
	}

	private void performTask() throws JSONException, IOException,
			DataServerException, NoSuchAlgorithmException, ParseException
	{
		String name = fTaskParameters.getValue("name");
		String label = fTaskParameters.getValue("label");
		String subtitle = fTaskParameters.getValue("subtitle");
		String type = fTaskParameters.getValue("publish_freshness");
		String requireLogin = fTaskParameters.getValue("publish_requires_login");
		boolean overwrite = fTaskParameters.getBooleanValue("overwrite");
		String publishedViewId = fTaskParameters.getValue("published_view_id");
		String servletAddress = fTaskParameters.getValue("servlet_address");
		ViewPublishingOptions publishingOptions = new ViewPublishingOptions(fTaskParameters);
		ContentBlockPublishingOptions contentBlockOptions = new ContentBlockPublishingOptions(fTaskParameters);

		TextTemplate template = new TextTemplate();
		template.setTimeZone(fTimeZone);
		name = template.process(name);
		label = template.process(label);
		template.setVariable("title", label);
		template.setVariable("subtitle", subtitle);

		// Name and label have already been run through the template, but the subtitle is passed
		// raw. For non-frozen views it is processed only after publishing.
		View view = ViewProcessor.publish(fView, name, label, subtitle, type, requireLogin, overwrite, publishedViewId, publishingOptions);
		IRow newView = view.getViewRow();
		boolean dataSourceAuth = false;

		// Check if the Data Source is password protected then pub link is login link
		if (!(view instanceof AbstractMashupView))
		{
			DataSourceDescriptor dsd = view.getViewDataSourceDescriptor();
			dataSourceAuth = (dsd != null) && dsd.isAuth();
		}

		// The login path /view/ is used only when login is required and the data source does not
		// itself require authentication; mashup views skip that check. pubLink always uses the
		// public path, for the content block.
		String prefix = StringUtil.checkTrue(requireLogin) && !dataSourceAuth ? "/view/" : "/pub/view/";
		String link = servletAddress + prefix + newView.getUniqueId();
		String pubLink = servletAddress + "/pub/view/" + newView.getUniqueId();

		if (contentBlockOptions.isPublishContentBlock())
			ViewProcessor.publishContentBlock(contentBlockOptions, new ViewFactory().getView(newView), pubLink);

		// Export is attempted only for frozen publishes. If the first export is truncated, the
		// view is rerun to save its full data and exported again. The earlier truncated content is
		// restored in the finally block even if that rerun fails, and a second truncation aborts
		// the task.
		boolean exportAndAttach = type.equals("frozen") && fTaskParameters.getBooleanValue("export_and_attach");
		byte[] csv = null;

		if (exportAndAttach)
		{
			ExportViewData export = new ExportViewData();
			csv = export.exportFrozenViewToCSVByteArray(view);

			if (export.isTruncated())
			{
				// Save original truncated content
				String saveTruncatedContent = view.getViewDataContent();

				ExportViewData export2 = new ExportViewData();

				try
				{
					// Export has failed then save all content to the view data table
					view.executeViewAndSaveDataForExport();

					// Export has failed then export the entire view content
					csv = export2.exportFrozenViewToCSVByteArray(view);
				}
				finally
				{
					// Save truncated content
					new ViewData(view.getViewRow()).saveData(saveTruncatedContent);
				}

				if (export2.isTruncated())
					throw new QueryException("Export to CSV failed because it exceeded the maximum view export size.");
			}
		}

		String emailList = fTaskParameters.getValue("email_list");
		String[] emails = StringUtil.empty(emailList) ? null : StringUtil.splitCSV(emailList);
		String replyTo = fTaskParameters.getValue("reply_to");
		String subject = fTaskParameters.getValue("subject");
		String content = fTaskParameters.getValue("content");
		boolean supressEmpty = fTaskParameters.getBooleanValue("supress_empty");
		boolean skipEmail = false;

		if (supressEmpty)
		{
			if (view.isDataSavedEmpty())
				skipEmail = true;
		}

		// Frozen views take the subtitle saved with their data, and other views take the task
		// subtitle run through the template. The variable is then reset before subject and content
		// are processed.
		if (type.equals("frozen"))
			subtitle = view.getDataSavedSubtitle();
		else if (!StringUtil.empty(subtitle))
			subtitle = template.process(subtitle);

		template.setVariable("subtitle", subtitle);

		// No mail is sent when there are no addresses, or when supress_empty is set and the saved
		// data is empty. Publishing and any export have already happened by this point.
		if (emails != null && !skipEmail)
		{
			template.setVariable(VARIABLE_LINK, link);
			subject = template.process(subject);
			content = template.process(content);

			// Check if link has been used
			if (content.indexOf(link) == -1)
				content += "\nLink to\"" + label + "\":\n" + link;

			ArrayList<EmailAttachment> attachments = null;

			if (exportAndAttach)
			{
				attachments = new ArrayList<EmailAttachment>();
				String fileName = StringUtil.cleanFileName(newView.getValue("name")) + ".csv";
				EmailAttachment attachment = new EmailAttachment(fileName, csv, "text/csv");
				attachments.add(attachment);
			}

			Email mailer = new Email();

			// Queues a separate message per address, each sharing the same attachment list.
			for (String email : emails)
				mailer.queueMail(null, email, null, null, replyTo, subject, content, attachments);
		}
	}
}
