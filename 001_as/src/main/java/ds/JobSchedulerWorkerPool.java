/*
 * Creates and starts the manager's worker threads and keeps them in a list, so the manager can
 * count and iterate them for its statistics.
 */
package ds;

import java.util.ArrayList;
import java.util.Iterator;

public class JobSchedulerWorkerPool implements Iterable<JobSchedulerWorker> {
	private final static String WORKER_POOL_SIZE = "scheduler.worker_pool_size";
	private final static String WORKER_NAME_PREFIX = "Scheduler Worker ";
	private ArrayList<JobSchedulerWorker> fWorkers = new ArrayList<JobSchedulerWorker>();
	private JobSchedulerThread fManager;
	
	public JobSchedulerWorkerPool(JobSchedulerThread manager) {
		fManager = manager;
	}
	
	public void start() {
		// The pool size comes from a property and defaults to 4. Workers are named from 1 upward,
		// for example "Scheduler Worker 1". A value of zero or less starts no workers, and a
		// non-numeric value makes parseInt throw.
		int poolSize = Integer.parseInt(DataServer.getProperty (WORKER_POOL_SIZE, "4"));
		for (int i = 1; i <= poolSize; i++) {
			JobSchedulerWorker worker = new JobSchedulerWorker(fManager, WORKER_NAME_PREFIX + i);
			worker.start();
			fWorkers.add(worker);
		}
	}

	public int size() {
	    return fWorkers.size();
    }

	public Iterator<JobSchedulerWorker> iterator() {
	    return fWorkers.iterator();
    }
}
