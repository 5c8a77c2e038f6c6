/*
 * Runs two list-view scenarios against a data source of rdbms data_direct_cloud, each with its own
 * DDCloudStub service on a local port. Each test creates the tables directly through the cloud
 * JDBC URL. It then registers a data source and stub tables in the web app's database, creates a
 * list view as system administrator, and checks either the rows the view returns or the fields
 * recorded for the table. The service is stopped in finally so a failing assertion does not leave
 * it running.
 */
package ds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import ddcloud.DDCloudStub;

/**
 * A list view over a data source of rdbms data_direct_cloud: the web app connects through the
 * cloud SQL driver (com.ellefen.jdbc.ddcloud.DDCloudDriver) to the stand-in service, reads the
 * table's columns from it on first use of its dictionary stub, and gets the view's rows from the
 * stand-in's database.
 */
class DDCloudDataSourceTest {
    /**
     * The name goes both into the URL's databaseName and into the data source's catalog column.
     */
    private static final String DB = "astest_cloud";

    @Test
    void listViewAnswersTheRowsOfTheServicesDatabase() throws Exception {
        EmbeddedServer server = EmbeddedServer.get();
        // Created per test and stopped in finally; the URL below takes its port from getPort().
        DDCloudStub service = new DDCloudStub(0, "jdbc:hsqldb:mem:{db}", 1048576, 32768);
        try {
            // the URL as ds.JDBCUtil builds it, with ds.data_direct_cloud_host = 127.0.0.1:<port>;useSSL=false
            String url = "jdbc:datadirect:ddcloud://127.0.0.1:" + service.getPort() + ";useSSL=false;databaseName=" + DB;
            // This connection goes straight to the service, not through the web app, to create and
            // fill the table before the web app first reads it.
            try (Connection c = DriverManager.getConnection(url, "sa", ""); Statement s = c.createStatement()) {
                // density is a generated column, so the INSERT below lists only the other four
                // columns and the database computes it.
                s.executeUpdate("CREATE TABLE city (id INT PRIMARY KEY, name VARCHAR(40), population INT, area INT,"
                    + " density DECIMAL(10,1) GENERATED ALWAYS AS (population / area))");
                s.executeUpdate("INSERT INTO city (id, name, population, area) VALUES (1, 'Avila', 57000, 231),"
                    + " (2, 'Burgos', 174000, 107), (3, 'Cuenca', 54000, 911)");
            }
            String dataSource = StringUtil.genUUID();
            String sql = "INSERT INTO ds_data_source (ds_id, ds_created, ds_updated, name, label, type, rdbms, driver, url,"
                + " user, catalog, max_active) VALUES (?, NOW(), NOW(), ?, ?, 'jdbc', 'data_direct_cloud', ?, ?, 'sa', ?, 2)";
            server.update(sql, dataSource, "cloud_cities", "Cloud cities", "com.ellefen.jdbc.ddcloud.DDCloudDriver", url, DB);
            // The table is registered as CITY because HSQLDB folds the unquoted name city to upper
            // case; stub 'true' leaves its columns to be read from the service on first use.
            server.update("INSERT INTO ds_table (ds_id, ds_created, ds_updated, name, label, data_source, stub)"
                + " VALUES (?, NOW(), NOW(), ?, ?, ?, 'true')", StringUtil.genUUID(), "CITY", "City", dataSource);

            EmbeddedServer.Client admin = server.client();
            admin.loginAsSystemAdmin();
            JSONObject created = new JSONObject(admin.post("/view", "s_ajax", "yes", "s_action", "create_new_view",
                "dataSourceId", dataSource, "tableName", "CITY", "viewName", "cloud_city_list", "viewType", "list").body);
            assertTrue(created.getBoolean("success"), created.toString());

            EmbeddedServer.Response data = admin.get("/list/cloud_city_list?s_ajax=yes&s_action=get_data");
            assertEquals(200, data.status, data.body);
            JSONObject json = new JSONObject(data.body);
            // rowCount 3 matches the three inserted cities.
            assertEquals(3, json.getInt("rowCount"), data.body);
            JSONArray rows = json.getJSONArray("tableData");
            // the dictionary holds the columns the service reported, the rows hold its values
            assertEquals("decimal", json.getJSONArray("tableColumns").getJSONObject(4).getString("type"), data.body);
            // Row 1 is Burgos, the second city inserted; column keys are upper case like the table
            // name.
            JSONObject burgos = rows.getJSONObject(1);
            assertEquals("Burgos", burgos.getString("NAME"));
            assertEquals("174000", burgos.getString("POPULATION"));
            // density is computed by the service's database (integer division of population by area)
            assertEquals("1626.0", burgos.getString("DENSITY_unformatted"));
        } finally {
            service.stop();
        }
    }

