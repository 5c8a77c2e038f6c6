package as;

import ds.DataServer;
import ds.DataServerException;
import ds.DataSourceDescriptor;
import ds.IRow;
import ds.JSONUtil;
import ds.Job;
import ds.JobSchedulerThread;
import ds.Operator;
import ds.PredicateCondition;
import ds.Processor;
import ds.Query;
import ds.QueryException;
import ds.RowSet;
import ds.ScheduleDescriptor;
import ds.Servlet;
import ds.StringUtil;
import ds.TableDescriptor;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.text.ParseException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.Subscription;

import xs.AnalyticalServer;
import xs.App;
import xs.IXSConstants;

/**
 * Dashboard view & manipulation
 */
public class DashboardProcessor extends AbstractViewProcessor implements IXSConstants, IViewInfo {

	// Request parameters
	private final static String PARAM_DASHBOARD = "dashboard";

	// Javascript purpose
	private static final String PURPOSE_DASHBOARD = "dashboard";

	// Javascript data
	private static final String JS_DASHBOARD = "dashboard";
	private static final String JS_INFO = "info";
	private static final String JS_DASHBOARD_TABS = "tabs";
	private static final String JS_PUBLISHED_FROZEN = "published_frozen";
	private static final String JS_TOP_ITEMS = "top";
	private static final String JS_LEFT_ITEMS = "left";
	private static final String JS_CENTER_ITEMS = "center";
	private static final String JS_RIGHT_ITEMS = "right";
	private static final String JS_BOTTOM_ITEMS = "bottom";
	private static final String JS_WIDTHS = "widths";
	private static final String JS_EMPTY = "empty";
	private static final String JS_HAS_SLICER = "has_slicer";
	private static final String JS_HAS_SLICER_DATA = "has_slicer_data";

	// Error messages
	private static final String INVALID_DROP_AREA = "invalid drop area";

	// Other parameters
	private static final String PARAMETER_SLICER = "slicer";
	private static final String PARAMETER_ITEM = "item";
	private static final String PARAMETER_DATA_SOURCE_ID = "dataSourceId";
	private static final String PARAMETER_FIELD_NAME = "fieldName";
	private static final String PARAMETER_EDIT = "edit";
	private static final String PARAMETER_TAB_ID = "tab_id";
	private static final String PARAMETER_CURRENT_TAB = "s_current_tab";
	private static final String PARAMETER_TAB_INDEX = "tab_index";
	private static final String PARAMETER_TABS = "tabs";

	// Actions
	private static final String ACTION_REMOVE_ITEM = "remove_item";
	private static final String ACTION_ADD_VIEW = "add_view";
	private static final String ACTION_ADD_SLICER = "add_slicer";
	private static final String ACTION_EDIT_ITEM = "edit_item";
	private static final String ACTION_GET_VIEW_PUBLISHED_HEIGHT = "get_view_published_height";
	private static final String ACTION_ADD_OR_EDIT_TAB = "add_or_edit_tab";
	private static final String ACTION_REMOVE_TAB = "remove_tab";
	private static final String ACTION_DUPLICATE_TAB = "duplicate_tab";
	private static final String ACTION_DELETE_MULTIPLE_DASHBOARDS = "delete_multiple_dashboards";
	private static final String ACTION_SHARE_MULTIPLE_DASHBOARDS = "share_multiple_dashboards";
	private static final String ACTION_UNSHARE_MULTIPLE_DASHBOARDS = "unshare_multiple_dashboards";
	private static final String ACTION_REORDER_TABS = "reorder_tabs";

	// Misc
	private final static String DASHBOARD_NOT_FOUND = "Error: dashboard not found";
	private final static String TAB_ALREADY_EXISTS_MESSAGE_UPDATE = "Cannot update tab label to \"{0}\". A tab with this label already exists.";
	
	// Constraints
	private static final int MIN_DASHBOARD_ITEM_WIDTH = 100;
	private static final int MAX_DASHBOARD_ITEM_WIDTH = 9999;
	private static final int MIN_DASHBOARD_ITEM_HEIGHT = 100;
	private static final int MAX_DASHBOARD_ITEM_HEIGHT = 9999;
	private static final int MIN_DASHBOARD_ITEM_REFRESH = 60;
	private static final int MAX_DASHBOARD_ITEM_REFRESH = 600000;
	private static final int MAX_ORDER = 9999;
	private static final int DASHBOARD_MIN_HEIGHT = 1000;
	private static final int DASHBOARD_HEIGHT_PAD = 500;

	// Properties
	private String fDashboardId;						// The id of the current dashboard
	private IRow fDashboardRow;							// Row for current dashboard
	private Dashboard fDashboard;						// Dashboard object for current dashboard
	private boolean fCurrentTabHasSlicer;				// True if the current tab has a slicer

	/**
	 * Constructor with servlet
	 * @param servlet servlet
	 * @param servletPath servlet path
	 */
	public DashboardProcessor(HttpServlet servlet, String servletPath) {
		super(servlet, servletPath);
	}

	/**
	 * Constructor
	 * @param processor processor to take state from
	 * @param servletPath servlet path for the processor
	 */
	public DashboardProcessor(Processor processor, String servletPath) {
		super(processor, servletPath);
	}

	/**
	 * Process a request for a dashboard view
	 * @param request request to process
	 * @param response to send back result
	 */
	public void process(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try {
			fRequest = request;
			fResponse = response;
			fObjectTableName = "as_dashboard";

			if (checkParameter(request, "s_action", "create")) {
				processCreate(request, response);
				return;
			}
			if (checkParameter(request, "s_action", "delete")) {
				processDelete(request, response);
				return;
			}
			if (checkParameter(request, "s_action", ACTION_DELETE_MULTIPLE_DASHBOARDS)) {
				processDeleteMultipleDashboards(request, response);
				return;
			}
			if (checkParameter(request, "s_action", ACTION_SHARE_MULTIPLE_DASHBOARDS)) {
				processShareMultipleDashboards(request, response);
				return;
			}
			if (checkParameter(request, "s_action", ACTION_UNSHARE_MULTIPLE_DASHBOARDS)) {
				processUnShareMultipleDashboards(request, response);
				return;
			}
			if (checkParameter(request, "s_action", "validate_source_id")) {
				processValidateSourceId(request, response);
				return;
			}
			if (checkParameter(request, "s_action", "get_published_url")) {
				processGetPublishedUrl(request, response);
				return;
			}
			if (checkParameter(request, "s_action", "get_read_roles")) {
				processGetRoles(request, response, false);
				return;
			}
			if (checkParameter(request, "s_action", "update_read_roles")) {
				processUpdateRoles(request, response, false);
				return;
			}
			if (checkParameter(request, "s_action", "get_write_roles")) {
				processGetRoles(request, response, true);
				return;
			}
			if (checkParameter(request, "s_action", "update_write_roles")) {
				processUpdateRoles(request, response, true);
				return;
			}

			// The rest of the actions are for an existing dashboard
			getDashboardIdFromURLPath(request, response);
			if (!getDashboard(request, response)) {
				return;
			}

			if (checkParameter(request, "s_action", "favorite")) {
				processFavorite(request, response);
				return;
			}

			if (checkParameter(request, "s_action", "get_data")) {
				processGetData(request, response);
				return;
			} else if (checkParameter(request, "s_action", "share")) {
				processShare(request, response);
				return;
			} else if (checkParameter(request, "s_action", "unshare")) {
				processUnShare(request, response);
				return;
			} else if (checkParameter(request, "s_action", "rename")) {
				processRename(request, response);
				return;
			} else if (checkParameter(request, "s_action", ACTION_REMOVE_ITEM)) {
				processRemoveItem(request, response);
				return;
			} else if (checkParameter(request, "s_action", ACTION_ADD_VIEW)) {
				processAddView(request, response);
				return;
			}  else if (checkParameter(request, "s_action", ACTION_ADD_SLICER)) {
				processAddSlicer(request, response);
				return;
			} else if (checkParameter(request, "s_action", ACTION_EDIT_ITEM)) {
				processEditItem(request, response);
				return;
			} else if (checkParameter(request, "s_action", "copy")) {
				processCopy(request, response);
				return;
			} else if (checkParameter(request, "s_action", "publish")) {
				processPublish(request, response);
				return;
			} else if (checkParameter(request, "s_action", "schedule") || checkParameter(request, "s_action", "update_schedule")) {
				processSchedule(request, response);
				return;
			} else if (checkParameter(request, "s_action", "get_content_block_publishing_info")) {
				processGetContentBlockPublishingInfo(request, response);
				return;
			} else if (checkParameter(request, "s_action", ACTION_GET_VIEW_PUBLISHED_HEIGHT)) {
				processGetViewPublishedHeight(request, response);
				return;
			} else if (checkParameter(request, "s_action", "get_reference_field_metadata")) {
				processGetReferenceFieldMetaData(request, response);
				return;
			} else if (checkParameter(request, "s_action", "get_slicer_data")) {
				processGetSlicerData(request, response);
				return;
			} else if (checkParameter(request, "s_action", "get_tab_with_slicer_data")) {
				processGetTabWithSlicerData(request, response);
				return;
			} else if (checkParameter(request, "s_action", ACTION_ADD_OR_EDIT_TAB)) {
				processAddOrEditTab(request, response);
				return;
			} else if (checkParameter(request, "s_action", ACTION_REMOVE_TAB)) {
				processRemoveTab(request, response);
				return;
			} else if (checkParameter(request, "s_action", ACTION_DUPLICATE_TAB)) {
				processDuplicateTab(request, response);
				return;
			} else if (checkParameter(request, "s_action", ACTION_REORDER_TABS)) {
				processReorderTabs(request, response);
				return;
			} else {
				dispatchDashboardToViewJSP(request, response);
				return;
			}
		} catch (Exception e) {
			logExceptionAndReturnErrorPage(request, response, e, "error processing dashboard request");
		}
	}

