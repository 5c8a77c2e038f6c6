/*
 * Exercises the app endpoints through logged-in clients of the shared server. The transfer test
 * builds a table and a list view as one user, puts the view in an app, exports the app's XML and
 * drops the table; a second user then recreates the table, uploads the XML, points each of the
 * app's data sources at their explore source through explore, and imports it, and the copy's rows
 * must match. The other two tests check that publishing reports a dashboard without options, and
 * that one user's job cannot be added to another user's app.
 */
package xs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import ds.EmbeddedServer;

/**
 * An analytical app (xs.AppProcessor) moved to another tenant: made and filled with a view in one
 * tenant, exported as XML, and imported from an uploaded copy of that file in a second tenant, where
 * its view reads the second tenant's table of the same name.
 */
class AppTransferTest {
    /**
     * Two data rows, so the view over this table lists two rows.
     */
    private static final String CSV = "region,amount\nNorth,7\nSouth,35\n";

    @Test
    void exportedAppImportedInAnotherTenantGivesViewsThatAnswerTheSameData() throws Exception {
        EmbeddedServer server = EmbeddedServer.get();
        // A newly registered user, whose client keeps the login session for the later posts.
        EmbeddedServer.Client builder = server.registerAndLogIn("builder@apps.test", "Bea", "Builder");
        String table = builder.uploadTable("app_moved_sales", CSV);
        String view = builder.post("/view", "s_ajax", "yes", "s_action", "create", "tableDsId", table, "name", "app_moved_sales_list",
            "label", "Moved Sales").succeeded().getString("viewId");
        // Kept so it can be compared, as a string, with the imported copy's rows at the end.
        JSONArray original = builder.getData("/list/" + view).getJSONArray("tableData");
        assertEquals(2, original.length(), original.toString());

        builder.post("/app", "s_ajax", "yes", "s_action", "create", "name", "Sales Mover", "description", "moves").succeeded();
        // The app is looked up by its name, so that name should not be reused elsewhere.
        String app = server.row("SELECT ds_id FROM xs_app WHERE name = 'Sales Mover'").get("ds_id");
        builder.post("/app", "s_ajax", "yes", "s_action", "add_view_to_app", "appId", app, "viewId", view).succeeded();
        EmbeddedServer.Response xml = builder.get("/app?s_action=export_definition&id=" + app);
        assertEquals(200, xml.status, xml.body);
        // table names are unique on the server: this one leaves it, as when the app moves to another server
        builder.post("/tableadmin/drop", "s_ajax", "yes", "tableId", table).succeeded();

        EmbeddedServer.Client mover = server.registerAndLogIn("mover@apps.test", "Max", "Mover");
        // Same table name and CSV as the dropped table, so the imported view can bind to this one.
        mover.uploadTable("app_moved_sales", CSV);
        // The upload answers with a JSON array; its first element carries the fileId that both
        // import calls take.
        String file = new JSONArray(mover.postFile("/csvupload/file?xml=true", "Sales Mover.xml", xml.body.getBytes(StandardCharsets.UTF_8)).body)
            .getJSONObject(0).getString("fileId");
        JSONObject info = mover.post("/app", "s_ajax", "yes", "s_action", "get_import_info", "fileId", file).succeeded();
        JSONArray dataSources = info.getJSONArray("app_data_sources");
        // Every data source of the app is pointed at the same choice, the one named explore.
        for (int i = 0; i < dataSources.length(); i++) {
            // the explore data source of this tenant
            dataSources.getJSONObject(i).put("selectedDataSource", explore(info.getJSONArray("data_source_choices")));
        }
        JSONObject imported = mover.post("/app", "s_ajax", "yes", "s_action", "import_app", "fileId", file, "name", "Sales Mover",
            "data_sources", dataSources.toString()).succeeded();
        // optBoolean reads a missing validation_failed as false.
        assertFalse(imported.optBoolean("validation_failed"), imported.toString());

        // The mover has one app, holding one view, so this join finds the imported copy.
        String copy = server.row("SELECT v.ds_id FROM as_view v JOIN xs_app_view a ON a.view = v.ds_id JOIN xs_app x ON a.app = x.ds_id "
            + "JOIN ds_user u ON x.`user` = u.ds_id WHERE u.email = 'mover@apps.test'").get("ds_id");
        // String equality needs the same rows, in the same order and with the same values.
        assertEquals(original.toString(), mover.getData("/list/" + copy).getJSONArray("tableData").toString());
    }

