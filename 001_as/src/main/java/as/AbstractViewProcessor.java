/*
 * Serves one saved view per request: it finds the view from the request path or a "view" parameter
 * and loads it into shared fields (fView, fViewRow, fViewName, fViewId, fPivot). It then checks
 * read access and either renders the view page through the JSP or returns the view's data as JSON.
 * findView or selectView must run first, because most other methods read those fields.
 * getLiveData(request, response) and processGetData store the request and response before the data
 * is built. Write paths check permissions and mark the view, and any mashup views built on it, as
 * changed. Role editing works on rows of the table named by fObjectTableName and only succeeds for
 * tenant admins.
 */
package as;

import ds.DataServer;
import ds.DataServerException;
import ds.IRow;
import ds.Preference;
import ds.Processor;
import ds.Query;
import ds.QueryException;
import ds.Servlet;
import ds.StringUtil;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.ParseException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.Enforcement;
import rs.SubscriptionBuyProcessor;
import rs.SubscriptionRenewProcessor;

public abstract class AbstractViewProcessor extends Processor implements IAppConstants {

	protected static final String ACTION_SET_PIXEL_WIDTH = "set_pixel_width";
	protected static final String ACTION_SET_COLORING_RULE = "set_coloring_rule";
	protected static final String ACTION_DELETE_COLORING_RULE = "delete_coloring_rule";
	protected static final String ACTION_GET_REFERENCE_FIELD_METADATA = "get_reference_field_metadata";
	protected static final String ACTION_GET_PUBLISHED_URL = "get_published_url";

	/**
	 * Appended to drill view names and labels; the 200-character cap in getDrillViewLabel and
	 * getDrillViewName leaves room for it.
	 */
	private static final String DRILL_VIEW_NAME_SUFFIX = " - drill view";

	private final static String JSP = "/WEB-INF/view.jsp";

	static final String CHANGE = "change";
	static final String ADD_FIELD = "add_field";
	static final String PARAM_ID = "id";
	static final String PARAM_DATA = "data";
	static final String PARAM_DOM_ID = "dom_id";
	static final String PARAMETER_TABLE_NAME = "tableName";
	static final String PARAMETER_REFRESH = "s_refresh";
	static final String NEW_FIELD_ID_PREFIX = "temp_";
	static final String FIELDS_REQUEST = "fields";
	static final String PROPERTIES = "properties";
	static final String PARAM_SHOW_SETTINGS = "showSettings";

	/*
	 * Parsed request object
	 */
	protected HttpServletRequest fRequest;

	/*
	 * Parsed response object
	 */
	protected HttpServletResponse fResponse;

	/**
	 * One of these two comes from the request; the lookup helpers fill in the other from the
	 * loaded row. A name that is a UUID is moved into fViewId.
	 */
	protected String fViewName;
	protected String fViewId;

	/*
	 * The currently selected view
	 */
	protected View fView;

	/**
	 * The view's as_view row, used for the label, the owner check, permission checks and the data
	 * counter.
	 */
	protected IRow fViewRow;

	protected Pivot fPivot;

	/*
	 * Parameters to inject to view name links. Optional.
	 */
	protected String fViewInfoParameters;

	private boolean fGuest;
	private String fDataSourceUrlParameter;

	/**
	 * ORed with the view's own setting in isIgnoreCompanySeparation.
	 */
	private boolean fIgnoreCompanySeparation;
	/**
	 * Table that the role methods query by id; it must be set before processUpdateRoles or
	 * processGetRoles is called.
	 */
	protected String fObjectTableName;

	public AbstractViewProcessor(HttpServlet servlet, String path) {
		super(servlet, path);
	}

	public AbstractViewProcessor(Processor processorParent, String path) {
		super(processorParent, path);
	}

	protected JSONObject getLiveData(HttpServletRequest request, HttpServletResponse response) throws JSONException,
			IOException, DataServerException, ParseException {

		/*
		 * Make request and response available to the overriding method
		 */
		fRequest = request;
		fResponse = response;

		return getLiveData();
	}

	/**
	 * The default fails with a QueryException; getJSONData reaches this for any view without saved
	 * data, so those views need an override.
	 */
	protected JSONObject getLiveData() throws JSONException, IOException, DataServerException, ParseException {
		throw new QueryException("To use this method, it must be overriden");
	}

