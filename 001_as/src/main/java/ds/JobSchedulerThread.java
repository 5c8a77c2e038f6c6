package ds;

import java.text.ParseException;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;

public class JobSchedulerThread extends SchedulerThread implements IConstants {
	private final static String END_REPEAT = "schedule.end_repeat";  

	/**
	 * Static monitor shared by every instance; notifyOfWorkToDo wakes the thread blocked in
	 * doWorkCycle.
	 */
	private final static Object fWork = new Object();
	/**
	 * Starts true so the first cycle scans the job table without waiting for a notification.
	 */
	private static boolean fWorkToDo = true;
	
	private LinkedBlockingQueue<IRow> fJobReadyQueue = new LinkedBlockingQueue<IRow>();
	private JobSchedulerWorkerPool fWorkerPool;
	private StringSet fInProcess = new StringSet();
	private String fNextWakeupDate;
	private int fJobsProcessed;
	private final Timer fWakeupTimer = new Timer(true);
	
	public JobSchedulerThread() {
		fWorkerPool = new JobSchedulerWorkerPool(this);
		fWorkerPool.start();
	}

	@Override
	public String getSchedulerName() {
		return "Job Scheduler";
	}
	
	public static void notifyOfWorkToDo() {
		synchronized (fWork) {
			fWorkToDo = true;
			fWork.notify();
		}
	}


	@Override
	protected void doWorkCycle() throws InterruptedException, DataServerException {
		synchronized (fWork) {
			// Loops rather than waiting once, so a spurious wakeup never starts a scan unless the
			// flag was set.
			while (!fWorkToDo) {
				fWork.wait();
			}
			fWorkToDo = false;
		}
		// Jobs that are ready to run are added to a ready queue.
		// When no jobs were queued, work to do stays false and processPendingWork
		// runs again once notifyOfWorkToDo is called.
		// A failed scan also leaves work to do, so it runs again after the error pause.
		int count = -1;
		try {
			count = processPendingWork();
		} finally {
			if (count != 0) {
				notifyOfWorkToDo();
			}
		}
	}
	
	/**
	 * One-shot task scheduled by scheduleWakeup; it only raises the work flag, and the scan
	 * then runs on the scheduler thread.
	 */
	class Wakeup extends TimerTask {
		public void run() {
			JobSchedulerThread.notifyOfWorkToDo();
			cancel();
		}
	}
	
	
    /**
     * Returns how many jobs were newly queued; zero makes doWorkCycle sleep until a notification
     * or a timer wakeup.
     */
    protected int processPendingWork() throws DataServerException {
	    // Queue any jobs that are due to run.
		// If no jobs are ready to run, sets up wakeup for the next one that is.
		fNextWakeupDate = null;		
		int count = 0;
		Query job = new Query("ds_job");
		try {
			job.addField(END_REPEAT);
			String now = StringUtil.now();
			job.addCondition(new PredicateCondition("schedule", Operator.IS_NOT_NULL));
			job.addCondition(new PredicateCondition("next_execution", Operator.LE, now));
			job.addCondition(new LogicalCondition(new PredicateCondition(END_REPEAT, Operator.IS_NULL), Operator.OR, new PredicateCondition(END_REPEAT, Operator.GE, now)));
			job.addCondition("state", "active");
			job.query();
			while (job.next()) {
				// A job whose id is still in process is neither queued again nor counted.
				if (addJobToQueue(job.getRow())) {
					count++;
				}
			}
			if (count == 0) {
				// There are no jobs ready to run
				job.close();
				job = new Query("ds_job");
				job.addField(END_REPEAT);
				job.addCondition(new PredicateCondition("schedule", Operator.IS_NOT_NULL));
				job.addCondition(new PredicateCondition("next_execution", Operator.GT, now));
				job.addCondition(new LogicalCondition(new PredicateCondition(END_REPEAT, Operator.IS_NULL), Operator.OR, new PredicateCondition(END_REPEAT, Operator.GE, now)));
				job.addCondition("state", "active");
				// Ascending order makes the first row the soonest future run, the only one a
				// wakeup is needed for.
				job.addOrderBy("next_execution");
				job.query();
				if (job.next()) {
					String nextExecution = job.getValue("next_execution");
					scheduleWakeup(nextExecution);
				}
			}
		} finally {
			// Closes whichever query is current; the first one was already closed before being
			// replaced.
			job.close();
		}
		return count;
    }

	/**
	 * fInProcess holds ids from queueing until doneProcessing removes them.
	 */
	private boolean addJobToQueue(IRow job) {
		if (fInProcess.add(job.getUniqueId())) {
			fJobReadyQueue.offer(job);
			return true;
		} else {
			return false;
		}
	}
    
    public synchronized void doneProcessing(IRow job) throws DataServerException {
    	// Update is done by the job worker. Just check for the next wakeup here, since a new job might have a quicker wakeup
		fJobsProcessed++;
		fInProcess.remove(job.getUniqueId());
		String nextExecution = job.getValue("next_execution");			
		if (!StringUtil.empty(nextExecution)) {
			try {
				// Reschedules only for an earlier time. Example: wakeup pending at 10:00 and a job
				// now due at 09:30 gives a second wakeup at 09:30; the 10:00 wakeup is not cancelled
				// and still fires.
				if (fNextWakeupDate == null || StringUtil.compareDates(fNextWakeupDate, nextExecution) > 0) {
					scheduleWakeup(nextExecution);
				}
			} catch (ParseException e) {
				throw new DataServerException(e);
			}
		}
    }
    
    
    /**
     * Each call schedules a new task on one shared daemon Timer, which does not keep the JVM alive. A date already past
     * makes the task run at once.
     */
    private synchronized void scheduleWakeup(String nextExecution) throws DataServerException {
    	try {
    		Date d = StringUtil.dateFromString(nextExecution);
    		fWakeupTimer.schedule(new Wakeup(), d);
    		fNextWakeupDate = nextExecution;
    	} catch (ParseException e) {
    		throw new DataServerException(e);
    	}
	}

	/**
	 * Blocks until a job is queued; each worker thread calls this in its loop.
	 */
	public IRow getNextRequestFromQueue() throws InterruptedException {
	    return fJobReadyQueue.take();
    }

	public String doStats() {
		StringBuffer buf = new StringBuffer();
		buf.append("There are " + fWorkerPool.size() + " workers:\n");
		for (JobSchedulerWorker worker : fWorkerPool) {
			buf.append(worker.info());
			buf.append('\n');
		}
		buf.append("Ready queue size: " + fJobReadyQueue.size() + "\n");
		buf.append("Jobs completed: " + fJobsProcessed + "\n");
		buf.append("JobSchedulerThread: " + (fWorkToDo ? "working" : "sleeping until " + fNextWakeupDate) + "\n");
		return buf.toString(); 
	}
}
