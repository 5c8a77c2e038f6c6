package ds;

import java.net.HttpCookie;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the cookies a server sets in its replies and sends them back with the following
 * requests, so that a client program such as the agent stays in one server session across
 * HTTPConnection requests. One manager talks to one server, so cookies are kept by name only.
 */
public class CookieManager
{
  private final Map<String, String> fCookies = new LinkedHashMap<String, String>();

  /**
   * Reads the Set-Cookie headers of the reply (which makes the connection send its request). A
   * cookie that has expired, e.g. Max-Age=0, is dropped. The reply is waited for outside the lock,
   * since it can be a long poll while other requests of the same client need the cookies.
   */
  public void receiveCookies(HTTPConnection conn)
  {
    Map<String, List<String>> headers = conn.getURLConnection().getHeaderFields();
    synchronized (this)
    {
      for (Map.Entry<String, List<String>> header : headers.entrySet())
      {
        if (header.getKey() == null || !header.getKey().equalsIgnoreCase("Set-Cookie"))
          continue;
        for (String value : header.getValue())
        {
          for (HttpCookie cookie : HttpCookie.parse(value))
          {
            if (cookie.hasExpired())
              fCookies.remove(cookie.getName());
            else
              fCookies.put(cookie.getName(), cookie.getValue());
          }
        }
      }
    }
  }

  /**
   * Adds one Cookie header with every kept cookie; must run before the request is sent.
   */
  public synchronized void sendCookies(HTTPConnection conn)
  {
    if (fCookies.isEmpty())
      return;
    StringBuilder header = new StringBuilder();
    for (Map.Entry<String, String> cookie : fCookies.entrySet())
    {
      if (header.length() > 0)
        header.append("; ");
      header.append(cookie.getKey()).append('=').append(cookie.getValue());
    }
    conn.addRequestHeader("Cookie", header.toString());
  }
}