	/**
	 * Get Data
	 * 
	 * @throws JSONException
	 * @throws IOException
	 * @throws DataServerException
	 * @throws ParseException
	 */
	protected void getData() throws JSONException, IOException, DataServerException, ParseException {

		JSONObject json = getJSONData();

		// The key is dropped so it is absent from the JSON sent to the client.
		if (json.has("unescaped_table_data")) {
			json.remove("unescaped_table_data");
		}

		// The counter is updated before any output is written, so a failed update throws before
		// the response is sent.
		incrementGetDataCount();

		writeJSONOutput(fResponse, json, true);
	}

	protected JSONObject getJSONData() throws JSONException, IOException, DataServerException, ParseException {
		JSONObject json;
		if (fView.hasData()) {
			// When s_refresh is true, the view is executed again and its data saved before being
			// read; otherwise the saved content is returned as it is.
			boolean refresh = StringUtil.checkTrue(getParameter(fRequest, PARAMETER_REFRESH));
			if (refresh) {
				fView.executeViewAndSaveData(true);
			}
			json = new JSONObject(fView.getViewDataContent());
			json.put("hasData", true);

			json.put("frozen", fView.isFrozen());

			if (fView.isCached()) {
				json.put("cached", true);
				// The cache time is added only when the current tenant (null read as blank) equals
				// the view row's ds_tenant. A view of another tenant is reported as cached with no
				// time.
				if (StringUtil.nullToBlank(DataServer.getTenant()).equals(fView.getViewRow().getValue("ds_tenant"))) {
					json.put("cachedAtFormatted", fView.getCachedAtFormatted());
				}
			}
		} else {
			json = getLiveData();
		}

		// Added in both branches, so saved and live data alike carry the published flag.
		json.put("published", fView.isPublished());

		return json;
	}

	/**
	 * Find view specified on URL.
	 * 
	 * @throws IOException
	 */
	protected boolean findView() throws IOException {
		// getViewName runs first on every call and has side effects: it sets fViewName from the
		// path, reads fViewId from the "view" parameter when there is no name, and writes an error
		// page when both are missing.
		if (getViewName() == null && fViewId == null) {
			return false;
		}

		// Lookup by id when there is no name; a name that is a UUID is also treated as an id; any
		// other name is looked up by name.
		if (fViewName == null) {
			if (getViewById(fViewId) == null) {
				return false;
			}
		}

		else if (viewNameIsUUID()) {
			fViewId = fViewName;
			fViewName = null;
			if (getViewById(fViewId) == null) {
				return false;
			}
		}

		else {
			if (getView(fViewName) == null) {
				return false;
			}
		}

		// Each lookup helper has already written a 404 or error page when it returns null, so a
		// false result means the response is done.
		return checkReadAccess();
	}

	private boolean checkReadAccess() throws IOException {
		try {
			boolean canRead = fView.canRead();
			if (!canRead) {
				// A tenant admin denied a view owned by another user gets a specific message. An
				// empty owner, or the admin's own view, falls through to the 404.
				if (DataServer.userHasRole("tenant_admin")) {
					String viewOwner = fViewRow.getValue("user");
					if (!StringUtil.empty(viewOwner) && !viewOwner.equals(DataServer.getUserDsId())) {
						errorPage(
								fRequest,
								fResponse,
								"Access to the requested view is restricted because it belongs to another user.");
						return false;
					}
				}

				Servlet.show404Page(getServletContext(), fResponse);
			}
			return canRead;
		} catch (DataServerException e) {
			// A failure while checking permissions is logged and reported to the user as a missing
			// view.
			DataServer.log(e);
			viewDoesNotExist();
			return false;
		}
	}

	private boolean viewNameIsUUID() {
		return StringUtil.isUUID(fViewName);
	}

	private IRow getView(String viewName) throws IOException {
		try {
			fView = new ViewFactory().getViewByName(viewName);
			// getViewByName may return null; either a null view or a null row ends in a 404.
			fViewRow = fView == null ? null : fView.getViewRow();
			if (fViewRow == null) {
				Servlet.show404Page(getServletContext(), fResponse);
				return null;
			}
			// The id is taken from the row so that later code has it even when the view was found
			// by name.
			fViewId = fViewRow.getUniqueId(); // could have been found by name

			fPivot = fView.getPivot();

			return fViewRow;
		} catch (QueryException e) {
			DataServer.log(e);
			viewDoesNotExist();
			return null;
		}
	}

