/*
 * A mutable record of a connection pool's counters: current figures, "saved" copies of the
 * timeout, wait and transaction counts, and when they were last saved. info() formats only the
 * current figures into one line of text.
 */
package ds;

public class ConnectionPoolStats implements IConstants{
	private String fTenantName, fName;
	private int fMaxActive, fMaxIdle, fNumActive, fNumIdle, fTimeouts;
	private long fWaitTime;
	private int fTransactions;
	private String fRdbms;
	private int fSavedTimeouts;
	private long fSavedWaitTime;
	private int fSavedTransactions;
	private String fLastSaved;
	/**
	 * lastSaved starts as the creation time, so it is set even before any save.
	 */
	public ConnectionPoolStats(){
		setLastSaved(StringUtil.now());
	}
	public void setMaxActive(int maxActive) {
		fMaxActive = maxActive;
	}
	public int getMaxActive() {
		return fMaxActive;
	}
	public void setMaxIdle(int maxIdle) {
		fMaxIdle = maxIdle;
	}
	public int getMaxIdle() {
		return fMaxIdle;
	}
	public void setNumActive(int numActive) {
		fNumActive = numActive;
	}
	public int getNumActive() {
		return fNumActive;
	}
	public void setNumIdle(int numIdle) {
		fNumIdle = numIdle;
	}
	public int getNumIdle() {
		return fNumIdle;
	}
	public void setRdbms(String rdbms) {
		fRdbms = rdbms;
	}
	public String getRdbms() {
		return fRdbms;
	}
	public void setName(String name) {
		fName = name;
	}
	public String getName() {
		return fName;
	}
	public void setTimeouts(int timeouts) {
		fTimeouts = timeouts;
	}
	public int getTimeouts() {
		return fTimeouts;
	}
	public void setWaitTime(long waitTime) {
		fWaitTime = waitTime;
	}
	public long getWaitTime() {
		return fWaitTime;
	}
	public void setTransactions(int transactions) {
		fTransactions = transactions;
	}
	public int getTransactions() {
		return fTransactions;
	}
	/**
	 * Timeouts and wait time appear only when above zero. Example: "p (x): 12 transactions. 3 of
	 * 10 are in use and 0 of 0 connections in the pool are open and idle".
	 */
	public String info() {
		StringBuilder buf = new StringBuilder();
		buf.append(getName());
		buf.append(" (");
		buf.append(getRdbms());
		buf.append("): ");
		buf.append(getTransactions());
		buf.append(" transactions. ");
		if (getTimeouts() > 0){
			buf.append(getTimeouts());
			buf.append(" timeouts. ");
		}
		if (getWaitTime() > 0l){
			buf.append(getWaitTime());
			buf.append(" millisec connection wait. ");
		}
		buf.append(getNumActive());
		buf.append(" of ");
		buf.append(getMaxActive());
		buf.append(" are in use and ");
		buf.append(getNumIdle());
		buf.append(" of ");
		buf.append(getMaxIdle());
		buf.append(" connections in the pool are open and idle");
		return buf.toString();
	}

	public void setSavedTimeouts(int savedTimeouts) {
		fSavedTimeouts = savedTimeouts;
	}
	public int getSavedTimeouts() {
		return fSavedTimeouts;
	}
	public void setSavedTransactions(int savedTransactions) {
		fSavedTransactions = savedTransactions;
	}
	public int getSavedTransactions() {
		return fSavedTransactions;
	}
	public void setLastSaved(String lastSaved) {
		fLastSaved = lastSaved;
	}
	public String getLastSaved() {
		return fLastSaved;
	}
	public void setSavedWaitTime(long savedWaitTime) {
		fSavedWaitTime = savedWaitTime;
	}
	public long getSavedWaitTime() {
		return fSavedWaitTime;
	}
	/**
	 * A tenant that was never set is reported as "system".
	 */
	public String getTenantName() {
		return fTenantName == null ? "system" : fTenantName;
	}
	public void setTenantName(String tenantName) {
		fTenantName = tenantName;
	}
}
