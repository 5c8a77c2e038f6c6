package ds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * A list view over a data source of type google_cloud_sql: the web app posts each request (its own
 * MySQL select) to the Cloud SQL agent (the stand-in at ds.google_app_agent_url), which runs it on
 * its database.
 */
class GoogleCloudSqlDataSourceTest {

    @Test
    void listViewAnswersTheRowsOfTheAgentsDatabase() throws Exception {
        EmbeddedServer server = EmbeddedServer.get();
        WebServiceStandIns.cloudSql();
        String dataSource = WebServiceStandIns.insertDataSource(server, null, "cloud_sales", "google_cloud_sql", null, null,
            WebServiceStandIns.CLOUD_SQL_DB);
        WebServiceStandIns.insertTableStub(server, null, dataSource, "region");
        EmbeddedServer.Client admin = server.client();
        admin.loginAsSystemAdmin();

        JSONObject created = new JSONObject(admin.post("/view", "s_ajax", "yes", "s_action", "create_new_view",
            "dataSourceId", dataSource, "tableName", "region", "viewName", "cloud_region_list", "viewType", "list").body);
        assertTrue(created.getBoolean("success"), created.toString());

        EmbeddedServer.Response data = admin.get("/list/cloud_region_list?s_ajax=yes&s_action=get_data");
        assertEquals(200, data.status, data.body);
        JSONArray rows = new JSONObject(data.body).getJSONArray("tableData");
        assertEquals(3, rows.length(), data.body);
        assertEquals("North", rows.getJSONObject(0).getString("name"));
        assertEquals("3", rows.getJSONObject(2).getString("id"));
    }
}
