/*
 * HashMap of string keys to StringSet whose put, get(String) and remove(String) synchronize on the
 * cache instance.
 */
package ds;

import java.util.HashMap;

/**
 *  User role cache
 */

public class UserRoleCache extends HashMap<String,StringSet>
{
  private static final long serialVersionUID = 1L;
  
  @Override
  public synchronized StringSet put(String key, StringSet value)
  {
    return super.put(key, value);
  }
  
  public synchronized StringSet get(String key)
  {
    return super.get(key);
  }

  public synchronized void remove(String key)
  {
    super.remove(key);
  }
}
