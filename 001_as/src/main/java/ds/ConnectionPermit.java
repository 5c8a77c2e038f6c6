/*
 * A one-shot handle on one ConnectionSemaphore permit: close releases it exactly once, and
 * finalize releases it and logs an error if close was never called.
 */
package ds;

public class ConnectionPermit {
	private ConnectionSemaphore fConnectionSemaphore;
	/**
	 * True from construction until close, so repeated close calls release only once.
	 */
	private boolean fConnected;
	protected ConnectionPermit(ConnectionSemaphore connectionSemaphore){
		fConnectionSemaphore = connectionSemaphore;
		fConnected = true;
	}
	public void close(){
		if (fConnected){
			fConnectionSemaphore.release();
			fConnected = false;
		}
	}
	@Override public void finalize(){
		if (fConnected){
			close();
			DataServer.logError("ConnectionPermit(" +  fConnectionSemaphore.toString() + ").finalize: still had a connection");
		}
	}
}