	/**
	 * UnShares the list of dashboards.
	 * 
	 * @param request
	 * @param response
	 * @throws IOException
	 * @throws JSONException
	 * @throws DataServerException
	 */
	private void processUnShareMultipleDashboards(HttpServletRequest request, HttpServletResponse response) throws IOException, JSONException, DataServerException {
		JSONObject json = new JSONObject();

		String ids [] = StringUtil.splitCSV(getParameter(request, PARAM_DASHBOARD));
		for (String id : ids) {
			IRow row = Query.querySingleRow("as_dashboard", id);
			if (row == null || !Dashboard.canDelete(row)) {
				json.put("message", "You do not have the necessary role to perform this action");
				writeJSONOutput(response, json, false);
				return;
			}
			
			Dashboard dashboard = new Dashboard(row);
			dashboard.unshare();
		}
		
		writeJSONOutput(response, json, true);
	}

	/**
	 * Reorder a dashboard's tabs
	 * @param request request to use
	 * @param response to write output to
	 * @throws DataServerException
	 */
	private void processReorderTabs(HttpServletRequest request, HttpServletResponse response) throws DataServerException, IOException, JSONException {
		// Check permissions against dashboard's
		if (!Dashboard.canWrite(fDashboardRow)) {
			writeJSONUserError(response, "You do not have the necessary role to perform this action");
			return;
		}

		// Get in new tab ids
		String tabs = getParameter(request, PARAMETER_TABS);
		if (!validateRequired(tabs))
			return;
		String tabList[] = StringUtil.splitCSV(tabs);

		// Reorder the tabs
		fDashboard.orderTabs(tabList);

		writeJSONOutput(response, null, true);
	}

	/**
	 * Remove a tab
	 * @param request request to use
	 * @param response to write output to
	 * @throws DataServerException
	 */
	private void processRemoveTab(HttpServletRequest request, HttpServletResponse response) throws DataServerException, IOException, JSONException {
		// Check permissions against dashboard's
		if (!Dashboard.canWrite(fDashboardRow)) {
			writeJSONUserError(response, "You do not have the necessary role to perform this action");
			return;
		}

		// Get the tab id to delete
		String tabId = getParameter(request, PARAMETER_TAB_ID);
		IRow tab = fDashboard.getDashboardTabs().findRow("ds_id", tabId);
		if (tab == null)
			throw new QueryException("The tab being removed was not found in the dashboard", null);

		// Delete tab
		tab.delete();

		// Delete everything in the tab
		Query deleteTabItems = new Query("as_dashboard_item");
		deleteTabItems.addCondition("dashboard", fDashboardId);
		deleteTabItems.addCondition("tab", tabId);
		deleteTabItems.deleteAll();

		// Reorder the remaining tabs
		fDashboard.reorderTabs();

		// Send back the tab that got deleted
		JSONObject json = new JSONObject();
		json.put("tab", JSONUtil.rowToJSON(tab, true));

		writeJSONOutput(response, json, true);
	}

	/**
	 * Duplicates a tab
	 * @param request request to use
	 * @param response to write output to
	 * @throws DataServerException
	 */
	private void processDuplicateTab(HttpServletRequest request, HttpServletResponse response) throws DataServerException, IOException, JSONException {
		// Check permissions against dashboard's
		if (!Dashboard.canWrite(fDashboardRow)) {
			writeJSONUserError(response, "You do not have the necessary role to perform this action");
			return;
		}

		// Get the tab to duplicate
		String tabId = getParameter(request, PARAMETER_TAB_ID);
		IRow tab = fDashboard.getDashboardTabs().findRow("ds_id", tabId);
		if (tab == null)
			throw new QueryException("The tab being duplicated was not found in the dashboard", null);

		// Duplicate it
		IRow tab2 = fDashboard.duplicateTab(tab);

		// The current tab is the position of the new tab
		int currentTab = tab2.getIntValue("order", 1) - 1;

		// Get the new dataset
		fDashboard = new Dashboard(fDashboardRow);
		JSONArray tabs = getTabs(request, currentTab);

		// Send back the tab and all its children
		JSONObject json = new JSONObject();
		json.put("tab", tabs.getJSONObject(currentTab));
		writeJSONOutput(response, json, true);
	}

	/**
	 * Add or edit a tab
	 * @param request request to use
	 * @param response to write output to
	 * @throws DataServerException 
	 */
	private void processAddOrEditTab(HttpServletRequest request, HttpServletResponse response) throws DataServerException, IOException, JSONException {
		// Check permissions against dashboard's
		if (!Dashboard.canWrite(fDashboardRow)) {
			writeJSONUserError(response, "You do not have the necessary role to perform this action");
			return;
		}

		boolean edit = getBooleanParameter(request, PARAMETER_EDIT);

		// Get parameter values
		String tabId = getParameter(request, PARAMETER_TAB_ID);
		String label = getParameter(request, "label");
		String columnWidths = getParameter(request, "column_widths");

		// Validate fields
		if (!validateRequired(label))
			return;
		if (!validateRequired(columnWidths))
			return;
		if (!validateColumnWidths(columnWidths))
			return;
		if (edit) {
			if (!validateRequired(tabId))
				return;
		}

		// Add or edit tab data
		JSONObject json = new JSONObject();
		IRow tab;
		if (edit) {
			// Edit the tab
			tab = fDashboard.getDashboardTabs().findRow("ds_id", tabId);
			if (tab == null)
				throw new QueryException("The tab being edited was not found in the dashboard", null);
			// Check if we are trying to update the tab label to one that already exists
			IRow existing = fDashboard.findDashboardTab(label);
			if ((existing != null) && !existing.getUniqueId().equals(tab.getUniqueId()))
				throw new QueryException(MessageFormat.format(TAB_ALREADY_EXISTS_MESSAGE_UPDATE, label), null);
			tab.setValue("label", label);
			tab.setValue("column_widths", columnWidths);
			tab.update();
		} else {
			tab = fDashboard.createDashboardTab(label, columnWidths);
		}

		// The current tab is the position of the added or edited tab
		int currentTab = tab.getIntValue("order", 1) - 1;

		// Get the new dataset and send back the single tab
		fDashboard = new Dashboard(fDashboardRow);
		JSONArray tabs = getTabs(request, currentTab);
		json.put("tab", tabs.getJSONObject(currentTab));
		writeJSONOutput(response, json, true);
	}


	/**
	 * Validates the the column width CSV string passed in.
	 * @param columnWidths
	 * @return
	 * @throws JSONException 
	 * @throws IOException 
	 */
	private boolean validateColumnWidths(String columnWidths) throws IOException, JSONException {
		String arr[] = StringUtil.splitCSV(columnWidths);

		// Only a fixed 3-column layout is supported
		if (arr.length != 3) {
			writeJSONUserError(fResponse, "invalid column widths. Three values are expected");
			return false;
		}

		// Column widths must be between 10% and 100%
		for (int i = 0; i < 3; i++) {
			String val = arr[i];
			// Allow for optional %
			if (val.endsWith("%"))
				val = val.replace("%", "");
			try {
				double d = Double.valueOf(val);
				if ((d < 10) || (d > 100)) {
					writeJSONUserError(fResponse, "invalid column width: " + val + ". Value must be between 10 and 100");
					return false;
				}
			} catch (NumberFormatException e) {
				writeJSONUserError(fResponse, "invalid column width: " + val);
				return false;
			}
		}

		return true;
	}

	/**
	 * Handles a request to obtain a dashboard JSON object. Takes an optional
	 * current tab parameter.
	 * @param request request to use
	 * @param response to write output to
	 * @throws DataServerException 
	 */
	public void processGetData(HttpServletRequest request, HttpServletResponse response) throws JSONException, IOException, DataServerException {
		int currentTab = getIntParameter(request, PARAMETER_CURRENT_TAB, 0);

		JSONObject json = new JSONObject();
		json.put(JS_DASHBOARD, JSONUtil.rowToJSON(fDashboardRow, true));
		json.put(JS_INFO, getInfo(request));
		json.put(JS_DASHBOARD_TABS, getTabs(request, currentTab));
		RowSet views = fDashboard.getDashboardItems().filter("type", "view");
		json.put(JS_EMPTY, views.size() == 0);

		String options = fDashboardRow.getValue("publishing_options");
		if (!StringUtil.empty(options)) {
			json.put("publishingOptions", new JSONObject(options));
		}

		json.put(JS_PUBLISHED_FROZEN, fDashboard.isPublishedFrozen());
		
		writeJSONOutput(response, json, true);
	}

