/*
 * Records which views, dashboards, scheduled jobs, data sources, publishing options and XML files
 * belong to an app, storing each link as a row in an xs_app_* table keyed by the app's unique id.
 * Adding a view, dashboard or job inserts the link, merges the app's name and instance into the
 * item's tags or table names, and then calls refresh. refresh recomputes the app's data source
 * records and links any trend jobs whose explore tables the app's views read. Removing an item
 * deletes the link, strips its tags or suffix and publishing options, and recomputes the data
 * sources. Read queries are closed in finally blocks, and several methods pass a Query positioned
 * on its current row wherever an IRow is expected.
 */
package xs;

import as.AbstractMashupView;
import as.ApplicationServer;
import as.ContentBlockPublishingOptions;
import as.Dashboard;
import as.DashboardPublishingOptions;
import as.ExploreDataSource;
import as.IAppConstants;
import as.View;
import as.ViewFactory;
import as.ViewProcessor;
import as.ViewPublishingOptions;

import ds.DBFile;
import ds.DataServer;
import ds.DataServerException;
import ds.DataSourceDescriptor;
import ds.Dictionary;
import ds.IConstants;
import ds.IRow;
import ds.JSONUtil;
import ds.Job;
import ds.LogicalCondition;
import ds.Operator;
import ds.PredicateCondition;
import ds.Query;
import ds.QueryException;
import ds.Row;
import ds.StringArray;
import ds.StringSet;
import ds.StringUtil;
import ds.TableDescriptor;

import java.text.MessageFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Manages the relationships between an app and its views, dashboards, jobs, data sources, publishing options and
 * files.
 */
public class App implements IConstants, IAppConstants, IXSConstants {

	/**
	 * Error message to display if a view configured for an app is missing from the database.
	 */
	private final static String ERROR_MISSING_VIEW = "Error: a view of this app appears to be missing";

	/**
	 * Error message to display if a dashboard configured for an app is missing from the database.
	 */
	private final static String ERROR_MISSING_DASHBOARD = "Error: a dashboard of this app appears to be missing";

	/**
	 * Goes through findApp, so it applies the same filters: system apps are ignored, and so are
	 * apps that fail the visibility condition.
	 */
	public boolean exists(String name, String instance) throws QueryException {
		return findApp(name, instance) != null;
	}

	/**
	 * Finds any non-system app visible to the user with the given name and instance value.
	 */
	public Row findApp(String name, String instance) throws QueryException {
		Query query = new Query("xs_app");
		try {
			query.addCondition(new PredicateCondition("purpose", Operator.NOT_EQ, "system"));
			query.addCondition("name", name);
			// An empty or null instance is matched with IS_NULL rather than equality.
			// createUserApp and updateUserApp store an empty instance as null, so both "" and null
			// find the app that has no instance.
			if (StringUtil.empty(instance)) {
				query.addCondition(new PredicateCondition("instance", Operator.IS_NULL));
			} else {
				query.addCondition("instance", instance);
			}
			query.addUserOrSharedCondition();
			query.query();

			// Only the first matching row is returned; no uniqueness check is made here.
			if (!query.next()) {
				return null;
			}
			return (Row) query.getRow();
		} finally {
			query.close();
		}
	}

	/**
	 * Create a new user app. Fails if an app with the same name and instance already exists.
	 */
	public IRow createUserApp(String name, String label, String description, String instance) throws AppException, QueryException {
		// The duplicate check uses findApp, so only non-system apps that pass its visibility
		// condition count as conflicts.
		if (exists(name, instance)) {
			throw new AppException(MessageFormat.format("An app named \"{0}\" already exists", name));
		}
		Query query = new Query("xs_app");
		// Purpose "user" keeps the row inside the NOT_EQ "system" filter used by findApp,
		// userHasApps and getExistingAppList.
		query.setValue("purpose", "user");
		query.setValue("name", name);
		query.setValue("label", label);
		// Empty strings become null so that findApp's IS_NULL branch later matches an app created
		// without an instance.
		query.setValue("description", StringUtil.emptyToNull(description));
		query.setValue("instance", StringUtil.emptyToNull(instance));
		query.setUserValue();
		query.insert();
		// The Query itself is returned as the IRow of the inserted record.
		return query;
	}

	/**
	 * Determine if the current user has any visible apps.
	 * 
	 * @return true if the current user can view or edit any apps. False otherwise.
	 */
	public boolean userHasApps() throws QueryException {
		Query query = new Query("xs_app");
		try {
			query.addCondition(new PredicateCondition("purpose", Operator.NOT_EQ, "system"));
			query.addUserOrSharedCondition();
			query.query();
			// A single row is enough; the query stops after the first next().
			if (!query.next()) {
				return false;
			}
			return true;
		} finally {
			query.close();
		}
	}

	/**
	 * Deletes an app and its link records and files, but not its views, dashboards or jobs.
	 */
	public void deleteApp(IRow appRow) throws QueryException {
		// The app row is removed first, then every link table keyed by its unique id. The linked
		// views, dashboards and jobs themselves are untouched; use deleteAppViews,
		// deleteAppDashboards and deleteAppJobs for those before calling this.
		appRow.delete();

		Query appView = new Query("xs_app_view");
		appView.addCondition("app", appRow.getUniqueId());
		appView.deleteAll();

		Query appDashboard = new Query("xs_app_dashboard");
		appDashboard.addCondition("app", appRow.getUniqueId());
		appDashboard.deleteAll();

		Query appDataSource = new Query("xs_app_data_source");
		appDataSource.addCondition("app", appRow.getUniqueId());
		appDataSource.deleteAll();

		Query publishingOptions = new Query("xs_view_publishing_options");
		publishingOptions.addCondition("app", appRow.getUniqueId());
		publishingOptions.deleteAll();

		Query appJobs = new Query("xs_app_job");
		appJobs.addCondition("app", appRow.getUniqueId());
		appJobs.deleteAll();

		// XML links are walked one by one instead of using deleteAll, so that deleteFile can clean
		// up each stored file before its link row goes.
		Query appXMLs = new Query("xs_app_xml");
		try {
			appXMLs.addCondition("app", appRow.getUniqueId());
			appXMLs.query();
			while (appXMLs.next()) {
				deleteFile(appXMLs);
			}
		} finally {
			appXMLs.close();
		}

		Query appImportErrors = new Query("xs_app_import_error");
		appImportErrors.addCondition("app", appRow.getUniqueId());
		appImportErrors.deleteAll();
	}

	/**
	 * Each linked view must pass View.canDelete. The first one that fails throws AppException, and
	 * views handled earlier in the loop stay deleted. The xs_app_view link rows are not removed
	 * here; deleteApp does that.
	 */
	public void deleteAppViews(IRow appRow) throws DataServerException {
		Query query = new Query("xs_app_view");
		try {
			query.addCondition("app", appRow.getUniqueId());
			query.query();
			while (query.next()) {
				IRow viewRow = Query.querySingleRow("as_view", query.getValue("view"));
				if (!View.canDelete(viewRow)) {
					throw new AppException("You do not have the necessary role to perform this action", null);
				}
				View.deleteWithChildren(viewRow);
				// The reason string "delete app" is recorded in the deletion log for each view.
				View.logViewDeletion(viewRow, "delete app");
			}
		} finally {
			query.close();
		}
	}

