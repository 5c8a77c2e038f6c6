/*
 * Keeps login state as HttpSession attributes: the current user, the user being replaced during
 * impersonation, a post-login redirect and a per-user string cache. It also handles remember-me
 * login through a user cookie and a one-time token cookie. isLoggedIn tries the session first,
 * then validatePermanentCookie, which consumes the token, checks the user and issues a fresh one
 * through permanentCookie. Static helpers send security events to DataServer.logEvent, with repeat
 * logins throttled by a shared 30-second window.
 */
package ds;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Locale;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *  UserSession
 */

public class UserSession implements IConstants
{
  // Special attributes
  private static final String USER_ROW = "user_row";
  private static final String USER_CACHE = "user_cache";
  private static final String REDIRECT_AFTER_LOGIN_PATH = "redirect_after_login_path";
  private static final String REDIRECT_AFTER_LOGIN_QUERY = "redirect_after_login_query";
  private static final String IMPERSONATING_USER = "impersonating_user";
  private static final String IMPERSONATING_USER_CACHE = "impersonating_user_cache";
  private static final String GUEST_DS_ID = "guest_ds_id";
  
  // Cookie attributes
  private static final String COOKIE_USER = "user";
  private static final String COOKIE_TOKEN = "token";

  // Impersonating parameters
  private static final String PARAMETER_IMPERSONATING = "s_impersonating";
  
  // Logged event names
  private static final String FAILED_LOGIN = "failed login";
  private static final String SUCCESSFUL_LOGIN = "login";
  private static final String USER_LOCKED = "user locked";
  private static final String USER_PASSWORD_CHANGED = "user password changed";
  private static final String LOGIN_FROM_NEW_ADDRESS = "login from new address";
  private static final String USING_COOKIE = "cookie";
  
  // One year  = 60 * 60 * 24 * 366
  private static final int ONE_YEAR = 31622400;
  // Two weeks = 60 * 60 * 24 * 14
  public static final int TWO_WEEKS = 1209600;

  /**
   * All per-session state lives here; the object itself only holds this reference.
   */
  private HttpSession fHttpSession;

  /**
   * Static, so shared by every session; read and reset only inside the synchronized
   * recentlyLogged.
   */
  private static StringArray fRecentLogins = new StringArray();
  private static Date fRecentLoginsInitTime = new Date();

  public UserSession(HttpSession httpSession)
  {
    fHttpSession = httpSession;
  }

  /**
   * The s_impersonating parameter is honoured only when the cookie logged the user in on this
   * call, not when the session already had a user.
   */
  public boolean isLoggedIn(HttpServletRequest request, HttpServletResponse response)
    throws NoSuchAlgorithmException, DataServerException, UnsupportedEncodingException,
           IOException
  {
    if (getUser() != null)
      return true;

    boolean loggedIn = validatePermanentCookie(request, response);

    if (loggedIn)
    {
      String impersonating = request.getParameter(PARAMETER_IMPERSONATING);
      if (!StringUtil.empty(impersonating))
        impersonate(request, impersonating);
    }

    return loggedIn;
  }

  public void setUser(IRow user)
  {
    fHttpSession.setAttribute(USER_ROW, user);
  }

  public IRow getUser()
  {
    return (IRow)fHttpSession.getAttribute(USER_ROW);
  }
  
  public void setImpersonatingUser(IRow user)
  {
    fHttpSession.setAttribute(IMPERSONATING_USER, user);
  }

  private void setImpersonatingUserCache(StringHashMap userCache)
  {
    fHttpSession.setAttribute(IMPERSONATING_USER_CACHE, userCache);
  }

  public IRow getImpersonatingUser()
  {
    return (IRow)fHttpSession.getAttribute(IMPERSONATING_USER);
  }  
  
  private StringHashMap getImpersonatingUserCache()
  {
    return (StringHashMap)fHttpSession.getAttribute(IMPERSONATING_USER_CACHE);
  }

  public void setRedirectAfterLogin(String path, String query)
  {
    fHttpSession.setAttribute(REDIRECT_AFTER_LOGIN_PATH, path);
    fHttpSession.setAttribute(REDIRECT_AFTER_LOGIN_QUERY, query);
  }

  public void clearRedirectAfterLogin()
  {
    fHttpSession.removeAttribute(REDIRECT_AFTER_LOGIN_PATH);
    fHttpSession.removeAttribute(REDIRECT_AFTER_LOGIN_QUERY);
  }
  
