/*
 * Sets up, once for the class, a uniquely named MySQL catalog with sale and refund tables, a
 * tenant admin session, a data source owned by the tenant's service account with two stub tables,
 * and an agent thread fed the downloaded settings. Each test then creates a list view through the
 * admin client. It checks either the dictionary filled from the agent, the rows fetched through
 * it, or the SQL error it passes back. The setup order matters: the service account must exist
 * before the data source names it, and the data source must exist before the second settings
 * download that the agent reads.
 */
package da;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ds.AES;
import ds.EmbeddedServer;
import ds.StringUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * da.Agent, polling from this JVM as the service account of /user?s_action=get_agent_config, serves an
 * agent data source over a customer catalog of the local MariaDB. The web app reaches those tables
 * only through its agent data access (ds.AgentSQLDataAccess, ds.cs.WorkManager). No page of the web
 * app outside dev mode makes data sources, so the test writes the ds_data_source row and its stub
 * tables, whose fields the web app then asks the agent for.
 */
class AgentTest {
    /**
     * The base-36 millisecond suffix gives each run its own catalog name, so CREATE DATABASE does
     * not fail on a catalog that an earlier run left behind.
     */
    private static final String CUSTOMER_CATALOG = "agenttest_" + Long.toString(System.currentTimeMillis(), 36);
    private static EmbeddedServer fServer;
    private static EmbeddedServer.Client fAdmin;
    private static String fDataSourceId;

    @BeforeAll
    static void startTheAgentOnItsDataSource() throws Exception {
        fServer = EmbeddedServer.get();
        // An empty catalog connects without a default database, which is needed because the
        // customer catalog does not exist yet.
        sql("", "CREATE DATABASE " + CUSTOMER_CATALOG);
        sql(CUSTOMER_CATALOG, "CREATE TABLE sale (id INT PRIMARY KEY, sold_on DATE, amount DECIMAL(10,2))",
            "CREATE TABLE refund (id INT PRIMARY KEY, amount DECIMAL(10,2))",
            "INSERT INTO sale VALUES (1, '2024-01-05', 100.50), (2, '2024-02-10', 200.00), (3, '2024-02-11', 50.25)",
            "INSERT INTO refund VALUES (1, 10.00)");

        // a tenant admin, impersonated by the system administrator; the first download of the
        // agent's settings makes the tenant's service account
        String email = "admin@agent.test";
        fServer.register(email, "Ada", "Agent", "Agent Test");
        String userDsId = fServer.row("SELECT ds_id FROM ds_user WHERE email = ?", email).get("ds_id");
        fAdmin = fServer.client();
        fAdmin.loginAsSystemAdmin();
        // From here the admin client acts as the new user, so the settings downloads below belong
        // to that user's tenant.
        fAdmin.get("/user?s_ajax=yes&s_action=impersonate&userDsId=" + userDsId);
        // The body is discarded; the call is made for creating the service account, which the next
        // queries look up.
        fAdmin.get("/user?s_action=get_agent_config");
        String tenant = fServer.row("SELECT ds_tenant FROM ds_user WHERE ds_id = ?", userDsId).get("ds_tenant");
        Map<String, String> agent = fServer.row("SELECT ds_id FROM ds_user WHERE service = 'true' AND ds_tenant = ?", tenant);
        // A null row means the first download made no service account for the tenant.
        assertNotNull(agent);
        String agentId = agent.get("ds_id");

        fDataSourceId = StringUtil.genUUID();
        // The agent column ties the data source to the service account found above, url names no
        // database while catalog names the customer one, and key gets a fresh 128-bit AES key.
        fServer.update("INSERT INTO ds_data_source (ds_id, ds_created, ds_updated, ds_tenant, name, label, type, rdbms,"
            + " driver, url, user, catalog, max_active, agent, `key`) VALUES (?, NOW(), NOW(), ?, 'agent_customer',"
            + " 'Agent Customer', 'jdbc', 'mysql', 'com.mysql.jdbc.Driver', 'jdbc:mysql://127.0.0.1:3306/?useSSL=false',"
            + " 'root', ?, 2, ?, ?)", fDataSourceId, tenant, CUSTOMER_CATALOG, agentId, new AES().genKey(128));
        // Both tables start as stubs with no ds_field rows, so their fields have to come from the
        // agent when a view is first created over them.
        for (String table : new String[] {"sale", "refund"}) {
            fServer.update("INSERT INTO ds_table (ds_id, ds_created, ds_updated, ds_tenant, name, label, data_source, stub)"
                + " VALUES (?, NOW(), NOW(), ?, ?, ?, ?, 'true')", StringUtil.genUUID(), tenant, table, table, fDataSourceId);
        }

        // the settings again, now with the data source's connection, as the agent reads them
        EmbeddedServer.Response config = fAdmin.get("/user?s_action=get_agent_config");
        // The data source id followed by .url= shows the settings now carry this data source's
        // connection; without it the agent would have nothing to serve.
        assertTrue(config.body.contains(fDataSourceId + ".url="), config.body);
        // The agent is given a file path, so the settings body is written to a temp file that is
        // removed when the JVM exits.
        File properties = File.createTempFile("agent", ".properties");
        properties.deleteOnExit();
        Files.write(properties.toPath(), config.body.getBytes(StandardCharsets.UTF_8));
        // Agent.run gets its own daemon thread so it neither blocks the setup nor keeps the JVM
        // alive; nothing stops it explicitly.
        Thread poller = new Thread(new Agent(properties.getPath())::run, "agent");
        poller.setDaemon(true);
        poller.start();
    }

