/*
 * Caps concurrent use of a database at max permits without holding any connections itself. acquire
 * waits up to 30 seconds and returns a ConnectionPermit whose close calls release. Transactions,
 * wait time and timeouts are counted under the object's lock and copied into one reused
 * ConnectionPoolStats by getStats.
 */
package ds;

import java.util.Date;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

//Simplified connection pool utilizing Semaphore;
public class ConnectionSemaphore extends AbstractConnectionPool{
	private static final int ACQUIRE_TIMEOUT = 30; //in seconds
	private final Semaphore fSemaphore;
	private int fMaxActive;
	private String fRdbms;
	private String fName;
	private int fTimesouts;
	private long fWaitTime;
	private int fTransactions;
	private ConnectionPoolStats fStats;
	
	public ConnectionSemaphore(int max, String rdbms, String name){
		fSemaphore = new Semaphore(max);
		fMaxActive = max;
		fRdbms = rdbms;
		fName = name;
		fTimesouts = 0;
		fTransactions = 0;
		fWaitTime = 0l;
		fStats = new ConnectionPoolStats();
		fStats.setMaxActive(fMaxActive);
		fStats.setMaxIdle(0);//not used
		fStats.setNumIdle(0);//always zero, no idle here.
		fStats.setRdbms(fRdbms);
		fStats.setName(fName);
	}
	public ConnectionPermit acquire() throws InterruptedException, DataServerException{ //can block
		// Counted before waiting, so attempts that time out are included.
		synchronized (this) { fTransactions++; }
		Date start = new Date();
		if (fSemaphore.tryAcquire(ACQUIRE_TIMEOUT, TimeUnit.SECONDS)){//blocking
			long wait = new Date().getTime() - start.getTime(); 
			// Waits of 1 ms or less are not added.
			if (wait > 1l) //ignore waits of a millisecond or less
				synchronized (this) { fWaitTime += wait; }
			return new ConnectionPermit(this);
		}
		// A timed-out attempt adds its full wait and a timeout, then throws.
		synchronized (this) {
			fWaitTime += (new Date()).getTime() - start.getTime();
			fTimesouts++;
		}
		throw new DataServerException("Timeout occurred while waiting for a connection to " + fName, null);

	}
	protected void release(){
		fSemaphore.release();
	}
	/**
	 * Returns the same stats object on each call, updated in place. Active equals max minus
	 * available permits, so max 10 with 7 free gives 3.
	 */
	@Override public synchronized ConnectionPoolStats getStats(){
		fStats.setNumActive(fMaxActive - fSemaphore.availablePermits()); //shows how many active via semaphore
		fStats.setTimeouts(fTimesouts);
		fStats.setTransactions(fTransactions);
		fStats.setWaitTime(fWaitTime);
		return fStats;
	}
	@Override public void close() {
		//noop, no pool here
	}
	@Override public String getRdbms() {
		return fRdbms;
	}
	@Override public String toString(){
		return StringUtil.nullToBlank(fRdbms) + "," + StringUtil.nullToBlank(fName);
	}
}