	private IRow getViewById(String viewId) throws IOException {
		try {
			// Loads the as_view row directly by id; no row gives a 404.
			fViewRow = Query.querySingleRow("as_view", viewId);
			if (fViewRow == null) {
				Servlet.show404Page(getServletContext(), fResponse);
				return null;
			}
			fView = new ViewFactory().getView(fViewRow);
			fViewName = fViewRow.getValue("name");

			fPivot = fView.getPivot();

			return fViewRow;
		} catch (QueryException e) {
			DataServer.log(e);
			viewDoesNotExist();
			return null;
		}
	}

	private void viewDoesNotExist() throws IOException {
		errorPage(fRequest, fResponse, "Error: view " + fViewName + " does not exist.");
	}

	protected void logExceptionAndReturnErrorPage(Exception e, String message) throws IOException {
		logExceptionAndReturnErrorPage(fRequest, fResponse, e, message);
	}

	protected void logExceptionAndReturnErrorPage(Exception e, String message, String message2) throws IOException {
		logExceptionAndReturnErrorPage(fRequest, fResponse, e, message, message2);
	}

	private String getViewName() throws IOException {
		// Path item 1 holds the view name.
		fViewName = getPathItem(1);
		if (fViewName == null) {
			fViewId = fRequest.getParameter("view");
			if (fViewId == null) {
				errorPage(fRequest, fResponse, "Error: view not specified.");
			}
		}
		return fViewName;
	}

	protected String noRowsMessage() throws QueryException {
		return noRowsMessage(fView);
	}

	protected static String noRowsMessage(View view) throws QueryException {
		// Users who can write the view also get a hint to check the filter.
		if (view.canWrite()) {
			return "This view contains no rows - please check your filter condition";
		}
		return "This view contains no rows";
	}

	protected static String resultsTruncatedMessage(int limit) throws QueryException {
		// The limit is formatted with the shared integer-with-separators pattern.
		DecimalFormat formatter = new DecimalFormat(INTEGER_WITH_SEPARATORS_FORMAT);
		return "Results were truncated; the first " + formatter.format(limit) + " rows are shown";
	}

	protected void dispatchToViewJSP() throws DataServerException, ServletException, IOException, ParseException {

		fRequest.setAttribute("viewLabel", fViewRow.getValue("label"));
		// Quotes in the name are escaped with backslashes before the name goes to the JSP.
		fRequest.setAttribute("escapedViewName", StringUtil.escapeQuotesWithBackslash(fViewName));
		String queryString = fRequest.getQueryString();
		String urlParameters = queryString;
		// When set, view info parameters replace the request's query string in view name links.
		if (fViewInfoParameters != null) {
			urlParameters = fViewInfoParameters;
		}

		fRequest.setAttribute("urlParameters", urlParameters);
		fRequest.setAttribute("viewName", fViewName);
		fRequest.setAttribute("viewId", fViewId);
		fRequest.setAttribute("dashboardId", "");

		dispatchToJSP(fRequest, fResponse);
	}

	protected void dispatchHomeToViewJSP() throws DataServerException, ServletException, IOException, ParseException {

		fRequest.setAttribute("viewLabel", "Home");
		fRequest.setAttribute("escapedViewName", "");
		fRequest.setAttribute("urlParameters", "");
		fRequest.setAttribute("viewName", "");
		fRequest.setAttribute("viewId", "");
		fRequest.setAttribute("dashboardId", "");

		dispatchToJSP(fRequest, fResponse);
	}

