package ds;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;

/**
This class processes HTTP requests for job URLs.
*/

public class JobProcessor extends Processor
	{
	private static final String NOTIFY_REQUEST = "notify";

	private static final String PARAM_JOB = "job";

	private static final String ACTION_REACTIVATE = "reactivate";
	private static final String ACTION_SUSPEND = "suspend";

	private static final String ERROR_MISSING_JOB_ID = "job id missing in job request";
	private static final String ERROR_IN_JOB = "error processing job request";

	private String fJobId;
	private IRow fJobRow;

	/**
	Processor initialization from a servlet.
	*/

	public JobProcessor(HttpServlet servlet, String servletPath)
		{
		super(servlet, servletPath);
		}

	/**
	Processor initialization from an invoking (parent) processor.
	*/

	public JobProcessor(Processor processor, String servletPath)
		{
		super(processor, servletPath);
		}

	/**
	Applies the parameters in the HTTP servlet request.
	*/

	public void process(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
		{
		try
			{
			// Only system admins may trigger a scheduler wake-up; everyone else gets a 404 page.
			if (checkPathItem(1, NOTIFY_REQUEST))
				{
				if (!DataServer.isSystemAdmin()) 
					{
					Servlet.show404Page(getServletContext(), response);
					return;
					}
				JobSchedulerThread.notifyOfWorkToDo();
				}
			else
				{
				// A missing "job" parameter raises QueryException, which the catch below turns
				// into an error page.
				fJobId = request.getParameter(PARAM_JOB);
				if (fJobId == null)
					throw new QueryException(ERROR_MISSING_JOB_ID);

				// When getJob returns false it has already written the response.
				if (!getJob(request, response))
					return;

				if (checkParameter(request, "s_action", ACTION_REACTIVATE))
					processReactivate(request, response);
				else if (checkParameter(request, "s_action", ACTION_SUSPEND))
					processSuspend(request, response);
				}
			}
		catch (Exception e)
			{
			logExceptionAndReturnErrorPage(request, response, e, ERROR_IN_JOB);
			}
		}

	/**
	Makes the job active, clears its error count, and reschedules it
	at the next execution time calculated by its schedule.
	*/

	private void processReactivate(HttpServletRequest request, HttpServletResponse response)
			throws DataServerException, IOException, JSONException
		{
		if (!canWrite(request, response))
			return;

		// error_count is cleared to null, not zero. The row is saved before calcNextExecution,
		// which updates it again with the new next_execution.
		fJobRow.setValue("state", "active");
		fJobRow.setValue("error_count", null);
		fJobRow.update();

		new Job().calcNextExecution(fJobRow);
		writeJSONOutput(response, null, true);
		}

	/**
	Effect on a suspended job is none. Effect on an active job is
	to cause it to be suspended until the <code>reactivate</code> command
	is performed.
	*/

	private void processSuspend(HttpServletRequest request, HttpServletResponse response)
			throws DataServerException, IOException, JSONException
		{
		// Suspending a job that is already suspended just writes the same state again.
		if (!canWrite(request, response))
			return;

		fJobRow.setValue("state", "suspended");
		fJobRow.update();

		writeJSONOutput(response, null, true);
		}

	/**
	If the job can be updated by the current user, returns true.
	Otherwise returns false, after displaying an error message.
	*/

	private boolean canWrite(HttpServletRequest request, HttpServletResponse response)
			throws DataServerException, IOException
		{
		if (!Job.canWrite(fJobRow))
			{
			errorPage(request, response, "You do not have the necessary role to perform this action");
			return (false);
			}
		return (true);
		}

	/**
	If the job is found, and can be read by this user, returns true.
	If the job is not found, returns a 404 error. If the job can't be
	read by the current user, returns an error message.
	*/

	private boolean getJob(HttpServletRequest request, HttpServletResponse response)
			throws IOException, DataServerException
		{
		// fJobId and fJobRow are instance fields, and they must be set here before the action
		// methods read them.
		fJobRow = Query.querySingleRow("ds_job", fJobId);
		if (fJobRow == null)
			{
			Servlet.show404Page(getServletContext(), response);
			return (false);
			}

		// Read access is checked for every job request, and each action checks write access again
		// before changing the row.
		if (!Job.canRead(fJobRow))
			{
			errorPage(request, response, "You do not have the necessary role to perform this action");
			return (false);
			}

		return (true);
		}
	}