  public String getRedirectAfterLogin()
  {
    String path = (String)fHttpSession.getAttribute(REDIRECT_AFTER_LOGIN_PATH);
    String query = (String)fHttpSession.getAttribute(REDIRECT_AFTER_LOGIN_QUERY);
    // Both parts must be set; they are joined with no separator, so "/app" and "?x=1" give
    // "/app?x=1".
    return path != null && query != null ? path + query : null;
  }

  public void invalidate()
  {
    fHttpSession.invalidate();
    DataServer.setUserSession(null);
  }

  /**
   * Ends the session, deletes the stored token matching the request cookies, then overwrites both
   * cookies with empty values. A token error is only logged, so the cookies are still cleared.
   */
  public void logout(HttpServletRequest request, HttpServletResponse response)
  {
    invalidate();

    try
    {
      invalidatePermanentCookie(request, response, false);
    }
    catch (Exception e)
    {
      DataServer.log(e);
    }

    Cookie cookie;

    cookie = new Cookie(COOKIE_USER, "");
    cookie.setPath("/");
    // A negative max age makes it a browser-session cookie, and the empty value makes
    // validatePermanentCookie return false.
    cookie.setMaxAge(-1);
    cookie.setHttpOnly(true);
    cookie.setSecure(true);
    response.addCookie(cookie);

    cookie = new Cookie(COOKIE_TOKEN, "");
    cookie.setPath("/");
    cookie.setMaxAge(-1);
    cookie.setHttpOnly(true);
    cookie.setSecure(true);
    response.addCookie(cookie);
  }

  /**
   * Returns false when either cookie is empty, the token is unknown, the user is not active, or
   * the user is locked. The token is marked used before the user checks, so a cookie failing them
   * cannot be replayed. On success the user is stored in the session, a new token cookie replaces
   * the used one, and the login is logged after the query is closed.
   */
  private boolean validatePermanentCookie(HttpServletRequest request, HttpServletResponse response)
    throws NoSuchAlgorithmException, DataServerException, UnsupportedEncodingException,
           IOException
  {
    String userDsId = getCookieValue(request, COOKIE_USER);
    String token = getCookieValue(request, COOKIE_TOKEN);

    if (userDsId == null || userDsId.isEmpty() || token == null || token.isEmpty())
      return false;

    SecurityToken securityToken = new SecurityToken();
    IRow row = securityToken.getSecurityToken(userDsId, token);
    if (row == null)
      return false;

    // Invalidate used token
    securityToken.markAsUsed(row);

    Query query = new Query("ds_user");

    IRow user = null;
    
    try
    {
      query.addCondition("ds_id", userDsId);
      query.addCondition("active", "true");

      // Outside dev mode, exclude users of the dev tenant
      if (!DataServer.isDevMode())
        query.addCondition(new PredicateCondition("ds_tenant", Operator.NOT_EQ,
            "505085b4920e4e9baffcc1260db09f65"));

      query.query();
      
      if (!query.next())
        return false;

      user = query.getRow();
      // A locked user is refused silently here, without an exception or a log entry.
      if (LoginFailureLocker.isLocked(user))
        return false;

      LoginFailureLocker.clearUser(user);
      setUser(user);
      permanentCookie(response);
    }
    finally
    {
      query.close();
    }
    
    logSuccessfulLogin(user, request, USING_COOKIE);
    return true;
  }
  
  /**
   * Deletes the token row that matches both cookies; missing cookies or an unknown token leave
   * nothing to do.
   */
  private void invalidatePermanentCookie(HttpServletRequest request, HttpServletResponse response,
        boolean logIn)
      throws NoSuchAlgorithmException, DataServerException, UnsupportedEncodingException,
             IOException
  {
    String userDsId = getCookieValue(request, COOKIE_USER);
    String token = getCookieValue(request, COOKIE_TOKEN);

    if (userDsId == null || token == null)
      return;

    SecurityToken securityToken = new SecurityToken();
    IRow row = securityToken.getSecurityToken(userDsId, token);
    if (row == null)
      return;

    row.delete();
  }
  
  /**
   * Value of the first cookie with that name, or null when there is no such cookie or no cookies
   * at all.
   */
  private String getCookieValue(HttpServletRequest request, String cookieName)
  {
    Cookie[] cookies = request.getCookies();
    if (cookies == null)
      return null;

    for (Cookie c : cookies)
    {
      if (c.getName().equals(cookieName))
        return c.getValue();
    }
    return null;
  }