	/**
	 * Get the tabs of the dashboard in JSON format
	 * @return
	 * @throws JSONException
	 * @throws DataServerException
	 */
	private JSONArray getTabs(HttpServletRequest request, int currentTab) throws JSONException, IOException, DataServerException {
		JSONArray tabs = JSONUtil.rowsetToJSONArray(fDashboard.getDashboardTabs(), true, false);

		// Add the dashboard items to their tabs
		RowSet items = fDashboard.getDashboardItems();
		for (int i = 0; i < tabs.length(); ++i) {
			JSONObject tab = tabs.getJSONObject(i);
			String tabId = tab.getString("ds_id");
			RowSet tabItems = items.filter("tab", tabId);
			RowSet tabItemsTop = tabItems.filter("drop_area", "top");
			RowSet tabItemsLeft = tabItems.filter("drop_area", "left");
			RowSet tabItemsCenter = tabItems.filter("drop_area", "center");
			RowSet tabItemsRight = tabItems.filter("drop_area", "right");
			RowSet tabItemsBottom = tabItems.filter("drop_area", "bottom");

			// Slicer data is only included for the current tab
			fCurrentTabHasSlicer = false;   // Default. Set by addItemInfo
			tab.put(JS_TOP_ITEMS, addItemInfo(request, JSONUtil.rowsetToJSONArray(tabItemsTop, true, false), i == currentTab));
			tab.put(JS_LEFT_ITEMS, addItemInfo(request, JSONUtil.rowsetToJSONArray(tabItemsLeft, true, false), i == currentTab));
			tab.put(JS_CENTER_ITEMS, addItemInfo(request, JSONUtil.rowsetToJSONArray(tabItemsCenter, true, false), i == currentTab));
			tab.put(JS_RIGHT_ITEMS, addItemInfo(request, JSONUtil.rowsetToJSONArray(tabItemsRight, true, false), i == currentTab));
			tab.put(JS_BOTTOM_ITEMS, addItemInfo(request, JSONUtil.rowsetToJSONArray(tabItemsBottom, true, false), i == currentTab));
			tab.put(JS_WIDTHS, fDashboard.getDashboardTabWidth(i));
			tab.put(JS_EMPTY, tabItems.size() == 0);
			tab.put(JS_HAS_SLICER_DATA, i == currentTab);
			tab.put(JS_HAS_SLICER, fCurrentTabHasSlicer);
		}

		return tabs;
	}

	/**
	 * Add more info to view items
	 * @param request request to use (for session)
	 * @param items the item rows
	 * @param includeSlicerData true if we should include slicer data
	 * @return JSON array with added info
	 * @throws JSONException
	 * @throws DataServerException
	 */
	private JSONArray addItemInfo(HttpServletRequest request, JSONArray items, boolean includeSlicerData) throws JSONException, IOException, DataServerException {
		// Add slicer & view info into the views
		for (int i = 0; i < items.length(); ++i) {
			JSONObject item = items.getJSONObject(i);
			String itemType = item.getString("type");
			String viewId = item.getString("view");
			if (itemType.equals("slicer")) {
				fCurrentTabHasSlicer = true;
				IRow slicerRow = getSlicer(viewId);
				// Get slicer data only if we need it
				if (includeSlicerData && (slicerRow != null)) {
					JSONObject slicerJSON = JSONUtil.rowToJSON(slicerRow, true);
					Slicer slicer = (Slicer)new ViewFactory().getViewById(viewId);
					slicerJSON.put("data", slicer.run(request));
					slicerJSON.put("formalParameters", JSONUtil.stringSetToJSONArray(slicer.getFormalParameters()));
					item.put("slicer", slicerJSON);
				}
			}

			if (itemType.equals("view")) {
				JSONObject viewInfoJSON = new JSONObject();
				View view = new ViewFactory().getViewById(viewId);

				viewInfoJSON.put("viewIsAChart", view.isViewAChart());
				item.put("viewInfo", viewInfoJSON);
			}
		}

		return items;
	}

	/**
	 * Processes a request to obtain the aggregate data for a specific dashboard-tab
	 * @param request
	 * @param response
	 * @throws JSONException 
	 * @throws IOException 
	 * @throws DataServerException 
	 */
	public void processGetTabWithSlicerData(HttpServletRequest request, HttpServletResponse response) throws JSONException, IOException, DataServerException {
		int tabIndex = getIntParameter(request, PARAMETER_TAB_INDEX, -1);
		if (tabIndex < 0)
			throw new QueryException("Missing on invalid tabIndex parameter");
		JSONArray tabs = getTabs(request, tabIndex);
		JSONObject json = new JSONObject();
		json.put("tab", tabs.getJSONObject(tabIndex));
		writeJSONOutput(response, json, true);
	}

	/**
	 * Return slicer data as JSON
	 * @param request request to use
	 * @param response to write output to
	 * @throws DataServerException 
	 * @throws IOException 
	 * @throws JSONException 
	 */
	public void processGetSlicerData(HttpServletRequest request, HttpServletResponse response) throws JSONException, IOException, DataServerException {
		String slicerId = getParameter(request, PARAMETER_SLICER);
		Slicer slicer = (Slicer)new ViewFactory().getViewById(slicerId);
		if ((slicer == null) || !slicer.canRead())
			throw new QueryException("You do not have the necessary role to perform this action", null);

		JSONObject json = slicer.run(request);
		writeJSONOutput(response, json, true);
	}

	/**
	 * Get the row for a slicer
	 * @param viewId the view id of the slicer
	 * @return the row or null if not found
	 * @throws QueryException
	 */
	private IRow getSlicer(String viewId) throws QueryException {
		Query slicer = new Query("as_slicer");
		try {
			slicer.addCondition("view", viewId);
			slicer.query();
			if (!slicer.next())
				return null;
			return slicer.getRow();
		} finally {
			slicer.close();
		}
	}

	/**
	 * Gets the info object for this request
	 * @param request
	 * @return Info JSON object
	 * @throws JSONException 
	 * @throws DataServerException 
	 * @throws UnsupportedEncodingException 
	 */
	private JSONObject getInfo(HttpServletRequest request) throws JSONException, DataServerException, UnsupportedEncodingException {
		String urlParameters = StringUtil.nullToBlank(request.getParameter("parameters"));

		JSONObject info = new JSONObject();
		info.put("viewId", "");
		info.put("viewName", "");
		info.put("systemView", false);
		info.put("favorite", new Favorite().isFavorite(fDashboardId, urlParameters));
		info.put("title", fDashboardRow.getValue("label"));
		info.put("purpose", PURPOSE_DASHBOARD);
		boolean canWrite = Dashboard.canWrite(fDashboardRow);
		info.put("canWrite", canWrite);
		info.put("canEdit", canWrite && !fDashboard.isPublished());
		boolean canCopy = Dashboard.canCopy(fDashboardRow);
		info.put("canCopy", canCopy);
		info.put("shared", fDashboard.isShared());
		info.put("ownedByAnotherUser", isOwnedByAnotherUser());
		info.put("dashboardId", fDashboardId);
		info.put("isPublished", fDashboard.isPublished());

		DashboardBreadcrumbs breadcrumbs = new DashboardBreadcrumbs(fDashboard, urlParameters);
		info.put("breadcrumbMetaData", breadcrumbs.getBreadcrumbs());

		// Empty field metadata info for dashboard to eliminate javascript errors
		info.put("sourceId", StringUtil.nullToBlank(fDashboardRow.getValue("source_id")));
		info.put("dataSourceType", "");
		info.put("fieldMetaData", new JSONArray());
		info.put("predicateIsSameDatePartChoices", new JSONArray());
		info.put("predicateDateGroupingChoices", new JSONArray());
		info.put("predicateOperatorChoices", new JSONObject());
		info.put("appObject", AnalyticalServer.isDashboardAppDashboard(fDashboardId));

		return info;
	}

	/**
	 * Check if this user does not own the dashboard
	 * @return true if they do not
	 * @throws QueryException
	 */
	private boolean isOwnedByAnotherUser() throws QueryException {
		// Published or shared dashboards are not treated as owned by another user
		if (fDashboard.isPublished() || fDashboard.isShared())
			return false;

		// Get owner
		String owner = fDashboardRow.getValue("user");

		// Get sessions user
		String sessionUser = DataServer.getUserDsId();

		return (sessionUser != null) && (owner != null) && !sessionUser.equals(owner);
	}

	/**
	 * Process a request from a view's config to get the published height of a view
	 * @param request
	 * @param response
	 * @throws DataServerException 
	 * @throws JSONException 
	 * @throws IOException 
	 */
	private void processGetViewPublishedHeight(HttpServletRequest request, HttpServletResponse response) throws DataServerException, JSONException, IOException {
		String height = null;

		String viewId = getParameter(request, "viewId");
		// The view id passed in may be the source of a published view
		IRow viewRow = Query.querySingleRow("as_view", viewId);
		if (viewRow != null) {
			// If published already then use source_id, otherwise
			// the id passed in was to the source view, so use it as it is
			boolean published = viewRow.getBooleanValue("published");
			String sourceId = published ? viewRow.getValue("source_id") : viewId;
			if (!StringUtil.empty(sourceId)) {
				Query appViewPub = new Query("xs_view_publishing_options");
				try {
					appViewPub.addCondition("view", sourceId);
					appViewPub.addCondition(new PredicateCondition("content_block_height", Operator.GT, "0"));
					appViewPub.query();
					if (appViewPub.next()) {
						height = appViewPub.getValue("content_block_height");
					}
				} finally {
					appViewPub.close();
				}

				// If nothing was found in the view publishing options, use
				// the content block size stored in the view's preferences.
				if (height == null) {
					String size = ViewProcessor.getViewCotentBlockSizeFromPreferences(sourceId);
					if (!StringUtil.empty(size)) {
						String pair[] = StringUtil.splitCSV(size);
						if (pair.length == 2)
							height = pair[1];
					}
				}
			}
		}
		JSONObject json = new JSONObject();
		json.put("height", height);
		writeJSONOutput(response, json, true);
	}