    @AfterAll
    static void dropTheCustomerCatalog() throws Exception {
        sql("", "DROP DATABASE IF EXISTS " + CUSTOMER_CATALOG);
    }

    @Test
    void aStubTableGetsItsFieldsFromTheAgentsMetadata() throws Exception {
        createListView("sale", "agent_sale_fields");

        // stub turning from true to false shows that creating the view replaced the stub with the
        // agent's metadata.
        assertEquals("false", fServer.row("SELECT stub FROM ds_table WHERE data_source = ? AND name = 'sale'", fDataSourceId).get("stub"));
        assertEquals("decimal", fServer.row(FIELD_TYPE, fDataSourceId, "sale", "amount").get("type"));
        // sold_on was created as DATE, yet the dictionary is expected to record it as datetime.
        assertEquals("datetime", fServer.row(FIELD_TYPE, fDataSourceId, "sale", "sold_on").get("type"));
    }

    @Test
    void aFilteredListViewGetsItsRowsFromTheCustomerDatabase() throws Exception {
        createListView("sale", "agent_sales");
        // the filter's value goes to the agent as a bind variable
        fAdmin.post("/view/agent_sales?s_ajax=yes&s_action=set_filter", "filter",
            "{\"type\":\"predicate\",\"field\":\"amount\",\"operator\":\">\",\"values\":[\"60\"]}");

        JSONObject data = new JSONObject(fAdmin.get("/list/agent_sales?s_ajax=yes&s_action=get_data").body);

        assertTrue(data.getBoolean("success"), data.toString());
        JSONArray rows = data.getJSONArray("tableData");
        // Of the sale amounts 100.50, 200.00 and 50.25 only the first two exceed 60, so two rows
        // are expected, in id order.
        assertEquals(2, rows.length(), rows.toString());
        assertEquals("100.50", rows.getJSONObject(0).getString("amount"));
        assertEquals("200.00", rows.getJSONObject(1).getString("amount"));
    }

    @Test
    void theAgentsSqlErrorReachesTheUser() throws Exception {
        // The view is created before the rename, so its fields are read while the column is still
        // called amount.
        createListView("refund", "agent_refunds");
        // the dictionary still names the column amount
        sql(CUSTOMER_CATALOG, "ALTER TABLE refund CHANGE amount refunded DECIMAL(10,2)");

        // Only this test uses refund, so renaming its column leaves the views over sale untouched.
        JSONObject data = new JSONObject(fAdmin.get("/list/agent_refunds?s_ajax=yes&s_action=get_data").body);

        assertFalse(data.getBoolean("success"), data.toString());
        String message = data.getString("message");
        // The query aliases the table as t0, and the text the agent passes back is expected inside
        // the JSON message.
        assertTrue(message.contains("Agent returned error message: Unknown column 't0.amount'"), message);
    }

    /**
     * ds_field links to its table through the `table` column, backquoted because table is a
     * reserved word; binds are data source id, table name, field name.
     */
    private static final String FIELD_TYPE = "SELECT f.type FROM ds_field f JOIN ds_table t ON f.`table` = t.ds_id"
        + " WHERE t.data_source = ? AND t.name = ? AND f.name = ?";

    /**
     * Fails the calling test unless the answer to creating a list view over the given table of the
     * test's data source reports success.
     */
    private static void createListView(String table, String name) throws Exception {
        EmbeddedServer.Response view = fAdmin.post("/view", "s_ajax", "yes", "s_action", "create_new_view",
            "dataSourceId", fDataSourceId, "tableName", table, "viewName", name, "viewType", "list");
        assertTrue(new JSONObject(view.body).getBoolean("success"), view.body);
    }

    /**
     * Runs the statements in order on one statement of one connection, both closed afterwards; the
     * first failing statement throws and the rest are skipped.
     */
    private static void sql(String catalog, String... statements) throws Exception {
        try (Connection c = connect(catalog); Statement s = c.createStatement()) {
            for (String statement : statements) {
                s.executeUpdate(statement);
            }
        }
    }

    /**
     * Connects as root with an empty password; the catalog becomes the database part of the URL,
     * and "" leaves it out.
     */
    private static Connection connect(String catalog) throws Exception {
        return DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/" + catalog + "?useSSL=false", "root", "");
    }
}