	/**
	 * Mirrors deleteAppViews for linked dashboards: a permission check on each, then deletion with
	 * children and logging, while the xs_app_dashboard rows are left for deleteApp.
	 */
	public void deleteAppDashboards(IRow appRow) throws DataServerException {
		Query query = new Query("xs_app_dashboard");
		try {
			query.addCondition("app", appRow.getUniqueId());
			query.query();
			while (query.next()) {
				IRow dashboardRow = Query.querySingleRow("as_dashboard", query.getValue("dashboard"));
				if (!Dashboard.canDelete(dashboardRow)) {
					throw new AppException("You do not have the necessary role to perform this action", null);
				}
				Dashboard.deleteWithChildren(dashboardRow);
				Dashboard.logDashboardDeletion(dashboardRow, "delete app");
			}
		} finally {
			query.close();
		}
	}

	/**
	 * Scheduled jobs here means view and dashboard scheduled tasks. Trend jobs are handled
	 * separately by deleteAppTrendJobs, so the two calls together cover all three task types
	 * deleteAppJobs is asked about in this class.
	 */
	public void deleteAppScheduledJobs(IRow appRow) throws DataServerException {
		deleteAppJobs(appRow, "as.ViewScheduledTask");
		deleteAppJobs(appRow, "as.DashboardScheduledTask");
	}

	public void deleteAppTrendJobs(IRow appRow) throws DataServerException {
		deleteAppJobs(appRow, "as.ViewTrackTrendScheduledTask");
	}

	/**
	 * An empty taskType deletes every linked job. Otherwise only jobs whose task column equals
	 * taskType are deleted, and the write check is applied only to those, so unrelated jobs cannot
	 * block the call. The xs_app_job rows themselves remain.
	 */
	public void deleteAppJobs(IRow appRow, String taskType) throws DataServerException {
		Query query = new Query("xs_app_job");
		try {
			query.addCondition("app", appRow.getUniqueId());
			query.query();
			while (query.next()) {
				IRow jobRow = Query.querySingleRow("ds_job", query.getValue("job"));
				// For example, deleteAppTrendJobs passes "as.ViewTrackTrendScheduledTask", so a
				// job with task "as.ViewScheduledTask" is skipped without a permission check.
				if (!StringUtil.empty(taskType) && !jobRow.getValue("task").equals(taskType)) {
					continue;
				}
				if (!Job.canWrite(jobRow)) {
					throw new AppException("You do not have the necessary role to perform this action", null);
				}
				Job.deleteJobWithChildren(jobRow, "delete app jobs");
			}
		} finally {
			query.close();
		}
	}

	/**
	 * Drops the explore tables produced by the app's trend jobs. It finds them through the
	 * xs_app_job rows, the ds_job rows and their trend task rows, so those must still exist when
	 * it runs. Link rows whose job no longer exists are skipped.
	 */
	public void deleteAppTrendTables(IRow appRow) throws DataServerException {
		Query query = new Query("xs_app_job");
		try {
			query.addCondition("app", appRow.getUniqueId());
			query.query();
			while (query.next()) {
				IRow jobRow = Query.querySingleRow("ds_job", query.getValue("job"));
				if (jobRow == null) {
					continue;
				}
				deleteAppJobTrendTable(appRow, jobRow);
			}
		} finally {
			query.close();
		}
	}

	private void deleteAppJobTrendTable(IRow appRow, IRow jobRow) throws DataServerException {
		// Only trend jobs own tables; any other task type returns immediately.
		if (!jobRow.getValue("task").equals("as.ViewTrackTrendScheduledTask")) {
			return;
		}
		Query query = new Query("as_view_track_trend_task");
		try {
			query.addCondition("job", jobRow.getUniqueId());
			query.query();
			while (query.next()) {
				String tableName = query.getValue("actual_table_name");
				// Task rows without an actual_table_name have no table to drop and are skipped.
				if (tableName == null) {
					continue;
				}
				TableDescriptor td;
				// A table that cannot be found in the "explore" data source is treated as already
				// gone, and the loop moves on instead of failing.
				try {
					td = DataServer.getTableDescriptorByDataSourceName(tableName, "explore");
				} catch (DataServerException e) {
					continue;
				}
				// The id is read before the table is deleted so that the views built on it can
				// still be removed by id afterwards.
				String tableId = td.getId();
				new Dictionary().deleteTable(td);
				View.deleteTableViews(tableId);
				DataServer.logEvent("drop table", tableName, null, "delete app");
			}
		} finally {
			query.close();
		}
	}

	/**
	 * Unlike createUserApp, there is no duplicate check here. View tags and trend table suffixes
	 * are built from the stored name and instance, so a rename must call removeAppViewTags and
	 * updateJobTableNames with removeSuffix before this, and the add methods after it. Otherwise
	 * the old tags and suffixes no longer match and stay behind.
	 */
	public void updateUserApp(IRow appRow, String name, String label, String description, String instance) throws QueryException {
		appRow.setValue("name", name);
		appRow.setValue("label", label);
		appRow.setValue("description", StringUtil.emptyToNull(description));
		appRow.setValue("instance", StringUtil.emptyToNull(instance));
		appRow.update();
	}

	// ----------------------------------------------------------------------------------------------------------------
	// manage views

	/**
	 * Remove the app's name and instance tags from the app's views.
	 */
	public void removeAppViewTags(IRow appRow) throws QueryException {
		// Only views linked directly through xs_app_view are processed; dashboard tags are left as
		// they are here.
		Query query = new Query("xs_app_view");
		try {
			query.addCondition("app", appRow.getUniqueId());
			query.query();
			while (query.next()) {
				IRow viewRow = Query.querySingleRow("as_view", query.getValue("view"));
				removeViewOrDashboardTags(appRow, viewRow);
			}
		} finally {
			query.close();
		}
	}

	/**
	 * Tags are merged into each linked view's existing tags through addViewOrDashboardTags, so
	 * tags the user set on the view are kept.
	 */
	public void addAppViewTags(IRow appRow) throws QueryException {
		Query query = new Query("xs_app_view");
		try {
			query.addCondition("app", appRow.getUniqueId());
			query.query();
			while (query.next()) {
				IRow viewRow = Query.querySingleRow("as_view", query.getValue("view"));
				addViewOrDashboardTags(appRow, viewRow);
			}
		} finally {
			query.close();
		}
	}

	/**
	 * Same merge as addAppViewTags, applied to the dashboards linked through xs_app_dashboard.
	 */
	public void addAppDashboardTags(IRow appRow) throws QueryException {
		Query query = new Query("xs_app_dashboard");
		try {
			query.addCondition("app", appRow.getUniqueId());
			query.query();
			while (query.next()) {
				IRow row = Query.querySingleRow("as_dashboard", query.getValue("dashboard"));
				addViewOrDashboardTags(appRow, row);
			}
		} finally {
			query.close();
		}
	}

