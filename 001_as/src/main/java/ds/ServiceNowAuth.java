/*
 * Builds the browser redirect that starts an authorization flow against a data source.
 * getAuthRedirect first records the data source id through the inherited put, then assembles a
 * query-string URL to the data source's auth page. The URL carries fixed scope, state and response
 * type values, a callback address on this server, a client id, a fresh random token, the inherited
 * request key and the requesting host. The callback path ends with the same request key, so the
 * response that comes back to /datasourceauth/now can be tied to this request.
 */
package ds;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;

import javax.servlet.http.HttpServletRequest;

public class ServiceNowAuth extends Auth
{

    private static final String UI_PAGE = "ealyt_auth.do";

    public static final String SERVICENOW_REQUEST = "now";

    /**
     * Callback path on this server; getAuthRedirect appends "/" and the request key, giving
     * "<servlet address>/datasourceauth/now/<request key>".
     */
    private static final String REDIRECT_URI = "/datasourceauth/" + SERVICENOW_REQUEST;

    /**
     * Query parameter names understood by the auth page; each is paired with a value in
     * getAuthRedirect.
     */
    private static final String PARAM_SCOPE = "sysparm_scope";
    private static final String PARAM_STATE = "sysparm_state";
    private static final String PARAM_REDIRECT_URI = "sysparm_redirect_uri";
    private static final String PARAM_RESPONSE_TYPE = "sysparm_response_type";
    private static final String PARAM_CLIENT_ID = "sysparm_client_id";
    private static final String PARAM_RANDOM_TOKEN = "sysparm_random_token";
    private static final String PARAM_REQUEST_KEY = "sysparm_request_key";
    private static final String PARAM_REDIRECT_HOST = "sysparm_redirect_host";


    public ServiceNowAuth(DataSourceDescriptor dsd)
    {
        super(dsd);
    }

    public String getAuthRedirect(HttpServletRequest request)
            throws DataServerException, UnsupportedEncodingException, NoSuchAlgorithmException
    {
        put("data_source_id", fDsd.getId());

        String redirectHost = StringUtil.servletHost(request);

        String redirectURI = StringUtil.servletAddress(request) + REDIRECT_URI + "/" + fRequestKey;

        UserAuthenticator userAuthenticator = new UserAuthenticator();
        String randomToken = userAuthenticator.getRandomToken();

        // The descriptor's own auth page wins; UI_PAGE is the fallback when it returns null or an
        // empty string.
        String uiPage = fDsd.getAuthPage();
        if (StringUtil.empty(uiPage)) {
            uiPage = UI_PAGE;
        }

        String url = fDsd.getRedirectUrl() + "/" + uiPage; // Redirect to required auth page

        // Every variable value is URL-encoded as UTF-8 so that slashes, colons and the like in the
        // callback address survive as one parameter value; the response type is a fixed plain
        // token and is appended as is.
        url += "?" + PARAM_SCOPE + "=" + URLEncoder.encode("auth", "UTF-8");
        url += "&" + PARAM_STATE + "=" + URLEncoder.encode("profile", "UTF-8");
        url += "&" + PARAM_REDIRECT_URI + "=" + URLEncoder.encode(redirectURI, "UTF-8");
        url += "&" + PARAM_RESPONSE_TYPE + "=code";
        url += "&" + PARAM_CLIENT_ID + "=" + URLEncoder.encode("YOUR_CLIENT_ID", "UTF-8"); // Name of the app
        url += "&" + PARAM_RANDOM_TOKEN + "=" + URLEncoder.encode(randomToken, "UTF-8");
        url += "&" + PARAM_REQUEST_KEY + "=" + URLEncoder.encode(fRequestKey, "UTF-8");

        url += "&" + PARAM_REDIRECT_HOST + "=" + URLEncoder.encode(redirectHost, "UTF-8");

        return url;

    }





}