  /**
   * Stores 1 year (366 days) user and token cookies
   * 
   * @param response
   */
  public void permanentCookie(HttpServletResponse response)
    throws DataServerException
  {
    permanentCookie(response, ONE_YEAR);
  }

  /**
   * Requires a user in the session. The user cookie holds its unique id, and each call stores a
   * new security token for ds_id and sends it as the token cookie.
   */
  public void permanentCookie(HttpServletResponse response, int maxAge)
      throws DataServerException
  {
    Cookie cookie = new Cookie(COOKIE_USER, getUser().getUniqueId());
    cookie.setPath("/");
    cookie.setMaxAge(maxAge);
    cookie.setHttpOnly(true);
    cookie.setSecure(true);
    response.addCookie(cookie);

    String token = new SecurityToken().getNewSecurityToken(getUser().getValue("ds_id"));
    cookie = new Cookie(COOKIE_TOKEN, token);
    cookie.setPath("/");
    cookie.setMaxAge(maxAge);
    cookie.setHttpOnly(true);
    cookie.setSecure(true);
    response.addCookie(cookie);
  }

  /**
   * Throws when the target is missing or canImpersonate refuses it. Only the first impersonation
   * saves the real user and cache, so nested switches still return to the real user. The
   * impersonated user starts with an empty cache.
   */
  public void impersonate(HttpServletRequest request, String userDsId)
    throws DataServerException
  {
    IRow impersonated = Query.querySingleRow("ds_user", userDsId);
    
    if (impersonated == null || !new User().canImpersonate(impersonated))
      throw new QueryException("You do not have the necessary role to impersonate this user", null);
    
    if (!isImpersonating())
    {
      setImpersonatingUser(getUser());
      setImpersonatingUserCache(getUserCache());
    }
    
    logEvent("impersonate", request, impersonated.getValue("user_id"));
    
    setUser(impersonated);
    setUserCache(null);
  }

  /**
   * Restores the saved user and cache and clears both saved attributes; a no-op when not
   * impersonating.
   */
  public void stopImpersonating()
  {
    if (isImpersonating())
    {
      setUser(getImpersonatingUser());
      setImpersonatingUser(null);
      setUserCache(getImpersonatingUserCache());
      setImpersonatingUserCache(null);
    }
  }

  private StringHashMap getUserCache()
  {
    return (StringHashMap)fHttpSession.getAttribute(USER_CACHE);
  }
  
  private void setUserCache(StringHashMap cache)
  {
    fHttpSession.setAttribute(USER_CACHE, cache);
  }

  /**
   * Creates the cache on first use, so it exists only after a put.
   */
  public void put(String key, String value)
  {
    StringHashMap userCache = getUserCache();
    if (userCache == null)
    {
      userCache = new StringHashMap();
      setUserCache(userCache);
    }
    userCache.put(key, value);
  }
  
  public boolean containsKey(String key)
  {
    StringHashMap userCache = getUserCache();
    if (userCache == null)
      return false; 
    return userCache.containsKey(key);
  }

  public String get(String key)
  {
    StringHashMap userCache = (StringHashMap)fHttpSession.getAttribute(USER_CACHE);
    if (userCache == null)
      return null;
    return userCache.get(key);
  }
  
  public void remove(String key)
  {
    StringHashMap userCache = (StringHashMap)fHttpSession.getAttribute(USER_CACHE);
    if (userCache == null)
      return;
    userCache.remove(key);
  }

  /**
   * Always the JVM default locale, regardless of the request.
   */
  public Locale getLocale()
  {
    return Locale.getDefault();
  }
  
  // --------------------------------------------------------------------
  // Methods for logging security events. Calls DataServer.logEvent.
  
  public static void logFailedLogin(HttpServletRequest request, String detail)
  {
    logEvent(FAILED_LOGIN, request, detail);
  }

  public static void logUserLocked(HttpServletRequest request, String detail)
  {
    logEvent(USER_LOCKED, request, detail);
  }

  public static void logPasswordChange(HttpServletRequest request, String detail)
  {
    logEvent(USER_PASSWORD_CHANGED, request, detail);
  }
  