	/**
	 * Clears the app's user column, then shares every directly linked view, every dashboard and
	 * every job. Views that reach the app only through dashboards or jobs are not shared by this
	 * loop.
	 */
	public void shareApp(IRow appRow) throws DataServerException {
		appRow.setValue("user", null);
		appRow.update();

		Query query = new Query("xs_app_view");
		try {
			query.addCondition("app", appRow.getUniqueId());
			query.query();
			while (query.next()) {
				IRow viewRow = Query.querySingleRow("as_view", query.getValue("view"));
				ViewProcessor.shareView(viewRow, "user_view");
			}
		} finally {
			query.close();
		}

		query = new Query("xs_app_dashboard");
		try {
			query.addCondition("app", appRow.getUniqueId());
			query.query();
			while (query.next()) {
				IRow row = Query.querySingleRow("as_dashboard", query.getValue("dashboard"));
				new Dashboard(row).share();
			}
		} finally {
			query.close();
		}

		query = new Query("xs_app_job");
		try {
			query.addCondition("app", appRow.getUniqueId());
			query.query();
			while (query.next()) {
				IRow jobRow = Query.querySingleRow("ds_job", query.getValue("job"));
				ApplicationServer.shareJob(jobRow);
			}
		} finally {
			query.close();
		}
	}

	/**
	 * Returns whether the view is part of an app.
	 */
	public boolean isViewAppView(String uniqueId) throws QueryException {
		// True if any app links the view; which app is not reported.
		Query query = new Query("xs_app_view");
		try {
			query.addCondition("view", uniqueId);
			query.query();
			if (!query.next()) {
				return false;
			}
			return true;
		} finally {
			query.close();
		}
	}

	/**
	 * Returns whether the dashboard is part of an app.
	 */
	public boolean isDashboardAppDashboard(String uniqueId) throws QueryException {
		Query query = new Query("xs_app_dashboard");
		try {
			query.addCondition("dashboard", uniqueId);
			query.query();
			if (!query.next()) {
				return false;
			}
			return true;
		} finally {
			query.close();
		}
	}

	/**
	 * Returns the app of the first link row found, so a view linked to several apps yields only
	 * one of them.
	 */
	public IRow getViewApp(String viewId) throws QueryException {
		Query query = new Query("xs_app_view");
		try {
			query.addCondition("view", viewId);
			query.query();
			if (!query.next()) {
				return null;
			}
			IRow appRow = Query.querySingleRow("xs_app", query.getValue("app"));
			return appRow;
		} finally {
			query.close();
		}
	}

	/**
	 * Same lookup as getViewApp, applied to dashboard links.
	 */
	public IRow getDashboardApp(String dashboardId) throws QueryException {
		Query query = new Query("xs_app_dashboard");
		try {
			query.addCondition("dashboard", dashboardId);
			query.query();
			if (!query.next()) {
				return null;
			}
			IRow appRow = Query.querySingleRow("xs_app", query.getValue("app"));
			return appRow;
		} finally {
			query.close();
		}
	}

	/**
	 * Add a view to an app.
	 */
	public void addViewToApp(IRow appRow, IRow viewRow) throws DataServerException {
		// Nothing here checks for an existing link, so a second call for the same pair inserts
		// another xs_app_view row.
		Query appView = new Query("xs_app_view");
		appView.setValue("app", appRow.getUniqueId());
		appView.setValue("view", viewRow.getUniqueId());
		appView.insert();

		addViewOrDashboardTags(appRow, viewRow);

		// refresh runs after the link exists, so the new view's data sources and trend jobs are
		// included.
		refresh(appRow);
	}

	/**
	 * Data sources are updated first. addAppViewsTrendJobsToApp may then call addJobToApp, which
	 * calls refresh again; that inner pass sees the job already linked, so the recursion stops
	 * after one level per new job.
	 */
	public void refresh(IRow appRow) throws DataServerException {
		updateAppDataSources(appRow);
		addAppViewsTrendJobsToApp(appRow);
	}

	/**
	 * Add a dashboard to an app.
	 */
	public void addDashboardToApp(IRow appRow, IRow dashboardRow) throws DataServerException {
		Query appDashboard = new Query("xs_app_dashboard");
		appDashboard.setValue("app", appRow.getUniqueId());
		appDashboard.setValue("dashboard", dashboardRow.getUniqueId());
		appDashboard.insert();

		addViewOrDashboardTags(appRow, dashboardRow);

		refresh(appRow);
	}

	/**
	 * Take appropriate action when a view is modified or a dashboard item is modified.
	 */
	public void onAbstractMashupInputViewModified(View abstractMashupView) throws DataServerException {
		// Published views never trigger an app refresh.
		if (abstractMashupView.getViewRow().getBooleanValue("published")) {

			return;
		}
		// Only views linked directly to an app trigger a refresh. A view reached only through a
		// dashboard or job of the app does not.
		IRow appViewRow = getAppViewRowByViewId(abstractMashupView.getViewRow().getUniqueId());
		if (appViewRow != null) {
			IRow appRow = Query.querySingleRow("xs_app", appViewRow.getValue("app"));
			if (appRow != null) {
				refresh(appRow);
			}
		}
	}

	/**
	 * Take appropriate action when a dashboard is modified.
	 */
	public void onDashboardModified(Dashboard dashboard) throws DataServerException {
		// Published dashboards are ignored, matching the view handler above.
		if (dashboard.getDashboardRow().getBooleanValue("published")) {

			return;
		}

		IRow appDashboardRow = getAppDashboardRowByDashboardId(dashboard.getDashboardRow().getUniqueId());
		if (appDashboardRow != null) {
			IRow appRow = Query.querySingleRow("xs_app", appDashboardRow.getValue("app"));
			if (appRow != null) {
				refresh(appRow);
			}
		}
	}

	/**
	 * The suffix is added to the trend table names before the link is inserted. No existing-link
	 * check is made, so a second call would append the app title again, for example turning "Sales
	 * - Ops" into "Sales - Ops - Ops". addAppViewsTrendJobsToApp checks for the link before
	 * calling.
	 */
	public void addJobToApp(IRow appRow, IRow jobRow) throws DataServerException {
		updateJobTableName(appRow, jobRow, true, false);

		Query appJob = new Query("xs_app_job");
		appJob.setValue("app", appRow.getUniqueId());
		appJob.setValue("job", jobRow.getUniqueId());
		appJob.insert();

		refresh(appRow);
	}