	/**
	 * Get metadata based on a reference field
	 * @param request
	 * @param response
	 * @throws JSONException
	 * @throws IOException
	 * @throws DataServerException
	 */
	private void processGetReferenceFieldMetaData(HttpServletRequest request, HttpServletResponse response) throws JSONException, IOException, DataServerException {
		JSONObject json = new JSONObject();
		String referenceFieldName = getParameter(request, "fullName");
		if (!validateRequired(referenceFieldName))
			return;
		String tableName = getParameter(request, "tableName");
		String dataSourceId = getParameter(request, PARAMETER_DATA_SOURCE_ID);
		if (StringUtil.empty(tableName) || StringUtil.empty(dataSourceId)) {
			writeJSONUserError(response, "Missing parameter in reference field metadata request");
			return;
		}
		TableDescriptor table = DataServer.getTableDescriptor(dataSourceId, tableName);
		if (!DataServer.userHasRole("explorer") || !table.canRead())
			throw new QueryException("You do not have the necessary role to perform this action", null);
		json.put("fieldMetaData", View.referenceFieldTableMetaData(referenceFieldName, table));
		writeJSONOutput(response, json, true);
	}
	
	/**
	 * Shares a dashboard
	 * @param request HttpServletRequest
	 * @param response HttpServletResponse
	 * @throws IOException 
	 * @throws JSONException 
	 * @throws DataServerException 
	 */
	private void processShare(HttpServletRequest request, HttpServletResponse response) throws IOException, JSONException, DataServerException {
		if (!Dashboard.canDelete(fDashboardRow)) {
			writeJSONUserError(response, "You do not have the necessary role to perform this action");
			return;
		}

		fDashboard.share();

		JSONObject json = new JSONObject();
		json.put("id", fDashboardId);
		json.put("label", fDashboardRow.getValue("label"));
		json.put("purpose", PURPOSE_DASHBOARD);

		writeJSONOutput(response, json, true);
	}

	/**
	 * Shares a list of dashboards.
	 * @param request HttpServletRequest
	 * @param response HttpServletResponse
	 * @throws IOException 
	 * @throws JSONException 
	 * @throws DataServerException 
	 * @throws QueryException 
	 */
	private void processShareMultipleDashboards(HttpServletRequest request, HttpServletResponse response) throws IOException, JSONException, QueryException, DataServerException {

		String [] dsIds = StringUtil.splitCSV(getParameter(request, PARAM_DASHBOARD));
		for (String ds: dsIds) {
			IRow row = Query.querySingleRow("as_dashboard", ds);
			if (row == null || !Dashboard.canDelete(row)) {
				writeJSONUserError(response, "You do not have the necessary role to perform this action");
				return;
			}

			Dashboard dashboard = new Dashboard(row);
			dashboard.share();
		}

		writeJSONOutput(response, null, true);
	}


	/**
	 * UnShares a dashboard
	 * @param request HttpServletRequest
	 * @param response HttpServletResponse
	 * @throws IOException 
	 * @throws JSONException 
	 * @throws DataServerException 
	 */
	private void processUnShare(HttpServletRequest request, HttpServletResponse response) throws IOException, JSONException, DataServerException {
		if (!Dashboard.canDelete(fDashboardRow)) {
			writeJSONUserError(response, "You do not have the necessary role to perform this action");
			return;
		}

		fDashboard.unshare();

		JSONObject json = new JSONObject();
		json.put("id", fDashboardId);
		json.put("label", fDashboardRow.getValue("label"));
		json.put("purpose", PURPOSE_DASHBOARD);

		writeJSONOutput(response, json, true);
	}

	/**
	 * process a request from the dashboard javascript object to create a copy
	 * Results are a success flag and possibly a message.
	 * @param request
	 * @param response
	 * @throws IOException
	 * @throws JSONException
	 * @throws NoSuchAlgorithmException
	 * @throws DataServerException
	 */
	private void processCopy(HttpServletRequest request, HttpServletResponse response) throws IOException, JSONException, NoSuchAlgorithmException, DataServerException {
		JSONObject json = new JSONObject();
		boolean success = false;

		String newName = getParameter(request, "name");
		String newLabel = getParameter(request, "label");
		boolean addToFavorites = getBooleanParameter(request, "add_to_favorites");

		if (StringUtil.empty(newName) || StringUtil.empty(newLabel)) {
			writeJSONUserError(response, "Dashboard copy operation failed: invalid dashboard name");
			return;
		}
		else if (Dashboard.exists(newName))
			json.put("message", "A dashboard named \"" + newName + "\" already exists");
		else if (!Dashboard.canCopy(fDashboardRow)) {
			json.put("message", "You do not have the necessary role to perform this action");
		}
		else {
			// Create copy with copy of dashboard items and tabs
			IRow newDashboard = fDashboard.makeAUserCopy(newName, newLabel, addToFavorites, true);
			// Send back the dashboard id
			json.put("newId", newDashboard.getUniqueId());
			success = true;
		}
		writeJSONOutput(response, json, success);
	}

	/**
	 * Process a request from the dashboard javscript controller to publish a new dashboard.
	 */
	private void processPublish(HttpServletRequest request, HttpServletResponse response) throws DataServerException, JSONException, IOException, UnsupportedEncodingException, NoSuchAlgorithmException, ParseException {
		JSONObject json = new JSONObject();
		boolean success = false;

		String newName = getParameter(request, "name");
		String newLabel = getParameter(request, "label");
		String requireLogin = getParameter(request, "require_login");

		DashboardPublishingOptions publishingOptions = new DashboardPublishingOptions(request);
		ContentBlockPublishingOptions contentBlockOptions = new ContentBlockPublishingOptions(request);

		if (DataServer.isSystemAdmin()) {
			writeJSONUserError(response, "System Admin cannot publish");
			return;
		} else if (!DataServer.userHasRole("publisher") || !Dashboard.canCopy(fDashboardRow)) {
			json.put("message", "You do not have the necessary role to perform this action");
		} else if (fDashboard.isPublished()) {
			json.put("message", "You can't publish a published dashboard");
		} else if (!StringUtil.checkTrue(requireLogin) && !(new Subscription().canPublishWithoutRequiringLogin())) {
			json.put("message", "Your subscription level does not allow publishing without requiring the user to login");
		} else {
			// Create published copy
			Dashboard newDashboard = publish(fDashboard, newName, newLabel, requireLogin, null, publishingOptions, true);
			// Send back the urls
			IRow newDashboardRow = newDashboard.getDashboardRow();
			String url = getPublishedDashboardURL(request, newDashboardRow.getUniqueId());
			json.put("url", url);
			json.put("embed_url", url);

			// Publish the content block if so requested
			if (contentBlockOptions.isPublishContentBlock()) {
				publishContentBlock(contentBlockOptions, newDashboard, url);
				saveContentBlockPreferences(contentBlockOptions);
			} else {
				clearContentBlockDataSourcePreference();
			}

			// Save the publishing options in the preferences
			publishingOptions.savePreferences(fDashboardRow);

			// Save off publishing options
			AnalyticalServer.saveDashboardPublishingOptions(fDashboardRow, newName, newLabel, null, null, requireLogin, publishingOptions, contentBlockOptions);

			success = true;
		}

		writeJSONOutput(response, json, success);
	}

	/**
	 * Process a request from the dashboard javscript controller to schedule the publishing of the dashboard.
	 */
	private void processSchedule(HttpServletRequest request, HttpServletResponse response) throws IOException, JSONException, DataServerException, ParseException {
		boolean actionUpdateSchedule = checkParameter(request, "s_action", "update_schedule");
		String name = getParameter(request, "name");
		String label = getParameter(request, "label");
		String requireLogin = getParameter(request, "require_login");
		String emailList = getParameter(request, "email_list");
		String subject = getParameter(request, "subject");
		String content = getParameter(request, "content");
		String taskId = getParameter(request, "task_id");
		
		// Get the publish settings
		ScheduleOptions scheduleOptions = new ScheduleOptions(request);
		DashboardPublishingOptions publishingOptions = new DashboardPublishingOptions(request);
		ContentBlockPublishingOptions contentBlockOptions = new ContentBlockPublishingOptions(request);

		JSONObject json = new JSONObject();
		boolean success = false;

		// Bail out if this is system admin and they don't have permission to publish
		if (!checkSystemAdminMustImpersonate(fResponse, json, "To schedule this dashboard")) {
			return;
		}

		if (!DataServer.userHasRole("scheduler") || !Dashboard.canCopy(fDashboardRow)) {
			json.put("message", "You do not have the necessary role to perform this action");
		} else if (fDashboard.isPublished()) {
			json.put("message", "You can't schedule a published dashboard");
		} else {
			// Validate schedule info before continuing
			if (!scheduleOptions.validate(json)) {
				writeJSONOutput(fResponse, json, false);
				return;
			}
			if (!StringUtil.checkTrue(requireLogin) && !(new Subscription().canPublishWithoutRequiringLogin())) {
				json.put("message", "Your subscription level does not allow publishing without requiring the user to login");
			} else {
				if (!validateRequired(name) || !validateRequired(label))
					return;

				String publishedDashboardId = null;
				IRow job = null;
				String scheduleId = null;
				if (actionUpdateSchedule) {
					// Get the row to update
					job = ViewProcessor.jobFromTask(taskId, "as_dashboard_scheduled_task", "job");
					IRow scheduledTask = Query.querySingleRow("as_dashboard_scheduled_task", taskId);
					scheduleId = job.getValue("schedule");
					updateScheduledTask(scheduledTask, name, label, requireLogin, emailList, subject, content, publishingOptions, contentBlockOptions);

					// Update schedule info
					ViewProcessor.updateSchedule(scheduleId, scheduleOptions);

					// Calculate next execution
					new Job().calcNextExecution(job);
				} else {
					// Create dashboard and obtain identification info
					publishedDashboardId = StringUtil.genUUID();
					String url = getPublishedDashboardURL(request, publishedDashboardId);
					json.put("url", url);
					json.put("embed_url", url);

					// Persist scheduling info - SEE DashboardScheduledTask for actual publishing code
					IRow scheduledTask = createScheduledTask(name, label, requireLogin, emailList, subject, content, publishedDashboardId, publishingOptions, contentBlockOptions);
					ScheduleDescriptor schedule = ViewProcessor.createSchedule(scheduleOptions);
					job = ViewProcessor.createJob(schedule, scheduledTask, "as.DashboardScheduledTask");
					json.put("task_id", scheduledTask.getUniqueId());
				}

				// Send back when the next execution will be
				ViewProcessor.nextExecution(json, job);
				json.put("job_id", job.getUniqueId());
				json.put("state", job.getValue("state"));

				// Notify job scheduling thread that there is work to do
				JobSchedulerThread.notifyOfWorkToDo();

				success = true;
			}
		}

		// Save the content block publishing options in the preferences
		if (contentBlockOptions.isPublishContentBlock()) {
			saveContentBlockPreferences(contentBlockOptions);
		} else {
			clearContentBlockDataSourcePreference();
		}
		
		// Save the publishing options in the preferences, even when the request was refused
		publishingOptions.savePreferences(fDashboardRow);

		writeJSONOutput(fResponse, json, success);
	}

