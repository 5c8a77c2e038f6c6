/*
 * Wraps one as_dashboard row and manages the tabs (as_dashboard_tab) and items (as_dashboard_item)
 * that point at it: creating, sharing, copying, publishing, deleting and ordering them. Tabs and
 * items are read lazily into two cached RowSets that most methods go through, and methods that
 * insert tabs reset those caches so the next read queries again. Copying runs through makeACopy,
 * which inserts the cached tab and item rows again under the new dashboard id and maps each item's
 * tab from old tab id to new. The user copy path then points slicer items at fresh slicer copies,
 * and the published copy path points them at published slicer copies. Sharing and unsharing
 * cascade to slicer views and to published dashboards whose source_id is this one, and permission
 * checks go to DashboardSecurity.
 */
package as;

import ds.DataServer;
import ds.DataServerException;
import ds.IConstants;
import ds.IRow;
import ds.Job;
import ds.Operator;
import ds.PredicateCondition;
import ds.Query;
import ds.QueryException;
import ds.Row;
import ds.RowSet;
import ds.StringArray;
import ds.StringHashMap;
import ds.StringUtil;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.text.ParseException;

import org.json.JSONException;

import xs.AnalyticalServer;

public class Dashboard implements IConstants, IAppConstants {

	private static final String TAB_UNTITLED = "Untitled";
	/**
	 * Three equal column widths, used for the default tab; getDashboardTabWidth pads short width
	 * lists with the same 33.3% value.
	 */
	private static final String EVEN_COLUMN_WIDTHS = "\"33.3%\",\"33.3%\",\"33.3%\"";
    private static final String TAB_ALREADY_EXISTS_MESSAGE = "Cannot add a new dashboard tab \"{0}\". A tab with this label already exists.";
    private static final String ALREADY_EXISTS_MESSAGE = "A dashboard named \"{0}\" already exists. To create a new dashboard, please specify a different name.";
    private static final String DASHBOARD_CONTAINS_NO_TABS_MESSAGE = "Dashboard contains no tabs";

	private IRow fDashboardRow;
	/**
	 * Lazily filled by getDashboardTabs and ordered by "order"; null means not loaded yet, and
	 * createDashboardTab and duplicateTab set it back to null after inserting.
	 */
	private RowSet fDashboardTabs;
	/**
	 * Lazily filled by getDashboardItems; duplicateTab sets it back to null after inserting.
	 */
	private RowSet fDashboardItems;
	
	public Dashboard(IRow dashboardRow) {
		fDashboardRow = dashboardRow;
	}
	
	/**
	 * Requires write permission. A null user makes the dashboard shared, which is what isShared
	 * tests. Slicer items share their slicer views too, and then each published copy of this
	 * dashboard is shared in turn.
	 */
	public void share() throws DataServerException {
		if (!canWrite(fDashboardRow))
			throw new QueryException("You do not have the necessary role to perform this action", null);
		fDashboardRow.setValue("user", null);
		fDashboardRow.update();
		for (IRow itemRow : getDashboardItems()) {
			if (itemRow.getValue("type").equals("slicer")) {
				Slicer slicer = (Slicer)new ViewFactory().getViewById(itemRow.getValue("view"));
				slicer.share();
			}
		}
		sharePublishedDashboards();
	}
	
	/**
	 * Published copies are found through source_id, which makeACopy sets to the source's id; each
	 * copy's share() checks its own write permission and cascades to its own published copies.
	 */
	private void sharePublishedDashboards() throws DataServerException {
		Query query = new Query("as_dashboard");
		try {
			query.addCondition("source_id", fDashboardRow.getUniqueId());
			query.addCondition("published", "true");
			query.query();
			while (query.next()) {
				Dashboard published = new Dashboard(query.getRow());
				published.share();
			}
		}
		finally {
			query.close();
		}
	}
	