	/**
	 * For trend jobs, add or remove the app title suffix on the trend table names and relabel the matching explore
	 * tables.
	 */
	public void updateJobTableName(IRow appRow, IRow jobRow, boolean addSuffix, boolean removeSuffix) throws DataServerException {
		// Only trend jobs carry table names; other task types return at once.
		if (!jobRow.getValue("task").equals("as.ViewTrackTrendScheduledTask")) {
			return;
		}
		Query query = new Query("as_view_track_trend_task");
		try {
			query.addCondition("job", jobRow.getUniqueId());
			query.query();
			// If both flags are true, the suffix is added and then removed, leaving the name
			// unchanged. For example, with app name "Ops", instance "EU" and addSuffix, table_name
			// "Sales" becomes "Sales - Ops (EU)".
			while (query.next()) {
				String tableName = query.getValue("table_name");
				if (addSuffix) {
					tableName = addJobTableNameSuffix(appRow, tableName);
				}
				if (removeSuffix) {
					tableName = removeJobTableNameSuffix(appRow, tableName);
				}
				query.setValue("table_name", tableName);
				query.update();

				// The explore table is relabelled only if actual_table_name is set and an exact
				// match exists. Its cached descriptor is then dropped so later lookups read the
				// new label.
				String actualTableName = query.getValue("actual_table_name");
				ExploreDataSource explore = new ExploreDataSource();
				if (!StringUtil.empty(actualTableName) && explore.existsInExploreExactMatch(actualTableName)) {
					String exploreDataSourceId = explore.getExploreDataSourceId(false);
					TableDescriptor table = DataServer.getTableDescriptor(exploreDataSourceId, actualTableName);
					IRow tableRow = Query.querySingleRow("ds_table", table.getId());
					tableRow.setValue("label", tableName);
					tableRow.update();
					DataServer.removeTableDescriptorFromCache(table);
				}
			}
		} finally {
			query.close();
		}
	}

	private String addJobTableNameSuffix(IRow appRow, String tableName) throws QueryException {
		// The suffix is " - " followed by makeAppTitle, the same text removeJobTableNameSuffix
		// looks for.
		return tableName + " - " + makeAppTitle(appRow);
	}

	public String removeJobTableNameSuffix(IRow appRow, String tableName) throws QueryException {
		// The suffix is stripped only when it matches exactly at the end. For example, "Sales -
		// Ops (EU)" becomes "Sales", while "Sales" or a name built from an older app title is
		// returned unchanged.
		String suffix = " - " + makeAppTitle(appRow);
		if (tableName.endsWith(suffix)) {
			tableName = tableName.substring(0, tableName.length() - suffix.length());
		}
		return tableName;
	}

	/**
	 * Applies updateJobTableName to every job linked to the app, using the same add and remove
	 * flags.
	 */
	public void updateJobTableNames(IRow appRow, boolean addSuffix, boolean removeSuffix) throws DataServerException {
		Query query = new Query("xs_app_job");
		try {
			query.addCondition("app", appRow.getUniqueId());
			query.query();
			while (query.next()) {
				IRow jobRow = Query.querySingleRow("ds_job", query.getValue("job"));
				updateJobTableName(appRow, jobRow, addSuffix, removeSuffix);
			}
		} finally {
			query.close();
		}
	}

	private void addViewOrDashboardTags(IRow appRow, IRow viewRow) throws QueryException {
		// The app's tags, such as "Ops,EU", are merged with the row's current tags. If the merge
		// yields an empty string, null is stored. Views and dashboards both keep tags in a "tags"
		// column, so either kind of row works here.
		String tags = makeTags(appRow);
		tags = StringUtil.mergeTags(viewRow.getValue("tags"), tags);

		viewRow.setValue("tags", StringUtil.emptyToNull(tags));
		viewRow.update();
	}

	/**
	 * Delete an xs_app_view record for a deleted view.
	 */
	public void removeViewFromApp(String id) throws DataServerException {
		// Used when the view itself is being deleted. Null app and view rows are passed, so no
		// tags are edited, and only the first link row found for the id is removed.
		IRow appViewRow = getAppViewRowByViewId(id);
		if (appViewRow != null) {
			removeViewFromApp(appViewRow, null, null);
		}
	}

	public void removeViewFromApp(IRow appViewRow, IRow appRow, IRow viewRow) throws DataServerException {
		// The link row is deleted first, but its app and view values are still read afterwards for
		// the app lookup and the publishing-options delete. If the app row is missing, the method
		// returns after that delete, leaving any publishing options and data source records as
		// they are.
		appViewRow.delete();
		if (appRow == null) {
			appRow = Query.querySingleRow("xs_app", appViewRow.getValue("app"));
		}
		if (appRow == null) {
			return;
		}
		if (viewRow != null) {
			removeViewOrDashboardTags(appRow, viewRow);
		}

		// Only the options for this exact app and view pair are removed.
		removeViewPublishingOptions(appViewRow);

		updateAppDataSources(appRow);
	}

	private void removeViewPublishingOptions(IRow appViewRow) throws QueryException {
		Query publishingOptions = new Query("xs_view_publishing_options");
		publishingOptions.addCondition("app", appViewRow.getValue("app"));
		publishingOptions.addCondition("view", appViewRow.getValue("view"));
		publishingOptions.deleteAll();
	}

	/**
	 * Delete an xs_app_dashboard record for a deleted dashboard.
	 */
	public void removeDashboardFromApp(String id) throws DataServerException {
		// Dashboard counterpart of removeViewFromApp(String): no tags are edited, and only the
		// first link found is removed.
		IRow appDashboardRow = getAppDashboardRowByDashboardId(id);
		if (appDashboardRow != null) {
			removeDashboardFromApp(appDashboardRow, null, null);
		}
	}

	/**
	 * Same order as removeViewFromApp: delete the link, resolve the app if needed, strip tags when
	 * a dashboard row is given, drop that pair's publishing options, then recompute data sources.
	 */
	public void removeDashboardFromApp(IRow appDashboardRow, IRow appRow, IRow dashboardRow) throws DataServerException {
		appDashboardRow.delete();
		if (appRow == null) {
			appRow = Query.querySingleRow("xs_app", appDashboardRow.getValue("app"));
		}
		if (appRow == null) {
			return;
		}
		if (dashboardRow != null) {
			removeViewOrDashboardTags(appRow, dashboardRow);
		}
		removeDashboardPublishingOptions(appDashboardRow);
		updateAppDataSources(appRow);
	}

	private void removeDashboardPublishingOptions(IRow appDashboardRow) throws QueryException {
		Query publishingOptions = new Query("xs_view_publishing_options");
		publishingOptions.addCondition("app", appDashboardRow.getValue("app"));
		publishingOptions.addCondition("dashboard", appDashboardRow.getValue("dashboard"));
		publishingOptions.deleteAll();
	}

	public void removeJobFromApp(IRow appJobRow, IRow appRow) throws DataServerException {
		// The suffix is removed while the job is still known. Data sources are then recomputed
		// without the job's content block data sources. If a view of the app still reads this
		// job's trend table, a later refresh links the job again.
		IRow jobRow = Query.querySingleRow("ds_job", appJobRow.getValue("job"));
		updateJobTableName(appRow, jobRow, false, true);
		appJobRow.delete();
		updateAppDataSources(appRow);
	}