	/**
	 * Create an IRow for a dashboard scheduled task
	 * @param name
	 * @param label
	 * @param requireLogin
	 * @param emailList
	 * @param subject
	 * @param content
	 * @param publishedDashboardId
	 * @param publishingOptions
	 * @param contentBlockOptions
	 * @return
	 * @throws DataServerException
	 */
	private IRow createScheduledTask(String name, String label, String requireLogin, String emailList, String subject, String content, String publishedDashboardId, DashboardPublishingOptions publishingOptions, ContentBlockPublishingOptions contentBlockOptions) throws DataServerException {
		Query task = new Query("as_dashboard_scheduled_task");

		setScheduledTaskFields(task, name, label, requireLogin, emailList, subject, content, publishedDashboardId, publishingOptions, contentBlockOptions, false);

		return task;
	}

	/**
	 * Update the as schedule dashboard from the request parameters
	 * @param task
	 * @param name
	 * @param label
	 * @param requireLogin
	 * @param emailList
	 * @param subject
	 * @param content
	 * @param publishingOptions
	 * @param contentBlockOptions
	 * @throws DataServerException
	 */
	private void updateScheduledTask(IRow task, String name, String label, String requireLogin, String emailList, String subject, String content, DashboardPublishingOptions publishingOptions, ContentBlockPublishingOptions contentBlockOptions) throws DataServerException {
		setScheduledTaskFields(task, name, label, requireLogin, emailList, subject, content, null, publishingOptions, contentBlockOptions, true);
	}

	/**
	 * Set fields for an as schedule dashboard from the request parameters
	 * @param task
	 * @param name
	 * @param label
	 * @param requireLogin
	 * @param emailList
	 * @param subject
	 * @param content
	 * @param publishedDashboardId
	 * @param publishingOptions
	 * @param contentBlockOptions
	 * @param update true to update the row, false to insert it
	 * @throws DataServerException
	 */
	private void setScheduledTaskFields(IRow task, String name, String label, String requireLogin, String emailList, String subject, String content, String publishedDashboardId, DashboardPublishingOptions publishingOptions, ContentBlockPublishingOptions contentBlockOptions, boolean update) throws DataServerException {
		task.setValue("dashboard", fDashboardRow.getUniqueId());
		task.setValue("name", name);
		task.setValue("label", label);		
		task.setValue("email_list", StringUtil.emptyToNull(emailList));
		task.setValue("subject", subject);
		task.setValue("content", content);
		task.setValue("reply_to", DataServer.getUser().getValue("email"));
		requireLogin = StringUtil.checkTrue(requireLogin) ? "true" : "false";
		task.setValue("publish_requires_login", requireLogin);
		task.setValue("servlet_address", StringUtil.servletAddress(fRequest));
		if (publishedDashboardId != null)
			task.setValue("published_dashboard_id", publishedDashboardId);

		task.setBooleanValue("hide_title", publishingOptions.isHideTitle());
		task.setBooleanValue("republish_frozen_views", publishingOptions.isRepublishFrozenViews());
		task.setIntValue("rotate_tabs", publishingOptions.getRotateTabs());
		task.setIntValue("refresh", publishingOptions.getRefresh());

		task.setBooleanValue("publish_content_block", contentBlockOptions.isPublishContentBlock());
		task.setValue("publish_content_block_data_source", contentBlockOptions.getPublishContentBlockDataSource());
		task.setValue("content_block_name", contentBlockOptions.getContentBlockName());
		task.setValue("content_block_width", StringUtil.emptyToNull(contentBlockOptions.getContentBlockWidth()));
		task.setValue("content_block_height", StringUtil.emptyToNull(contentBlockOptions.getContentBlockHeight()));
		task.setBooleanValue("content_block_auto_width", contentBlockOptions.isContentBlockAutoWidth());

		if (update) {
			task.update();
		} else {
			task.insert();
		}

		// Save off the options in case of publishing failure and convenience
		AnalyticalServer.saveDashboardPublishingOptions(fDashboardRow, name, label, null, null, requireLogin, publishingOptions, contentBlockOptions);
	}

	/**
	 * Set the content block data source preference to null
	 * @throws DataServerException
	 */
	private void clearContentBlockDataSourcePreference() throws DataServerException {
		fDashboardRow.setValue("content_block_options", null);
		fDashboardRow.update();
	}

	/**
	 * Save content block preferences
	 * @param contentBlockOptions
	 * @throws DataServerException
	 * @throws JSONException
	 */
	private void saveContentBlockPreferences(ContentBlockPublishingOptions contentBlockOptions) throws DataServerException, JSONException {
		fDashboardRow.setValue("content_block_options", contentBlockOptions.toJSONString());
		fDashboardRow.update();
	}

	/**
	 * Publish a dashboard content block using supplied content block publishing options.
	 * See {@link ViewProcessor#publishContentBlockToDataSource(ContentBlockPublishingOptions, String, DataSourceDescriptor)}.
	 * @param contentBlockOptions
	 * @param newDashboard
	 * @param url
	 * @throws UnsupportedEncodingException
	 * @throws DataServerException
	 */
	static public void publishContentBlock(ContentBlockPublishingOptions contentBlockOptions, Dashboard newDashboard, String url) throws UnsupportedEncodingException, DataServerException {
		if (contentBlockOptions.getPublishContentBlockDataSource() != null) {
			DataSourceDescriptor dsd = ViewProcessor.getContentBlockDataSourceDescriptor(contentBlockOptions);

			// Record the data source in the authentication property of the published dashboard
			IRow dashboardRow = newDashboard.getDashboardRow();
			dashboardRow.setValue("auth_data_source", dsd.getId());
			dashboardRow.update();
			ViewProcessor.publishContentBlockToDataSource(contentBlockOptions, url, dsd);
		} else {
			throw new QueryException("Data source parameter is missing in content block publishing", null);
		}
	}

	/**
	 * Get published url for a published dashboard
	 * @param request request to use (for session)
	 * @param dashboardRowId then id of the published dashboard
	 * @return the url string
	 * @throws DataServerException
	 */
	static public String getPublishedDashboardURL(HttpServletRequest request, String dashboardRowId) throws DataServerException {
		return StringUtil.servletAddress(request) + "/pub/dashboard/"
		+ dashboardRowId;
	}

	/**
	 * Converts the dashboard into a dashboard that's available publicly
	 * at /pub/dashboard/[ds_id of published dashboard]
	 * @param dashboard dashboard to publish
	 * @param newName name for the copy
	 * @param newLabel label for the copy
	 * @param requireLogin true if login is required
	 * @param publishedDashboardId id of the copy. null for dashboards. used for scheduled views
	 * @param publishingOptions publishing options used by the requestor
	 * @param savePreferences true if the Dashboard entity is to have its preferences value set according to the publishing options
	 * @return
	 * @throws JSONException 
	 * @throws IOException 
	 * @throws DataServerException 
	 * @throws NoSuchAlgorithmException 
	 * @throws ParseException 
	 */
	static public Dashboard publish(Dashboard dashboard, String newName, String newLabel, String requireLogin, String publishedDashboardId, DashboardPublishingOptions publishingOptions, boolean savePreferences) throws JSONException, IOException, DataServerException, NoSuchAlgorithmException, ParseException {
		IRow newDashboardRow = dashboard.makeAPublishedCopy(newName, newLabel, requireLogin, publishedDashboardId, publishingOptions, savePreferences);
		return new Dashboard(newDashboardRow);
	}

	/**
	 * process a request to delete the dashboard entity specified by these request parameters:
	 * ds_id - id of the dashboard
	 * @param request request properties
	 * @param response response to generate a success or error structure
	 * @throws DataServerException 
	 * @throws JSONException 
	 * @throws IOException 
	 */
	private void processDelete(HttpServletRequest request, HttpServletResponse response) throws DataServerException, JSONException, IOException {
		String dsId = getParameter(request, "ds_id");

		IRow row = Query.querySingleRow("as_dashboard", dsId);

		boolean success;
		JSONObject json = new JSONObject();
		if ((row == null) || !Dashboard.canDelete(row)) {
			success = false;
			json.put("message", "You do not have the necessary role to perform this action");
		} else {
			Dashboard.deleteWithChildren(row, true);
			Dashboard.logDashboardDeletion(row, "delete");
			success = true;

			json.put("label", row.getValue("label"));
			json.put("ds_id", dsId);
		}

		writeJSONOutput(response, json, success);
	}
	
