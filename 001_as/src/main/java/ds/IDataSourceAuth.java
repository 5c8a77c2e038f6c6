package ds;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

import javax.servlet.http.HttpServletRequest;

//----------------------------------------------------------------------------

//----------------------------------------------------------------------------

public interface IDataSourceAuth {
  /**
   * If the supplied request is not authorized to access the requested data source,
   * return the URL for the login page so that the user can login. If access is
   * authorized, return null.
   */
  String getAuthRedirect(HttpServletRequest request) throws DataServerException,
      UnsupportedEncodingException, NoSuchAlgorithmException;

  /** Set the URL to redirect to after login */
  void setRedirectAfterLogin(String key, String url);

  /** Returns the URL to redirect to after login for the given key. Returns null if not set; */
  String getRedirectAfterLogin(String key);

  /**
   * Takes a string key like the redirect methods. What the key identifies is up to the
   * implementation.
   */
  String getDataSourceId(String key);
}

//----------------------------------------------------------------------------