	/**
	 * Mirrors share(): Row.setUserValue gives the row an owner again, and then the slicer views
	 * and the published copies are unshared the same way.
	 */
	public void unshare() throws DataServerException {
		if (!canWrite(fDashboardRow))
			throw new QueryException("You do not have the necessary role to perform this action", null);
		Row.rowFromIRow(fDashboardRow).setUserValue();
		fDashboardRow.update();
		for (IRow itemRow : getDashboardItems()) {
			if (itemRow.getValue("type").equals("slicer")) {
				Slicer slicer = (Slicer)new ViewFactory().getViewById(itemRow.getValue("view"));
				slicer.unshare();
			}
		}
		unsharePublishedDashboards();
	}
	
	private void unsharePublishedDashboards() throws DataServerException {
		Query query = new Query("as_dashboard");
		try {
			query.addCondition("source_id", fDashboardRow.getUniqueId());
			query.addCondition("published", "true");
			query.query();
			while (query.next()) {
				Dashboard published = new Dashboard(query.getRow());
				published.unshare();
			}
		}
		finally {
			query.close();
		}
	}

	public boolean isShared() throws QueryException {
		// A dashboard counts as shared exactly when its user column is empty.
		return StringUtil.empty(fDashboardRow.getValue("user"));
	}
	
	public boolean isPublished() throws QueryException {
		return StringUtil.checkTrue(fDashboardRow.getValue("published"));
	}

	public boolean isPublishedFrozen() throws QueryException {
		// The frozen flag only counts on a dashboard that is also published.
		return isPublished() && StringUtil.checkTrue(fDashboardRow.getValue("published_frozen"));
	}
	
	/**
	 * The name must not match any dashboard visible to the user, checked through exists and
	 * getByName, which limit the search to the user's own and shared rows. The inserted Query
	 * serves as the returned row, and it gets one "Untitled" tab with even column widths.
	 */
	public static IRow createDashboard(String name, boolean addToFavorites) throws QueryException {
        if (exists(name))
            throw new QueryException(MessageFormat.format(ALREADY_EXISTS_MESSAGE, name), null);
		Query dashboard = new Query("as_dashboard");
		dashboard.setValue("name", name);
		dashboard.setValue("label", name);
		dashboard.setUserValue();
		dashboard.insert();
		Dashboard newDashboard = new Dashboard(dashboard);
		newDashboard.createDashboardTab(TAB_UNTITLED, EVEN_COLUMN_WIDTHS);
		return dashboard;
	}

	public RowSet getDashboardItemsForTab(String tabId) throws QueryException {
		// Filters the cached item set, so it reflects the items as of the last load.
		return getDashboardItems().filter("tab", tabId);
	}
	
	/**
	 * Items are ordered by tab, then drop area, then order, and the RowSet is kept after the query
	 * is closed in finally.
	 */
	public RowSet getDashboardItems() throws QueryException {
		if (fDashboardItems != null)
			return fDashboardItems;
		Query query = new Query("as_dashboard_item");
		try {
			query.addCondition("dashboard", getId());
			query.addOrderBy("tab");
			query.addOrderBy("drop_area");
			query.addOrderBy("order");
			query.query();
			fDashboardItems = query.getRowSet();
			return fDashboardItems;
		}
		finally {
			query.close();
		}
	}

	public RowSet getDashboardTabs() throws QueryException {
		if (fDashboardTabs != null)
			return fDashboardTabs;
		Query query = new Query("as_dashboard_tab");
		try {
			query.addCondition("dashboard", getId());
			query.addOrderBy("order");
			query.query();
			fDashboardTabs = query.getRowSet();
			return fDashboardTabs;
		}
		finally {
			query.close();
		}
	}
	
	/**
	 * The ds_tenant value is read before copying; when no DataServer user is set, it is written
	 * back onto the copy. The copy is always unpublished, and every slicer item on it is pointed
	 * at a new user copy of its slicer, so the two dashboards do not share slicer views.
	 */
	public IRow makeAUserCopy(String newName, String newLabel, boolean addToFavorites, boolean checkCanCopy) throws DataServerException {
		String tenant = fDashboardRow.getValue("ds_tenant");
		IRow newDashboard = makeACopy(newName, newLabel, null, addToFavorites, checkCanCopy);
		newDashboard.setValue("published", "false");
		if (DataServer.getUser() == null)
			newDashboard.setValue("ds_tenant", tenant);
		newDashboard.update();
		Dashboard ndb = new Dashboard(newDashboard);
		for (IRow itemRow : ndb.getDashboardItems()) {
			if (itemRow.getValue("type").equals("slicer"))
				copyItemSlicer(itemRow);
		}
		return newDashboard;
	}
	
