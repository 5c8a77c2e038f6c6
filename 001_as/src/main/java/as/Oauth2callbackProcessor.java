package as;

import ds.DataServer;
import ds.DataServerException;
import ds.IRow;
import ds.LoginProcessor;
import ds.Processor;
import ds.Query;
import ds.QueryException;
import ds.SecurityToken;
import ds.StringUtil;
import ds.User;
import ds.UserSession;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * A processor that handles the redirect back from a Google OAuth 2.0
 * authorization request, either for spreadsheet import or for signing
 * in with Google.
 */
public class Oauth2callbackProcessor extends  AbstractViewProcessor {
	
	/*
	 * The state parameter originally sent to google.
	 */
	private static final String PARAM_STATE = "state";
	
	/*
	 * The Google response code.
	 */
	private static final String PARAM_CODE = "code";
	
	/**
	 * Constructor with servlet (first time servletPath processor is invoked).
	 * 
	 * @param 	servlet		Servlet object that created this Processor
	 * @param	servletPath	The path in the URI that referenced this processor
	 */
	public Oauth2callbackProcessor(HttpServlet servlet, String servletPath){
		super(servlet, servletPath);
	}

	/**
	 * Constructor with parent processor invoked for subsequent nodes in the url path.
	 * 
	 * @param 	parent		Parent object that called this processor
	 * @param	servletPath	The path in the URI that referenced this processor
	 */
	public Oauth2callbackProcessor(Processor parent, String servletPath) {
		super(parent, servletPath);
	}

	/**
	 * Handle the Google OAuth 2.0 authorization response.
	 * 
	 * @param 	request		Servlet's http request
	 * @param	response	Servlet's http response
	 * @throws IOException 
	 */
	public void process(HttpServletRequest request, HttpServletResponse response) 
	throws ServletException, IOException {
		fRequest  = request;
		fResponse = response;
		try {
			String errorCode = request.getParameter("error");
			if ( !StringUtil.empty(errorCode) ) {
				// A user who declined Google access from a signed-out, non-AJAX request is sent
				// back to where the flow started instead of an error page.
				if ( errorCode.equals("access_denied") && 
						request.getParameter("s_ajax") == null && 
						!DataServer.getUserSession().isLoggedIn(request, response)) {
					UserSession session = DataServer.getUserSession();
					String source = StringUtil.nullToBlank(session.get("source"));
					// The session's "source" picks the return page; any other or absent source
					// goes to /login.
					if (source.equals("registration"))
						response.sendRedirect("/registration");
					else if (source.equals("activation")) {
							response.sendRedirect("/registration/activate?code=" +
									StringUtil.nullToBlank(session.get("activation_code")));
					}
					else
						response.sendRedirect("/login");
					return;
				}
				errorPage(request, response, "An error was returned by the Google authorization request: " + errorCode);
				return;
			}

			String state = getParameter(request, PARAM_STATE);
			String code = getParameter(request, PARAM_CODE);
			// The spreadsheet import state is handled before the sign-in state; both go through
			// the anti-forgery token check.
			if (checkSignInWithGoogleState(state, "spreadsheet")) {
				GoogleAPI googleAPI = new GoogleAPI(request);
				googleAPI.requestAndSaveToken(code);
	 			DataServer.getUserSession().put("GoogleImport", "true");
	 			response.sendRedirect("/home");
	 			return;
			}
			if (checkSignInWithGoogleState(state, "signin")) {
				GoogleAPI googleAPI = new GoogleAPI(request);
				JSONObject token = googleAPI.requestToken(code);
				String accessToken = token.getString("access_token");
				JSONObject userInfo = googleAPI.requestUserInfo(accessToken);
				String firstName = userInfo.getString("given_name");
				String lastName = userInfo.getString("family_name");
				String email = userInfo.getString("email");
				// Only an active user with a Google connection for this email signs in directly.
				IRow user = findUser(email);
				if (user != null) {
					// successful connection exists, sign in user
					LoginProcessor.signinExternal(request,response,user,email);
					LoginProcessor.redirectAfterLogin(response);
					return;
				}
				// connection does not exist, keep the Google account details in the session
	 			UserSession session = DataServer.getUserSession();
	 			session.put("google_email", email);
	 			session.put("google_first_name", firstName);
	 			session.put("google_last_name", lastName);
	 			// when coming from activation, use the activation code to connect
	 			// and sign in the user; otherwise go to the connectexternal page
	 			String source = StringUtil.nullToBlank(session.get("source"));
				if (source.equals("activation")) {
					String activationCode = session.get("activation_code");
					if (activationCode != null) {
						IRow securityToken = new SecurityToken().getSecurityToken(null, activationCode);
						if (securityToken != null) {
							String userId = securityToken.getValue("user");
							user = new User().getUser(userId);
							// The token is deleted so the same activation code is not found again
							// by this lookup.
							securityToken.delete();
							LoginProcessor.connectExternal(user, "activation");
							LoginProcessor.signinExternal(request,response,user,email);
							LoginProcessor.redirectAfterLogin(response);
							return;
						}
					}
				}
	 			// Every other case, including an unknown activation code, ends at /connectexternal
	 			// with the Google details kept in the session.
	 			response.sendRedirect("/connectexternal");
	 			return;
			}
			errorPage(request, response, "Google response does not have the expected state");
		} catch (Exception e) {
			logExceptionAndReturnErrorPage(request, response, e,
		         "An error occured while requesting a Google authorization token." );
		}    	
	}
	
	
	/**
	 * Find the user row with an active Google connection that has the parameter 
	 * as its user id.
	 * 
	 * @param 	email	Email associated with a Google account
	 * @return	Sign in user's user row, or null if no user is allowed to sign in with this email
	 * @throws 	QueryException	
	 */
	private IRow findUser(String email)
	throws QueryException {
		Query query = new Query("ds_user_external_auth");
		try {
			query.addCondition("type", "google");
			query.addCondition("user_id", email);
			// Only connections whose user is active; if several match, the first is used.
			query.addCondition("user.active", "true");
			query.query();
			if (!query.next()) return null;
			return Query.querySingleRow("ds_user", query.getValue("user"));
		} finally {
			query.close();
		}
	}
	
	/**
	 * Check if state parameter sent back to us from google on the sign 
	 * in with google or spreadsheet callout is from us.
	 * 
	 * @param 	state	State value sent to us by google on the redirect
	 * @param 	purpose	The expected state value, 'signin' or 'spreadsheet'
	 * @return	True if state has a valid security token and the state 
	 * 			value purpose
	 * @throws 	DataServerException	
	 */
	private boolean checkSignInWithGoogleState(String state, String purpose) 
	throws DataServerException {
		// State must have the form "security_token=<value>&<purpose>"; any other shape returns false,
		// which leads to the next check or the unexpected state error page.
		String[] stateFields = state.split("&");
		if (stateFields.length != 2) return false;
		if (!stateFields[1].equals(purpose)) return false;
		String[] tokenFields = stateFields[0].split("=");
		if (!tokenFields[0].equals("security_token")) return false;
		String securityToken = DataServer.getUserSession().get("anti_forgery_token");
		// A well-formed state with the wrong token throws rather than returning false, so it
		// reaches the generic error page through the catch in process.
		if (!tokenFields[1].equals(securityToken))
			throw new DataServerException("security_token mismatch", null);
		return true;
	}
}
