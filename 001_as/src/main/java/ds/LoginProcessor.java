package ds;

import as.GoogleAPI;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Handles the login form, the start of Google sign-in, and linking a Google account to the user
 * who logs in.
 */
public class LoginProcessor extends Processor implements IConstants
{
	private final static String JSP = "/WEB-INF/login.jsp";
	private final static String PARAM_SOURCE = "source";              // identifies the source app for the login

	public final static String ATTRIBUTE_HIDE_EXTERNAL_AUTH = "hide_external_auth";
	
	public LoginProcessor(HttpServlet servlet, String servletPath)
	{
		super(servlet, servletPath);
	}
	
	public LoginProcessor(Processor processor, String servletPath)
	{
		super(processor, servletPath);
	}
	
	@Override
	public void process(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException
	{
		String message = "";
		IRow user = null;

		UserSession session = new UserSession(request.getSession());
		boolean connect = false;
		String username = "";
		try
		{
			// Login using external auth?
			if (checkPathItem(1, "signinwithgoogle"))
			{
				// This redirects or forwards, so nothing after it in this method may run.
				signInWithGoogle(request, response, session);
				return;
			}
			
			if (checkPathItem(1, "connect"))
			{
				// Kept in the session so a later form post without "connect" in the path still
				// hides external auth and links the account.
				session.put("connect_external", "true");
				connect = true;
			}
			else
				if (StringUtil.checkTrue(session.get("connect_external")))
				{
					connect = true;
				}
			
			username = request.getParameter("username");
			String password = request.getParameter("password");
			String rememberMe = request.getParameter("remember_me");
	
			// A missing field, such as a first visit, shows the form again with an empty message.
			if (StringUtil.empty(username) || StringUtil.empty(password))
			{
				request.setAttribute("message", message);
				request.setAttribute(ATTRIBUTE_HIDE_EXTERNAL_AUTH, connect ? "true" : "false");
				dispatchToJSP(request, response, JSP);
				return;
			}
			
			// Authenticate the user's credentials
			UserAuthenticator auth = DataServer.getUserAuthenticator();
	
			// If the user is already logged in, logout the prior session for this username
			// and retry as a new logon
			if (session.isLoggedIn(request, response))
			{
				// A logged-in session is ended, then the same request is forwarded to /login so it
				// runs again as a fresh login with the same parameters.
				session.logout(request, response);
				RequestDispatcher dispatcher = getServletContext().getRequestDispatcher("/login");
				dispatcher.forward(request, response);
				return;
			}
			
			user = auth.authenticate(username, password);
			// A user without a subscription gets the same text as wrong credentials, so the reply
			// does not reveal that the account exists.
			if (user == null || user.getValue("status").equals("no subscription"))
			{
				message = "The user or the password did not match our records";
				request.setAttribute("message", message);
				request.setAttribute(ATTRIBUTE_HIDE_EXTERNAL_AUTH, connect ? "true" : "false");
				dispatchToJSP(request, response, JSP);
				// Failed logins are logged for bad credentials and service accounts, but not for
				// accounts awaiting activation.
				UserSession.logFailedLogin(request, username);
				return;
			}
			else if (user.getValue("status").equals("awaiting activation"))
			{
				message = "Before you can log in, please look for an email with an activation link and use it to complete the registration and activate your account";
				request.setAttribute("message", message);
				request.setAttribute(ATTRIBUTE_HIDE_EXTERNAL_AUTH, connect ? "true" : "false");
				dispatchToJSP(request, response, JSP);
				return;
			}
			else if (user.getBooleanValue("service"))
			{
				message = "The user is not valid for login";
				request.setAttribute("message", message);
				request.setAttribute(ATTRIBUTE_HIDE_EXTERNAL_AUTH, connect ? "true" : "false");
				dispatchToJSP(request, response, JSP);
				UserSession.logFailedLogin(request, username);
				return;
			}
	
			session.setUser(user);
			UserSession.logSuccessfulLogin(user, request, null);

			// If the user has asked to be remembered, then set a cookie with an indicator 
			// to disable automatic logout caused by an inactivity timeout
			if (rememberMe != null && rememberMe.equals("yes"))
				// Ignore asking for permanent cookie for system admin, unless we are in development
				if (!DataServer.isSystemAdmin(user) || DataServer.isDevMode())
					session.permanentCookie(response);
			
			// Linking runs only after the user is set in the session.
			if (StringUtil.checkTrue(session.get("connect_external")))
			{
				connectExternal(user, "login");
			}		
		}
		catch (UserLockedException e)
		{
			// A locked account gets its own log entry and error page instead of the login form.
			UserSession.logUserLocked(request, username);
			errorPage(request, response, e.getUserMessage());
			return;
		}
		catch (Exception e)
		{
			logExceptionAndReturnErrorPage(request, response, e, "User authentication failed");
			return;
		}
		
		// A stored redirect is used once and then cleared. Without one the user goes to the site
		// root.
		String redirect = session.getRedirectAfterLogin();
		if (redirect != null)
		{
			session.clearRedirectAfterLogin();
			response.sendRedirect(redirect);
		}
		else
			response.sendRedirect("/");
	}

	/**
	 * User has asked to sign in with their Google account
	 * @param request
	 * @param response
	 * @param session
	 * @throws NoSuchAlgorithmException
	 * @throws DataServerException
	 * @throws UnsupportedEncodingException
	 * @throws IOException
	 * @throws ServletException
	 */
	private void signInWithGoogle(HttpServletRequest request, HttpServletResponse response, UserSession session)
		throws NoSuchAlgorithmException, DataServerException, UnsupportedEncodingException, IOException, ServletException
	{
		String source = getParameter(request, PARAM_SOURCE);
		
		if (session.isLoggedIn(request, response))
		{
			session.logout(request, response);
			// Runs the Google sign-in again after logout, keeping the source parameter.
			RequestDispatcher dispatcher = getServletContext().getRequestDispatcher("/login/signinwithgoogle?source=" + source);
			dispatcher.forward(request, response);
			return;
		}

		// Start of the Google API handshake, put in a state for when we get back here for code   
		if (!StringUtil.empty(source))
			session.put(PARAM_SOURCE, source);
		// 130 random bits written in base 32, so at most 26 characters.
		String antiForgeryToken = new BigInteger(130, new SecureRandom()).toString(32);
		String state = "security_token" + "=" + antiForgeryToken + "&" + "signin";	// Careful, this makes it embedded in the URL constructed next
		GoogleAPI api = new GoogleAPI(request);

		String url = api.getSigninURL(state);
		// The same token is kept in the session under anti_forgery_token before the browser is
		// sent away.
		session.put("anti_forgery_token", antiForgeryToken);
		
		response.sendRedirect(url);
	}
	
	/**
	 * Connect the provided user with external authentication type Google
	 * @param user
	 * @param source
	 * @throws DataServerException
	 */
	public static void connectExternal(IRow user, String source)
		throws DataServerException
	{
		UserSession session = DataServer.getUserSession();
		
		// Email returned by the Google sign-in, if any
		String email = session.get("google_email");
		// Without a Google email in the session there is nothing to link, and the connect flag is
		// left as it is.
		if (email == null)
			return;
		
		Query query = new Query("ds_user_external_auth");
		try
		{
			query.addCondition("user", user.getUniqueId());
			query.addCondition("type", "google");
			query.addCondition("user_id", email);
				
			query.query();
			// An existing mapping returns here, before the session cleanup and the event log
			// below.
			if (query.next())
			{
				// Already exists, so just return
				return;
			}
			
			// Persist a new record in ds_user_external_auth
			query.setValue("user", user.getUniqueId());
			query.setValue("type", "google");
			query.setValue("user_id", email);
			
			query.insert();
		
			// Clean up the session
			session.remove("google_email");
			session.remove("google_first_name");
			session.remove("google_last_name");
		}
		finally
		{
			query.close();
		}

		// Reached only after a new mapping was inserted.
		session.remove("connect_external");

		DataServer.logEvent("Connect External", "google", source, user.getValue("user_id"));
	}
	
	/**
	 * Login using mapped external auth (Google)
	 * @param request
	 * @param response
	 * @param user
	 * @param email - the Google account email, used for logging
	 * @throws DataServerException
	 */
	public static void signinExternal(HttpServletRequest request, HttpServletResponse response, IRow user, String email)
		throws DataServerException
	{
		UserSession session = DataServer.getUserSession();
		
		session.setUser(user);
		UserSession.logSuccessfulLogin(user, request, "google (" + email + ")");

		// Set a permanent cookie by default to keep the session in the browser for two weeks
		session.permanentCookie(response, 1209600);
	}

	/**
	 * Redirect the user somewhere after sign on
	 * @param response
	 * @throws IOException
	 */
	public static void redirectAfterLogin(HttpServletResponse response)
		throws IOException
	{
		// Same redirect rule as the end of process, for sign-ins handled elsewhere.
		UserSession session = DataServer.getUserSession();
		
		String redirect = session.getRedirectAfterLogin();
		if (redirect != null)
		{
			session.clearRedirectAfterLogin();
			response.sendRedirect(redirect);
		}
		else
			response.sendRedirect("/");
	}
}