	/**
	 * First link wins, so a job linked to several apps reports only one.
	 */
	public IRow getJobApp(String jobId) throws QueryException {
		Query query = new Query("xs_app_job");
		try {
			query.addCondition("job", jobId);
			query.query();
			if (!query.next()) {
				return null;
			}
			IRow appRow = Query.querySingleRow("xs_app", query.getValue("app"));
			return appRow;
		} finally {
			query.close();
		}
	}

	/**
	 * Remove the app's tags from the comma separated list in the view or dashboard.
	 */
	public void removeViewOrDashboardTags(IRow appRow, IRow row) throws QueryException {
		// The app name is removed ignoring case, and the instance with case, through StringArray.
		// For example, tags "Ops,EU,finance" on app Ops/EU become "finance". A tag equal to the
		// instance is removed even if the user added it independently. An emptied list is stored
		// as null.
		String tags = row.getValue("tags");
		if (StringUtil.empty(tags)) {
			return;
		}
		StringArray tagsList = new StringArray(StringUtil.splitCSV(tags));
		String name = appRow.getValue("name");
		String instance = appRow.getValue("instance");
		tagsList.removeIgnoreCase(name);
		if (!StringUtil.empty(instance)) {
			tagsList.remove(instance);
		}

		String newTags = tagsList.size() == 0 ? null : StringUtil.joinCSV(tagsList);
		row.setValue("tags", newTags);
		row.update();
	}

	/**
	 * Returns the first xs_app_view row for the view, or null if the view belongs to no app.
	 */
	public IRow getAppViewRowByViewId(String viewId) throws QueryException {
		Query query = new Query("xs_app_view");
		try {
			query.addCondition("view", viewId);
			query.query();
			if (!query.next()) {
				return null;
			}
			return query.getRow();
		} finally {
			query.close();
		}
	}

	/**
	 * Returns the first xs_app_dashboard row for the dashboard, or null if it is not linked.
	 */
	public IRow getAppDashboardRowByDashboardId(String dashboardId) throws QueryException {
		Query query = new Query("xs_app_dashboard");
		try {
			query.addCondition("dashboard", dashboardId);
			query.query();
			if (!query.next()) {
				return null;
			}
			return query.getRow();
		} finally {
			query.close();
		}
	}

	/**
	 * Returns the first xs_app_job row for the job, or null if it is not linked.
	 */
	public IRow getAppJobRowByJobId(String jobId) throws QueryException {
		Query query = new Query("xs_app_job");
		try {
			query.addCondition("job", jobId);
			query.query();
			if (!query.next()) {
				return null;
			}
			return query.getRow();
		} finally {
			query.close();
		}
	}

	/**
	 * Find all of the unique data sources that are associated to the app's views. Remove the app's data source records
	 * for data sources no longer used and add records for data sources not yet recorded.
	 */
	public void updateAppDataSources(IRow appRow) throws DataServerException {
		// Reconciles stored records against the computed set. For example, with computed {A,B} and
		// stored records {B,C}: B is kept and taken out of the set, C's record is deleted, and A
		// is inserted by addDataSources.
		StringSet dataSourceIds = getAppViewsDataSources(appRow);
		Query query = new Query("xs_app_data_source");

		try {
			query.addCondition("app", appRow.getUniqueId());
			query.query();
			while (query.next()) {
				String id = query.getValue("data_source");
				// Removing matched ids from the set is what leaves only the missing ones for
				// addDataSources after the loop.
				if (dataSourceIds.contains(id)) {
					// app data source record exists and data source is used by a view
					// remove it from the set of data sources not found
					dataSourceIds.remove(id);
					continue;
				}
				// remove app data source record for data source not used by app's view
				query.delete();
			}
			// for records that remain, add an app data source record
			addDataSources(appRow, dataSourceIds);
		} finally {

			query.close();
		}
	}

	private void addDataSources(IRow appRow, StringSet dataSourceIds) throws DataServerException {
		for (String dataSourceId : dataSourceIds)
			addDataSource(appRow, dataSourceId);
	}

	/**
	 * The alias is the data source label at insert time. Records kept by updateAppDataSources keep
	 * their old alias.
	 */
	private void addDataSource(IRow appRow, String dataSourceId) throws DataServerException {
		Query query = new Query("xs_app_data_source");
		query.setValue("app", appRow.getUniqueId());
		query.setValue("data_source", dataSourceId);
		query.setValue("alias", getDataSourceLabel(dataSourceId));
		query.insert();
	}

	private String getDataSourceLabel(String dataSourceId) throws DataServerException {
		DataSourceDescriptor dsd = new DataSourceDescriptor(dataSourceId);
		return dsd.getLabel();
	}

	/**
	 * Get the ids of all of the data sources used by this app's views, publishing options and scheduled jobs.
	 */
	private StringSet getAppViewsDataSources(IRow appRow) throws QueryException {
		// Job and dashboard views are included, so data sources reached only through a scheduled
		// task or a dashboard item still count. Mashups contribute their inputs' data sources
		// rather than a table of their own.
		ArrayList<View> appViews = getAppViews(appRow, true, true);
		StringSet dataSourceIds = new StringSet();
		for (View view : appViews) {
			if (view instanceof AbstractMashupView) {
				getAbstractMashupDataSources((AbstractMashupView) view, dataSourceIds);
			} else {
				String dataSourceId = view.getViewRow().getValue("table.data_source");
				dataSourceIds.add(dataSourceId);
			}
		}

		// look for Content Block publishing options
		Query query = new Query("xs_view_publishing_options");
		try {
			query.addCondition("app", appRow.getUniqueId());
			query.query();
			while (query.next()) {
				String dataSourceId = query.getValue("publish_content_block_data_source");
				// Content block data sources from publishing options are added only if the
				// ds_data_source row still exists. The scheduled-task values added below are not
				// checked this way.
				if (!StringUtil.empty(dataSourceId) && checkDataSourceExists(dataSourceId)) {
					dataSourceIds.add(dataSourceId);
				}
			}
		} finally {
			query.close();
		}

		// Job ids are fetched once and shared by both scheduled-task lookups.
		String[] jobIds = getJobIdsForApp(appRow.getUniqueId());
		addViewScheduledTaskDataSources(dataSourceIds, jobIds);
		addDashboardScheduledTaskDataSources(dataSourceIds, jobIds);
		return dataSourceIds;
	}

	private void addViewScheduledTaskDataSources(StringSet dataSourceIds, String[] jobIds) throws QueryException {
		// An app without jobs skips the query, so no IN condition is built from an empty array.
		if (jobIds.length > 0) {
			Query query = new Query("as_view_scheduled_task");
			try {
				query.addCondition(new PredicateCondition("job", Operator.IN, jobIds));

				query.query();
				while (query.next()) {
					String dataSourceId = query.getValue("publish_content_block_data_source");
					if (!StringUtil.empty(dataSourceId)) {
						dataSourceIds.add(dataSourceId);
					}
				}
			} finally {
				query.close();
			}
		}
	}