	/**
	 * Delete the list of dashboards from the UI. 
	 * Stops at the first dashboard the user is not allowed to delete.
	 * @param request
	 * @param response
	 * @throws JSONException
	 * @throws IOException
	 * @throws DataServerException
	 */
	private void processDeleteMultipleDashboards(HttpServletRequest request, HttpServletResponse response) throws JSONException, IOException, DataServerException {
		String [] dsIds = StringUtil.splitCSV(getParameter(request, PARAM_DASHBOARD));
		for (String ds: dsIds) {
			IRow row = Query.querySingleRow("as_dashboard", ds);
			if (row == null || !Dashboard.canDelete(row)) {
				writeJSONUserError(response, "You do not have the necessary role to perform this action");
				return;
			}
			
			Dashboard.deleteWithChildren(row, true);
			Dashboard.logDashboardDeletion(row, ACTION_DELETE_MULTIPLE_DASHBOARDS);
		}

		writeJSONOutput(response, null, true);
	}

	/**
	 * Validate the source id for a published dashboard
	 * @param request to use
	 * @param response to write response to
	 * @throws JSONException
	 * @throws IOException
	 * @throws DataServerException
	 */
	private void processValidateSourceId(HttpServletRequest request, HttpServletResponse response) throws JSONException, IOException, DataServerException {
		JSONObject json = new JSONObject();

		// Check on source dashboard
		String sourceId = getParameter(request, "sourceId");
		IRow row = Query.querySingleRow("as_dashboard", sourceId);
		if (row == null) {
			writeJSONUserError(response, "The source dashboard for this dashboard does not exist. It most likely has been deleted.");
			return;
		} else if (!Dashboard.canRead(row)) {
			String user = row.getValue("user");
			if ((user != null) && !user.equals(DataServer.getUserDsId()))
				json.put("message", "You do not have the right to view the source dashboard because it belongs to another user");
			else
				json.put("message", "You do not have the necessary role to perform this action");	
			writeJSONOutput(response, json, false);
			return;
		}

		// The source dashboard exists and is readable
		json.put("sourceId", sourceId);
		writeJSONOutput(response, json, true);
	}

	/**
	 * process a request to add (if it wasn't there) or remove (if it was there) the dashboard as a favorite:
	 * favorite - true for add, false for remove
	 * @param request request properties
	 * @param response response to generate a success or error structure
	 * @throws IOException 
	 * @throws JSONException 
	 * @throws QueryException 
	 */
	private void processFavorite(HttpServletRequest request, HttpServletResponse response) throws IOException, JSONException, QueryException {
		String favorite = getParameter(request, "favorite");
		String urlParameters = getParameter(request, "parameters");
		String title = getParameter(request, "title");
		String position = getParameter(request, "position");

		new Favorite().setFavoriteDashboard(fDashboardRow, urlParameters, Boolean.parseBoolean(favorite), title, position.equals("top") ? 1 : 0);

		writeJSONOutput(response, null, true);
	}

	/**
	 * process a request from the dashboard javascript object to create
	 * @param request
	 * @param response
	 * @throws QueryException
	 * @throws DataServerException
	 * @throws IOException
	 * @throws JSONException
	 */
	private void processCreate(HttpServletRequest request, HttpServletResponse response) throws QueryException, DataServerException, IOException, JSONException {
		// Bail out if not an explorer
		if (!DataServer.userHasRole("explorer"))
			throw new QueryException("You do not have the necessary role to perform this action", null);

		String name = getParameter(request, "name");
		boolean addToFavorites = getBooleanParameter(request, "add_to_favorites");

		JSONObject json = new JSONObject();
		fDashboardRow = Dashboard.createDashboard(name, addToFavorites);
		if (addToFavorites)
			new Favorite().makeDashboardFavorite(fDashboardRow, null, null, 0, null);
		// Send back the dashboard
		json.put(JS_DASHBOARD, JSONUtil.rowToJSON(fDashboardRow, true));

		writeJSONOutput(response, json, true);
	}

	/**
	 * Get the dashboard, making sure it exists and we have access
	 * @param request
	 * @param response
	 * @return true if found and readable, false if an error or 404 page has been displayed
	 * @throws IOException
	 * @throws DataServerException
	 */
	private boolean getDashboard(HttpServletRequest request, HttpServletResponse response) throws IOException, DataServerException {
		// Get the Dashboard row. Warn if it doesn't exist
		fDashboardRow = Query.querySingleRow("as_dashboard", fDashboardId);
		if (fDashboardRow == null) {
			Servlet.show404Page(getServletContext(), response);
			return false;
		}

		// Make sure the user has access to this dashboard
		if (!new DashboardSecurity(fDashboardRow).canRead()) {
			errorPage(request, response, "You do not have the necessary role to perform this action");
			return false;
		}

		fDashboard = new Dashboard(fDashboardRow);

		return true;
	}

	/**
	 * process a rename request from the dashboard javascript object:
	 * ds_id - dashboard row identifier
	 * label - new dashboard label
	 * @param request request to read properties from
	 * @param response to set content into the response
	 * @throws JSONException 
	 * @throws IOException 
	 * @throws DataServerException 
	 */
	private void processRename(HttpServletRequest request, HttpServletResponse response) throws JSONException, IOException, DataServerException {
		JSONObject json = new JSONObject();
		boolean success = false;

		String dsId = getParameter(request, "ds_id");
		String newLabel = getParameter(request, "label");
		String newName = getParameter(request, "name");
		boolean addToFavorites = getBooleanParameter(request, "add_to_favorites");
		String urlParameters = StringUtil.nullToBlank(getParameter(request, "parameters"));

		// Get the row that has this name in it
		IRow dashboardRow = Dashboard.getByName(newName);
		if ((dashboardRow != null) && !dashboardRow.getUniqueId().equals(dsId)) {
			json.put("message", "A dashboard named \"" + newName + "\" already exists");
		} else {
			IRow row = Query.querySingleRow("as_dashboard", dsId);
			if ((row == null) || !Dashboard.canWrite(row)) {
				json.put("message", "You do not have the necessary role to perform this action");
				writeJSONOutput(response, json, false);
				return;
			}

			Dashboard dashboard = new Dashboard(row);
			dashboard.rename(newName, newLabel);

			// Update as_favorite if necesary
			if (addToFavorites)
				new Favorite().setFavoriteDashboard(row, urlParameters, true, null, 0);
			else
				new Favorite().renameFavorite(dsId, urlParameters, newName, newLabel);

			success = true;
			json.put("name", row.getValue("name"));
			json.put("label", row.getValue("label"));
			if (addToFavorites)
				json.put("favoriteType", PURPOSE_DASHBOARD);
			json.put("parameters", urlParameters);
		}

		writeJSONOutput(response, json, success);
	}

	/**
	 * Handle remove item
	 * @param request request with view to work on
	 * @param response to send back results of query
	 * @throws QueryException
	 * @throws DataServerException
	 * @throws JSONException
	 * @throws IOException
	 */
	private void processRemoveItem(HttpServletRequest request, HttpServletResponse response) throws QueryException, DataServerException, JSONException, IOException {
		// Read view parameters
		String item = getParameter(request, PARAMETER_ITEM);
		// Check permissions against dashboard's
		if (!Dashboard.canWrite(fDashboardRow)) {
			writeJSONUserError(response, "You do not have the necessary role to perform this action");
			return;
		}

		// Delete the item
		IRow itemRow = fDashboard.getDashboardItems().findRow("ds_id", item);
		if (itemRow == null)
			throw new QueryException("The item being removed was not found in the dashboard", null);

		// Persist tab and drop area of the item being removed
		String tabId = itemRow.getValue("tab");
		String dropArea = itemRow.getValue("drop_area");

		itemRow.delete();

		// The numbering of items in drop area has been messed up. Re-order them
		fDashboard.reorderTabItems(tabId, dropArea);

		// If it's a slicer, delete the view
		if (itemRow.getValue("type").equals("slicer")) {
			View slicer = new ViewFactory().getViewById(itemRow.getValue("view"));
			if (slicer != null)
				View.deleteWithChildren(slicer.getViewRow());
		}

		// Notify about change in dashboard modification datetime
		AnalyticalServer.onDashboardModified(fDashboard);

		writeJSONOutput(response, null, true);
	}