    @Test
    void publishingAllOfAnAppTellsOfADashboardWithoutPublishingOptions() throws Exception {
        EmbeddedServer server = EmbeddedServer.get();
        EmbeddedServer.Client publisher = server.registerAndLogIn("publisher@apps.test", "Pia", "Publisher");
        publisher.post("/app", "s_ajax", "yes", "s_action", "create", "name", "Board Publisher", "description", "publishes").succeeded();
        String app = server.row("SELECT ds_id FROM xs_app WHERE name = 'Board Publisher'").get("ds_id");
        // A new dashboard that is never given publishing options.
        String dashboard = publisher.post("/dashboard", "s_ajax", "yes", "s_action", "create", "name", "Unpublished board")
            .succeeded().getJSONObject("dashboard").getString("ds_id");
        publisher.post("/app", "s_ajax", "yes", "s_action", "add_dashboard_to_app", "appId", app, "dashboardId", dashboard).succeeded();

        EmbeddedServer.Response published = publisher.post("/app", "s_ajax", "yes", "s_action", "publish_all_views_and_dashboards",
            "appId", app);
        assertEquals(200, published.status, published.body);
        JSONObject json = new JSONObject(published.body);
        // The refusal comes as success false inside a 200 answer, and its message names the
        // dashboard.
        assertFalse(json.getBoolean("success"), published.body);
        assertTrue(json.getString("message").contains("Unpublished board"), published.body);
    }

    @Test
    void anAppBuilderMayNotAddAnotherUsersJobToTheirApp() throws Exception {
        EmbeddedServer server = EmbeddedServer.get();
        String ownerEmail = "jobowner@apps.test";
        EmbeddedServer.Client owner = server.registerAndLogIn(ownerEmail, "Joe", "Owner");
        // demoView finds the named demo view for the owner; scheduling on it creates a job that
        // the owner owns.
        owner.post("/view/" + server.demoView(ownerEmail, "customers_by_country"), "s_ajax", "yes", "s_action", "schedule",
            "name", "apps_owned_job", "label", "Owned", "require_login", "true", "email_list", ownerEmail,
            "repeat", "daily", "every", "1", "weekly_days", "Monday", "time_hours", "5", "time_minutes", "0",
            "time_seconds", "0", "time_zone", "UTC").succeeded();
        String job = server.row("SELECT j.ds_id FROM ds_job j JOIN ds_user u ON j.`user` = u.ds_id WHERE u.email = ?", ownerEmail)
            .get("ds_id");

        String email = "jobtaker@apps.test";
        // The owner creates the taker, and logInAfterReset then gives the taker a session of their
        // own.
        owner.post("/user", "s_ajax", "yes", "s_action", "create", "user_id", email, "email", email,
            "first_name", "Tia", "last_name", "Taker", "type", "regular").succeeded();
        EmbeddedServer.Client taker = server.logInAfterReset(owner, server.row("SELECT ds_id FROM ds_user WHERE email = ?", email).get("ds_id"), email);
        taker.post("/app", "s_ajax", "yes", "s_action", "create", "name", "Job Taker", "description", "takes").succeeded();
        String app = server.row("SELECT ds_id FROM xs_app WHERE name = 'Job Taker'").get("ds_id");

        EmbeddedServer.Response refused = taker.post("/app", "s_ajax", "yes", "s_action", "add_job_to_app", "appId", app, "jobId", job);
        // The success flag and the message are joined into one string, so a single assertion
        // checks both.
        assertEquals("false You do not have the necessary role to perform this action",
            new JSONObject(refused.body).getBoolean("success") + " " + new JSONObject(refused.body).optString("message"), refused.body);
        // No xs_app_job row links the job, so the refused request wrote nothing.
        assertNull(server.row("SELECT ds_id FROM xs_app_job WHERE job = ?", job));
    }

    /**
     * Returns the value of the first choice named explore, or fails the test, showing the whole
     * list, when there is none.
     */
    private static String explore(JSONArray choices) {
        for (int i = 0; i < choices.length(); i++) {
            if (choices.getJSONObject(i).getString("name").equals("explore")) {
                return choices.getJSONObject(i).getString("value");
            }
        }
        throw new AssertionError(choices.toString());
    }
}