    @Test
    void onlySingleColumnForeignKeysBecomeReferences() throws Exception {
        EmbeddedServer server = EmbeddedServer.get();
        DDCloudStub service = new DDCloudStub(0, "jdbc:hsqldb:mem:{db}", 1048576, 32768);
        try {
            // A second database name keeps these tables apart from the city test's.
            String db = "astest_cloud_keys";
            String url = "jdbc:datadirect:ddcloud://127.0.0.1:" + service.getPort() + ";useSSL=false;databaseName=" + db;
            try (Connection c = DriverManager.getConnection(url, "sa", ""); Statement s = c.createStatement()) {
                s.executeUpdate("CREATE TABLE holder (id INT PRIMARY KEY, name VARCHAR(40))");
                // plot has a two-column primary key and a two-column unique key, the targets of
                // lot's two composite foreign keys.
                s.executeUpdate("CREATE TABLE plot (a INT, b INT, c INT, d INT, PRIMARY KEY (a, b), UNIQUE (c, d))");
                // two keys of two columns each to the same table, and one key of one column
                s.executeUpdate("CREATE TABLE lot (id INT PRIMARY KEY, holder_id INT REFERENCES holder (id),"
                    + " a INT, b INT, c INT, d INT, FOREIGN KEY (a, b) REFERENCES plot (a, b), FOREIGN KEY (c, d) REFERENCES plot (c, d))");
            }
            String dataSource = StringUtil.genUUID();
            server.update("INSERT INTO ds_data_source (ds_id, ds_created, ds_updated, name, label, type, rdbms, driver, url,"
                + " user, catalog, max_active) VALUES (?, NOW(), NOW(), ?, ?, 'jdbc', 'data_direct_cloud', ?, ?, 'sa', ?, 2)",
                dataSource, "cloud_lots", "Cloud lots", "com.ellefen.jdbc.ddcloud.DDCloudDriver", url, db);
            // All three tables are registered as stubs, so holder and plot exist in the dictionary
            // alongside LOT.
            for (String table : new String[] {"HOLDER", "PLOT", "LOT"}) {
                server.update("INSERT INTO ds_table (ds_id, ds_created, ds_updated, name, label, data_source, stub)"
                    + " VALUES (?, NOW(), NOW(), ?, ?, ?, 'true')", StringUtil.genUUID(), table, table, dataSource);
            }

            EmbeddedServer.Client admin = server.client();
            admin.loginAsSystemAdmin();
            JSONObject created = new JSONObject(admin.post("/view", "s_ajax", "yes", "s_action", "create_new_view",
                "dataSourceId", dataSource, "tableName", "LOT", "viewName", "cloud_lot_list", "viewType", "list").body);
            assertTrue(created.getBoolean("success"), created.toString());

            // The expected map holds exactly six fields, so a missing or an extra field on LOT
            // also fails the comparison.
            Map<String, String> expected = new TreeMap<>();
            expected.put("ID", "int");
            // holder_id is the sole column of a one-column foreign key, the only field expected to
            // become a reference.
            expected.put("HOLDER_ID", "reference");
            // A through D each belong to a two-column foreign key to plot and are expected to stay
            // plain int fields.
            for (String column : new String[] {"A", "B", "C", "D"}) {
                expected.put(column, "int");
            }
            assertEquals(expected, server.query("SELECT f.name, f.type FROM ds_field f JOIN ds_table t ON f.`table` = t.ds_id"
                + " WHERE t.data_source = ? AND t.name = 'LOT'", dataSource));
        } finally {
            service.stop();
        }
    }
}
