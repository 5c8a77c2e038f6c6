package ds;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;

import javax.servlet.http.HttpServletRequest;

/**
 * Authentication instance that builds the SSO authorization redirect for a data source.
 *
 */
public class DataSourceSSOAuth extends Auth
{
    public static final String RESPONSE_TYPE = "code";
    public static final String SSO_REQUEST = "sso";
    private static final String REDIRECT_URI = "/datasourceauth/sso";
    private static final String DATA_SOURCE_SSO_ID = "data_source_sso_id";
    public static final String PARAM_REQUEST_ID = "request_id";
    private static final String PARAM_REDIRECT_URI = "redirect_uri";
    private static final String PARAM_SCOPE = "scope";
    private static final String PARAM_STATE = "state";
    private static final String PARAM_RESPONSE_TYPE = "response_type";
    public static final String PARAM_CLIENT_ID = "client_id";

    private IRow fSso;

    /**
     * Constructor for a data_source_sso record and its data source descriptor.
     * 
     * @param sso SSO record (previously read from the database)
     * @param dsd the data source descriptor this authentication instance applies to.
     */
    public DataSourceSSOAuth(IRow sso, DataSourceDescriptor dsd)
    {
        super(dsd);
        fSso = sso;
    }

    @Override
    public String getAuthRedirect(HttpServletRequest request) throws DataServerException, UnsupportedEncodingException, NoSuchAlgorithmException
    {
        // Both ids are put on this instance before the URL is built; neither is sent as part of
        // the URL.
        put(DATA_SOURCE_SSO_ID, fSso.getUniqueId());
        put("data_source_id", fDsd.getId());
        // The callback address is this server's servlet address plus the fixed SSO path, sent as
        // one encoded parameter value.
        String redirectURI = StringUtil.servletAddress(request) + REDIRECT_URI;
        String url = fSso.getValue("authorization_uri");
        // The stored authorization_uri must not already carry a query string, because '?' is
        // always appended here.
        url += '?' + PARAM_REQUEST_ID + '=' + URLEncoder.encode(fRequestKey,"UTF-8");
        url += '&' + PARAM_REDIRECT_URI + '=' + URLEncoder.encode(redirectURI,"UTF-8");
        url += '&' + PARAM_SCOPE + '=' + URLEncoder.encode("auth","UTF-8");
        url += '&' + PARAM_STATE + '=' + URLEncoder.encode("profile","UTF-8");
        url += '&' + PARAM_RESPONSE_TYPE + '=' + URLEncoder.encode(RESPONSE_TYPE,"UTF-8");
        // URLEncoder produces form encoding, so the space in the client id is sent as '+'.
        url += '&' + PARAM_CLIENT_ID + '=' + URLEncoder.encode("Explore Analytics","UTF-8");
        return url;
    }
}