	/**
	 * Shared state and tenant are captured from the source first. When savePublishingOptions is
	 * true, the options are saved on the source before anything else changes. The previous
	 * published copy comes from publishedDashboardId or, failing that, from
	 * lookupPublishedDashboard.
	 */
	public IRow makeAPublishedCopy(String newName, String newLabel, String requireLogin, String publishedDashboardId,
			DashboardPublishingOptions publishingOptions, boolean savePublishingOptions) throws DataServerException, JSONException, ParseException {
		boolean shared = isShared();
		String tenant = fDashboardRow.getValue("ds_tenant");
		if (savePublishingOptions) {
			fDashboardRow.setValue("publishing_options", publishingOptions.toJSONString());
			fDashboardRow.update();
		}
		String oldDashboardId = null;
		IRow oldDashboardRow = null;
		if (publishedDashboardId != null) {
			oldDashboardId = publishedDashboardId;
			oldDashboardRow = Query.querySingleRow("as_dashboard", publishedDashboardId);
		}
		else {
			oldDashboardRow = lookupPublishedDashboard(newName, newLabel, shared, tenant);
			if (oldDashboardRow != null)
				oldDashboardId = oldDashboardRow.getUniqueId();
		}
		// The permission check runs before the old published copy is deleted, so a refused call
		// deletes nothing.
		if (!canCopy(fDashboardRow))
			throw new QueryException("You do not have the necessary role to perform this action", null);
		if (oldDashboardRow != null)
			deleteWithChildren(oldDashboardRow, false);

		// Passing oldDashboardId makes makeACopy insert with that ds_id; when it is null, a new id
		// is assigned.
		IRow newDashboardRow = makeACopy(newName, newLabel, oldDashboardId, false, true);

		newDashboardRow.setValue("published", "true");
		newDashboardRow.setValue("published_requires_login", requireLogin);
		if (DataServer.getUser() == null)
			newDashboardRow.setValue("ds_tenant", tenant);
		if (shared)
				// If dashboard is shared, newDashboardRow should also be shared.
			newDashboardRow.setValue("user", null);
		
		newDashboardRow.setValue("publishing_options", publishingOptions.toJSONString());
		// Tab rotation and refresh are also stored as integer columns alongside the JSON options.
		newDashboardRow.setIntValue("rotate_tabs", publishingOptions.getRotateTabs());
		newDashboardRow.setIntValue("refresh", publishingOptions.getRefresh());
		newDashboardRow.update();
		Dashboard ndb = new Dashboard(newDashboardRow);
		// Each slicer item on the published copy is repointed to a published copy of its slicer,
		// made with default view publishing options.
		for (IRow itemRow : ndb.getDashboardItems()) {
			if (itemRow.getValue("type").equals("slicer")) {
				Slicer slicer = (Slicer)new ViewFactory().getViewById(itemRow.getValue("view"));
				String slicerName = slicer.getViewRow().getValue("name");
				String slicerLabel = slicer.getViewRow().getValue("label");
				IRow newSlicer = slicer.makeAPublishedCopy(slicerName, slicerLabel, requireLogin, false, null, null, new ViewPublishingOptions());
				itemRow.setValue("view", newSlicer.getUniqueId());
				itemRow.update();
			}
		}
		
		// Views are republished as frozen first, and only then is the dashboard flagged
		// published_frozen.
		if (publishingOptions.isRepublishFrozenViews()) {
			ndb.republishFrozenViews();
			newDashboardRow.setValue("published_frozen", "true");
			newDashboardRow.update();
		}

		return newDashboardRow;
	}

