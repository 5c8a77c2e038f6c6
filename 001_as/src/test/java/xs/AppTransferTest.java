package xs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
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
    private static final String CSV = "region,amount\nNorth,7\nSouth,35\n";

    @Test
    void exportedAppImportedInAnotherTenantGivesViewsThatAnswerTheSameData() throws Exception {
        EmbeddedServer server = EmbeddedServer.get();
        EmbeddedServer.Client builder = server.registerAndLogIn("builder@apps.test", "Bea", "Builder");
        String table = builder.uploadTable("app_moved_sales", CSV);
        String view = builder.post("/view", "s_ajax", "yes", "s_action", "create", "tableDsId", table, "name", "app_moved_sales_list",
            "label", "Moved Sales").succeeded().getString("viewId");
        JSONArray original = builder.getData("/list/" + view).getJSONArray("tableData");
        assertEquals(2, original.length(), original.toString());

        builder.post("/app", "s_ajax", "yes", "s_action", "create", "name", "Sales Mover", "description", "moves").succeeded();
        String app = server.row("SELECT ds_id FROM xs_app WHERE name = 'Sales Mover'").get("ds_id");
        builder.post("/app", "s_ajax", "yes", "s_action", "add_view_to_app", "appId", app, "viewId", view).succeeded();
        EmbeddedServer.Response xml = builder.get("/app?s_action=export_definition&id=" + app);
        assertEquals(200, xml.status, xml.body);
        // table names are unique on the server: this one leaves it, as when the app moves to another server
        builder.post("/tableadmin/drop", "s_ajax", "yes", "tableId", table).succeeded();

        EmbeddedServer.Client mover = server.registerAndLogIn("mover@apps.test", "Max", "Mover");
        mover.uploadTable("app_moved_sales", CSV);
        String file = new JSONArray(mover.postFile("/csvupload/file?xml=true", "Sales Mover.xml", xml.body.getBytes(StandardCharsets.UTF_8)).body)
            .getJSONObject(0).getString("fileId");
        JSONObject info = mover.post("/app", "s_ajax", "yes", "s_action", "get_import_info", "fileId", file).succeeded();
        JSONArray dataSources = info.getJSONArray("app_data_sources");
        for (int i = 0; i < dataSources.length(); i++) {
            // the explore data source of this tenant
            dataSources.getJSONObject(i).put("selectedDataSource", explore(info.getJSONArray("data_source_choices")));
        }
        JSONObject imported = mover.post("/app", "s_ajax", "yes", "s_action", "import_app", "fileId", file, "name", "Sales Mover",
            "data_sources", dataSources.toString()).succeeded();
        assertFalse(imported.optBoolean("validation_failed"), imported.toString());

        String copy = server.row("SELECT v.ds_id FROM as_view v JOIN xs_app_view a ON a.view = v.ds_id JOIN xs_app x ON a.app = x.ds_id "
            + "JOIN ds_user u ON x.`user` = u.ds_id WHERE u.email = 'mover@apps.test'").get("ds_id");
        assertEquals(original.toString(), mover.getData("/list/" + copy).getJSONArray("tableData").toString());
    }

    @Test
    void publishingAllOfAnAppTellsOfADashboardWithoutPublishingOptions() throws Exception {
        EmbeddedServer server = EmbeddedServer.get();
        EmbeddedServer.Client publisher = server.registerAndLogIn("publisher@apps.test", "Pia", "Publisher");
        publisher.post("/app", "s_ajax", "yes", "s_action", "create", "name", "Board Publisher", "description", "publishes").succeeded();
        String app = server.row("SELECT ds_id FROM xs_app WHERE name = 'Board Publisher'").get("ds_id");
        String dashboard = publisher.post("/dashboard", "s_ajax", "yes", "s_action", "create", "name", "Unpublished board")
            .succeeded().getJSONObject("dashboard").getString("ds_id");
        publisher.post("/app", "s_ajax", "yes", "s_action", "add_dashboard_to_app", "appId", app, "dashboardId", dashboard).succeeded();

        EmbeddedServer.Response published = publisher.post("/app", "s_ajax", "yes", "s_action", "publish_all_views_and_dashboards",
            "appId", app);
        assertEquals(200, published.status, published.body);
        JSONObject json = new JSONObject(published.body);
        assertFalse(json.getBoolean("success"), published.body);
        assertTrue(json.getString("message").contains("Unpublished board"), published.body);
    }

    private static String explore(JSONArray choices) {
        for (int i = 0; i < choices.length(); i++) {
            if (choices.getJSONObject(i).getString("name").equals("explore")) {
                return choices.getJSONObject(i).getString("value");
            }
        }
        throw new AssertionError(choices.toString());
    }
}
