package ds;

/*
 * A separate thread to process event and job logic for system events. Any
 * thread can notify this thread that work needs doing.
 *
 */
public class SystemEventSchedulerThread extends SchedulerThread implements IConstants {
	
	/**
	 * Static, so every instance of this thread waits on and is woken through the same monitor.
	 */
	private static final Object fWork = new Object();
	
	/**
	 * Starts true so the first cycle scans for pending events without waiting for a notification.
	 */
	private static boolean fWorkToDo = true;
	
	public String getSchedulerName() {
		return "System Event Scheduler";
	}

	public static void notifyOfWorkToDo() {
		synchronized (fWork) {
			fWorkToDo = true;
			fWork.notify();
		}
	}
	
	protected void doWorkCycle() throws InterruptedException, DataServerException {

		synchronized (fWork) {
			// A loop rather than a single wait, so a wakeup only proceeds once the flag is
			// actually set.
			while (fWorkToDo == false) {
				fWork.wait();
			}
			fWorkToDo = false;
		}
		
		// Runs outside the lock, so callers of notifyOfWorkToDo are not blocked while events are
		// processed.
		int eventsProcessed = -1;
		try {
			eventsProcessed = processPendingWork();
		} finally {
			// A pass that did work, or failed, is followed by another pass. A notification that
			// arrives during the pass also sets the flag again.
			if (eventsProcessed != 0) {
				notifyOfWorkToDo();
			}
		}
		
	}

	protected int processPendingWork() throws DataServerException {
		
		int count = 0;
		Query event = new SystemEvent().getPendingEventQuery();
		
		try {
			event.query();
			while (event.next()) {
				
				processEvent(event);
				count++;
			}
		}
		finally {
			event.close();
		}
				
		return count;
	}
	
	/**
	 * A failing job marks the event as errored and is logged but not rethrown, so later events
	 * still run. The event is marked processed only after all its jobs succeed.
	 */
	private void processEvent(Query event) throws QueryException {
		
		String type = event.getValue("type");
		
		try {
			Query job = new Query("ds_job");
			try {
				job.addCondition("event_type", type);
				job.query();
				while (job.next()) {
					performJobTask(job, event);
				}
				
				new SystemEvent().markProcessed(event);
			}
			finally {
				job.close();
			}
		}
		catch (Exception e) {
			new SystemEvent().markError(event, e.getMessage());
			DataServer.logError(e, "Scheduler: error processing event " + type);
		}
	}
}