  // Returns true if the user was already logged within the current 30 second window.
  private static synchronized boolean recentlyLogged(IRow user)
  {
    long now = new Date().getTime();
    // The window is global and restarts only when a call arrives over 30 s after it opened. If
    // user A is recorded at 25 s, a call at 31 s clears the list and logs A again after 6 s. A
    // second call within the window returns true.
    if (now - fRecentLoginsInitTime.getTime() > 30000)
    {
      // If more than 30 seconds have passed, re-init the array of
      // recently logged users.
      fRecentLogins.clear();
      fRecentLoginsInitTime = new Date();
    }
    else if (fRecentLogins.contains(user.getUniqueId()))
      return true;

    fRecentLogins.add(user.getUniqueId());
    return false;
  }

  /**
   * System admins bypass the throttle. Each logged login updates last_login. For system tenant
   * users, a remote address not yet in IPHistory is saved, logged and raised as a 'login from new
   * address' event.
   */
  public static void logSuccessfulLogin(IRow user, HttpServletRequest request, String detail)
    throws DataServerException
  {
    if (!DataServer.isSystemAdmin(user) && recentlyLogged(user))
      return; // don't log and don't update if logged 'recently'

    user.setValue("last_login", StringUtil.now());
    user.update();

    logEvent(SUCCESSFUL_LOGIN, request, detail);

    if (DataServer.isSystemTenantUser(user))
    {
      // The direct remote address of the connection, which is what IPHistory stores and compares.
      String ip = request.getRemoteAddr();
      IPHistory ipHistory = new IPHistory(user.getUniqueId());

      // Generate event for all system tenant users, so they can be notified.
      if (!ipHistory.contains(ip))
      {
        ipHistory.save(ip);

        logEvent(LOGIN_FROM_NEW_ADDRESS, request, ip);

        try
        {
          JSONObject parameters = new JSONObject();
          parameters.put("ds_id", user.getUniqueId());
          parameters.put("email", StringUtil.nullToBlank(user.getValue("email")));
          parameters.put("first_name", StringUtil.nullToBlank(user.getValue("first_name")));
          parameters.put("last_name", StringUtil.nullToBlank(user.getValue("last_name")));
          parameters.put("sms_email", StringUtil.nullToBlank(user.getValue("sms_email")));
          parameters.put("ip_address", ip);
          parameters.put("server_name", StringUtil.nullToBlank(request.getServerName()));
          new SystemEvent().registerEvent("login from new address", parameters);
        }
        catch (JSONException e)
        {
          throw new DataServerException(e);
        }
      }
    }
  }

  /**
   * The agent is null when the request has no User-Agent header.
   */
  public static void logEvent(String action, HttpServletRequest request, String detail)
  {
    String sIP = DataServer.getClientIP(request);
    String agent = request.getHeader("User-Agent");

    // calls DataServer.logEvent(String action, String location, String agent, String detail)
    DataServer.logEvent(action, sIP, agent, detail);
  }
  
  public boolean isImpersonating()
  {
    return getImpersonatingUser() != null;
  }

  /**
   * Builds a limited guest ds_user row for tenantId and hands it to
   * DataServer.setGuestImpersonate. Names and email come from the session user when present, else
   * defaults with a null email. The id is reused within the session.
   */
  public void guestImpersonate(String tenantId)
    throws DataServerException
  {
    IRow currentUser = getUser();
    
    Row guest = new Row(DataServer.getSystemTableDescriptor("ds_user"));
    guest.setValue("ds_tenant", tenantId);
    guest.setValue("ds_id", getGuestDsId());
    guest.setValue("user_id", "ds_guest");
    guest.setValue("first_name", currentUser != null ? currentUser.getValue("first_name") : "Guest");
    guest.setValue("last_name", currentUser != null ? currentUser.getValue("last_name") : "User");
    guest.setValue("service", "false");
    guest.setValue("email", currentUser != null ? currentUser.getValue("email") : null);
    guest.setValue("status", "active");
    guest.setValue("limited", "true");
    DataServer.setGuestImpersonate(guest);
  }
  
  /**
   * Errors from clearing the guest are ignored, so this never throws.
   */
  public void stopGuestImpersonating()
  {
    try
    {
      DataServer.setGuestImpersonate(null);
    }
    catch (DataServerException e)
    {
      // ignore
    }
  }

  /**
   * Creates a random UUID once per session and returns that same value on later calls.
   */
  private String getGuestDsId()
  {
    String guestDsId = (String)fHttpSession.getAttribute(GUEST_DS_ID);
    if (guestDsId == null)
    {
      guestDsId = StringUtil.genUUID();
      fHttpSession.setAttribute(GUEST_DS_ID, guestDsId);
    }
    return guestDsId;
  }
}
