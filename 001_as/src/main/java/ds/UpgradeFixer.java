/*
 * Brings stored data in line with a newer build: fixIt compares the build number stored in the
 * database with the build of the deployed application, then runs each data fix whose build lies
 * between them, in ascending build order. Most fixes open a Query on one table and step through
 * its rows with next(). For each row they change and update() it, insert a row, or delete it, and
 * they close the query in finally. A fix that catches an exception logs it and returns, so later
 * fixes still run. The 2035 fix spreads the system tenant id from users to their roles,
 * preferences, views and the tables tied to those views.
 */
package ds;

import as.IAppConstants;
import as.TrackTrendTask;

import rs.IRegConstants;

import xs.IXSConstants;

public class UpgradeFixer implements IConstants, IAppConstants, IRegConstants, IXSConstants {

	/**
	 * A fix runs when the stored build is below its number and the deployed build is at or above
	 * it, so each upgrade that crosses that number runs it once. Example: stored 1900 and deployed
	 * 2100 run fix1917, fix1951, fix2035 and fix2099 in that order. Equal builds or a downgrade
	 * run nothing. The checks stay in ascending order because some fixes rely on earlier ones; for
	 * example, fix1220 copies columns whose field rows fix1221 then deletes.
	 */
	public void fixIt(String warBuildNumber, String dbBuildNumber) {

		// Without a stored build there is no range to compare against, so no fix runs.
		if (dbBuildNumber == null) {
			DataServer.logError("Could not obtain version build number from the database");
			return;
		}

		// Integer.parseInt throws NumberFormatException for null or non-numeric text, which ends
		// this method before any fix runs.
		int oldBuild = Integer.parseInt(dbBuildNumber);
		int newBuild = Integer.parseInt(warBuildNumber);

		if (oldBuild < 1220 && newBuild >= 1220) {
			fix1220();
		}

		if (oldBuild < 1221 && newBuild >= 1221) {
			fix1221();
		}

		if (oldBuild < 1273 && newBuild >= 1273) {
			fix1273();
		}

		if (oldBuild < 1385 && newBuild >= 1385) {
			fix1385();
		}

		if (oldBuild < 1732 && newBuild >= 1732) {
			fix1732();
		}

		if (oldBuild < 1768 && newBuild >= 1768) {
			fix1768();
		}

		if (oldBuild < 1885 && newBuild >= 1885) {
			fix1885();
		}

		if (oldBuild < 1917 && newBuild >= 1917) {
			fix1917();
		}

		if (oldBuild < 1951 && newBuild >= 1951) {
			fix1951();
		}

		if (oldBuild < 2035 && newBuild >= 2035) {
			fix2035();
		}

		if (oldBuild < 2099 && newBuild >= 2099) {
			fix2099();
		}

		if (oldBuild < 2106 && newBuild >= 2106) {
			fix2106();
		}

		if (oldBuild < 2143 && newBuild >= 2143) {
			fix2143();
		}

		if (oldBuild < 2175 && newBuild >= 2175) {
			fix2175();
		}

		if (oldBuild < 2205 && newBuild >= 2205) {
			fix2205();
		}

		if (oldBuild < 2321 && newBuild >= 2321) {
			fix2321();
		}

		if (oldBuild < 2415 && newBuild >= 2415) {
			fix2415();
		}

		if (oldBuild < 2421 && newBuild >= 2421) {
			fix2421();
		}

		if (oldBuild < 2497 && newBuild >= 2497) {
			fix2497();
		}

		if (oldBuild < 2839 && newBuild >= 2839) {
			fix2839();
		}

		if (oldBuild < 2948 && newBuild >= 2948) {
			fix2948();
		}
	}

	// Clear the format on chart value fields unless it contains hoursPerDay
	private void fix2948() {
		DataServer.log("Performing fix 2948");
		Query query = new Query("as_pivot_field");
		// The count is logged in finally, so even after an error the log shows how many rows were
		// cleared before it.
		int count = 0;
		try {
			query.addCondition("view_type", "chart");
			query.addCondition(new PredicateCondition("format", Operator.IS_NOT_EMPTY));
			query.addCondition(new PredicateCondition("format", Operator.NOT_CONTAINS, "hoursPerDay"));
			query.addCondition(new PredicateCondition("area", "value"));
			query.query();
			while (query.next()) {
				query.setValue("format", "");
				query.update();
				count++;
			}
		} catch (Exception e) {
			DataServer.logError(e, "Error in Upgrade Fixer 2948");
			return;
		} finally {
			query.close();
			DataServer.log("fix 2948 is done. " + count + " rows updated.");
		}
	}