	/**
	 * Handle add view to dashboard. Called by drag-drop from view grid accordion on
	 * dashboard javascript view. Creates an as_dashboard_item pointed at the view 
	 * and sets its label and position in the dashboard in the as_dashboard_item
	 * object's fields.
	 * 
	 * @param request request with view to work on
	 * @param response to send back results of query
	 * @throws QueryException
	 * @throws DataServerException
	 * @throws NoSuchAlgorithmException 
	 * @throws ParseException 
	 */
	private void processAddView(HttpServletRequest request, HttpServletResponse response) throws DataServerException, IOException, JSONException, ParseException, NoSuchAlgorithmException {
		// Read view parameters
		String viewId = getParameter(request, "view_being_added");
		String dropArea = getParameter(request, "drop_area");
		String order = getParameter(request, "order");
		String tabId = getParameter(request, "tab");
		String width = getParameter(request, "width");
		String height = getParameter(request, "height");
		String refresh = getParameter(request, "refresh");

		// Check permissions against dashboard's
		if (!Dashboard.canWrite(fDashboardRow)) {
			writeJSONUserError(response, "You do not have the necessary role to perform this action");
			return;
		}

		// Find the view
		IRow viewRow = Query.querySingleRow("as_view", viewId);
		if (viewRow == null)
			throw new QueryException("The view being added to the dashboard was not found", null);

		// Set parameters in the update
		if (!validateChoiceField("as_dashboard_item", "drop_area", dropArea)) {
			writeJSONUserError(response, INVALID_DROP_AREA);
			return;
		}
		if (!StringUtil.empty(order) && !validateInteger(response, order, 1, MAX_ORDER, "position in drop area"))
			return;
		if (!StringUtil.empty(width) && !width.equals("0") && !validateInteger(response, width, MIN_DASHBOARD_ITEM_WIDTH, MAX_DASHBOARD_ITEM_WIDTH, "width"))
			return;
		if (!validateRequired(response, height, "height"))
			return;
		if (!height.equals("0") && !validateInteger(response, height, MIN_DASHBOARD_ITEM_HEIGHT, MAX_DASHBOARD_ITEM_HEIGHT, "height"))
			return;
		if (!refresh.equals("0") && !refresh.equals("") && !validateInteger(response, refresh, MIN_DASHBOARD_ITEM_REFRESH, MAX_DASHBOARD_ITEM_REFRESH, "refresh interval"))
			return;

		// Need to add a published view so that it updates with the data
		boolean published = viewRow.getBooleanValue("published");
		if (!published) {
			// If there is a published child, use it. Otherwise create one
			IRow publishedViewRow = lookupPublishedView(viewRow);
			if ((publishedViewRow != null)
					&& (StringUtil.compareDates(publishedViewRow.getValue("ds_updated"), viewRow.getValue("ds_updated")) < 0)) {
				publishedViewRow = publishView(viewRow, publishedViewRow);
			}
			if (publishedViewRow == null)
				publishedViewRow = publishView(viewRow, null);
			viewRow = publishedViewRow;
		}

		// Create the dashboard item
		Query item = new Query("as_dashboard_item");
		item.setValue("dashboard", fDashboard.getId());
		// If the tab doesn't exist then use the first tab
		if (!fDashboard.validateTabId(tabId))
			tabId = fDashboard.getFirstTab().getUniqueId();
		item.setValue("tab", tabId);
		item.setValue("drop_area", dropArea);
		item.setValue("view", viewRow.getUniqueId());
		item.setValue("title", viewRow.getValue("label"));
		int itemCount = fDashboard.getDashboardItems().filter("tab", tabId).filter("drop_area", dropArea).size();
		item.setValue("order", StringUtil.empty(order) ? String.valueOf(itemCount + 1) : order);
		if (!StringUtil.empty(width))
			item.setValue("width", width);
		item.setValue("height", height);
		item.setValue("refresh", refresh);
		item.insert();

		// If it was dropped in the middle of an existing item then renumber all the items
		// in the drop area to make room for the new one
		if (!StringUtil.empty(order))
			fDashboard.reorderTabItems(tabId, dropArea);

		// Notify about change in dashboard modification datetime
		AnalyticalServer.onDashboardModified(fDashboard);

		writeJSONOutput(response, null, true);
	}

	/**
	 * Handle add slicer to dashboard.
	 * @param request request with parameters to work on
	 * @param response to send back results of query
	 * @throws DataServerException
	 * @throws IOException 
	 * @throws JSONException 
	 * @throws ParseException 
	 * @throws NoSuchAlgorithmException 
	 */
	private void processAddSlicer(HttpServletRequest request, HttpServletResponse response) throws DataServerException, IOException, JSONException, ParseException, NoSuchAlgorithmException {
		// Read view parameters
		String dropArea = getParameter(request, "drop_area");
		String order = getParameter(request, "order");
		String tabId = getParameter(request, "tab");
		String label = getParameter(request, "label");
		String parameterName = getParameter(request, "parameter_name");
		String dataSourceId = getParameter(request, PARAMETER_DATA_SOURCE_ID);
		String tableName = getParameter(request, "tableName");
		String fieldName = getParameter(request, PARAMETER_FIELD_NAME);
		String function = getParameter(request, "interval_function");
		boolean all = getBooleanParameter(request, "all");
		boolean multipleSelection = getBooleanParameter(request, "multiple_selection");

		// Check permissions against dashboard's
		if (!Dashboard.canWrite(fDashboardRow)) {
			writeJSONUserError(response, "You do not have the necessary role to perform this action");
			return;
		}

		// Set parameters in the update
		if (!validateChoiceField("as_dashboard_item", "drop_area", dropArea)) {
			writeJSONUserError(response, INVALID_DROP_AREA);
			return;
		}
		if (!StringUtil.empty(order) && !validateInteger(response, order, 1, MAX_ORDER, "position in drop area"))
			return;

		// Create the slicer
		Slicer slicer = Slicer.create(dataSourceId, tableName, fieldName, function, parameterName, label, all, multipleSelection);

		// Create the dashboard item
		Query item = new Query("as_dashboard_item");
		item.setValue("dashboard", fDashboard.getId());
		// If the tab doesn't exist then use the first tab
		if (!fDashboard.validateTabId(tabId))
			tabId = fDashboard.getFirstTab().getUniqueId();
		item.setValue("tab", tabId);
		item.setValue("drop_area", dropArea);
		item.setValue("type", "slicer");
		item.setValue("view", slicer.getViewRow().getUniqueId());
		item.setValue("title", slicer.getViewRow().getValue("label"));
		int itemCount = fDashboard.getDashboardItems().filter("tab", tabId).filter("drop_area", dropArea).size();
		item.setValue("order", StringUtil.empty(order) ? String.valueOf(itemCount + 1) : order);
		item.insert();

		// If it was dropped in the middle of an existing item then renumber all the items
		// in the drop area to make room for the new one
		if (!StringUtil.empty(order))
			fDashboard.reorderTabItems(tabId, dropArea);

		// Notify about change in dashboard modification datetime
		AnalyticalServer.onDashboardModified(fDashboard);

		writeJSONOutput(response, null, true);
	}

	/**
	 * Return the url of a published dashboard.
	 * @param request to obtain values from
	 * @param response to return content in.
	 * @throws DataServerException 
	 * @throws IOException 
	 * @throws JSONException 
	 */
	private void processGetPublishedUrl(HttpServletRequest request, HttpServletResponse response) throws JSONException, DataServerException, IOException {
		boolean success = false;
		JSONObject json = new JSONObject();

		String dashboardId = getParameter(request, "ds_id");

		IRow dashboardRow = Query.querySingleRow("as_dashboard", dashboardId);
		// Make sure the row still exists and is published
		if ((dashboardRow == null) || !StringUtil.checkTrue(dashboardRow.getValue("published"))) {
			json.put("message", DASHBOARD_NOT_FOUND);
		} else if (!Dashboard.canRead(dashboardRow)) {
			json.put("message", "You do not have the necessary role to perform this action");
		} else {
			String url = StringUtil.servletAddress(request) + "/pub/dashboard/"
			+ dashboardId;
			json.put("url", url);
			json.put("embed_url", url);
			success = true;
		}

		writeJSONOutput(response, json, success);
	}

	/**
	 * Finds the latest published view for a view. Return null if it doesn't
	 * exist
	 * @param viewRow source view
	 * @return published row copy or null
	 * @throws QueryException
	 */
	private IRow lookupPublishedView(IRow viewRow) throws QueryException {
		Query query = new Query("as_view");
		try {
			query.addUserOrSharedCondition();
			query.addCondition("published", "true");
			query.addCondition("purpose", "user_view");
			query.addCondition("source_id", viewRow.getUniqueId());
			query.setCheckRowLevelRoles(true);
			query.addOrderBy("ds_created", "descending");
			query.query();

			if (!query.next())
				return null;

			return query.getRow();
		} finally {
			query.close();
		}
	}

	/**
	 * Publish a view and return the view row of the published version
	 * @param viewRow source row for view
	 * @param publishedViewRow existing published row to update, or null
	 * @return the row representing the published view
	 * @throws JSONException
	 * @throws DataServerException
	 * @throws NoSuchAlgorithmException
	 * @throws IOException
	 * @throws ParseException
	 */
	private IRow publishView(IRow viewRow, IRow publishedViewRow) throws JSONException, DataServerException, NoSuchAlgorithmException, IOException, ParseException {
		ViewPublishingOptions options = getPublishingOptions(viewRow);

		View view = new ViewFactory().getView(viewRow);

		String publishedViewId;
		String newName;
		String newLabel;
		String subtitle;
		String type;
		String requireLogin;
		// If there is a published view already, use its info and update it
		if (publishedViewRow != null) {
			publishedViewId = publishedViewRow.getUniqueId();
			newName = publishedViewRow.getValue("name");
			newLabel = publishedViewRow.getValue("label");
			subtitle = publishedViewRow.getValue("subtitle");
			boolean frozen = new ViewData(publishedViewRow).isFrozen();
			boolean cached = new ViewData(publishedViewRow).isCached();
			type = cached ? "cached" : frozen ? "frozen" : "live";
			requireLogin = publishedViewRow.getValue("published_requires_login");
		} else {
			publishedViewId = null;
			newName = viewRow.getValue("name");
			newLabel = viewRow.getValue("label");
			subtitle = null;
			type = "live";
			requireLogin = "true";
		}

		View newView = ViewProcessor.publish(view, newName, newLabel, subtitle, type, requireLogin, true, publishedViewId, options);
		return newView.getViewRow();
	}

	/**
	 * Get views publishing options with default values if not already set.
	 * @param viewRow
	 * @return options
	 * @throws JSONException
	 * @throws DataServerException
	 */
	static public ViewPublishingOptions getPublishingOptions(IRow viewRow) throws JSONException, DataServerException {
		IRow publishingOptions = new App().getAppViewPublishingInfo(viewRow.getUniqueId());
		if (publishingOptions == null)
			return new ViewPublishingOptions(ViewPublishingOptions.getDefaults(viewRow.getUniqueId()));
		return new ViewPublishingOptions(publishingOptions);
	}