	/**
	 * Each "view" item is republished as a "frozen" copy using the view's own name, label, login
	 * requirement and stored publishing options, with overwrite off. The item is then repointed to
	 * that copy. The two checked exceptions are wrapped in QueryException.
	 */
	private void republishFrozenViews() throws DataServerException, JSONException, ParseException {
		try {
			for (IRow itemRow : getDashboardItems()) {
				if (itemRow.getValue("type").equals("view")) {
					View view = new ViewFactory().getViewById(itemRow.getValue("view"));
					IRow viewRow = view.getViewRow();
					String newName = viewRow.getValue("name");
					String newLabel = viewRow.getValue("label");
					String requireLogin = viewRow.getValue("published_requires_login");
					ViewPublishingOptions options = DashboardProcessor.getPublishingOptions(viewRow);
					String subtitle = "";
					boolean overwrite = false;
					String publishedViewId = null;

					View copy = ViewProcessor.publish(view, newName, newLabel, subtitle, "frozen",
							requireLogin, overwrite, publishedViewId, options);
					itemRow.setValue("view", copy.getViewRow().getUniqueId());
					itemRow.update();
				}
			}
		} catch (NoSuchAlgorithmException e) {
			throw new QueryException(e);
		} catch (IOException e) {
			throw new QueryException(e);
		}
	}

	
	/**
	 * Ownership follows the source: a shared source matches rows whose user is null, otherwise
	 * rows owned by the current user. Without a DataServer user, the source's tenant is used.
	 */
	private IRow lookupPublishedDashboard(String newName, String newLabel, boolean shared, String tenant) throws DataServerException {
		Query query = new Query("as_dashboard");
			// Return the latest published dashboard of the same owner matching the new dashboard name and label, but not a frozen snapshot.
		try {
			query.addCondition("published", "true");
			query.addCondition("published_frozen", "false");
			query.addCondition("name", newName);
			query.addCondition("label", newLabel);
			if (shared)
				query.addCondition(new PredicateCondition("user", Operator.IS_NULL));
			else
				query.addCondition(new PredicateCondition("user", DataServer.getUserDsId()));
			if (DataServer.getUser() == null)
				query.addCondition("ds_tenant", tenant);
			else if (DataServer.isSystemAdmin())
					// Restrict a system admin to the current tenant.
				query.addCondition("ds_tenant", DataServer.getTenant());
			// Newest first, so when several rows match, the most recently created one is returned.
			query.addOrderBy("ds_created", "descending");
			query.query();
			if (!query.next())
				return null;
			return query.getRow();
		}
		finally {
			query.close();
		}
	}

	/**
	 * The new row belongs to the current user, with roles, auth data source, import source and
	 * tags cleared and source_id set to this dashboard. When newDashboardId is given,
	 * insertWithDsId keeps that id; otherwise insert assigns a new one.
	 */
	private IRow makeACopy(String newName, String newLabel, String newDashboardId, boolean addToFavorites,
			boolean checkCanCopy) throws DataServerException {
		if (checkCanCopy && !canCopy(fDashboardRow))
			throw new QueryException("You do not have the necessary role to perform this action", null);
		IRow newDashboardRow = fDashboardRow.getRow();
		newDashboardRow.setValue("user", DataServer.getUserDsId());
		newDashboardRow.setValue("name", newName);
		newDashboardRow.setValue("label", newLabel);
		newDashboardRow.setValue("read_roles", null);
		newDashboardRow.setValue("write_roles", null);
		newDashboardRow.setValue("auth_data_source", null);
		newDashboardRow.setValue("source_id", getId());
		newDashboardRow.setValue("import_source_id", null);
		newDashboardRow.setValue("tags", null);
		if (newDashboardId != null) {
			newDashboardRow.setValue("ds_id", newDashboardId);
			Row.rowFromIRow(newDashboardRow).insertWithDsId();
		}
		else
			newDashboardRow.insert();
		String dashboardId = newDashboardRow.getUniqueId();
		// Maps each old tab id to the id its copy gets on insert, so items can be moved onto the
		// copied tabs.
		StringHashMap idMap = new StringHashMap();
		
		// Called only to fill fDashboardTabs; the loop reads the field directly.
		getDashboardTabs();
		for (IRow tab : fDashboardTabs) {
			String oldId = tab.getUniqueId();
			tab.setValue("dashboard", dashboardId);
			tab.insert();
			String newId = tab.getUniqueId();
			idMap.put(oldId, newId);
		}
		
		getDashboardItems();
		for (IRow item : fDashboardItems) {
			item.setValue("dashboard", dashboardId);
			String tabId = item.getValue("tab");
			// The tab id is looked up in idMap, so an item follows its tab's copy.
			item.setValue("tab", idMap.get(tabId));
			item.insert();
		}
		
		// When addToFavorites is true, the new dashboard is added as a favorite through Favorite.
		if (addToFavorites)
			new Favorite().makeDashboardFavorite(newDashboardRow, null, null, 0, null);
				
		return newDashboardRow;
	}