	// Set the owner of explore tables without an owner to the user who created them
	private void fix2839() {
		DataServer.log("Performing fix 2839");
		Query query = new Query("ds_table");
		try {
			query.addCondition("data_source.explore", "true");
			query.addCondition(new PredicateCondition("ds_created_by", Operator.IS_NOT_NULL));
			query.addCondition(new PredicateCondition("owner", Operator.IS_NULL));
			// Tables in the system tenant, the tenant that fix2035 inserts, are excluded.
			query.addCondition(new PredicateCondition("ds_tenant", Operator.NOT_EQ, "505085b4920e4e9baffcc1260db09f65"));
			query.query();
			while (query.next()) {
				String createdBy = query.getValue("ds_created_by");
				String tenant = query.getValue("ds_tenant");

				IRow user = fix2839LocateUser(tenant, createdBy);
				// When no user matches the creator, the row keeps its null owner.
				if (user != null) {
					query.setValue("owner", user.getUniqueId());
					query.update();
				}
			}
		} catch (Exception e) {
			DataServer.logError(e, "Error in Upgrade Fixer 2839");
			return;
		} finally {
			query.close();
			DataServer.log("fix 2839 is done");
		}
	}

	// The actor name holds the user's email in parentheses
	private IRow fix2839LocateUser(String tenant, String actorName) {
		int open = actorName.indexOf('(');
		int end = actorName.indexOf(')');
		if (open < 0 || end - open < 2) {
			return null;
		}
		String email = actorName.substring(open + 1, end);

		Query query = new Query("ds_user");
		try {
			query.addCondition("ds_tenant", tenant);
			query.addCondition("email", email);
			// Only a user whose limited flag is false can become owner, and the first match is
			// used.
			query.addCondition("limited", "false");
			query.query();
			if (query.next()) {
				return query.getRow();
			}
			return null;
		} catch (Exception e) {
			DataServer.logError(e, "Error in Upgrade Fixer 2839");
			return null;
		} finally {
			query.close();
		}
	}

	// Update the latest subscription of each tenant and copy its id to the tenant table
	private void fix2497() {
		String previousTenant = "";
		Query query = new Query("rs_subscription");
		try {
			// Tenant separation is overridden so subscriptions of every tenant come back in one
			// pass.
			query.setOverrideTenantSeparation(true);
			query.addCondition("active", "true");
			query.addCondition(new PredicateCondition("type", Operator.NOT_EQ, "evaluation"));
			// Sorting by tenant, then by end and effective date in descending order, puts each
			// tenant's latest subscription first in its group.
			query.addOrderBy("ds_tenant", "ascending");
			query.addOrderBy("end", "descending");
			query.addOrderBy("effective_date", "descending");
			query.query();
			while (query.next()) {
				String tenant = query.getValue("ds_tenant");
				// Only the first row of each tenant group is processed; the rest of the group is
				// skipped.
				if (tenant.equals(previousTenant)) {
					continue;
				}
				previousTenant = tenant;

				String type = query.getValue("type");
				int userQuota = query.getIntValue("user_quota", 0);
				int limitedUserQuota = query.getIntValue("limited_user_quota", 0);
				boolean changed = false;
				// Example: an enterprise subscription with user quota 10 and limited user quota 50
				// becomes enterprise_plus; with user quota 9 it stays enterprise. A missing quota
				// counts as 0.
				if (type.equals("enterprise") && userQuota >= 10 && limitedUserQuota >= 50) {
					DataServer.logEvent("update subscription level", "enterprise_plus", tenant);
					query.setValue("type", "enterprise_plus");
					changed = true;	
				}

				String endDate = query.getValue("end");
				// A positive result from compareDates for the end date against now turns on
				// publishing without login.
				if (StringUtil.compareDates(endDate, StringUtil.now()) > 0) {
					DataServer.logEvent("update subscription level", "can_publish_without_login", tenant);
					query.setValue("can_publish_without_login", "true");
					changed = true;
				}
				
				// The subscription row is written only when a value above changed.
				if ( changed )
					query.update();

				// Copy latest subscription id to the tenant table
				IRow tenantRow = Query.querySingleRow("ds_tenant", tenant);
				if (tenantRow != null) {
					tenantRow.setValue("latest_subscription", query.getUniqueId());
					tenantRow.update();
				}
			}
		} catch (Exception e) {
			DataServer.logError(e, "Error in Upgrade Fixer 2497");
			return;
		} finally {
			query.close();
		}
	}

