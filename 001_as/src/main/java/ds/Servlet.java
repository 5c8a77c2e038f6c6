/*
 * Front controller for every GET and POST: doGet routes each request to a Processor that it builds
 * by reflection from the first item of the servlet path. Requests pass gates in a fixed order:
 * initialization, maintenance mode, upgrade, then login state. Anonymous callers reach only public
 * paths, agent login, registration paths or the login page, and logged-in users get a search over
 * package prefixes. The fInitialized flag is shared by all requests, and the UserSession is put on
 * DataServer for one request and removed in the finally block.
 */
package ds;

import ds.init.InitProcessor;

import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.connector.ClientAbortException;
import org.json.JSONException;
import org.json.JSONObject;

public class Servlet extends HttpServlet implements IConstants {
	private static final long serialVersionUID = 1L;
	/**
	 * Becomes true in init when DataServer already holds a "started" attribute, or after the
	 * /database/init processor returns without throwing; while false, every other path gets the
	 * unavailable page.
	 */
	private boolean fInitialized;

	private static final String PROCESSOR_PREFIX_DS = "ds.";
	private static final String PROCESSOR_PREFIX_AS = "as.";
	private static final String PROCESSOR_PREFIX_DS_CS = "ds.cs.";
	private static final String PROCESSOR_PREFIX_RS = "rs.";
	private static final String PROCESSOR_PREFIX_XS = "xs.";
	private static final String PROCESSOR_PREFIX_TS = "ts.";
	private static final String PROCESSOR_PREFIX_TEST = "test.";
	private static final String PROCESSOR_SUFFIX = "Processor";
	private static final int NOT_FOUND = 404;
	private static final String AGENT_LOGIN = "agent";
	/**
	 * Milliseconds to sleep before each ajax request in dev mode; the starting value of zero turns
	 * the delay off.
	 */
	private static int fMakeAjaxSlowForTesting = 0;

	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		if (!fInitialized) {
			if (null != DataServer.getAttribute("started")) {
				fInitialized = true;
			}
		}
	}

	/**
	 * Runs for both GET and POST. Each branch writes its own response and returns, so only the
	 * first matching branch runs.
	 */
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// The default must be set before any parameter is read, because the servlet API decodes
		// parameters with the encoding in effect at that first read.
		if (request.getCharacterEncoding() == null) {
			request.setCharacterEncoding("UTF-8");
		}
		StopWatch stopWatch = new StopWatch();
		UserSession session = new UserSession(request.getSession());
		// Makes the session reachable to processors through DataServer; the finally block clears
		// it so a reused thread does not carry it into the next request.
		DataServer.setUserSession(session);
		String path = request.getServletPath();
		response.setHeader("Cache-Control", "no-cache");
		response.setHeader("Pragma", "no-cache");
		if (!(path.startsWith("/pub/") || path.startsWith("/datasourceauth/"))) {
			// /pub/ and /datasourceauth/ pages may be framed by other sites; all other pages only by the same origin.
			response.setHeader("X-Frame-Options", "SAMEORIGIN");
		}
		response.setDateHeader("Expires", 0);
		String query = Processor.getQueryString(request);
		Processor p;
		try {
			if (!fInitialized) {
				// Only /database/init is served before initialization; if its processor throws,
				// the flag stays false and the init path can be tried again.
				if (path.equals("/database/init")) {
					p = new InitProcessor(this, path);
					p.process(request, response);
					fInitialized = true;
					return;
				} else {
					notInitialized(request, response);
					return;
				}
			}
			if (DataServer.isMaintenanceMode()) {
				MessageDummyProcessor messageProcessor = new MessageDummyProcessor(this, path);
				String message = DataServer.getProperty("ds.maintenance_message",
					"The Explore Analytics Service is currently down for maintenance");
				messageProcessor.messagePage(request, response, message);
				return;
			}
			if (DataServer.isUpgrading()) {
				upgradingMessage(request, response);
				return;
			}
			if (!session.isLoggedIn(request, response)) {
				// Public paths try the as. prefix, then ts., then test. only in dev mode; no match
				// gives the 404 page.
				if (notRequiresAuthentication(path)) {
					p = lookForAProcessor(PROCESSOR_PREFIX_AS, request, response, path);
					if (p == null) {
						p = lookForAProcessor(PROCESSOR_PREFIX_TS, request, response, path);
					}
					if (p == null && DataServer.isDevMode()) {
						p = lookForAProcessor(PROCESSOR_PREFIX_TEST, request, response, path);
					}
					if (p != null) {
						p.process(request, response);
					} else {
						show404Page(getServletContext(), response);
					}
					return;
				} else if (request.getParameter("s_agent") != null) {
					if (!authenticateAgent(request, response, session)) {
						return;
					}
					p = lookForAProcessor(PROCESSOR_PREFIX_DS_CS, request, response, path);
					if (p != null) {
						p.process(request, response);
						return;
					} else {
						show404Page(getServletContext(), response);
						return;
					}
				} else if (path.equals("/registration") || path.startsWith("/registration/")
					|| path.startsWith("/subscription/") || path.startsWith("/aws/")) {
					p = lookForAProcessor(PROCESSOR_PREFIX_RS, request, response, path);
					if (p != null) {
						p.process(request, response);
						return;
					} else {
						show404Page(getServletContext(), response);
						return;
					}
				} else if (request.getParameter("s_ajax") != null) {
					// Ajax calls without a session get a bare 403 instead of a redirect to the
					// login page.
					response.setStatus(HttpServletResponse.SC_FORBIDDEN);
					return;
				} else if (path.equals("/login") || path.startsWith("/login/")) {
					p = new LoginProcessor(this, path);
					p.process(request, response);
					return;
				} else {
					// The requested page and its query are remembered for after login, except
					// logout and anything under /database.
					if (!path.equals("/logout") && !path.startsWith("/database")) {
						session.setRedirectAfterLogin(path, query);
					}
					response.sendRedirect("/login");
					return;
				}
			}
			if (path.equals("/")) {
				path = "/home";
			}
			// nullToBlank makes a missing service value count as not a service account, since only
			// the exact string true matches.
			boolean serviceAccount = StringUtil.nullToBlank(session.getUser().getValue("service")).equals("true");
			if (DataServer.isDevMode() && request.getParameter("s_ajax") != null && fMakeAjaxSlowForTesting > 0) {
				// simulates slow ajax responses during testing
				Thread.sleep(fMakeAjaxSlowForTesting);
			}
			// Normal users search ds., as., rs., xs., ts., then test. in dev mode, and the first
			// class found wins; service accounts search only ds.cs.
			p = null;
			if (!serviceAccount) {
				p = lookForAProcessor(PROCESSOR_PREFIX_DS, request, response, path);
			}
			if (p == null && !serviceAccount) {
				p = lookForAProcessor(PROCESSOR_PREFIX_AS, request, response, path);
			}
			if (p == null && !serviceAccount) {
				p = lookForAProcessor(PROCESSOR_PREFIX_RS, request, response, path);
			}
			if (p == null && serviceAccount) {
				p = lookForAProcessor(PROCESSOR_PREFIX_DS_CS, request, response, path);
			}
			if (p == null && !serviceAccount) {
				p = lookForAProcessor(PROCESSOR_PREFIX_XS, request, response, path);
			}
			if (p == null && !serviceAccount) {
				p = lookForAProcessor(PROCESSOR_PREFIX_TS, request, response, path);
			}
			if (p == null && !serviceAccount && DataServer.isDevMode()) {
				p = lookForAProcessor(PROCESSOR_PREFIX_TEST, request, response, path);
			}
			if (p != null) {
				p.process(request, response);
				return;
			} else {
				show404Page(getServletContext(), response);
				return;
			}
		} catch (ClientAbortException e) {
			// do nothing.  If the user aborted.  It is no big deal.
		} catch (Throwable t) {
			// Any other failure is logged, and the client gets an error status if the response is
			// not yet committed.
			DataServer.log(t);
			if (!response.isCommitted()) {
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		} finally {
			// Runs on every exit, including errors; the logged path is the rewritten one, so a
			// request to / is logged as /home.
			long elapsed = stopWatch.getElapsedMilliseconds();
			DataServer.log(path + query + ": " + elapsed + " millisec");
			DataServer.setUserSession(null);
		}
	}

	/**
	 * Returns true only after the session user is set and the login logged; every false return has
	 * already sent a 401 page.
	 */
	private boolean authenticateAgent(HttpServletRequest request, HttpServletResponse response, UserSession session) throws IOException, DataServerException {
		IRow user;
		UserAuthenticator auth = DataServer.getUserAuthenticator();
		String username = request.getParameter("username");
		String password = request.getParameter("password");
		String encrypted = request.getParameter("credentials_encrypted");
		if (StringUtil.empty(username) || StringUtil.empty(password)) {
			agentAuthenticationFailed(request, response, "missing username or password");
			return false;
		}
		// Any value of credentials_encrypted, even empty, makes both fields go through AES
		// decryption before authentication.
		if (encrypted != null) {
			AES aes = new AES();
			try {
				username = aes.decrypt(username);
				password = aes.decrypt(password);
			} catch (DataServerException e) {
				DataServer.logError(e, "Agent credentials");
				agentAuthenticationFailed(request, response, e.getMessage());
				return false;
			}
		}
		user = null;
		try {
			user = auth.authenticate(username, password);
		} catch (Exception e) {
			DataServer.logError(e, "Agent authentication failed");
			agentAuthenticationFailed(request, response, e.getMessage());
			return false;
		}
		// A null user means the credentials did not match; only this case is recorded as a failed
		// login, while exceptions are only logged as errors.
		if (user == null) {
			UserSession.logFailedLogin(request, username);
			agentAuthenticationFailed(request, response, "bad username or password");
			return false;
		}
		try {
			if (!user.getBooleanValue("service")) {
				agentAuthenticationFailed(request, response, "user is not a service account");
				return false;
			}
		} catch (QueryException e) {
			DataServer.logError(e, "Agent authentication failed");
			agentAuthenticationFailed(request, response, e.getMessage());
			return false;
		}
		session.setUser(user);
		UserSession.logSuccessfulLogin(user, request, AGENT_LOGIN);
		return true;
	}

	public static void show404Page(ServletContext context, HttpServletResponse response) throws IOException {
		response.setStatus(NOT_FOUND);
		Servlet.sendTextFile(context, response, "/404.html");
	}

	public static void show404PageInIFrame(ServletContext context, HttpServletResponse response) throws IOException {
		response.setStatus(NOT_FOUND);
		Servlet.sendTextFile(context, response, "/404_in_iframe.html");
	}

	public static void sendTextFile(ServletContext context, HttpServletResponse response, String path) throws IOException {
		sendFile(context, response, path, "text/html;charset=UTF-8", "UTF-8");
	}

	/**
	 * Reads the file from the web application's real path and copies it one character at a time;
	 * the output writer is closed only after a full copy, while the reader is closed in every
	 * case.
	 */
	public static void sendFile(ServletContext context, HttpServletResponse response, String path, String contentType, String encoding)
			throws IOException {
		response.setContentType(contentType);
		InputStreamReader reader =
			new InputStreamReader(new FileInputStream(context.getRealPath(path)), encoding);
		try {
			int c;
			Writer out = new BufferedWriter(new OutputStreamWriter(response.getOutputStream(), encoding));
			while (-1 != (c = reader.read())) {
				out.write(c);
			}
			out.close();
		} finally {
			reader.close();
		}
	}

	/**
	 * The class name is prefix, the initcap form of the first path item, then Processor. Each
	 * caught reflection failure returns null, so a class lacking a public (HttpServlet, String)
	 * constructor, or whose constructor throws, counts as not found and the caller moves on. A
	 * path with no items also returns null.
	 */
	private Processor lookForAProcessor(String prefix, HttpServletRequest request, HttpServletResponse response, String path) {
		String p;
		Processor proc;
		Class<?> c;
		Constructor<?> m;
		String[] pathItems = StringUtil.getPathItems(path);
		if (pathItems.length > 0) {
			p = prefix + StringUtil.initcap(pathItems[0]) + PROCESSOR_SUFFIX;
			try {
				c = Class.forName(p);
				m = c.getConstructor(Class.forName("javax.servlet.http.HttpServlet"), Class.forName("java.lang.String"));
				proc = (Processor) m.newInstance(this, path);
				return proc;
			} catch (ClassNotFoundException e) {
				return null;
			} catch (NoSuchMethodException e) {
				return null;
			} catch (IllegalArgumentException e) {
				return null;
			} catch (InstantiationException e) {
				return null;
			} catch (IllegalAccessException e) {
				return null;
			} catch (InvocationTargetException e) {
				return null;
			}
		} else {
			return null;
		}
	}

	// user tries to get to DataServer but it isn't initialized
	private void notInitialized(HttpServletRequest request, HttpServletResponse response) throws IOException {
		response.setContentType("text/html;charset=UTF-8");
		PrintWriter out = response.getWriter();
		out.println("<!DOCTYPE HTML>\n<html><body><p>Service is temporarily unavailable.</p></body></html>\n");
		out.close();
	}

	/**
	 * Inform the user that the service is being upgraded.
	 * 
	 * @param request
	 * @param response
	 * @throws IOException
	 */
	private void upgradingMessage(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// Ajax callers get a JSON object with a message key; other callers get a small HTML page.
		// A JSON error leaves the ajax response empty.
		String message = "The Explore Analytics service is being upgraded, please try again in a minute.";
		if (request.getParameter("s_ajax") != null) {
			try {
				JSONObject a = new JSONObject();
				a.put("message", message);
				Processor.writeJSONOutput(response, a, false);
			} catch (JSONException e) {
				// oh well
			}
			return;
		}
		response.setContentType("text/html;charset=UTF-8");
		PrintWriter out = response.getWriter();
		out.println("<!DOCTYPE HTML>\n<html><body><p>" + message + "</p></body></html>\n");
		out.close();
	}

	/**
	 * Sends a 401 with the escaped message; String.valueOf turns a null message into the text null
	 * rather than failing.
	 */
	private void agentAuthenticationFailed(HttpServletRequest request, HttpServletResponse response, String message) throws IOException {
		response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
		response.setContentType("text/html;charset=UTF-8");
		PrintWriter out = response.getWriter();
		out.println("<!DOCTYPE HTML>\n<html><body><p>" + StringUtil.escapeHTML(String.valueOf(message)) + "</p></body></html>\n");
		out.close();
	}

	/**
	 * Mixes exact and prefix matches: /servicenow and /servicenow/x pass, but /servicenowx does
	 * not, and /pub/ and /explore/ need the trailing slash. The /testsso prefix is open only in
	 * dev mode.
	 */
	private boolean notRequiresAuthentication(String path) {
		if (DataServer.isDevMode() && path.startsWith("/testsso")) {
			return true;
		}
		return path.startsWith("/pub/") || path.startsWith("/datasourceauth/") || path.equals("/servicenow")
			|| path.startsWith("/servicenow/") || path.equals("/logmein") || path.startsWith("/logmein/")
			|| path.startsWith("/explore/") || path.equals("/oauth2callback") || path.equals("/connectexternal")
			|| path.equals("/tutorial");
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doGet(request, response);
	}

}
