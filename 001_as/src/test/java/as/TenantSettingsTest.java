/*
 * Tests tenant and user settings through the URLs the front end posts to. Each test registers its
 * own user, then checks the effect through the application's reads or directly in the database
 * with EmbeddedServer row, query and update. The helpers at the end look up a user's tenant, map
 * the user's favorite object ids to their order, and build the items that change_order takes.
 */
package as;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import ds.EmbeddedServer;

/**
 * Settings of a tenant and of its users, each set through its URL as the front-end calls it: the system
 * administrator renames a tenant (/tenant rename), a user stores and reads back a preference (/preference set,
 * get), a tenant admin picks the tenant's date format (/apptenant set_global_settings) that a list view then
 * shows, turns on company separation (/apptenant set_global_settings) after assigning a user's company (/tenant
 * assign_user_company), reorders the favorites (/favorite change_order), and suspends and reactivates a scheduled view
 * (/job suspend, reactivate).
 */
class TenantSettingsTest {

    @Test
    void systemAdministratorRenamesATenant() throws Exception {
        EmbeddedServer server = EmbeddedServer.get();
        // Registered without logging in; a separate client logged in as the system administrator
        // does the rename.
        server.register("rename@settings.test", "Rita", "Rename", null);
        String tenant = tenantOf("rename@settings.test");
        EmbeddedServer.Client admin = server.client();
        admin.loginAsSystemAdmin();

        admin.post("/tenant", "s_ajax", "yes", "s_action", "rename", "ds_tenant", tenant, "name", "Rita's Renamed Bakery").succeeded();

        // The new name is read straight from the tenant's row.
        assertEquals("Rita's Renamed Bakery", server.row("SELECT name FROM ds_tenant WHERE ds_id = ?", tenant).get("name"));
    }

    @Test
    void preferenceSetByAUserIsTheValueItGetsBack() throws Exception {
        EmbeddedServer.Client browser = EmbeddedServer.get().registerAndLogIn("preference@settings.test", "Pia", "Preference");

        // The get passes UTF-8 as its default, so getting ISO-8859-1 back shows that the stored
        // value took precedence.
        browser.post("/preference", "s_ajax", "yes", "s_action", "set", "name", "data_export_encoding", "value", "ISO-8859-1").succeeded();
        JSONObject got = browser.post("/preference", "s_ajax", "yes", "s_action", "get", "name", "data_export_encoding",
            "default_value", "UTF-8").succeeded();

        assertEquals("ISO-8859-1", got.getString("value"));
    }

    @Test
    void tenantDateFormatIsTheOneListViewsShow() throws Exception {
        EmbeddedServer.Client browser = EmbeddedServer.get().registerAndLogIn("dates@settings.test", "Dag", "Dates");
        // listView uploads the rows and returns a list view over them. The dates are sent as
        // year-month-day.
        String list = browser.listView("settings_dates", "event,held_on\nLaunch,2023-12-25\nReview,2024-01-05\n");

        // With datetime_choice pick and an empty time format, the list shows dates as
        // day/month/year with no time part.
        browser.post("/apptenant", "s_ajax", "yes", "s_action", "set_global_settings", "datetime_choice", "pick",
            "date_format", "dd/MM/yyyy", "time_format", "").succeeded();

        JSONArray rows = browser.getData("/list/" + list).getJSONArray("tableData");
        assertEquals("25/12/2023", rows.getJSONObject(0).getString("held_on"));
        assertEquals("05/01/2024", rows.getJSONObject(1).getString("held_on"));
    }

    @Test
    void turningOnViewSeparationGrantsEachUserTheRoleOfItsCompany() throws Exception {
        String email = "company@settings.test";
        EmbeddedServer server = EmbeddedServer.get();
        EmbeddedServer.Client browser = server.registerAndLogIn(email, "Cora", "Company");
        String table = browser.uploadTable("settings_companies", "company_id,company_name\n101,Acme\n102,Globex\n");
        String user = server.row("SELECT ds_id FROM ds_user WHERE email = ?", email).get("ds_id");
        // The user is assigned company 101, the company_id of the table's first row, before
        // separation is turned on.
        browser.post("/tenant", "s_ajax", "yes", "s_action", "assign_user_company", "userDsId", user, "company", "101").succeeded();
        Map<String, String> companies = server.row("SELECT data_source, name FROM ds_table WHERE ds_id = ?", table);

        // the first time the tenant sets up company separation
        browser.post("/apptenant", "s_ajax", "yes", "s_action", "set_global_settings", "datetime_choice", "system",
            "company_separation", "true", "company_table_data_source", companies.get("data_source"), "company_table",
            companies.get("name"), "company_field", "company_id", "display_field", "company_name", "view_separation", "true")
            .succeeded();

        // query maps role to user, so containsKey tests a role name. The role is named after the
        // display field, "company Acme", not the id 101.
        Map<String, String> roles = server.query("SELECT role, `user` FROM ds_user_has_role WHERE `user` = ?", user);
        assertTrue(roles.containsKey("company Acme"), roles.toString());
    }