	// Create the explore catalog database
	private void fix2421() {
		String exploreCatalog = DataServer.getExploreCatalog();
		// Nothing happens when no explore catalog is configured. Only DataServerException is
		// caught here.
		if (!StringUtil.empty(exploreCatalog)) {
			try {
				new DataServerDBInit().createDatabase(exploreCatalog);
			} catch (DataServerException e) {
				DataServer.logError(e, "Error in Upgrade Fixer 2421");
			}
		}
	}

	// Set overwrite for all publishing options
	private void fix2415() {
		Query query = new Query("xs_view_publishing_options");
		try {
			// With no conditions, every publishing options row is set.
			query.query();
			while (query.next()) {
				query.setValue("overwrite", "true");
				query.update();
			}
		} catch (Exception e) {
			DataServer.logError(e, "Error in Upgrade Fixer 2415");
			return;
		} finally {
			query.close();
		}
	}

	// Delete ServiceNow demo views tagged ITFM
	private void fix2321() {
		Query query = new Query("as_view");
		try {
			query.addCondition("purpose", "demo_view_servicenow");
			// fix2205 runs earlier in fixIt and changes an exact lowercase tag to this uppercase
			// form, so those views are deleted here as well.
			query.setCheckForTags("ITFM", true);
			query.query();
			while (query.next()) {
				query.delete();
			}
		} catch (Exception e) {
			DataServer.logError(e, "Error in Upgrade Fixer 2321");
			return;
		} finally {
			query.close();
		}
	}

	// Fix the capitalization of the ITFM tag
	private void fix2205() {
		Query query = new Query("as_view");
		try {
			query.addCondition("purpose", "demo_view_servicenow");
			query.setCheckForTags("itfm", true);
			query.query();
			while (query.next()) {
				// nullToBlank lets a null tags value compare as unequal instead of throwing. Only
				// a tags value that is exactly the lowercase tag is rewritten.
				if (StringUtil.nullToBlank(query.getValue("tags")).equals("itfm")) {
					query.setValue("tags", "ITFM");
					query.update();
				}
			}
		} catch (Exception e) {
			DataServer.logError(e, "Error in Upgrade Fixer 2205");
			return;
		} finally {
			query.close();
		}
	}

	// Set the color by for scorecard items that have their improvement direction set
	private void fix2175() {
		Query query = new Query("as_scorecard_item");
		try {
			query.query();
			while (query.next()) {
				String improvementDirection = query.getValue("improvement_direction");
				// Items with an empty or null improvement direction keep their color by value.
				if (!StringUtil.empty(improvementDirection)) {
					query.setValue("color_by", "improvement");
					query.update();
				}
			}
		} catch (Exception e) {
			DataServer.logError(e, "Error in Upgrade Fixer 2175");
			return;
		} finally {
			query.close();
		}
	}

	// Set the hide subtitle option where the hide title option is set
	private void fix2143() {
		Query query = new Query("as_chart_publishing");
		try {
			query.query();
			while (query.next()) {
				boolean hideTitle = query.getBooleanValue("hide_title");
				if (hideTitle) {
					// Only rows with hide_title set get hide_subtitle; the other rows are not
					// written.
					query.setValue("hide_subtitle", "true");
					query.update();
				}
			}
		} catch (Exception e) {
			// There is no return here, so a failure on the first table still lets the scheduled
			// task table be fixed.
			DataServer.logError(e, "Error in Upgrade Fixer 2143");
		} finally {
			query.close();
		}

		query = new Query("as_view_scheduled_task");
		try {
			query.query();
			while (query.next()) {
				boolean hideTitle = query.getBooleanValue("hide_title");
				if (hideTitle) {
					query.setValue("hide_subtitle", "true");
					query.update();
				}
			}
		} catch (Exception e) {
			DataServer.logError(e, "Error in Upgrade Fixer 2143");
			return;
		} finally {
			query.close();
		}
	}