	private void addDashboardScheduledTaskDataSources(StringSet dataSourceIds, String[] jobIds) throws QueryException {
		// Same guard and lookup as the view scheduled tasks, on the dashboard task table.
		if (jobIds.length > 0) {
			Query query = new Query("as_dashboard_scheduled_task");
			try {
				query.addCondition(new PredicateCondition("job", Operator.IN, jobIds));

				query.query();
				while (query.next()) {
					String dataSourceId = query.getValue("publish_content_block_data_source");
					if (!StringUtil.empty(dataSourceId)) {
						dataSourceIds.add(dataSourceId);
					}
				}
			} finally {
				query.close();
			}
		}
	}

	private boolean checkDataSourceExists(String dataSourceId) throws QueryException {
		// Existence is decided by whether the single-row lookup by id returns a row.
		IRow row = Query.querySingleRow("ds_data_source", dataSourceId);
		return row != null;
	}

	/**
	 * Recursively gather the data sources of all of the input views.
	 */
	private void getAbstractMashupDataSources(AbstractMashupView amashup, StringSet dataSourceIds) throws QueryException {
		// Nested mashups are descended until plain views are reached, and each plain view's table
		// data source is added.
		for (View view : amashup.getInputViews()) {
			if (view instanceof AbstractMashupView) {
				getAbstractMashupDataSources((AbstractMashupView) view, dataSourceIds);
			} else {
				String dataSourceId = view.getViewRow().getValue("table.data_source");
				dataSourceIds.add(dataSourceId);
			}
		}
	}

	// ----------------------------------------------------------------------------------------------------------------
	// manage jobs

	private void addAppViewsTrendJobsToApp(IRow appRow) throws DataServerException {
		// Each trend job found is linked only if no xs_app_job row for this app and job exists
		// yet. addJobToApp refreshes again, and on that pass the check stops the recursion. Job
		// ids with no ds_job row are skipped.
		StringSet jobIds = getAppViewsTrendJobs(appRow);
		for (String jobId : jobIds) {
			IRow jobRow = Query.querySingleRow("ds_job", jobId);
			if (jobRow != null) {
				Query query = new Query("xs_app_job");
				try {
					query.addCondition("app", appRow.getUniqueId());
					query.addCondition("job", jobId);
					query.query();
					if (!query.next()) {
						addJobToApp(appRow, jobRow);
					}
				} finally {
					query.close();
				}
			}
		}
	}

	private StringSet getAppViewsTrendJobs(IRow appRow) throws QueryException {
		// One level of mashup inputs is expanded here; checkViewForTrendJob recurses through any
		// deeper mashups.
		ArrayList<View> appViews = getAppViews(appRow, true, true);
		StringSet jobIds = new StringSet();
		for (View view : appViews) {
			if (view instanceof AbstractMashupView) {
				for (View inputView : ((AbstractMashupView) view).getInputViews()) {
					checkViewForTrendJob(inputView, jobIds);
				}
			} else {
				checkViewForTrendJob(view, jobIds);
			}
		}
		return jobIds;
	}

	/**
	 * Collect the trend job that produces the explore table a view is built on, searching mashup inputs recursively.
	 */
	private void checkViewForTrendJob(View view, StringSet jobIds) throws QueryException {
		if (view instanceof AbstractMashupView) {
			for (View inputView : ((AbstractMashupView) view).getInputViews()) {
				checkViewForTrendJob(inputView, jobIds);
			}
			return;
		}
		IRow viewRow = view.getViewRow();
		String dataSourceName = viewRow.getValue("table.data_source.name");
		// nullToBlank lets views whose table has no data source name pass without error. Only
		// tables in the "explore" data source can be trend output.
		if (StringUtil.nullToBlank(dataSourceName).equals("explore")) {
			String tableName = viewRow.getValue("table.name");
			Query query = new Query("as_view_track_trend_task");
			try {
				// The view's table name is matched against actual_table_name, and the job of the
				// first matching task is collected.
				query.addCondition("actual_table_name", tableName);
				query.query();
				if (query.next()) {
					jobIds.add(query.getValue("job"));
				}
			} finally {
				query.close();
			}
		}
	}

	/**
	 * Directly linked dashboards are collected in link creation order. When asked, the dashboards
	 * of the app's dashboard scheduled jobs are then added.
	 */
	public ArrayList<Dashboard> getAppDashboards(IRow appRow, boolean includeJobDashboards) throws QueryException {
		Query query = new Query("xs_app_dashboard");
		StringSet dashboardIds = new StringSet();
		try {
			query.addCondition("app", appRow.getUniqueId());
			query.addOrderBy("ds_created");
			query.query();
			while (query.next()) {
				dashboardIds.add(query.getValue("dashboard"));
			}
			if (includeJobDashboards) {
				addAppJobDashboardsToList(dashboardIds, appRow);
			}

			return getDashboards(dashboardIds);
		} finally {
			query.close();
		}
	}

	private void addAppJobDashboardsToList(StringSet dashboardIds, IRow appRow) throws QueryException {
		String[] jobIds = getJobIdsForApp(appRow.getUniqueId());
		// An app with no jobs returns early, so no IN condition with an empty array is built.
		if (jobIds.length == 0) {
			return;
		}
		Query query = new Query("as_dashboard_scheduled_task");
		try {
			query.addCondition(new PredicateCondition("job", Operator.IN, jobIds));
			query.addOrderBy("ds_created");
			query.query();
			while (query.next()) {
				dashboardIds.add(query.getValue("dashboard"));
			}
		} finally {
			query.close();
		}
	}

	private ArrayList<Dashboard> getDashboards(StringSet dashboardIds) throws QueryException {
		ArrayList<Dashboard> appDashboards = new ArrayList<Dashboard>();
		for (String id : dashboardIds) {
			IRow dashboardRow = Query.querySingleRow("as_dashboard", id);
			// One dangling dashboard id makes the whole list fail with ERROR_MISSING_DASHBOARD.
			if (dashboardRow == null) {
				throw new QueryException(ERROR_MISSING_DASHBOARD, null);
			}
			Dashboard dashboard = new Dashboard(dashboardRow);
			appDashboards.add(dashboard);
		}
		return appDashboards;
	}

	/**
	 * Get all of the views of an app, optionally including the views of its jobs and dashboards.
	 */
	public ArrayList<View> getAppViews(IRow appRow, boolean includeJobViews, boolean includeDashboardViews) throws QueryException {
		// Ids are gathered in this order: direct view links, then job views, then the views inside
		// the app's dashboards. getViews then loads each one.
		Query query = new Query("xs_app_view");
		StringSet inputViewIds = new StringSet();
		try {
			query.addCondition("app", appRow.getUniqueId());
			query.addOrderBy("ds_created");
			query.query();
			while (query.next()) {
				inputViewIds.add(query.getValue("view"));
			}
			if (includeJobViews) {
				addAppJobViewsToList(inputViewIds, appRow);
			}
			if (includeDashboardViews) {
				addDashboardViewsToList(inputViewIds, appRow);
			}
			return getViews(inputViewIds);
		} finally {
			query.close();
		}
	}