	protected void dispatchToJSP(HttpServletRequest request, HttpServletResponse response) throws ServletException,
			IOException, DataServerException, ParseException {

		// When the subscription has expired, validateSubscription has already written a page, so
		// nothing else is dispatched.
		if (!validateSubscription(request, response)) {
			return;
		}

		// With the default "open,favorites", the side panel and the menu are both shown. A value
		// of "closed,favorites" hides the side panel but keeps the menu, because showWest only
		// checks the prefix "closed" and showMenu checks for "favorites" anywhere.
		String menuConfig = new Preference().getUserPreference("sidebar_config", "open,favorites");
		String favoritesPreference = new Preference().getUserPreference("sidebar_menu", "");

		String hideLogo = new Preference().getSystemPreference("hide logo", "false");
		String bannerText = new Preference().getSystemPreference("banner text", "");
		String bannerTextStyle = new Preference().getSystemPreference("banner text style", "");
		String bannerLogoImageHtml = getBannerLogoImageHtml();

		fRequest.setAttribute("showWest", menuConfig.startsWith("closed") ? "false" : "true");
		fRequest.setAttribute("showMenu", menuConfig.contains("favorites") ? "true" : "false");
		fRequest.setAttribute("favoritesPreference", favoritesPreference);

		fRequest.setAttribute("hideLogo", hideLogo);
		fRequest.setAttribute("bannerText", StringUtil.escapeQuotesWithBackslash(bannerText));
		fRequest.setAttribute("bannerTextStyle", StringUtil.escapeQuotesWithBackslash(bannerTextStyle));
		fRequest.setAttribute("bannerLogoImageHtml", StringUtil.escapeQuotesWithBackslash(bannerLogoImageHtml));

		fRequest.setAttribute("servletAddress", StringUtil.servletAddress(fRequest));
		fRequest.setAttribute("www", DataServer.getWWW());

		// default to false unless already set
		if (fRequest.getAttribute("GoogleImport") == null) {
			fRequest.setAttribute("GoogleImport", "false");
		}

		dispatchToJSP(fRequest, fResponse, JSP);
	}

	/**
	 * Returns an img tag only when the banner logo preference names an existing ds_file row;
	 * otherwise it returns an empty string.
	 */
	private String getBannerLogoImageHtml() throws DataServerException {
		String bannerLogoImage = new Preference().getSystemPreference("banner logo image", "");
		if (StringUtil.empty(bannerLogoImage)) {
			return "";
		}

		IRow image = Query.querySingleRow("ds_file", bannerLogoImage);
		if (image == null) {
			return "";
		}

		String bannerLogoImageStyle = new Preference().getSystemPreference("banner logo image style", "");

		// The image is served from the servlet address plus "/image/" plus the file id; an
		// optional style attribute is added after it.
		String html = "<img src=\"" + StringUtil.servletAddress(fRequest) + "/image/" + bannerLogoImage + "\"";

		if (!StringUtil.empty(bannerLogoImageStyle)) {
			html += " style=\"" + bannerLogoImageStyle + "\"";
		}

		html += ">";

		return html;
	}

	/**
	 * Check subscription status and if expired redirect to the buy/renew pages.
	 * 
	 * @throws DataServerException
	 * @throws QueryException
	 * @throws ParseException
	 * @throws IOException
	 * @throws ServletException
	 */
	private boolean validateSubscription(HttpServletRequest request, HttpServletResponse response) throws QueryException,
			DataServerException, ServletException, IOException, ParseException {
		Enforcement enforce = new Enforcement();
		// When expired, tenant admins are sent to the buy page during an evaluation or to the
		// renew page otherwise, with both flagged as expired. Other users get a message page.
		// Every expired case returns false.
		if (enforce.isSubscriptionExpired()) {
			if (DataServer.userHasRole("tenant_admin")) {
				if (enforce.isEvaluation()) {
					SubscriptionBuyProcessor p = new SubscriptionBuyProcessor(this, getServletPath());
					p.setExpired(true);
					p.process(request, response);
				} else {
					SubscriptionRenewProcessor p = new SubscriptionRenewProcessor(this, getServletPath());
					p.setExpired(true);
					p.process(request, response);
				}
			} else {
				subscriptionExpiredMessagePage(request, response, enforce.isEvaluation(), enforce.getExpiration());
			}
			return false;
		}
		return true;
	}

	protected void incrementGetDataCount() throws QueryException {
		// The row is read again by id instead of using fViewRow; if it no longer exists, the count
		// is skipped.
		IRow row = Query.querySingleRow("as_view", fViewRow.getUniqueId());
		if (row == null) {
			return;
		}
		String value = row.getValue("get_data_counter");
		// An empty counter counts from 0, so an empty value becomes "1" and "41" becomes "42".
		// Integer.parseInt throws on any other non-numeric text.
		if (StringUtil.empty(value)) {
			value = "0";
		}
		int intValue = Integer.parseInt(value);
		intValue++;
		value = String.valueOf(intValue);
		row.setValue("get_data_counter", value);
		// The counter update leaves the row's update time unchanged, so a data read does not count
		// as a change.
		row.setSuppressUpdateTime(true);
		row.update();
	}