	// Set the subcategory labels settings to 'legend' for all chart categories
	private void fix2106() {
		Query query = new Query("as_chart_category");
		try {
			query.query();

			// Every chart category row is overwritten, whatever its previous value.
			while (query.next()) {
				query.setValue("sub_category_labels", "legend");
				query.update();
			}

		} catch (Exception e) {
			DataServer.logError(e, "Error in Upgrade Fixer 2106");
			return;
		} finally {
			query.close();
		}
	}

	// Add system message for servicenow data source users.  The message informs them that there is a new version of the update set with more functionality.
	private void fix2099() {
		Query query = new Query("ds_user_has_role");
		try {
			// A message is inserted for each tenant_admin role row whose tenant has the data
			// source, so an admin with several such rows gets several messages.
			query.addCondition("role", "tenant_admin");
			query.query();
			while (query.next()) {
				String tenantDsId = query.getValue("ds_tenant");
				if (tenantHasServiceNowDataSource(tenantDsId)) {
					// A new Query is used only as an insert buffer, and it never runs a select.
					Query insert = new Query("as_user_message");
					insert.setValue("user", query.getValue("user"));
					insert.setValue("expiration", "2015-01-10 00:00:00");
					insert.setValue(
							"message",
							"A new version of the Northwind Insight Update Set for ServiceNow is available. It enables new data filtering functionality including comparing one table field against another table field.");
					insert.setValue("more_info_link",
							"https://wiki.example/index.php?title=ServiceNow_Update_Set_Release_Notes_2014-12-05");
					insert.setValue("action_link_text", "Download the new Update Set");
					insert.setValue("action_link", "/datasource/ServiceNowUpdateSet");
					insert.insert();
				}
			}
		} catch (Exception e) {
			DataServer.logError(e, "Error in Upgrade Fixer 2099");
			return;
		} finally {
			query.close();
		}
	}

	// Add the system tenant
	private void fix2035() {
		try {
			// The system tenant is inserted only when it is missing, so running this again creates
			// no duplicate. If it fails, the error is logged and the user pass below still runs.
			IRow systemTenant = Query.querySingleRow("ds_tenant", "505085b4920e4e9baffcc1260db09f65");
			if (systemTenant == null) {
				Query tenant = new Query("ds_tenant");
				tenant.setValue("name", "system");
				tenant.setValue("ds_id", "505085b4920e4e9baffcc1260db09f65");
				tenant.insert();
			}
		} catch (Exception e) {
			DataServer.logError(e, "Error in Upgrade Fixer 2035");
		}

		// Set the tenant to the system tenant on all users without a tenant
		Query query = new Query("ds_user");
		try {
			// The null condition picks users that have no tenant.
			query.addCondition("ds_tenant", null);
			query.query();
			while (query.next()) {
				query.setValue("ds_tenant", "505085b4920e4e9baffcc1260db09f65");
				query.update();
				// The user row is moved first; then the user's own roles, preferences and views
				// are moved one table at a time.
				fixSystemUser2035(query.getRow());
			}
		} catch (Exception e) {
			DataServer.logError(e, "Error in Upgrade Fixer 2035");
			return;
		} finally {
			query.close();
		}
	}

	/**
	 * Roles, then preferences, then views, each limited to rows with no tenant that belong to this
	 * user.
	 */
	private void fixSystemUser2035(IRow user) {
		fixSystemUserRoles2035(user);
		fixSystemUserPreferences2035(user);
		fixSystemUserViews2035(user);
	}

	// Update tenant field for roles
	private void fixSystemUserRoles2035(IRow user) {
		Query query = new Query("ds_user_has_role");
		try {
			query.addCondition("ds_tenant", null);
			query.addCondition("user", user.getUniqueId());
			query.query();
			while (query.next()) {
				query.setValue("ds_tenant", "505085b4920e4e9baffcc1260db09f65");
				query.update();
			}
		} catch (Exception e) {
			DataServer.logError(e, "Error in Upgrade Fixer 2035");
			return;
		} finally {
			query.close();
		}
	}

