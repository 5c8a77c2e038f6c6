/*
 * Base type for connection pools that can be closed and queried.
 */
package ds;

public abstract class AbstractConnectionPool {

	public abstract void close();

	public abstract ConnectionPoolStats getStats();

	public abstract String getRdbms();
}