	protected void setViewInfoParameters(String viewInfoParameters) {
		// Null is ignored, so a value set earlier stays in place.
		if (viewInfoParameters != null) {
			this.fViewInfoParameters = viewInfoParameters;
		}
	}

	protected boolean checkCanWrite() throws IOException, QueryException {
		if (!View.canWrite(fViewRow)) {
			errorPage(fRequest, fResponse, "You do not have the necessary role to perform this action");
			return false;
		}
		return true;
	}

	protected void markViewAsChanged() throws QueryException {
		markViewAsChanged(fViewRow);
		// Walks upward: if the view is an input to an abstract mashup, that mashup is marked and
		// checked in turn, until a view is not a mashup input.
		markMashupAsUpdated(fViewRow);
	}

	protected void markMashupAsUpdated(IRow viewRow) throws QueryException {
		if (!View.isAbstractMashupInputView(viewRow)) {
			return;
		}

		IRow mashup = View.getAbstractMashupViewForInputView(viewRow.getUniqueId());
		if (mashup != null) {
			markViewAsChanged(mashup);
			markMashupAsUpdated(mashup);
		}
	}

	protected void markViewAsChanged(IRow viewRow) throws QueryException {
		Query.setUpdatedInfo(viewRow);
		viewRow.update();
	}

	protected boolean checkCanEdit() throws IOException, QueryException {
		// Editing needs write access and also an unpublished view; each failing check writes its
		// own error page.
		if (!checkCanWrite()) {
			return false;
		}

		if (View.isPublished(fViewRow)) {
			errorPage(fRequest, fResponse,
					"You cannot modify a published view. Instead, you can make a copy of the view and change the copy.");
			return false;
		}

		return true;
	}

	protected void processUpdateRoles(HttpServletRequest request, HttpServletResponse response, boolean write) throws IOException,
			JSONException, DataServerException {

		JSONObject json = new JSONObject();
		boolean multiple = getBooleanParameter(request, "multiple");
		String objectDsId = getParameter(request, "objectDsId");
		String roles = getParameter(request, "roles");
		if (multiple) {
			// objectDsId holds comma-separated ids here. Processing stops at the first failure,
			// and ids already updated keep their new roles.
			for (String viewId : StringUtil.splitCSV(objectDsId)) {
				if (!processUpdateRoles(roles, viewId, write)) {
					json.put("message", "You do not have the necessary role to perform this action");
					writeJSONOutput(response, json, false);
					return;
				}
			}
		} else if (!processUpdateRoles(roles, objectDsId, write)) {
			json.put("message", "You do not have the necessary role to perform this action");
			writeJSONOutput(response, json, false);
			return;
		}

		writeJSONOutput(response, json, true);
	}

	private boolean processUpdateRoles(String roles, String objectId, boolean write) throws IOException, JSONException,
			DataServerException {

		IRow row = Query.querySingleRow(fObjectTableName, objectId);
		// A missing row and a non-admin user both return false and lead to the same message.
		if (row != null && DataServer.userHasRole("tenant_admin")) {
			roles = StringUtil.trimCSV(roles);
			// The flag selects write_roles or read_roles; the CSV is trimmed and an empty list is
			// stored as null.
			row.setValue(write ? "write_roles" : "read_roles", StringUtil.emptyToNull(roles));
			row.update();
		} else {
			return false;
		}

		return true;
	}

	protected void processGetRoles(HttpServletRequest request, HttpServletResponse response, boolean write) throws IOException,
			JSONException, DataServerException {

		JSONObject json = new JSONObject();

		String objectDsId = getParameter(request, "objectDsId");
		IRow row = Query.querySingleRow(fObjectTableName, objectDsId);
		if (row != null && DataServer.userHasRole("tenant_admin")) {
			// A null column is read as blank before being split into the JSON array.
			String roles = StringUtil.nullToBlank(row.getValue(write ? "write_roles" : "read_roles"));
			json.put("roles", new JSONArray(StringUtil.splitCSV(roles)));
		} else {
			json.put("message", "You do not have the necessary role to perform this action");
			writeJSONOutput(response, json, false);
			return;
		}

		writeJSONOutput(response, json, true);
	}