	// Update tenant field for preferences
	private void fixSystemUserPreferences2035(IRow user) {
		Query query = new Query("ds_preference");
		try {
			query.addCondition("ds_tenant", null);
			query.addCondition("user", user.getUniqueId());
			query.query();
			while (query.next()) {
				query.setValue("ds_tenant", "505085b4920e4e9baffcc1260db09f65");
				query.update();
			}
		} catch (Exception e) {
			DataServer.logError(e, "Error in Upgrade Fixer 2035");
			return;
		} finally {
			query.close();
		}
	}

	// Update tenant field for views and all system user view tables
	private void fixSystemUserViews2035(IRow user) {
		Query query = new Query("as_view");
		try {
			query.addCondition("ds_tenant", null);
			query.addCondition("user", user.getUniqueId());
			query.query();
			while (query.next()) {
				query.setValue("ds_tenant", "505085b4920e4e9baffcc1260db09f65");
				query.update();

				// Update related tables
				fixViewRelatedTable2035("as_mashup_input", query.getUniqueId());
				fixViewRelatedTable2035("as_view_field", query.getUniqueId());
				fixViewRelatedTable2035("as_pivot_field", query.getUniqueId());
				fixViewRelatedTable2035("as_view_parameter", query.getUniqueId());
				fixViewRelatedTable2035("as_pivot_sort", query.getUniqueId());
				fixViewRelatedTable2035("as_pivot_options", query.getUniqueId());
				fixViewRelatedTable2035("as_pivot_calculated_column", query.getUniqueId());
				fixViewRelatedTable2035("as_chart", query.getUniqueId());
				fixViewRelatedTable2035("as_chart_timeline", query.getUniqueId());
				fixViewRelatedTable2035("as_chart_category", query.getUniqueId());
				fixViewRelatedTable2035("as_chart_xy", query.getUniqueId());
				fixViewRelatedTable2035("as_chart_map", query.getUniqueId());
				fixViewRelatedTable2035("as_chart_pareto", query.getUniqueId());
				fixViewRelatedTable2035("as_chart_color", query.getUniqueId());
				fixViewRelatedTable2035("as_chart_publishing", query.getUniqueId());
				fixViewRelatedTable2035("as_published_view_grant", query.getUniqueId());
			}
		} catch (Exception e) {
			DataServer.logError(e, "Error in Upgrade Fixer 2035");
			return;
		} finally {
			query.close();
		}
	}

	// Update tenant field on a view related table
	private void fixViewRelatedTable2035(String table, String viewId) {
		Query query = new Query(table);
		try {
			query.addCondition("ds_tenant", null);
			query.addCondition("view", viewId);
			query.query();
			while (query.next()) {
				query.setValue("ds_tenant", "505085b4920e4e9baffcc1260db09f65");
				query.update();
			}
		} catch (Exception e) {
			DataServer.logError(e, "Error in Upgrade Fixer 2035");
			return;
		} finally {
			query.close();
		}
	}

	// Set the limited flag to true for all readonly users
	private void fix1951() {
		User user = new User();
		Query query = new Query("ds_user");
		try {
			// Service users and users without a tenant are skipped. Users that fix2035, which runs
			// earlier, placed in the system tenant are included.
			query.addCondition(new PredicateCondition("service", Operator.NOT_EQ, "true"));
			query.addCondition(new PredicateCondition("ds_tenant", Operator.IS_NOT_NULL));
			query.query();

			while (query.next()) {
				String type = user.getUserType(query.getUniqueId());
				// Only users whose type is readonly are marked limited; other users are left
				// unchanged.
				if (type.equals("readonly")) {
					query.setValue("limited", "true");
					query.update();
				}
			}

		} catch (Exception e) {
			DataServer.logError(e, "Error in Upgrade Fixer 1917");
			return;
		} finally {
			query.close();
		}
	}

