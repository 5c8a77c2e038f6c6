/*
 * Each worker thread repeatedly takes a job row from the manager's ready queue, blocking while the
 * queue is empty, and runs the job's task unless the tenant's subscription has expired. It then
 * records success or the error, advances next_execution from the row's schedule, saves the row,
 * and hands it back through doneProcessing so the manager releases the job's id and can reschedule
 * its wakeup. A failure on one job is logged and the loop moves on. Only an interrupt while
 * waiting on the queue ends the thread. fJob and fWorkerState are read by info() for the manager's
 * statistics.
 */
package ds;

import java.text.ParseException;
import java.util.Date;

import rs.Enforcement;

public class JobSchedulerWorker extends Thread implements IConstants {
	private final static String STATE_PROCESSING = "processing";
	private final static String STATE_IDLE = "idle";
	private final static String STATE_NOT_RUNNING = "not running";
	/**
	 * A failure increments the stored error_count, and reaching this value sets the state to
	 * suspended. Example: a job at error_count 6 that fails again gets 7 and is suspended, while
	 * any successful run clears the count.
	 */
	private final static int SUSPEND_AT_ERROR_COUNT = 7;
	private final static String END_REPEAT = "schedule.end_repeat";  

	private JobSchedulerThread fManager;
	private IRow fJob;
	private String fWorkerState = STATE_NOT_RUNNING;

	public JobSchedulerWorker(JobSchedulerThread manager, String workerThreadName) {
		setName(workerThreadName);
		fManager = manager;
	}

	@Override
	public void run() {
		try {
			DataServer.log("Started");
			// The only exit is the InterruptedException from take. Any Throwable raised while
			// processing one job is caught inside the loop, so the worker keeps serving the queue.
			while (true) {
				fWorkerState = STATE_IDLE;
				fJob = fManager.getNextRequestFromQueue();
				try {
					fWorkerState = STATE_PROCESSING;
					logEventIfBehindSchedule(fJob);
					processJob(fJob);
				} catch (Throwable t) {
					DataServer.logError(t, "Error in Job Worker", fJob.getUniqueId());
				}
			}
		} catch (InterruptedException e) {
	        return;
        } finally {
        	fWorkerState = STATE_NOT_RUNNING;
        	DataServer.log("Exiting");
		}
	}

	/**
	 * Compares the scheduled time against now minus 5 minutes. Example: a job scheduled at 09:50
	 * and picked up at 10:00 is logged as a delayed job, while one scheduled at 09:57 is not. It
	 * only logs, and processing continues either way.
	 */
	private void logEventIfBehindSchedule(IRow job) throws QueryException, ParseException {
		String scheduledTime = job.getValue("next_execution");
		String recent = new CalendarUtil().minutesAgo(5);
		if (StringUtil.compareDates(scheduledTime, recent) < 0) {
			DataServer.logEvent("delayed job", scheduledTime, job.getUniqueId());
		}
    }
	
	
	/**
	 * The finally block runs whether the task succeeded, failed or was skipped. The next time is
	 * computed from the previous scheduled time, not the current time. If that time falls after
	 * end_repeat, next_execution is set to null instead.
	 */
	private void processJob(IRow job) throws DataServerException {
		boolean tenantSubscriptionValid = true;
		Date nextExecution;
		Date endRepeat = null;
		try {
			job.setValue("error", null);
			// With an expired subscription the task is skipped, but the error fields are still
			// cleared and the schedule still advances; only last_execution is left unchanged.
			tenantSubscriptionValid = isTenantSubscriptionValid(job);
			if (tenantSubscriptionValid) {
				JobSchedulerThread.performJobTask(job, null);
			}
			job.setValue("error_count", null);
		} catch (Exception e) {
			// DataServerException supplies getBestMessage; other exceptions fall back to
			// getMessage, which may be null.
			String message = e instanceof DataServerException ? ((DataServerException)e).getBestMessage() : e.getMessage();
			DataServer.logJobError(e, job);
			job.setValue("error", message);
			int errorCount = job.getIntValue("error_count", 0);
			errorCount++;
			job.setIntValue("error_count", errorCount);
			if (errorCount >= SUSPEND_AT_ERROR_COUNT) {
				job.setValue("state", "suspended");
			}
			emailTheUserThatJobFailed(job, message);
		} finally {
			try {
			try {
				nextExecution = StringUtil.dateFromString(job.getValue("next_execution"));
				String er = job.getValue(END_REPEAT);
				if (!StringUtil.empty(er)) {
					endRepeat = StringUtil.dateFromString(er);
				}
			} catch (ParseException e) {
				throw new DataServerException(e);
			}
			ScheduleDescriptor schedule = new ScheduleDescriptor(job.getValue("schedule"));
			Date lastExecution = nextExecution;
			nextExecution = schedule.calcNextExecution(lastExecution);
			if (tenantSubscriptionValid) {
				job.setValue("last_execution", StringUtil.stringFromDate(lastExecution));
			}
			if (endRepeat != null && nextExecution.compareTo(endRepeat) > 0) {
				job.setValue("next_execution", null);
			} else {
				job.setValue("next_execution", StringUtil.stringFromDate(nextExecution));
			}
			job.update();
			} finally {
			// Called after update, and also when saving fails, so the id is never left held by
			// the manager.
			fManager.doneProcessing(job);
			}
		}
	}

	
	private boolean isTenantSubscriptionValid(IRow job) throws QueryException, DataServerException {
		Enforcement enforce = new Enforcement();
		if (enforce.isSubscriptionExpired(job.getValue("ds_tenant"))) {
			return false;
		}
		return true;
	}
	
	/**
	 * A missing user row or a blank email address returns without sending. Any exception is logged
	 * and swallowed so that a notification problem cannot stop the schedule update in processJob's
	 * finally block.
	 */
	private void emailTheUserThatJobFailed(IRow job, String error) {
		try {
			IRow user = Query.querySingleRow("ds_user", job.getValue("user"));
			if (user == null) {
				return;
			}
			String email = user.getValue("email");
			if (StringUtil.empty(email)) {
				return;
			}

			String taskName = Job.getTaskName(job);
			boolean suspended = job.getValue("state").equals("suspended");

			String firstName = StringUtil.nullToBlank(user.getValue("first_name"));
			String lastName = StringUtil.nullToBlank(user.getValue("last_name"));
			String message = firstName + " " + lastName + ",\n\nA job that you have scheduled has failed with an error.\n\nJob task: " + taskName + "\n\nError message: " + error + (suspended ? "\n\nDue to repeated failures the job is now suspended and will not run again" : "") + "\n\nPlease review the job and contact us if you need help resolving the error.\n\nExample Software Support\n\n" + DataServer.getProperty("rs.support_email");

			(new Email()).queueMail(email, null, null, null, "Scheduled Job Error Notification", message);
		} catch (Exception e) {
			DataServer.logError(e, "Error queueing email to tell user that their job failed");
		}
    }

	
	public String info() {
		String s = getName() + " is currently " + fWorkerState;
		if (fWorkerState.equals(STATE_PROCESSING)) {
			s += " " + fJob.getUniqueId();
		}
		return s;			
	}
}