	protected boolean validateDecimal(String numData) {
		try {
			// Any text BigDecimal accepts passes, such as "-0.01" or "1.5e3"; "1,000" or an empty
			// string returns false.
			new BigDecimal(numData);
		} catch (NumberFormatException e) {
			return false;
		}
		return true;
	}

	protected boolean validateRequired(String data) throws JSONException, IOException {

		// On failure, this method writes the JSON error itself; the caller only has to stop.
		if (StringUtil.empty(data)) {
			JSONObject json = new JSONObject();
			json.put("message", "Error processing request. A required parameter is missing");
			writeJSONOutput(fResponse, json, false);
			return false;
		}
		return true;
	}

	protected void processGetData(HttpServletRequest request, HttpServletResponse response) throws QueryException, JSONException,
			IOException, DataServerException, ParseException {

		fRequest = request;
		fResponse = response;
		getData();
	}

	/**
	 * Loads the same fields as the id lookup, but from a row the caller supplies, with no 404 page
	 * and no access check.
	 */
	protected void selectView(IRow viewRow) throws QueryException {

		fViewRow = viewRow;

		fView = new ViewFactory().getView(fViewRow);
		fViewName = fViewRow.getValue("name");
		fViewId = fViewRow.getUniqueId();

		fPivot = fView.getPivot();

	}

	public static String getDrillViewLabel(String newLabel) {
		// The input is cut to 187 characters (200 minus the 13-character suffix) so the result
		// never exceeds 200. For example, "Sales" becomes "Sales - drill view", and a name that
		// already ends with the suffix and is short enough is returned unchanged.
		if (newLabel.length() > 200 - DRILL_VIEW_NAME_SUFFIX.length()) {
			newLabel = newLabel.substring(0, 200 - DRILL_VIEW_NAME_SUFFIX.length());
		}
		if (!newLabel.endsWith(DRILL_VIEW_NAME_SUFFIX)) {
			newLabel += DRILL_VIEW_NAME_SUFFIX;
		}
		return newLabel;
	}

	/**
	 * Same rule as getDrillViewLabel, applied to names.
	 */
	public static String getDrillViewName(String newName) {
		if (newName.length() > 200 - DRILL_VIEW_NAME_SUFFIX.length()) {
			newName = newName.substring(0, 200 - DRILL_VIEW_NAME_SUFFIX.length());
		}
		if (!newName.endsWith(DRILL_VIEW_NAME_SUFFIX)) {
			newName += DRILL_VIEW_NAME_SUFFIX;
		}
		return newName;
	}

	public void setGuest(boolean guest) {
		this.fGuest = guest;
	}

	public boolean isGuest() {
		return fGuest;
	}

	public void setDataSourceUrlParameter(String dataSource) {
		this.fDataSourceUrlParameter = dataSource;
	}

	public String getDataSourceUrlParameter() {
		return fDataSourceUrlParameter;

	}

	public String getDataExportEncoding() throws DataServerException {
		// The s_encoding parameter wins. Without it, or without a request, the user's
		// data_export_encoding preference is used, which defaults to UTF-8.
		String encoding = (fRequest != null) ? getParameter(fRequest, "s_encoding") : "";
		if (StringUtil.empty(encoding)) {
			encoding = new Preference().getUserPreference("data_export_encoding", "UTF-8");
		}
		return encoding;
	}

	/**
	 * If the view cannot be changed, write a user error and return false.
	 * 
	 * @throws IOException
	 * @throws JSONException
	 */
	public boolean checkWriteAccess(HttpServletResponse response) throws QueryException, IOException, JSONException {

		// The view must be writable, unpublished and not a system view; otherwise a JSON user
		// error is written.
		if (fView.canWrite() && !fView.isPublished() && !fView.isSystemView()) {
			return true;
		}
		writeJSONUserError(response, "You do not have the necessary role to perform this action");
		return false;
	}

	public boolean isIgnoreCompanySeparation() throws QueryException {
		// True if either the processor flag or the view's own setting is set; fView must already
		// be loaded.
		return fIgnoreCompanySeparation || fView.isIgnoreCompanySeparation();
	}

	public void setIgnoreCompanySeparation(boolean ignoreCompanySeparation) {
		this.fIgnoreCompanySeparation = ignoreCompanySeparation;
	}

}