	/**
	 * Since tabs are ordered by "order", this returns the tab with the lowest order. It throws
	 * when the dashboard has no tabs.
	 */
	public IRow getFirstTab() throws QueryException {
		getDashboardTabs();
		if (fDashboardTabs.size() > 0)
			return fDashboardTabs.getRow(0);
		throw new QueryException(DASHBOARD_CONTAINS_NO_TABS_MESSAGE);
	}
	
	/**
	 * Always returns at least three widths; for example "50%,50%" gives ["50%","50%","33.3%"], and
	 * a list of three or more is returned as split.
	 */
	public String[] getDashboardTabWidth(int index) throws QueryException {
		getDashboardTabs();
		IRow tab = fDashboardTabs.getRow(index);
		String widths = tab.getValue("column_widths");
		String[] arr = StringUtil.splitCSV(widths);
		if (arr.length >= 3)
			return arr;
		String[] newArray = new String[3];
		for (int i = 0; i < arr.length; i++)
			newArray[i] = arr[i];
		for (int i = arr.length; i < 3; i++)
			newArray[i] = "33.3%";

		return newArray;
	}
	
	/**
	 * Labels must be unique within the dashboard. The new tab goes last, with order set to the tab
	 * count plus one: with 2 tabs it gets "3".
	 */
	public IRow createDashboardTab(String label, String columnWidths) throws QueryException {
		getDashboardTabs();
		boolean exists = findDashboardTab(label) != null;
		if (exists)
            throw new QueryException(MessageFormat.format(TAB_ALREADY_EXISTS_MESSAGE, label), null);
		Query tab = new Query("as_dashboard_tab");
		tab.setValue("dashboard", getId());
		tab.setValue("label", label);
		tab.setValue("order", String.valueOf(fDashboardTabs.size() + 1));
		tab.setValue("column_widths", columnWidths);
		tab.insert();
		fDashboardTabs = null;	// Invalidate cached data to get the new row.
		return tab;
	}

	public IRow findDashboardTab(String label) throws QueryException {
		getDashboardTabs();
		return fDashboardTabs.findRow("label", label);
	}
	
	public static boolean exists(String name) throws QueryException {
		return getByName(name) != null;
	}
	
	/**
	 * Searches only dashboards returned under the user-or-shared condition and returns the first
	 * match, or null.
	 */
	public static IRow getByName(String name) throws QueryException {
		Query query = new Query("as_dashboard");
		try {
			query.addCondition("name", name);
			query.addUserOrSharedCondition();
			query.query();
			return query.next() ? query.getRow() : null;
		}
		finally {
			query.close();
		}
	}
	
	public static Dashboard getById(String id) throws QueryException {
		IRow dashboardRow = Query.querySingleRow("as_dashboard", id);
		if (dashboardRow == null)
			return null;
		return new Dashboard(dashboardRow);
	}
	
	/**
	 * The one-argument form also removes favorites and scheduled jobs.
	 */
	public static void deleteWithChildren(IRow row) throws QueryException {
		deleteWithChildren(row, true);
	}