    @Test
    void favoritesTakeTheOrderOfTheList() throws Exception {
        String email = "favorite@settings.test";
        EmbeddedServer.Client browser = EmbeddedServer.get().registerAndLogIn(email, "Fay", "Favorite");
        // demoView returns the id of this user's copy of the named demo view.
        String countries = EmbeddedServer.get().demoView(email, "sales_by_country_by_product_category");
        String customers = EmbeddedServer.get().demoView(email, "customers_by_country");
        for (String view : new String[] {countries, customers}) {
            // Each view becomes a favorite with empty parameters and title.
            browser.post("/view/" + view, "s_ajax", "yes", "s_action", "favorite", "favorite", "true", "parameters", "",
                "title", "", "position", "bottom").succeeded();
        }
        // registration made the "Demo Views" tag folder a favorite
        String folder = favoriteOrders(email).keySet().stream().filter(id -> !id.equals(countries) && !id.equals(customers))
            .findFirst().get();

        // The new order is the order of this list: customers first, the tag folder second with its
        // ds_tags parameter, and countries third. The stored orders must then read 1, 2 and 3.
        JSONArray items = new JSONArray().put(item(customers, "")).put(item(folder, "ds_tags=Demo+Views")).put(item(countries, ""));
        browser.post("/favorite", "s_ajax", "yes", "s_action", "change_order", "items", items.toString()).succeeded();

        Map<String, String> expected = new TreeMap<>();
        expected.put(customers, "1");
        expected.put(folder, "2");
        expected.put(countries, "3");
        // Map.equals compares entries regardless of key order, so a fourth favorite or a wrong
        // order value fails the check.
        assertEquals(expected, favoriteOrders(email));
    }

    @Test
    void suspendedJobIsReactivatedOnItsSchedule() throws Exception {
        String email = "job@settings.test";
        EmbeddedServer server = EmbeddedServer.get();
        EmbeddedServer.Client browser = server.registerAndLogIn(email, "Jo", "Job");
        // A daily schedule at 5:00 UTC gives the job a next_execution that reactivation must
        // restore.
        browser.post("/view/" + server.demoView(email, "customers_by_country"), "s_ajax", "yes", "s_action", "schedule",
            "name", "settings_job_customers", "label", "Customers", "require_login", "true", "email_list", email,
            "repeat", "daily", "every", "1", "weekly_days", "Monday", "time_hours", "5", "time_minutes", "0",
            "time_seconds", "0", "time_zone", "UTC").succeeded();
        // The job is found by its user's email, so the test relies on this user having only this
        // one job.
        String job = "SELECT j.ds_id, j.state, j.error_count, j.next_execution FROM ds_job j JOIN ds_user u ON j.`user` = u.ds_id "
            + "WHERE u.email = ?";
        Map<String, String> scheduled = server.row(job, email);

        // Suspending is checked through the state column of the job's row.
        browser.post("/job", "s_ajax", "yes", "s_action", "suspend", "job", scheduled.get("ds_id")).succeeded();
        assertEquals("suspended", server.row(job, email).get("state"));

        // as the scheduler leaves a job it suspended after failing
        server.update("UPDATE ds_job SET error_count = 7, next_execution = '2099-01-01' WHERE ds_id = ?", scheduled.get("ds_id"));
        // Reactivation sets the state to active and error_count to NULL. It replaces the
        // far-future next_execution written above with the time first scheduled.
        browser.post("/job", "s_ajax", "yes", "s_action", "reactivate", "job", scheduled.get("ds_id")).succeeded();
        Map<String, String> reactivated = server.row(job, email);
        assertEquals("active", reactivated.get("state"));
        assertNull(reactivated.get("error_count"));
        assertEquals(scheduled.get("next_execution"), reactivated.get("next_execution"));
    }

    private static String tenantOf(String email) throws Exception {
        // Tenant id of the user with that email, read from ds_user.
        return EmbeddedServer.get().row("SELECT ds_tenant FROM ds_user WHERE email = ?", email).get("ds_tenant");
    }

    private static Map<String, String> favoriteOrders(String email) throws Exception {
        // Maps each of the user's favorites from its object id to its order column.
        return EmbeddedServer.get().query("SELECT f.object_id, f.`order` FROM as_favorite f JOIN ds_user u ON f.`user` = u.ds_id "
            + "WHERE u.email = ?", email);
    }

    private static JSONObject item(String objectId, String parameters) {
        // One change_order item: an object id and its parameters string.
        return new JSONObject().put("object_id", objectId).put("parameters", parameters);
    }
}
