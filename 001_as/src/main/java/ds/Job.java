package ds;

import as.ApplicationServer;

import java.util.Date;

import xs.AnalyticalServer;

/**
This class contains job-specific methods.
*/

public class Job implements IConstants
	{
	/**
	Creates an entry in the job table, causing it to be run at the next
	execution time determined by the schedule.
	*/

	public void createJob(ScheduleDescriptor schedule, String task, String parameters)
			throws QueryException
		{
		// The row is inserted before the scheduler is notified, so the new next_execution exists
		// when it looks for work.
		Query job = new Query("ds_job");

		// The job's owner is the current user, and canWrite later limits writes to this id unless
		// the user is a tenant_admin.
		job.setValue("user", DataServer.getUserDsId());
		job.setValue("schedule", schedule.getId());
		Date nextExecution = schedule.calcNextExecution(null);
		job.setValue("next_execution", StringUtil.stringFromDate(nextExecution));
		job.setValue("task", task);
		job.setValue("parameters", parameters);
		job.insert();

		JobSchedulerThread.notifyOfWorkToDo();
		}

	/**
	Calculates the next execution of the specified job.
	*/

	public void calcNextExecution(IRow job) throws DataServerException
		{
		ScheduleDescriptor schedule = new ScheduleDescriptor(job.getValue("schedule"));
		Date nextExecution = schedule.calcNextExecution(null);

		job.setValue("next_execution", StringUtil.stringFromDate(nextExecution));
		job.update();

		JobSchedulerThread.notifyOfWorkToDo();
		}

	/**
	Deletes the specified job (as well as its schedule) from the database.
	*/

	public static void deleteJobWithChildren(IRow job, String source) throws QueryException
		{
		// The schedule row, then the scheduled tasks in the application and analytical servers,
		// and finally the job row itself are deleted.
		IRow sched = Query.querySingleRow("ds_schedule", job.getValue("schedule"));

		if (sched != null)
			{
			sched.delete();
			}

		ApplicationServer.deleteJobScheduledTasks(job.getUniqueId());
		AnalyticalServer.onJobDeleted(job.getUniqueId());
		job.delete();

		DataServer.logEvent("delete job", getTaskName(job), job.getUniqueId(), source);
		}

	/**
	Sets the time zone in the job's schedule.
	*/

	public static void setJobScheduleTimeZone(IRow job, String timeZone) throws DataServerException
		{
		/*
		The time_zone field is a choice field, so the value must be one of its choices.
		*/

		IRow schedule = Query.querySingleRow("ds_schedule", job.getValue("schedule"));

		// Validation comes before any change, so an invalid zone leaves the schedule untouched.
		if (!Processor.validateChoiceField("ds_schedule", "time_zone", timeZone))
			throw new DataServerException("Invalid value for schedule time_zone");

		schedule.setValue("time_zone", timeZone);

		schedule.update();
		}

	/**
	Returns true if the current user can create, edit, or delete the specified job.
	*/

	public static boolean canWrite(IRow job) throws DataServerException
		{
		String user;

		if (DataServer.userHasRole("tenant_admin"))
			return (true);

		/*
		Jobs without a user ID can be accessed by anyone.
		*/

		user = job.getValue("user");
		if (user == null)
			return (true);

		return (user.equals(DataServer.getUserDsId()));
		}

	/**
	Returns true if the current user can view the specified job.
	Currently identical to {@link Job#canWrite(IRow) canWrite()}.
	*/

	public static boolean canRead(IRow jobRow) throws DataServerException
		{
		return (canWrite(jobRow));
		}

	/**
	Immediately performs the task associated with the specified job
	and updates its <code>error</code> field.
	*/

	public static void runNow(IRow job) throws DataServerException
		{
		// The error field is cleared on success and set on failure. The finally block saves the
		// job either way, including when some other exception escapes. The caller receives a
		// generic exception, and the details stay in the error field.
		try
			{
			SchedulerThread.performJobTask(job, null);
			job.setValue("error", null);
			}
		catch (DataServerException e)
			{
			job.setValue("error", e.getBestMessage());
			throw new DataServerException("Job failed due to an error. Please check the error message field", null);
			}
		finally
			{
			job.update();
			}
		}

	/**
	Returns the display name of the task performed by the specified job.
	*/

	public static String getTaskName(IRow job) throws QueryException
		{
		String taskName = job.getValue("task");

		// "ds.ExportTask" becomes "ExportTask" before labelFromName. A null task throws
		// NullPointerException.
		if (taskName.startsWith("ds.") || taskName.startsWith("as."))
			{
			taskName = taskName.substring(3);
			}

		return (StringUtil.labelFromName(taskName));
		}
	}