	private void addDashboardViewsToList(StringSet inputViewIds, IRow appRow) throws QueryException {
		// Walks dashboards linked directly to the app and adds the views of their items.
		Query query = new Query("xs_app_dashboard");
		try {
			query.addCondition("app", appRow.getUniqueId());
			query.query();
			while (query.next()) {
				String dashboardId = query.getValue("dashboard");
				addDashboardViewsToList(dashboardId, inputViewIds);
			}
		} finally {
			query.close();
		}
	}

	private void addAppJobViewsToList(StringSet inputViewIds, IRow appRow) throws QueryException {
		// Job views come from three places: view scheduled tasks, trend tasks and the items of
		// dashboards in dashboard scheduled tasks. No jobs means no queries.
		String[] jobIds = getJobIdsForApp(appRow.getUniqueId());
		if (jobIds.length == 0) {
			return;
		}
		Query query = new Query("as_view_scheduled_task");
		try {
			query.addCondition(new PredicateCondition("job", Operator.IN, jobIds));
			query.addOrderBy("ds_created");
			query.query();
			while (query.next()) {
				inputViewIds.add(query.getValue("view"));
			}
		} finally {
			query.close();
		}
		query = new Query("as_view_track_trend_task");
		try {
			query.addCondition(new PredicateCondition("job", Operator.IN, jobIds));
			query.addOrderBy("ds_created");
			query.query();
			while (query.next()) {
				inputViewIds.add(query.getValue("view"));
			}
		} finally {
			query.close();
		}
		query = new Query("as_dashboard_scheduled_task");
		try {
			query.addCondition(new PredicateCondition("job", Operator.IN, jobIds));
			query.addOrderBy("ds_created");
			query.query();
			while (query.next()) {
				String dashboardId = query.getValue("dashboard");
				addDashboardViewsToList(dashboardId, inputViewIds);
			}
		} finally {
			query.close();
		}
	}

	private void addDashboardViewsToList(String dashboardId, StringSet inputViewIds) throws QueryException {
		IRow dashboardRow = Query.querySingleRow("as_dashboard", dashboardId);
		// A missing dashboard is skipped silently here, unlike getDashboards, which throws.
		if (dashboardRow == null)
			return;
		Dashboard dashboard = new Dashboard(dashboardRow);
		for (IRow item : dashboard.getDashboardItems()) {
			String viewId = item.getValue("view");
			// Dashboard items with no view value add nothing.
			if (viewId != null) {
				inputViewIds.add(viewId);
			}
		}
	}

	private ArrayList<View> getViews(StringSet inputViewIds) throws QueryException {
		ArrayList<View> appViews = new ArrayList<View>();
		for (String id : inputViewIds) {
			IRow viewRow = Query.querySingleRow("as_view", id);
			// A missing view row aborts the whole list with ERROR_MISSING_VIEW. The View objects
			// built here are what the AbstractMashupView instanceof checks in this class test.
			if (viewRow == null) {
				throw new QueryException(ERROR_MISSING_VIEW, null);
			}

			View view = new ViewFactory().getView(viewRow);
			appViews.add(view);
		}
		return appViews;
	}

	// ----------------------------------------------------------------------------------------------------------------
	// utility functions

	public void onUserDeleted(String userId) throws QueryException {
		// Deletes every app whose user column equals the id, with its link rows and files. Apps
		// whose user was cleared by shareApp are not matched.
		Query query = new Query("xs_app");
		try {
			query.addCondition("user", userId);
			query.query();
			while (query.next()) {
				// The Query is passed as the IRow of its current app row.
				deleteApp(query);
			}
		} finally {
			query.close();
		}
	}

	public void onJobDeleted(String jobId) throws QueryException {
		// Only the link rows are deleted; the app's data source records are not recomputed here.
		Query query = new Query("xs_app_job");
		query.addCondition("job", jobId);
		query.deleteAll();
	}

	public void saveViewPublishingOptions(IRow viewRow, String newName, String newLabel, String subtitle, String type, String requireLogin,
			ViewPublishingOptions publishingOptions, ContentBlockPublishingOptions contentBlockOptions) throws DataServerException {
		// Views outside any app are ignored. Otherwise the existing options row for the app and
		// view is updated, or a new one is built for insert.
		IRow appViewRow = getAppViewRowByViewId(viewRow.getUniqueId());
		if (appViewRow == null)
			return;

		boolean update = false;
		IRow row = getViewPublishing(appViewRow.getValue("app"), viewRow.getUniqueId());
		if (row != null) {
			update = true;
		} else {
			// A new row is built on the system table descriptor and keyed by the link's app and
			// view.
			row = new Row(DataServer.getSystemTableDescriptor("xs_view_publishing_options"));
			row.setValue("app", appViewRow.getValue("app"));
			row.setValue("view", appViewRow.getValue("view"));
		}
		saveViewPublishingOptions(newName, newLabel, subtitle, type, requireLogin, publishingOptions, null, contentBlockOptions, update, row);
	}

	public void saveDashboardPublishingOptions(IRow dashboardRow, String newName, String newLabel, String subtitle, String type, String requireLogin,
			DashboardPublishingOptions publishingOptions, ContentBlockPublishingOptions contentBlockOptions) throws DataServerException {
		// Same update-or-insert choice as the view version, keyed by dashboard.
		IRow appDashboardRow = getAppDashboardRowByDashboardId(dashboardRow.getUniqueId());
		if (appDashboardRow == null)
			return;

		boolean update = false;
		IRow row = getViewPublishing(appDashboardRow.getValue("app"), dashboardRow.getUniqueId());
		if (row != null) {
			update = true;
		} else {
			row = new Row(DataServer.getSystemTableDescriptor("xs_view_publishing_options"));
			row.setValue("app", appDashboardRow.getValue("app"));
			row.setValue("dashboard", appDashboardRow.getValue("dashboard"));
		}
		saveViewPublishingOptions(newName, newLabel, subtitle, type, requireLogin, null, publishingOptions, contentBlockOptions, update, row);
		IRow appRow = Query.querySingleRow("xs_app", appDashboardRow.getValue("app"));
		// Unlike the view version, this also refreshes the app, so trend jobs reached through the
		// dashboard are linked. updateAppDataSources therefore runs twice, once inside the private
		// save and once in refresh.
		refresh(appRow);
	}