	// Find the system user and ensure that it can impersonate everyone and add system users
	public void fix1917() {
		String systemUserDsId = null;
		Query query = new Query("ds_user");
		try {
			query.addCondition("user_id", "system");
			// The system user is the user with user_id system and no tenant. fixIt runs this fix
			// before fix2035 assigns such users the system tenant.
			query.addCondition(new PredicateCondition("ds_tenant", Operator.IS_NULL));
			query.query();
			if (query.next()) {
				systemUserDsId = query.getUniqueId();
			} else {
				DataServer.logError("Fix1917: could not find the system user ds_id");
				return;
			}

		} catch (Exception e) {
			DataServer.logError(e, "Error in Upgrade Fixer 1917");
		} finally {
			query.close();
		}

		query = new Query("ds_user_has_role");
		try {
			query.addCondition("user", systemUserDsId);
			query.addCondition("role", "system_impersonate_anyone");
			query.query();
			// The role is inserted only when no row exists, so a second run adds nothing. The same
			// Query object takes the new values.
			if (!query.next()) {
				query.setValue("user", systemUserDsId);
				query.setValue("role", "system_impersonate_anyone");
				query.insert();
			}
		} catch (Exception e) {
			DataServer.logError(e, "Error in Upgrade Fixer 1917");
		} finally {
			query.close();
		}

		query = new Query("ds_user_has_role");
		try {
			query.addCondition("user", systemUserDsId);
			query.addCondition("role", "system_add_system_user");
			query.query();
			// This repeats the check above for the second role, so each role is added at most
			// once.
			if (!query.next()) {
				query.setValue("user", systemUserDsId);
				query.setValue("role", "system_add_system_user");
				query.insert();
			}
		} catch (Exception e) {
			DataServer.logError(e, "Error in Upgrade Fixer 1917");
		} finally {
			query.close();
		}
	}

	// Fix track trend task
	public void fix1885() {
		Query trendTask = new Query("as_view_track_trend_task");
		try {
			trendTask.query();
			while (trendTask.next()) {
				// Each trend task row is passed with a null first argument, and TrackTrendTask
				// does the repair on the open query.
				new TrackTrendTask().fixTrackTrendTask(null, trendTask);
			}
		} catch (Exception e) {
			DataServer.logError(e, "Error in Upgrade Fixer 1768");
			return;
		} finally {
			trendTask.close();
		}
	}

	// update all subscriptions other than the evaluation subscriptions to either enterprise or professional based on whether the tenant has a servicenow data source or not.
	private void fix1768() {
		Query query = new Query("rs_subscription");
		try {
			query.addCondition(new PredicateCondition("type", Operator.NOT_EQ, "evaluation"));
			query.query();

			while (query.next()) {
				String tenantId = query.getValue("ds_tenant");
				// Example: a tenant with such a data source gets enterprise, and any other tenant,
				// including a null tenant, gets professional. Evaluation subscriptions are left
				// untouched.
				String newType = tenantHasServiceNowDataSource(tenantId) ? "enterprise" : "professional";
				query.setValue("type", newType);
				query.update();
			}

		} catch (Exception e) {
			DataServer.logError(e, "Error in Upgrade Fixer 1768");
			return;
		} finally {
			query.close();
		}
	}

	private boolean tenantHasServiceNowDataSource(String tenantId) {
		// A null tenant is treated as having no such data source, and no query is run for it.
		if (tenantId == null) {
			return false;
		}

		Query query = new Query("ds_data_source");
		try {
			try {
				query.addCondition("ds_tenant", tenantId);
				query.addCondition("type", "servicenow");
				query.query();
				if (query.next()) {
					// The first matching row is enough. Query errors are logged and count as
					// false.
					return true;
				}
			} catch (Exception e) {
				DataServer.logError(e, "Error in Upgrade Fixer 1732");
			}
		} finally {
			query.close();
		}

		return false;
	}

	// For trend tasks, if actual_table_name is empty, put the tableName into actual_table_name
	private void fix1732() {
		Query query = new Query("as_view_track_trend_task");
		try {
			query.query();
			while (query.next()) {

				String tableName = query.getValue("table_name");
				String actualTableName = query.getValue("actual_table_name");

				// An empty or null actual_table_name takes the table_name value, and filled ones
				// are kept.
				if (StringUtil.empty(actualTableName)) {
					query.setValue("actual_table_name", tableName);
					query.update();
				}
			}
		} catch (Exception e) {
			DataServer.logError(e, "Error in Upgrade Fixer 1732");
			return;
		} finally {
			query.close();
		}
	}