	/**
	 * Process a request from the dashboard javscript controller to edit a dashboard item
	 * @param request
	 * @param response
	 * @throws IOException
	 * @throws DataServerException
	 * @throws JSONException
	 */
	private void processEditItem(HttpServletRequest request, HttpServletResponse response) throws DataServerException, IOException, JSONException {
		// Check permissions against dashboard's
		if (!Dashboard.canWrite(fDashboardRow)) {
			writeJSONUserError(response, "You do not have the necessary role to perform this action");
			return;
		}

		// Get the parameters
		boolean slicer = getBooleanParameter(request, PARAMETER_SLICER);
		String item = getParameter(request, PARAMETER_ITEM);
		String title = getParameter(request, "title");
		String dropArea = getParameter(request, "drop_area");
		String order = getParameter(request, "order");
		String width = getParameter(request, "width");
		String height = getParameter(request, "height");
		String label = getParameter(request, "label");
		String parameterName = getParameter(request, "parameter_name");
		boolean all = getBooleanParameter(request, "all");
		boolean multipleSelection = getBooleanParameter(request, "multiple_selection");
		String refresh = getParameter(request, "refresh");

		// Validate fields
		if (slicer) {
			if (!validateRequired(response, label, "label"))
				return;
			if (!validateRequired(response, parameterName, "parameter name"))
				return;
		} else {
			if (!validateRequired(response, title, "title"))
				return;
			if (!validateRequired(response, width, "width"))
				return;
			if (!width.equals("0") && !validateInteger(response, width, MIN_DASHBOARD_ITEM_WIDTH, MAX_DASHBOARD_ITEM_WIDTH, "width"))
				return;
			if (!validateRequired(response, height, "height"))
				return;
			if (!height.equals("0") && !validateInteger(response, height, MIN_DASHBOARD_ITEM_HEIGHT, MAX_DASHBOARD_ITEM_HEIGHT, "height"))
				return;
			if (!refresh.equals("0") && !refresh.equals("") && !validateInteger(response, refresh, MIN_DASHBOARD_ITEM_REFRESH, MAX_DASHBOARD_ITEM_REFRESH, "refresh interval"))
				return;
		}
		if (!validateChoiceField("as_dashboard_item", "drop_area", dropArea)) {
			writeJSONUserError(response, INVALID_DROP_AREA);
			return;
		}
		if (!StringUtil.empty(order) && !validateInteger(response, order, 1, MAX_ORDER, "position in drop area"))
			return;

		// Get the row to edit
		IRow itemRow = fDashboard.getDashboardItems().findRow("ds_id", item);
		if (itemRow == null)
			throw new QueryException("The item being edited was not found in the dashboard", null);

		String oldDropArea = itemRow.getValue("drop_area");
		int oldOrder = itemRow.getIntValue("order", 0);
		String tabId = itemRow.getValue("tab");

		// If it was just moved to another drop area without an order, append it to the end of the drop area.
		// If the order was set, still reorder the previous drop area to fill in the gap
		boolean renumber = true;
		if (StringUtil.empty(order)) {
			int itemCount = fDashboard.getDashboardItems().filter("tab", tabId).filter("drop_area", dropArea).size();
			order = String.valueOf(itemCount + 1);
			renumber = false;
		} else {
			// When an item is moved down within the same drop area, place it after the item it's inserted after
			if ((Integer.valueOf(order) > oldOrder) && oldDropArea.equals(dropArea))
				order = StringUtil.addOne(order);
		}

		itemRow.setValue("order", order);
		itemRow.setValue("drop_area", dropArea);
		if (!slicer) {
			itemRow.setValue("title", title);
			itemRow.setValue("width", width);
			itemRow.setValue("height", height);
			itemRow.setValue("refresh", refresh);
		}
		itemRow.update();

		// The numbering of items in drop area needs to be fixed
		if (renumber)
			fDashboard.reorderTabItems(tabId, dropArea);

		// If the item moved to another drop area, re-order the source drop area as well
		if (!oldDropArea.equals(dropArea))
			fDashboard.reorderTabItems(tabId, oldDropArea);

		// Update slicer
		if (slicer) {
			IRow slicerRow = getSlicer(itemRow.getValue("view"));
			if (slicerRow != null) {
				slicerRow.setValue("parameter_name", parameterName);
				slicerRow.setValue("label", label);
				slicerRow.setBooleanValue("all", all);
				slicerRow.setBooleanValue("multiple_selection", multipleSelection);
				slicerRow.update();
			}
		}

		writeJSONOutput(response, null, true);
	}

	/**
	 * Get publishing information for use in the view modal dialog
	 * @param request
	 * @param response
	 * @throws IOException
	 * @throws JSONException
	 * @throws DataServerException
	 */
	private void processGetContentBlockPublishingInfo(HttpServletRequest request, HttpServletResponse response) throws IOException, JSONException, DataServerException {

		JSONObject json = new JSONObject();

		// Add in data source info
		JSONArray dataSourceList = ViewProcessor.getServiceNowDataSourceList();
		json.put("dataSourceList", dataSourceList);

		// If previous settings were saved off, use them with priority over defaults
		addContentBlockPublishingInfoFromPreferences(json, dataSourceList);

		writeJSONOutput(response, json, true);
	}

	/**
	 * Add the content block settings saved in the dashboard preferences, falling back to defaults.
	 * @param json
	 * @param dataSourceList
	 * @throws DataServerException
	 * @throws JSONException
	 */
	private void addContentBlockPublishingInfoFromPreferences(JSONObject json, JSONArray dataSourceList) throws DataServerException, JSONException {

		// Get preference. Null if no value set
		ContentBlockPublishingOptions options = null;
		String optionsString = fDashboardRow.getValue("content_block_options");
		if (!StringUtil.empty(optionsString))
			options = ContentBlockPublishingOptions.fromJSONString(optionsString);

		// Do not set any data source if there was none saved
		if (options != null)
			json.put("content_block_data_source", options.getPublishContentBlockDataSource());

		// Size 'width,height'. Try from preference first, else compute from the dashboard items
		String value = null;
		if (options != null) {
			String pair[] = new String[2];
			pair[0] = options.getContentBlockWidth();
			pair[1] = options.getContentBlockHeight();
			value = StringUtil.joinCSV(pair);
		}
		if (StringUtil.empty(value)) {
			// Controller takes it as width,height
			String height = getDashboardContentBlockHeight();
			String pair[] = new String[2];
			pair[0] = "0";
			pair[1] = height;
			value = StringUtil.joinCSV(pair);
		}
		json.put("content_block_size", value);

		// Name
		if (options == null)
			json.put("content_block_name", "");
		else
			json.put("content_block_name", options.getContentBlockName());

		// Defaults
		JSONObject viewPublishingOptions = DashboardPublishingOptions.getDefaults(fDashboardRow);
		json.put("publishing_options_defaults", viewPublishingOptions);		
	}

	/**
	 * Determine the height used by a dashboard when it was arranged.
	 * @return height as string
	 * @throws QueryException 
	 */
	private String getDashboardContentBlockHeight() throws QueryException {
		// Go through all rows and compute height by summing up height attribute. Pick max height between tabs
		int height = DASHBOARD_MIN_HEIGHT;
		RowSet tabs = fDashboard.getDashboardTabs();
		for (IRow tab: tabs) {
			RowSet items = fDashboard.getDashboardItemsForTab(tab.getUniqueId());
			int h = 0;
			for (IRow item: items)
				h += item.getIntValue("height", 0);
			if (h > height)
				height = h;
		}

		// Add a little pad
		return String.valueOf(height+DASHBOARD_HEIGHT_PAD);
	}

	/**
	 * Get the id of the dashboard we know about from the URL path
	 * @param request the request
	 * @param response the response to write errors on
	 * @throws QueryException if id is not found
	 */
	private void getDashboardIdFromURLPath(HttpServletRequest request, HttpServletResponse response) throws QueryException {
		int cnt = getPathItemCount();
		if (cnt >= 2)
			fDashboardId = getPathItem(1);
		// Otherwise see if the parameter has the dashboard contained in it
		else if (cnt == 1) {
			fDashboardId = request.getParameter(PARAM_DASHBOARD);
		}
		if (fDashboardId == null)
			throw new QueryException("Error: dashboard id was not specified", null);
	}

	/**
	 * process request to view a dashboard by dispatching to the view JSP
	 * @param request to read requestor info if required
	 * @param response to print
	 * @throws DataServerException 
	 * @throws ParseException 
	 */
	private void dispatchDashboardToViewJSP(HttpServletRequest request, HttpServletResponse response) throws DataServerException, ServletException, IOException, ParseException {
		request.setAttribute("viewLabel", "");
		request.setAttribute("escapedViewName", "");
		String queryString = request.getQueryString();
		String urlParameters = queryString;
		request.setAttribute("urlParameters", urlParameters);
		request.setAttribute("viewName", "");
		request.setAttribute("viewId", "");
		request.setAttribute("dashboardId", fDashboardId);

		dispatchToJSP(request, response);
	}

	/**
	 * Get an IRow to the dashboard and set local properties in this DashboardProcess
	 * @param dashboardRow the dashboard row containing the new dashboard
	 * @throws QueryException
	 */
	protected void selectDashboard(IRow dashboardRow) throws QueryException {
		fDashboardRow = dashboardRow;
		fDashboard = new Dashboard(fDashboardRow);
		fDashboardId = fDashboardRow.getUniqueId();
	}
}