	/**
	 * Exactly one of the view or dashboard options is expected to be non-null. contentBlockOptions
	 * is used without a null check, so callers must always pass it.
	 */
	private void saveViewPublishingOptions(String newName, String newLabel, String subtitle, String type, String requireLogin,
			ViewPublishingOptions viewPublishingOptions, DashboardPublishingOptions dashboardPublishingOptions, ContentBlockPublishingOptions contentBlockOptions,
			boolean update, IRow appViewPublishingRow) throws QueryException, DataServerException {
		if (viewPublishingOptions != null) {
			View.setViewPublishingOptionsValues(appViewPublishingRow, viewPublishingOptions);
		}

		appViewPublishingRow.setValue("name", newName);
		appViewPublishingRow.setValue("label", newLabel);
		appViewPublishingRow.setValue("subtitle", subtitle);
		appViewPublishingRow.setValue("publish_freshness", type);
		appViewPublishingRow.setValue("publish_requires_login", requireLogin);
		if (dashboardPublishingOptions != null) {
			appViewPublishingRow.setBooleanValue("hide_title", dashboardPublishingOptions.isHideTitle());
			appViewPublishingRow.setBooleanValue("republish_frozen_views", dashboardPublishingOptions.isRepublishFrozenViews());
			appViewPublishingRow.setIntValue("rotate_tabs", dashboardPublishingOptions.getRotateTabs());
			appViewPublishingRow.setIntValue("refresh", dashboardPublishingOptions.getRefresh());
		}
		contentBlockOptions.copyToRow(appViewPublishingRow);
		// The update flag comes from whether getViewPublishing found a row, which decides between
		// update and insert.
		if (update) {
			appViewPublishingRow.update();
		} else {
			appViewPublishingRow.insert();
		}
		// Data sources are recomputed after the save, so a newly chosen content block data source
		// is recorded for the app.
		IRow appRow = Query.querySingleRow("xs_app", appViewPublishingRow.getValue("app"));
		if (appRow != null) {
			updateAppDataSources(appRow);
		}
	}

	public IRow getViewPublishing(String appId, String objectId) throws QueryException {
		Query query = new Query("xs_view_publishing_options");
		try {
			query.addCondition("app", appId);
			// The id is matched against either the view or the dashboard column, so one method
			// serves both kinds of object.
			query.addCondition(new LogicalCondition(new PredicateCondition("view", objectId), Operator.OR, new PredicateCondition("dashboard", objectId)));
			query.query();
			if (!query.next()) {
				return null;
			}
			return query.getRow();
		} finally {
			query.close();
		}
	}

	/**
	 * Reads the name and instance from the app row and delegates to makeTags(String, String).
	 */
	public String makeTags(IRow appRow) throws QueryException {
		String name = appRow.getValue("name");
		String instance = appRow.getValue("instance");
		return makeTags(name, instance);
	}

	public String makeTags(String name, String instance) {
		// With an instance, the tags are the CSV join of name and instance, for example "Ops,EU".
		// Without one, the name alone is used.
		if (!StringUtil.empty(instance)) {
			String[] pair = new String[] { name, instance };
			return StringUtil.joinCSV(pair);
		}
		return name;
	}

	/**
	 * Combine name and instance to make an app title.
	 */
	public String makeAppTitle(IRow appRow) throws QueryException {
		String name = appRow.getValue("name");
		String instance = appRow.getValue("instance");
		return makeAppTitle(name, instance);
	}

	/**
	 * Combine name and instance to make an app title.
	 */
	public String makeAppTitle(String name, String instance) {
		// For example, "Ops" and "EU" give "Ops (EU)", while an empty instance gives "Ops". This
		// text also forms the trend table suffix.
		if (!StringUtil.empty(instance)) {
			return name + " (" + instance + ")";
		}
		return name;
	}

	/**
	 * Return true if the app can be read.
	 */
	public static boolean canRead(IRow appRow) throws DataServerException {
		// Readers are users holding one of read_roles, and tenant_admin can always read.
		return DataServer.userHasRole(appRow.getValue("read_roles")) || DataServer.userHasRole("tenant_admin");
	}

	/**
	 * Return true if the app can be written.
	 */
	public static boolean canWrite(IRow appRow) throws DataServerException {
		return DataServer.userHasWriteRole(appRow.getValue("read_roles"), appRow.getValue("write_roles"));
	}

	/**
	 * Returns an empty array when the app has no jobs; callers test the length before building IN
	 * conditions.
	 */
	public String[] getJobIdsForApp(String appId) throws QueryException {
		StringArray jobs = new StringArray();
		Query query = new Query("xs_app_job");
		try {
			query.addCondition("app", appId);
			query.query();
			while (query.next()) {
				jobs.add(query.getValue("job"));
			}
			return jobs.toArray();
		} finally {
			query.close();
		}
	}

	public IRow findFile(String appId, String fileName) throws QueryException {
		Query query = new Query("xs_app_xml");
		try {
			query.addCondition("app", appId);
			// Matches on the joined file name, and only the first match is returned.
			query.addCondition("file.name", fileName);
			query.query();
			if (!query.next()) {
				return null;
			}

			return query.getRow();
		} finally {
			query.close();
		}
	}

	public IRow getAppViewPublishingInfo(String viewId) throws QueryException {
		// Publishing options are looked up for the first app that links the view, or null if the
		// view belongs to no app.
		IRow appRow = getViewApp(viewId);
		if (appRow == null)
			return null;
		return getViewPublishing(appRow.getUniqueId(), viewId);
	}

	public IRow getAppDashboardPublishingInfo(String dashboardId) throws QueryException {
		// Dashboard counterpart of getAppViewPublishingInfo, using the first app that links the
		// dashboard.
		IRow appRow = getDashboardApp(dashboardId);
		if (appRow == null)
			return null;
		return getViewPublishing(appRow.getUniqueId(), dashboardId);
	}

	/**
	 * Returns false when this app has no link to the file; otherwise it cleans up the file and its
	 * link.
	 */
	public boolean deleteXMLFile(String appId, String fileId) throws QueryException {
		Query query = new Query("xs_app_xml");
		try {
			query.addCondition("app", appId);
			query.addCondition("file", fileId);
			query.query();
			if (!query.next()) {
				return false;
			}
			deleteFile(query);
			return true;
		} finally {
			query.close();
		}
	}

	/**
	 * The stored file is cleaned up before the link row is deleted. The argument may be a Query
	 * positioned on its current row.
	 */
	public void deleteFile(IRow appFileRow) throws QueryException {
		DBFile.cleanupDbFile(appFileRow.getValue("file"), true);
		appFileRow.delete();
	}

	/**
	 * Every link whose file name matches is removed, not just the first.
	 */
	public void deleteFileByName(IRow appRow, String name) throws QueryException {
		Query query = new Query("xs_app_xml");
		try {
			query.addCondition("app", appRow.getUniqueId());
			query.addCondition("file.name", name);
			query.query();
			while (query.next()) {
				deleteFile(query);
			}
		} finally {
			query.close();
		}
	}

	/**
	 * No duplicate check is made; linking the same file twice inserts two rows.
	 */
	public void addFile(IRow appRow, IRow fileRow) throws QueryException {
		Query query = new Query("xs_app_xml");

		query.setValue("app", appRow.getUniqueId());
		query.setValue("file", fileRow.getUniqueId());
		query.insert();
	}

	/**
	 * Uses the same non-system and visibility filters as findApp, sorted by name and returned as a
	 * JSON array.
	 */
	public JSONArray getExistingAppList() throws QueryException, JSONException {
		Query query = new Query("xs_app");
		try {
			query.addCondition(new PredicateCondition("purpose", Operator.NOT_EQ, "system"));
			query.addUserOrSharedCondition();
			query.addOrderBy("name");
			query.query();
			return JSONUtil.queryToJSONArray(query, false);
		} finally {
			query.close();
		}
	}
}