	/**
	 * Slicers go first because deleteSlicers reads the dashboard's item rows, which are removed
	 * below. After the row, tabs and items are gone, AnalyticalServer is notified, and any
	 * DataServerException it raises leaves as a QueryException.
	 */
	public static void deleteWithChildren(IRow row, boolean deleteExternalReferences) throws QueryException {
		new Dashboard(row).deleteSlicers();
		row.delete();
		if (deleteExternalReferences)
			Query.deleteChildRecords("as_favorite", "object_id", row.getUniqueId());
		Query.deleteChildRecords("as_dashboard_tab", "dashboard", row.getUniqueId());
		Query.deleteChildRecords("as_dashboard_item", "dashboard", row.getUniqueId());
		if (deleteExternalReferences) {
			deleteJobsForDashboard(row.getUniqueId());
		}
		try {
			AnalyticalServer.onDashboardDeleted(row.getUniqueId());
		}
		catch (DataServerException e) {
			if (e instanceof QueryException)
				throw (QueryException)e;
			throw new QueryException(e);
		}
	}

	/**
	 * Each scheduled task row for the dashboard names a ds_job, and that job is deleted with its
	 * children.
	 */
	private static void deleteJobsForDashboard(String id) throws QueryException {
		Query dashboardScheduledTask = new Query("as_dashboard_scheduled_task");
		try {
			dashboardScheduledTask.addCondition("dashboard", id);
			dashboardScheduledTask.query();
			while (dashboardScheduledTask.next())
				deleteJob(dashboardScheduledTask.getValue("job"));
		}
		finally {
			dashboardScheduledTask.close();
		}
	}

	private static void deleteJob(String jobId) throws QueryException {
		IRow job = Query.querySingleRow("ds_job", jobId);
		Job.deleteJobWithChildren(job, "delete dashboard jobs");
	}
	
	private void deleteSlicers() throws QueryException {
		for (IRow itemRow : getDashboardItems()) {
			if (itemRow.getValue("type").equals("slicer")) {
				Slicer slicer = (Slicer)new ViewFactory().getViewById(itemRow.getValue("view"));
				// Items whose slicer view cannot be loaded are skipped.
				if (slicer != null)
					View.deleteWithChildren(slicer.getViewRow()); 
			}
		}
	}

	/**
	 * Each check builds a new DashboardSecurity from the given row.
	 */
	public static boolean canRead(IRow row) throws DataServerException {
		return new DashboardSecurity(row).canRead();
	}

	public static boolean canCopy(IRow row) throws DataServerException {
		return new DashboardSecurity(row).canCopy();
	}

	public static boolean canWrite(IRow row) throws DataServerException {
		return new DashboardSecurity(row).canWrite();
	}

	public static boolean canDelete(IRow row) throws DataServerException {
		return new DashboardSecurity(row).canDelete();
	}

	public static void logDashboardDeletion(IRow row, String source) throws QueryException {
		DataServer.logEvent("delete dashboard", row.getValue("label"),
				row.getUniqueId(), source);
	}

	public IRow getDashboardRow() {
		return fDashboardRow;
	}
	
	/**
	 * A null argument leaves that column as it is, and the row is written only when at least one
	 * value was set.
	 */
	public void rename(String newName, String newLabel) throws QueryException {
		boolean dirty = false;
		if (newName != null) {
			fDashboardRow.setValue("name", newName);
			dirty = true;
		}
		if (newLabel != null) {
			fDashboardRow.setValue("label", newLabel);
			dirty = true;
		}
		if (dirty)
			fDashboardRow.update();
	}
	
	public String getId() {
		return fDashboardRow.getUniqueId();
	}

	/**
	 * Empty ids are rejected before the cached tabs are searched by ds_id.
	 */
	public boolean validateTabId(String tabId) throws QueryException {
		if (StringUtil.empty(tabId))
			return false;
		getDashboardTabs();
		return fDashboardTabs.findRow("ds_id", tabId) != null;
	}
	