	// Encrypt all stored view data
	private void fix1385() {
		Query query = new Query("as_view_data");
		
		try {
			query.query();

			while ( query.next() ) {
				String data = query.getValue("data");
				// Every row is encrypted without checking whether its data is already encrypted,
				// so this relies on fixIt running it only on the upgrade that crosses build 1385.
				query.setValue("data", new AES().encrypt(data));
				query.update();
			}

		} catch (Exception e) {
			DataServer.logError(e, "Error in Upgrade Fixer 1385");
			return;
		} finally {
			query.close();
		}
	}

	// Update rdbms field for all Oracle data sources
	private void fix1273() {
		Query query = new Query("ds_data_source");
		try {
			// Any data source whose driver text contains oracle is marked with the oracle rdbms.
			query.addCondition(new PredicateCondition("driver", Operator.CONTAINS, "oracle"));
			query.query();
			while (query.next()) {
				query.setValue("rdbms", "oracle");
				query.update();
			}
		} catch (Exception e) {
			DataServer.logError(e, "Error in Upgrade Fixer 1273");
			return;
		} finally {
			query.close();
		}
	}

	// Delete deprecated XY field rows
	private void fix1221() {
		Query query = new Query("ds_field");
		try {
			// This removes the field definitions of the as_chart_xy columns that fix1220 has just
			// copied to as_chart.
			query.addCondition("table.name", "as_chart_xy");
			query.addCondition(new PredicateCondition("name", Operator.IN, StringUtil.splitCSV("all_data_points,bubble,color_field,color_field_interval_function,marker_field,marker_field_interval_function")));
			query.query();
			while (query.next()) {
				query.delete();
			}
		} catch (Exception e) {
			DataServer.logError(e, "Error in Upgrade Fixer 1221");
			return;
		} finally {
			query.close();
		}
	}

	// Copy the deprecated as_chart_xy fields (all_data_points, bubble, color_field, color_field_interval_function, marker_field, marker_field_interval_function) to as_chart
	private void fix1220() {
		Query query = null;
		try {
			// The six varchar columns are added to the as_chart_xy descriptor so that the Query
			// built from it below returns their values.
			TableDescriptor xy = DataServer.getSystemTableDescriptor("as_chart_xy");
			FieldDescriptor fd = new FieldDescriptor();
			fd.setName("all_data_points");
			fd.setType("varchar");
			fd.setTable(xy);
			xy.addField(fd);
			fd = new FieldDescriptor();
			fd.setName("bubble");
			fd.setType("varchar");
			fd.setTable(xy);			
			xy.addField(fd);
			fd = new FieldDescriptor();
			fd.setName("color_field");
			fd.setType("varchar");
			fd.setTable(xy);			
			xy.addField(fd);
			fd = new FieldDescriptor();
			fd.setName("color_field_interval_function");
			fd.setType("varchar");
			fd.setTable(xy);			
			xy.addField(fd);
			fd = new FieldDescriptor();
			fd.setName("marker_field");
			fd.setType("varchar");
			fd.setTable(xy);			
			xy.addField(fd);
			fd = new FieldDescriptor();
			fd.setName("marker_field_interval_function");
			fd.setType("varchar");
			fd.setTable(xy);			
			xy.addField(fd);

			query = new Query(xy);
			query.query();
			while (query.next()) {
				// Only the first as_chart row of the view receives the values, and views with no
				// chart are skipped.
				Query chart = new Query("as_chart");
				try {
					chart.addCondition("view", query.getValue("view"));
					chart.query();
					if (chart.next()) {
						chart.setValue("all_data_points", query.getValue("all_data_points"));
						chart.setValue("bubble", query.getValue("bubble"));
						chart.setValue("color_field", query.getValue("color_field"));
						chart.setValue("color_field_interval_function", query.getValue("color_field_interval_function"));
						chart.setValue("marker_field", query.getValue("marker_field"));
						chart.setValue("marker_field_interval_function", query.getValue("marker_field_interval_function"));
						chart.update();
					}
				} finally {
					// Each chart query is closed here. An exception still reaches the outer catch,
					// which ends the whole copy loop.
					chart.close();
				}
			}

		} catch (Exception e) {
			DataServer.logError(e, "Error in Upgrade Fixer 1220");
			return;
		} finally {
			if (query != null)
				query.close();
		}
	}
}
