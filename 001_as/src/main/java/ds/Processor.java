/*
 * Base class for the servlet's request handlers. Each subclass implements process and uses the
 * helpers here to read request parameters and path segments, validate input, and answer either as
 * JSON or through the forwarded message JSP. Errors flow from logExceptionAndReturnErrorPage to
 * errorPage, which picks JSON when the request carries s_ajax and the HTML message page otherwise.
 * Every JSON reply goes through writeJSONOutput, which adds a success flag and closes the writer,
 * so a handler must write nothing more after a validator or check returns false. The servlet and
 * path are fixed at construction and are read by the path helpers.
 */
package ds;

import as.ApplicationServer;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.text.ParseException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Processor implements IConstants {

	/**
	 * Forward target used by messagePage for every HTML message and error page.
	 */
	private static final String MESSAGE_JSP = "/WEB-INF/message.jsp";
	/**
	 * MessageFormat pattern; {0} receives the message that was just logged, so the user sees it
	 * wrapped in this support notice.
	 */
	private static final String UNEXPECTED_ERROR = "Unexpected error: The error was logged for Support to review. If the problem persists, please report an issue via the help menu. Error text: {0}";

	// parameter names
	public static final String PARAMETER_ACTION = "s_action";
	public static final String PARAMETER_TENANT = "tenant";
	public static final String PARAMETER_TERM = "term";
	public static final String PARAMETER_FORMAT = "format";
	public static final String PARAMETER_ROLES = "roles";
	public static final String PARAMETER_OBJECT_DS_ID = "objectDsId";
	public static final String PARAMETER_FIELD_FULL_NAME = "field_full_name";
	public static final String PARAMETER_INTERVAL_FUNCTION = "interval_function";
	public static final String PARAMETER_NAME = "name";
	public static final String PARAMETER_LABEL = "label";
	public static final String PARAMETER_TYPE = "type";
	public static final String PARAMETER_ADD_TO_FAVORITES = "add_to_favorites";
	public static final String PARAMETER_ID = "id";
	public static final String PARAMETER_VIEW_ID = "viewId";
	public static final String PARAMETER_DASHBOARD_ID = "dashboardId";
	public static final String PARAMETER_MULTIPLE = "multiple";
	public static final String PARAMETER_SHARED = "shared";
	public static final String PARAMETER_FAVORITE = "favorite";
	public static final String PARAMETER_PARAMETERS = "parameters";
	public static final String PARAMETER_POSITION = "position";
	public static final String PARAMETER_TITLE = "title";
	public static final String PARAMETER_REQUIRE_LOGIN = "require_login";
	public static final String PARAMETER_TASK_ID = "task_id";

	// some action names
	public static final String ACTION_GET_INFO = "get_info";
	public static final String ACTION_GET_DATA = "get_data";
	public static final String ACTION_DRILL_DOWN = "drill_down";
	public static final String ACTION_PIVOT_DRILL_THROUGH = "pivot_drill_through";
	public static final String ACTION_CHART_DRILL_THROUGH = "chart_drill_through";
	public static final String ACTION_GET_MAP_DATA = "get_map_data";
	public static final String ACTION_PICK_LIST = "pick_list";
	public static final String ACTION_AUTOCOMPLETE = "autocomplete";
	public static final String ACTION_CREATE = "create";
	public static final String ACTION_DELETE = "delete";
	public static final String ACTION_UPDATE = "update";
	public static final String ACTION_EXPORT = "export";
	public static final String ACTION_SHARE = "share";
	public static final String ACTION_UNSHARE = "unshare";
	public static final String ACTION_EXPORT_DEFINITION = "export_definition";
	public static final String ACTION_EDIT = "edit";
	public static final String ACTION_GET_READ_ROLES = "get_read_roles";
	public static final String ACTION_UPDATE_READ_ROLES = "update_read_roles";
	public static final String ACTION_GET_WRITE_ROLES = "get_write_roles";
	public static final String ACTION_UPDATE_WRITE_ROLES = "update_write_roles";
	public static final String ACTION_RENAME = "rename";
	public static final String ACTION_STOP_IMPERSONATING = "stop_impersonating";
	public static final String ACTION_FAVORITE = "favorite";
	public static final String ACTION_COPY = "copy";
	public static final String ACTION_VALIDATE_SOURCE_ID = "validate_source_id";
	public static final String ACTION_PUBLISH = "publish";
	public static final String ACTION_SCHEDULE = "schedule";
	public static final String ACTION_UPDATE_SCHEDULE = "update_schedule";
	public static final String ACTION_GET_CONTENT_BLOCK_PUBLISHING_INFO = "get_content_block_publishing_info";
	public static final String ACTION_GET_SLICER_DATA = "get_slicer_data";
	public static final String ACTION_GET_TAB_WITH_SLICER_DATA = "get_tab_with_slicer_data";

	// some content types
	public static final String CONTENT_TYPE_JSON = "application/json";
	public static final String CONTENT_TYPE_HTML = "text/html;charset=UTF-8";
	public static final String CONTENT_TYPE_XML = "text/xml";
	public static final String CONTENT_TYPE_CSV = "text/csv";
	public static final String CONTENT_TYPE_TEXT = "text/plain";

	// message texts used for returned errors
	private static final String MESSAGE_BAD_INTEGER = "Bad integer value for {0}: {1}";
	private static final String MESSAGE_BAD_DECIMAL = "Bad decimal value for {0}: {1}";
	private static final String MESSAGE_BAD_JSON_FORMAT = "Bad value format for {0}: {1}";
	/**
	 * {0} is the field name, {1} the submitted text as sent, {2} the bound; e.g. validateInteger
	 * with name "limit", value "0" and min 1 yields "The value for limit cannot be 0. It must be 1
	 * or higher."
	 */
	private static final String MESSAGE_VALUE_BELOW_MIN = "The value for {0} cannot be {1}. It must be {2} or higher.";
	private static final String MESSAGE_VALUE_ABOVE_MAX = "The value for {0} cannot be {1}. It must be no higher than {2}.";
	private static final String MESSAGE_INVALID_VALUE_FOR_FIELD = "Invalid value for {0}";
	private static final String MESSAGE_VALUE_IS_REQUIRED_FOR_FIELD = "A value is required for {0}";

	/**
	 * The doubled apostrophe is MessageFormat's escape for a literal single quote; a single one
	 * would open a quoted section and swallow the {0} placeholder.
	 */
	private static final String ERROR_SUBSCRIPTION_EXPIRED = "This view is not displayed because your company''s Acme Reports subscription has expired on {0}.";
	private static final String ERROR_EVALUTION_EXPIRED = "This view is not displayed because your company''s Acme Reports evaluation has expired on {0}.";

	/**
	 * Servlet that owns this processor; it is only used to reach its ServletContext for
	 * dispatching.
	 */
	private HttpServlet fServlet;
	/**
	 * Path this processor interprets; it is split again on every call to getPathItem,
	 * getPathItemCount and checkPathItem.
	 */
	private String fServletPath;

	public Processor(HttpServlet servlet, String servletPath) {
		fServlet = servlet;
		fServletPath = servletPath;
	}

	/**
	 * Takes the servlet from an existing processor, so a handler can delegate to another processor
	 * that works on a different path.
	 */
	public Processor(Processor processor, String servletPath) {
		fServlet = processor.fServlet;
		fServletPath = servletPath;
	}

	protected ServletContext getServletContext() {
		return fServlet.getServletContext();
	}

	/**
	 * Entry point that each subclass implements to handle one request and write its response.
	 */
	public abstract void process(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException;

	public void dispatchToJSP(HttpServletRequest request, HttpServletResponse response, String jspName) throws ServletException, IOException {

		// In dev mode outside maintenance, web code is regenerated before every forward so the JSP
		// runs against current output; in all other cases this step is skipped.
		if (DataServer.isDevMode() && !DataServer.isMaintenanceMode()) {
			//
			// for development, just force regeneration
			// make sure the web code is up to date with the compiled jsps
			//
			ApplicationServer.getWebCodeBuilder().generate();
		}
		// These attributes are set on every forward, so any JSP reached through here can rely on
		// the logo, login and stop-impersonating links and on the impersonation CSS class.
		request.setAttribute("logoLink", DataServer.getWWW());
		request.setAttribute("loginLink", StringUtil.servletAddress(request));
		request.setAttribute("stopImpersonatingLink", StringUtil.servletAddress(request) + "/user/" + ACTION_STOP_IMPERSONATING);
		UserSession session = DataServer.getUserSession();
		// A missing session counts as not impersonating and gives "not_shown".
		request.setAttribute("impersonatingClass", (session != null && session.isImpersonating()) ? "shown" : "not_shown");

		RequestDispatcher dispatcher = getServletContext().getRequestDispatcher(jspName);
		dispatcher.forward(request, response);

	}

	/**
	 * Picks the evaluation or subscription wording, formats the expiration through
	 * StringUtil.formatDate and links to the support page on the main site; a date that cannot be
	 * parsed surfaces as ParseException.
	 */
	protected void subscriptionExpiredMessagePage(HttpServletRequest request, HttpServletResponse response, boolean evaluation, String expiration)
			throws IOException, ParseException {
		messagePage(request, response, evaluation ? "Evaluation Expired" : "Subscription Expired",
				MessageFormat.format(evaluation ? ERROR_EVALUTION_EXPIRED : ERROR_SUBSCRIPTION_EXPIRED, StringUtil.formatDate(expiration)), "You can contact us using the", "Support form", DataServer.getWWW() + "/support.html");
	}

	/**
	 * False when the parameter is absent; the comparison is exact and case-sensitive.
	 */
	public boolean checkParameter(HttpServletRequest request, String name, String value) {
		String parameterValue = request.getParameter(name);
		return parameterValue != null && parameterValue.equals(value);
	}

	/**
	 * Maps a missing parameter to an empty string, so callers can use string methods without a
	 * null check.
	 */
	public String getParameter(HttpServletRequest request, String name) {
		String parameterValue = request.getParameter(name);
		return parameterValue == null ? "" : parameterValue;
	}

	/**
	 * A missing parameter becomes "" before StringUtil.checkTrue decides.
	 */
	public boolean getBooleanParameter(HttpServletRequest request, String name) {
		return StringUtil.checkTrue(getParameter(request, name));
	}

	/*
	 * returns default value if parameter is missing or empty. Throws
	 * NumberFormatException if value is not empty and not an int.
	 */
	public int getIntParameter(HttpServletRequest request, String name, int defaultValue) {
		String value = request.getParameter(name);
		if (!StringUtil.empty(value)) {
			return Integer.parseInt(value);
		} else {
			return defaultValue;
		}
	}

	/**
	 * Shorthand with no detail text.
	 */
	protected void logExceptionAndReturnErrorPage(HttpServletRequest request, HttpServletResponse response, Exception e, String message) throws IOException {
		logExceptionAndReturnErrorPage(request, response, e, message, null);
	}

	protected void logExceptionAndReturnErrorPage(HttpServletRequest request, HttpServletResponse response, Exception e, String message, String detail)
			throws IOException {
		// Errors are logged unless they carry a user-facing message.
		boolean logTheError = true;
		// A timeout replaces the caller's message but is still logged and wrapped like any other
		// error, unless the user-message check below applies.
		if (e instanceof QueryTimedOutException) {
			message = "The request has timed out with no response from the agent that is servicing this data source";
		}

		// if there is a DataServerException with a userMessage with text, show it and do not log the error
		if (e instanceof DataServerException) {
			String userMessage = ((DataServerException) e).getUserMessage();
			if (!StringUtil.empty(userMessage)) {
				message = userMessage;
				logTheError = false;
			}
		}

		// The raw message is logged first and only then wrapped in UNEXPECTED_ERROR, so the log
		// holds the plain text while the user sees the support notice.
		if (logTheError) {
			DataServer.logError(e, message, detail);
			message = MessageFormat.format(UNEXPECTED_ERROR, message);
		}
		errorPage(request, response, message);
	}

	public void errorPage(HttpServletRequest request, HttpServletResponse response, String message) throws IOException {
		// The presence of s_ajax, with any value, selects a JSON reply with success false;
		// otherwise the HTML message page is rendered.
		if (request.getParameter("s_ajax") != null) {
			try {
				JSONObject json = new JSONObject();
				json.put("message", message);
				writeJSONOutput(response, json, false);
			} catch (JSONException e) {
				// A failure while building the JSON is only logged, which leaves the response
				// without a body.
				DataServer.log(e);
			}
		} else {

			messagePage(request, response, "Acme Reports - Error", message, "Return to", "Acme Reports Home", "/");
		}
	}

	/**
	 * Uses the default title and a link back to the application root.
	 */
	public void messagePage(HttpServletRequest request, HttpServletResponse response, String message) throws IOException {
		messagePage(request, response, "Acme Reports", message, "Return to", "Acme Reports Home", "/");
	}

	public void messagePage(HttpServletRequest request, HttpServletResponse response, String title, String message, String returnToPrompt, String returnTo,
			String returnToLink) throws IOException {
		try {
			request.setAttribute("title", title);
			request.setAttribute("message", message);
			request.setAttribute("returnToPrompt", returnToPrompt);
			request.setAttribute("returnTo", returnTo);
			// A link starting with "/" is treated as relative to the application and made absolute
			// through servletAddressWithLink; other links, such as the full support URL, pass
			// through unchanged.
			if (returnToLink.startsWith("/")) {
				returnToLink = StringUtil.servletAddressWithLink(request, returnToLink);
			}
			request.setAttribute("returnToLink", returnToLink);
			dispatchToJSP(request, response, MESSAGE_JSP);
		} catch (ServletException e) {
			// Wrapping lets callers handle only IOException.
			throw new IOException(e);
		}
	}

	/*
	 * return path item depending on position. Position 0 will return the first
	 * item in the path.
	 */
	public String getPathItem(int index) {
		// An index past the end returns null instead of throwing; e.g. with three items, index 3
		// yields null.
		String[] pathItems = StringUtil.getPathItems(fServletPath);
		if (pathItems.length <= index) {
			return null;
		}
		return pathItems[index];
	}

	/*
	 * return the number of items found in the path
	 */
	public int getPathItemCount() {
		String[] pathItems = StringUtil.getPathItems(fServletPath);
		return pathItems.length;
	}

	/*
	 * check if we have a path item at a given position and if the path item
	 * matches the expected value
	 */
	public boolean checkPathItem(int index, String value) {
		// An out-of-range index yields false, so callers can test a position without checking the
		// count first.
		String[] pathItems = StringUtil.getPathItems(fServletPath);
		if (pathItems.length <= index) {
			return false;
		}
		return (pathItems[index].equals(value));
	}

	public String getServletPath() {
		return fServletPath;
	}

	/**
	 * Sets the JSON content type and UTF-8; this must run before getWriter, because the writer's
	 * encoding is fixed once it is obtained.
	 */
	public static void JSONResponseHeaders(HttpServletResponse response) {
		response.setContentType(CONTENT_TYPE_JSON);
		response.setCharacterEncoding("UTF-8");
	}

	/*
	 * construct a json object providing a message back from the server
	 */
	public static void writeJSONOutput(HttpServletResponse response, JSONObject json, boolean success) throws IOException, JSONException {
		JSONResponseHeaders(response);
		// A null object is replaced, so callers can send just the flag.
		if (json == null) {
			json = new JSONObject();
		}
		//
		// write out a success flag
		//
		json.put("success", success);
		// Closing the writer ends the body, so anything the caller writes afterwards does not
		// reach the client.
		Writer out = response.getWriter();
		json.write(out);
		out.close();
	}

	/**
	 * Sends an object holding the message with success false.
	 */
	public static void writeJSONUserError(HttpServletResponse response, String message) throws IOException, JSONException {
		JSONObject json = new JSONObject();
		json.put("message", message);
		writeJSONOutput(response, json, false);
	}

	/*
	 * validate that a user choice is allowable value for a database field
	 */
	public static boolean validateChoiceField(String table, String field, String value) throws DataServerException {
		// A missing field gives false rather than an exception; the choice test itself belongs to
		// FieldDescriptor.validateChoice.
		TableDescriptor td = DataServer.getSystemTableDescriptor(table);
		FieldDescriptor fd = td.getField(field);
		if (fd == null) {
			return false;
		}
		return fd.validateChoice(value);
	}

	/**
	 * When this returns false, the JSON error has already been written and the writer closed, so
	 * the caller must return without writing more; the same holds for the other validate methods.
	 */
	public static boolean validateRequired(HttpServletResponse response, String value, String name) throws DataServerException, JSONException, IOException {
		if (StringUtil.empty(value)) {
			writeJSONUserError(response, MessageFormat.format(MESSAGE_VALUE_IS_REQUIRED_FOR_FIELD, name));
			return false;
		}
		return true;
	}

	public static boolean validateBoolean(HttpServletResponse response, String value, String name) throws IOException, JSONException {
		// Only the exact lowercase strings pass; "TRUE", "1" and null are rejected.
		if (value != null && (value.equals("true") || value.equals("false"))) {
			return true;
		}
		writeJSONUserError(response, MessageFormat.format(MESSAGE_INVALID_VALUE_FOR_FIELD, name));
		return false;
	}

	public static boolean validateInteger(HttpServletResponse response, String value, Integer min, Integer max, String name) throws JSONException,
			IOException {
		try {
			// A null or non-numeric value makes parseInt throw NumberFormatException, which leads
			// to the bad-integer message.
			int val = Integer.parseInt(value);
			// A null bound disables that check. For example, with min 1 and max 100, "150" fails
			// the max test and the reply says it must be no higher than 100; the value text is
			// echoed as sent.
			if (min != null && val < min) {
				writeJSONUserError(response, MessageFormat.format(MESSAGE_VALUE_BELOW_MIN, name, value, min));
				return false;
			} else if (max != null && val > max) {
				writeJSONUserError(response, MessageFormat.format(MESSAGE_VALUE_ABOVE_MAX, name, value, max));
				return false;
			}
			return true;
		} catch (NumberFormatException e) {
			writeJSONUserError(response, MessageFormat.format(MESSAGE_BAD_INTEGER, name, value));
		}
		return false;
	}

	public static boolean validateDecimal(HttpServletResponse response, String value, Double min, Double max, String name) throws JSONException, IOException {
		try {
			// The bounds follow the same rules as validateInteger but are compared as doubles;
			// e.g. min 0.0 with "-2.5" reports the minimum as 0, MessageFormat's default rendering
			// of 0.0.
			double val = Double.parseDouble(value);
			if (min != null && val < min) {
				writeJSONUserError(response, MessageFormat.format(MESSAGE_VALUE_BELOW_MIN, name, value, min));
				return false;
			} else if (max != null && val > max) {
				writeJSONUserError(response, MessageFormat.format(MESSAGE_VALUE_ABOVE_MAX, name, value, max));
				return false;
			}
			return true;
		} catch (NumberFormatException e) {
			writeJSONUserError(response, MessageFormat.format(MESSAGE_BAD_DECIMAL, name, value));
		}
		return false;
	}

	public static boolean validateJSONObject(HttpServletResponse response, String value, String name) throws JSONException, IOException {
		try {
			// The parsed object is discarded; only whether the text parses as a JSON object
			// matters, so a JSON array fails.
			new JSONObject(value);
			return true;
		} catch (JSONException e) {
			writeJSONUserError(response, MessageFormat.format(MESSAGE_BAD_JSON_FORMAT, name, value));
		}
		return false;
	}

	/*
	 * get default value for a database field
	 */
	public static String getDefaultValue(String table, String field) throws DataServerException {
		// Unlike validateChoiceField, a missing field is an error here.
		TableDescriptor td = DataServer.getSystemTableDescriptor(table);
		FieldDescriptor fd = td.getField(field);
		if (fd == null) {
			throw new DataServerException("Field " + field + " not found in table " + table);
		}
		return fd.getDefault();
	}

	public static String getQueryString(HttpServletRequest request) {
		// Prefixes "?" so the result can be appended straight to a URL; a request with no query
		// gives "".
		String query = request.getQueryString();
		if (query == null) {
			return "";
		}
		return "?" + query;
	}

	public boolean isLoggedIn(HttpServletRequest request, HttpServletResponse response) throws DataServerException, IOException {
		try {
			// No session means not logged in; the two checked exceptions from the session check
			// are rethrown wrapped in DataServerException.
			UserSession session = DataServer.getUserSession();
			return session != null && session.isLoggedIn(request, response);
		} catch (NoSuchAlgorithmException e) {
			throw new DataServerException(e);
		} catch (UnsupportedEncodingException e) {
			throw new DataServerException(e);
		}
	}

	public boolean checkAdmin(HttpServletResponse response, boolean sysAdminOnly) throws JSONException, IOException, DataServerException {
		JSONObject json = new JSONObject();
		// System admins always pass; anyone else passes only with the tenant_admin role and
		// sysAdminOnly false. On failure a JSON error is written and the response closed.
		if (!DataServer.isSystemAdmin()) {
			if (sysAdminOnly || !DataServer.userHasRole("tenant_admin")) {
				json.put("message", "You do not have the necessary role to perform this action");
				writeJSONOutput(response, json, false);
				return false;
			}
		}
		return true;
	}

	/*
	 * return false if a system admin must impersonate the user to perform
	 * the action.
	 */
	protected boolean checkSystemAdminMustImpersonate(HttpServletResponse response, JSONObject json, String action) throws DataServerException, JSONException,
			IOException {
		//
		// system admins need to impersonate a user to perform the action
		//
		if (DataServer.isSystemAdmin()) {
			// The message is the action text followed by "please impersonate the user"; the
			// caller's json object is reused, so any keys already in it are sent too.
			json.put("message", action + " please impersonate the user");
			writeJSONOutput(response, json, false);
			return false;
		}
		return true;
	}
}
