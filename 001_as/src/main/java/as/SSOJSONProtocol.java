/*
 * Validates a single sign-on code against a remote endpoint configured in an sso row. It builds a
 * JSON request holding the decrypted client password and the code, POSTs it to validate_token_uri,
 * and copies identity fields from the JSON reply into fields read by the getters. validate(String)
 * builds the request, while validate(JSONObject, String) can be given a prepared request and URL.
 * In dev mode the TLS defaults and the connection's host name verifier are replaced with ones that
 * delegate to the platform defaults. Getters return false or null until a validate call completes.
 */
package as;

import ds.AESWithIV;
import ds.DataServer;
import ds.DataServerException;
import ds.HTTPConnection;
import ds.IConstants;
import ds.IRow;
import ds.StringArray;
import ds.StringUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SSOJSONProtocol implements IConstants
{
	private static final String ERROR_CODE_MISSING
		= "SSO Validation failed: code is missing";
	
	/**
	 * Supplies validate_token_uri, client_password and initialization_vector.
	 */
	private IRow fSso;
	
	private boolean fSuccess;
	private String fUserId;
	private String fEmail;
	private String fCompanyId;
	private String fFirstName;
	private String fLastName;
	private String fRoles;
	
	public SSOJSONProtocol(IRow sso)
	{
		fSso = sso;
	}
	
	public void validate(String code)
		throws DataServerException, JSONException, MalformedURLException, IOException
	{
		// A null or empty code is rejected before any network call.
		if(StringUtil.empty(code))
			throw new DataServerException(ERROR_CODE_MISSING);
		JSONObject request = createRequest(code);
		String url = fSso.getValue("validate_token_uri");
		
		validate(request, url);
	}
	
	public void validate(JSONObject request, String url) throws MalformedURLException, IOException,
			DataServerException, JSONException
	{
		// The TLS defaults must be changed before the connection is created, while the host name
		// verifier needs the opened connection, hence the split around openConnection.
		if(isDebugSSL())
			setSSLIgnoreBadCertificate();
		HTTPConnection connection = new HTTPConnection(url);
		connection.openConnection();
		if(isDebugSSL())
			setSSLIgnoreBadHost(connection);
		connection.setContentType("application/json; charset=utf-8");
		connection.post(request.toString());
		String replyText = StringUtil.streamToString(connection.getInputStream());
		
		JSONObject reply = new JSONObject(replyText);
		// Success only means the reply carries user_id or email; any other reply, such as an error
		// object, leaves it false and the missing fields null.
		fSuccess = reply.has("user_id") || reply.has("email");
		fUserId = reply.has("user_id") ? reply.getString("user_id") : null;
		fEmail = reply.has("email") ? reply.getString("email") : null;
		fCompanyId = reply.has("company_id") ? reply.getString("company_id") : null;
		fFirstName = reply.has("first_name") ? reply.getString("first_name") : null;
		fLastName = reply.has("last_name") ? reply.getString("last_name") : null;
		
		// roles can be a JSONArray, or a string containing a CSV list
		Object roles = reply.has("roles") ? reply.get("roles") : null;
		// Example: ["a","b"] is joined through joinCSV and "a,b" is kept as is; any other type, or
		// no roles key, leaves fRoles as it was.
		if(roles != null)
		{
			if(roles instanceof JSONArray)
				fRoles = StringUtil.joinCSV(new StringArray((JSONArray)roles));
			if(roles instanceof String)
				fRoles = (String)roles;
		}
	}
	
	private JSONObject createRequest(String code) throws JSONException, DataServerException
	{
		String clientPassword = fSso.getValue("client_password");
		String initializationVector = fSso.getValue("initialization_vector");
		// Only a non-empty stored password is decrypted, using the row's initialization vector.
		if(!StringUtil.empty(clientPassword))
		{
			// the stored client password is encrypted
			clientPassword = new AESWithIV().decrypt(clientPassword, initializationVector);
		}
		JSONObject request = new JSONObject();
		request.put("client_password", clientPassword);
		request.put("client_id", "Explore Analytics");
		request.put("code", code);
		// the code is also sent under the name "token"
		request.put("token", code);
		return request;
	}
	
	public boolean success() { return fSuccess ; }
    public String getUserId() { return fUserId; }
    public String getEmail() { return fEmail; }
    public String getCompanyId() { return fCompanyId; }
    public String getFirstName() { return fFirstName; }
    public String getLastName() { return fLastName; }
    public String getRoles() { return fRoles; }
    
    /**
     * Both TLS adjustments hinge on DataServer.isDevMode().
     */
    private boolean isDebugSSL()
	{
		// only enabled in dev mode
		return DataServer.isDevMode();
	}
	
	/*
	 *  Development only, sets up TLS with certificates checked against the platform's trust store
	 */
	private void setSSLIgnoreBadCertificate()
		throws DataServerException
	{ try
	{
		// Create our TLS SocketFactory with a TrustManager that uses the platform's trust store
		SSLContext sslcontext = SSLContext.getInstance("TLS");
		// The empty KeyManager array means no client certificate is presented.
		sslcontext.init(new KeyManager[0], new TrustManager[] {new DefaultTrustManager()}, new SecureRandom());
		// This replaces the process-wide default, so every later connection using the default
		// context is affected, not only this one.
		SSLContext.setDefault(sslcontext);
		
		// tell the URLConnection to use a SocketFactory from our SSLContext
		HttpsURLConnection.setDefaultSSLSocketFactory(sslcontext.getSocketFactory());
	}
	catch(Exception e)
	{
		throw new DataServerException(e);
	}
	}
	
	/*
	 * Checks host names with the platform's default host name verifier
	 */
	private void setSSLIgnoreBadHost(HTTPConnection conn)
		throws DataServerException
	{ try
	{
		// The cast requires an HTTPS connection; an http URL throws ClassCastException, which the
		// catch turns into a DataServerException.
		HttpsURLConnection httpsConn = (HttpsURLConnection)conn.getURLConnection();
		HostnameVerifier hostNameVerifier = new HostnameVerifier()
		{
			@Override
			public boolean verify(String string, SSLSession sslSession)
			{
				// Each check is delegated to whatever default verifier is installed at that
				// moment.
				return HttpsURLConnection.getDefaultHostnameVerifier().verify(string, sslSession);
			}
		};
		httpsConn.setHostnameVerifier(hostNameVerifier);
	}
	catch(Exception e)
	{
		throw new DataServerException(e);
	}
	}

	/**
	 * A default trust manager that checks certificates against the platform's trust store
	 */
	private static class DefaultTrustManager implements X509TrustManager
	{
		/**
		 * Set to the first X509TrustManager from the default factory; a null KeyStore makes the
		 * factory use the platform's default trust store.
		 */
		private final X509TrustManager fDelegate;
		
		DefaultTrustManager() throws GeneralSecurityException
		{
			TrustManagerFactory factory = TrustManagerFactory.getInstance(
				TrustManagerFactory.getDefaultAlgorithm());
			factory.init((KeyStore)null);
			X509TrustManager delegate = null;
			for(TrustManager tm : factory.getTrustManagers())
			{
				if(tm instanceof X509TrustManager)
				{
					delegate = (X509TrustManager)tm;
					break;
				}
			}
			// With no X509 trust manager available, the KeyStoreException is wrapped by
			// setSSLIgnoreBadCertificate into a DataServerException.
			if(delegate == null)
				throw new KeyStoreException("no X509TrustManager available");
			fDelegate = delegate;
		}
		
		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
		{
			fDelegate.checkClientTrusted(chain, authType);
		}
		
		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
		{
			fDelegate.checkServerTrusted(chain, authType);
		}
		
		@Override
		public X509Certificate[] getAcceptedIssuers()
		{
			return fDelegate.getAcceptedIssuers();
		}
	}
}
