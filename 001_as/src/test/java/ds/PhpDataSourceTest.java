/*
 * Creates a php data source row and two dictionary stub tables once for the class, then has each
 * test log in as system administrator, create a view over sale through the /view AJAX action and
 * fetch that view's data. The list test checks row values, HTML escaping and a column type that
 * comes from the script's foreign keys. The chart test checks a single count row. Both tests share
 * fServer and fDataSource, and each uses its own view name.
 */
package ds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Views over a data source of type php: the web app reads the table's columns and foreign keys from
 * the PHP data script (the stand-in, answering from its MariaDB sample tables) and asks it for the
 * rows of each view.
 */
class PhpDataSourceTest {
    /**
     * Shared by both tests and set once in dataSource(), so every client comes from the same
     * server.
     */
    private static EmbeddedServer fServer;
    /**
     * The ds_id that insertDataSource answers, passed as dataSourceId when each view is created.
     */
    private static String fDataSource;

    /**
     * Runs once before any test, so the data source and its table stubs already exist when a view
     * is created.
     */
    @BeforeAll
    static void dataSource() throws Exception {
        fServer = EmbeddedServer.get();
        // A null tenant inserts the row with no tenant, and php() starts the script server on its
        // first call, so getUrl() answers an address that is live.
        fDataSource = WebServiceStandIns.insertDataSource(fServer, null, "php_sales", "php", WebServiceStandIns.php().getUrl(),
            "php_user", WebServiceStandIns.PHP_DB);
        // Stub rows are marked stub='true', so the web app reads each table's columns and keys
        // from the script on first use, not from rows inserted here.
        WebServiceStandIns.insertTableStub(fServer, null, fDataSource, "region");
        WebServiceStandIns.insertTableStub(fServer, null, fDataSource, "sale");
    }

    @Test
    void listViewAnswersTheRowsOfTheScriptsDatabase() throws Exception {
        EmbeddedServer.Client admin = fServer.client();
        admin.loginAsSystemAdmin();

        JSONObject created = new JSONObject(admin.post("/view", "s_ajax", "yes", "s_action", "create_new_view",
            "dataSourceId", fDataSource, "tableName", "sale", "viewName", "php_sale_list", "viewType", "list").body);
        assertTrue(created.getBoolean("success"), created.toString());

        EmbeddedServer.Response data = admin.get("/list/php_sale_list?s_ajax=yes&s_action=get_data");
        assertEquals(200, data.status, data.body);
        JSONObject json = new JSONObject(data.body);
        // The count covers every sale row; the list view is given no filter.
        assertEquals(7, json.getInt("rowCount"), data.body);
        JSONArray rows = json.getJSONArray("tableData");
        JSONObject first = rows.getJSONObject(0);
        assertEquals("Desk lamp", first.getString("product"));
        assertEquals("59.97", first.getString("amount"));
        assertEquals("2024-01-08 09:15:00", first.getString("sold_at"));
        // The quotes in the note of the sixth row come back HTML-escaped as &quot;.
        assertEquals("said &quot;urgent&quot;", rows.getJSONObject(5).getString("note"));
        // region_id is a foreign key of the script's database, so the dictionary made it a reference
        JSONArray columns = json.getJSONArray("tableColumns");
        assertEquals("reference", columns.getJSONObject(1).getString("type"), columns.toString());
    }

    @Test
    void chartCountsTheRowsWithAGroupedQueryOfTheScript() throws Exception {
        EmbeddedServer.Client admin = fServer.client();
        admin.loginAsSystemAdmin();

        JSONObject created = new JSONObject(admin.post("/view", "s_ajax", "yes", "s_action", "create_new_view",
            "dataSourceId", fDataSource, "tableName", "sale", "viewName", "php_sale_chart", "viewType", "chart",
            "chartType", "category").body);
        assertTrue(created.getBoolean("success"), created.toString());

        EmbeddedServer.Response data = admin.get("/chart/php_sale_chart?s_ajax=yes&s_action=get_data");
        assertEquals(200, data.status, data.body);
        JSONArray rows = new JSONObject(data.body).getJSONArray("tableData");
        // The chart answers a single row, whose ds_col0 holds the count "7" as a string, the same
        // total as the list view's rowCount.
        assertEquals(1, rows.length(), data.body);
        assertEquals("7", rows.getJSONObject(0).getString("ds_col0"));
    }
}
