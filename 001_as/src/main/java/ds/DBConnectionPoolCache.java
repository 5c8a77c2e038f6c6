/*
 * Maps each data source id to its connection pool, making the overridden HashMap methods
 * thread-safe by synchronizing them.
 */
package ds;

import java.util.HashMap;
import java.util.Set;

public class DBConnectionPoolCache extends HashMap<String, AbstractConnectionPool>
	{
	private static final long serialVersionUID = 1L;

	@Override
	public synchronized void clear()
    {
	  super.clear();
    }
	
	public synchronized boolean containsKey(String key)
		{
		return super.containsKey(key);
		}
	
	public synchronized AbstractConnectionPool get(String key)
		{
		return super.get(key);
		}
	
	public synchronized AbstractConnectionPool remove(String key)
		{
		return super.remove(key);
		}

  @Override
	public synchronized AbstractConnectionPool put(String dataSourceId, AbstractConnectionPool dbConnectionPool)
		{
		// An existing pool for the id is kept and returned instead of being replaced, so callers
		// must use the returned pool.
		AbstractConnectionPool dbcp = super.get(dataSourceId);
		if (dbcp != null)
			return dbcp;
		super.put(dataSourceId, dbConnectionPool);
		return dbConnectionPool;
		}
	
	public void invalidate(String dataSourceId) throws DataServerException
		{
	  // Counters are written before the pool is removed, and the pool is then closed outside the
	  // map lock.
	  new PerformanceCounter().writeCounters(dataSourceId);
		AbstractConnectionPool dbcp = remove(dataSourceId);
		if (dbcp != null)
			dbcp.close();
		}
	
  @Override
	public synchronized int size()
		{
		return super.size();
		}

	@Override
	public synchronized Set<String> keySet()
	  {
	  return super.keySet();
	  }
	}
