package da;

import java.util.HashMap;
import java.util.Set;

/**
 * Maps data source id to pool, taking the map's lock on each call.
 */
public class AgentConnectionPoolCache extends HashMap<String, AgentConnectionPool> {

	private static final long serialVersionUID = 1L;

@Override
  public synchronized void clear() {
    super.clear();
  }

  /**
   * Taking String overloads HashMap's Object versions, so only calls with a String-typed argument
   * take the lock.
   */
  public synchronized boolean containsKey(String key) {
    return super.containsKey(key);
  }

  public synchronized AgentConnectionPool get(String key) {
    return super.get(key);
  }

  public synchronized AgentConnectionPool remove(String key) {
    return super.remove(key);
  }

  @Override
  public synchronized AgentConnectionPool put(String dataSourceId, AgentConnectionPool dbConnectionPool) {
    AgentConnectionPool dbcp = super.get(dataSourceId); // check if pool for this id already exists
    if (dbcp != null) return dbcp;                      // if so, return it
    super.put(dataSourceId, dbConnectionPool);          // else, add it to the cache
    return dbConnectionPool;                            // and return it
  }

  /*
   * Invalidate the entry for the given id: if an entry is present, it removes the entry
   * from the cache, then closes the pool; if not, it just returns.
   */
  public void invalidate(String dataSourceId) {
    // Removed before closing so no new caller gets a closing pool. close runs outside the lock.
    AgentConnectionPool dbcp = remove(dataSourceId);
    if (dbcp != null) {
      dbcp.close();
    }
  }

  @Override
  public synchronized int size() {
    return super.size();
  }

  @Override
  public synchronized Set<String> keySet() {
    return super.keySet();
  }
}