	/**
	 * Renumbers tabs 1..n in their current order and writes only the rows that change: orders 1,
	 * 3, 7 become 1, 2, 3, and two rows are updated.
	 */
	public void reorderTabs() throws QueryException {
		Query query = new Query("as_dashboard_tab");
		int index = 1;
		try {
			query.addCondition("dashboard", getId());
			query.addOrderBy("order");
			query.query();
			while (query.next()) {
				int currentOrder = query.getIntValue("order", 0);
				if (currentOrder != index) {
					query.setValue("order", String.valueOf(index));
					query.update();
				}
				++index;
			}
		}
		finally {
			query.close();
		}
	}
	
	/**
	 * Works within one tab and drop area. Equal orders are broken by most recent update, so for
	 * two items both at order 2, the newer one keeps 2 and the other becomes 3.
	 */
	public void reorderTabItems(String tabId, String dropArea) throws QueryException {
		Query query = new Query("as_dashboard_item");
		int index = 1;
		try {
			query.addCondition("dashboard", getId());
			query.addCondition("tab", tabId);
			query.addCondition("drop_area", dropArea);
			query.addOrderBy("order");
			query.addOrderBy("ds_updated", "descending");
			query.query();
			while (query.next()) {
				int currentOrder = query.getIntValue("order", 0);
				if (currentOrder != index) {
					query.setValue("order", String.valueOf(index));
					query.update();
				}
				++index;
			}
		}
		finally {
			query.close();
		}
	}

	/**
	 * A tab's new order is its 1-based position in tabList: ["b","a"] gives b order 1 and a order
	 * 2. When indexOf returns -1, index is 0 and that tab keeps its order.
	 */
	public void orderTabs(String[] tabList) throws QueryException {
		StringArray arr = new StringArray(tabList);
		Query query = new Query("as_dashboard_tab");
		try {
			query.addCondition("dashboard", getId());
			query.addOrderBy("order");
			query.query();
			while (query.next()) {
				int currentOrder = query.getIntValue("order", 0);
				int index = 1 + arr.indexOf(query.getUniqueId());
				if ((index != 0) && (currentOrder != index)) {
					query.setValue("order", String.valueOf(index));
					query.update();
				}
			}
		}
		finally {
			query.close();
		}
	}

	/**
	 * The old items are captured before the caches are reset, because those rows are inserted
	 * again under the new tab id.
	 */
	public IRow duplicateTab(IRow tab) throws DataServerException {
		getDashboardTabs();
		RowSet oldItems = getDashboardItemsForTab(tab.getUniqueId());
		String label = tab.getValue("label");
		int i;
		// Finds the first free suffix from 2 upward: for "Sales" with "Sales(2)" already present,
		// the label becomes "Sales(3)".
		for (i = 2; findDashboardTab(label + "(" + i + ")") != null; i++);
		label = label + "(" + i + ")";
		
		Row row = Row.rowFromIRow(tab).makeCopy();
		row.setValue("label", label);
		// The duplicate goes last, with order set to the tab count plus one.
		row.setValue("order", String.valueOf(fDashboardTabs.size() + 1));
		row.insert();
		String newTabId = row.getUniqueId();
		fDashboardTabs = null;	// Invalidate cached data to get the new row.
		fDashboardItems = null;	// Invalidate cached data to get the new row.
		
		for (IRow itemRow : oldItems) {
			itemRow.setValue("tab", newTabId);
			itemRow.insert();
			// A copied slicer item gets its own slicer copy, so the two tabs do not share a slicer
			// view.
			if (itemRow.getValue("type").equals("slicer"))
				copyItemSlicer(itemRow);
		}
		return row;
	}

	/**
	 * Makes a user copy of the item's slicer under the same name and label, then repoints and
	 * saves the item row.
	 */
	private void copyItemSlicer(IRow itemRow) throws QueryException, DataServerException {
		Slicer slicer = (Slicer)new ViewFactory().getViewById(itemRow.getValue("view"));
		String slicerName = slicer.getViewRow().getValue("name");
		String slicerLabel = slicer.getViewRow().getValue("label");
		IRow newSlicer = slicer.makeAUserViewCopy(slicerName, slicerLabel, false, false, false);
		itemRow.setValue("view", newSlicer.getUniqueId());
		itemRow.update();
	}
	
}
