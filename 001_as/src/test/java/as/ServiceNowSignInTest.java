/*
 * Sets up one tenant with a ServiceNow data source that uses browser sign-in, then tests sign-in,
 * the imported tables, the demo views and content-block publishing against a local instance. A
 * @BeforeAll step starts the instance and registers the tenant's owner. While impersonating that
 * owner, it inserts the data source descriptor and creates its external tables. The static fields
 * it fills are shared by every test, and @AfterAll stops the instance. Each test starts with
 * signIn, which follows the redirect to the instance's authorisation page, submits credentials
 * there and follows the callback back into the application.
 */
package as;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ds.DataServer;
import ds.DataSourceDescriptor;
import ds.Dictionary;
import ds.EmbeddedServer;
import ds.Query;
import ds.WebServiceStandIns;
import servicenow.ServiceNowStub;

import java.io.InputStream;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A tenant's ServiceNow data source with browser sign-in on (auth=true), against the stand-in
 * instance of stubs/servicenow: its users sign in at the instance, and views over its tables show
 * what the instance computed. The data source is made and its tables imported the way /testsnc
 * does it, as the tenant's owner.
 */
class ServiceNowSignInTest {

    /**
     * Shared by all tests and set only in createTheTenantsDataSource, so every test depends on
     * that setup having completed.
     */
    private static EmbeddedServer fServer;
    private static ServiceNowStub fInstance;
    private static String fTenant;
    /**
     * Id of the inserted descriptor, used in sign-in URLs, view creation and table-descriptor
     * lookups.
     */
    private static String fDataSource;

    @BeforeAll
    static void createTheTenantsDataSource() throws Exception {
        fServer = EmbeddedServer.get();
        fInstance = new ServiceNowStub(0);
        fInstance.start();
        fServer.register("owner@snc-customer.test", "Noor", "Owner", "SNC Customer");
        Map<String, String> owner = fServer.row("SELECT ds_id, ds_tenant FROM ds_user WHERE email = ?",
            "owner@snc-customer.test");
        fTenant = owner.get("ds_tenant");

        // The descriptor insert and the table creation run as the owner. The finally clears the
        // impersonation even when insertDB or createExternalTables throws, so no later code on
        // this thread runs impersonated.
        DataServer.setLightImpersonate(owner.get("ds_id"));
        try {
            DataSourceDescriptor dsd = new DataSourceDescriptor();
            dsd.setName("servicenow");
            dsd.setLabel("ServiceNow");
            dsd.setType("servicenow");
            dsd.setRdbms("servicenow");
            // The connection URL and the redirect URL both point at the instance, which is why
            // signIn expects the redirect to land on the instance's own URL.
            dsd.setUrl(fInstance.getUrl());
            dsd.setRedirectUrl(fInstance.getUrl());
            dsd.setUser("bi.integration");
            dsd.setPassword("integration-pw");
            dsd.setMaxActive(2);
            dsd.setAuth("true");
            dsd.setCreateDemoViews("true");
            dsd.insertDB();
            fDataSource = dsd.getId();
            // Builds a descriptor from the stored id and creates the instance's external tables
            // from it. The listing test later expects exactly the table names in the instance's
            // store.xml.
            new Dictionary().createExternalTables(new DataSourceDescriptor(fDataSource));
        } finally {
            DataServer.setLightImpersonate(null);
        }
    }

    @AfterAll
    static void stopTheInstance() {
        fInstance.stop();
    }

    /** A browser signed in as the instance's user through /servicenow/<data source>. */
    private static EmbeddedServer.Client signIn(String userName, String password) throws Exception {
        EmbeddedServer.Client browser = fServer.client();
        // The data source's sign-in URL answers with a redirect. Only its location is used, and it
        // must be the instance's ealyt_auth.do page with a query string.
        String authPage = browser.get("/servicenow/" + fDataSource).location;
        assertTrue(authPage.startsWith(fInstance.getUrl() + "/ealyt_auth.do?"), authPage);
        // Submits the user name, the password and the allow action on the authorisation page, as a
        // person would, and returns the redirect target the instance sends back. That target must
        // be the application's /datasourceauth/now/ callback.
        String callback = WebServiceStandIns.signIn(authPage, "user_name", userName, "user_password", password, "action", "allow");
        assertTrue(callback.startsWith("/datasourceauth/now/"), callback);
        // Following the callback with the same client finishes the sign-in. A redirect to "/"
        // marks success, and on failure the body is shown to explain why.
        EmbeddedServer.Response back = browser.get(callback);
        assertEquals("/", back.location, back.body);
        return browser;
    }

    @Test
    void signInLogsTheUserInWithTheRolesTheInstanceReturned() throws Exception {
        EmbeddedServer.Client browser = signIn("dana.kim", "dana-pw");
        // The home page answers 200 only if the client is now logged in.
        assertEquals(200, browser.get("/home").status);
        Map<String, String> user = fServer.row("SELECT ds_id, ds_tenant FROM ds_user WHERE user_id = ?",
            "dana.kim@example.com");
        assertEquals(fTenant, user.get("ds_tenant"));
        // of itil, ealyt_explorer, x_9214_ea.ealyt_scheduler and ealyt_tenant_admin
        assertEquals("explorer,scheduler", fServer.row(
            "SELECT GROUP_CONCAT(role ORDER BY role) AS roles FROM ds_user_has_role WHERE user = ?", user.get("ds_id")).get("roles"));
        // her sys_id, which queries may impersonate
        assertEquals("c241330b01a9e71fde8a774bcf36d58b", fServer.row(
            "SELECT value FROM ds_user_attribute WHERE user = ? AND name = 'service_now_user_sys_id'", user.get("ds_id")).get("value"));
    }

    @Test
    void tablesListViewAndDemoViewsShowWhatTheInstanceComputed() throws Exception {
        EmbeddedServer.Client browser = signIn("dana.kim", "dana-pw");
        TreeSet<String> tables = new TreeSet<>();
        // Lists the data source's tables as the signed-in user sees them. Collecting into a
        // TreeSet makes the comparison ignore order.
        JSONArray listed = browser.getData("/list/as_tables?data_source=" + fDataSource).getJSONArray("tableData");
        for (int i = 0; i < listed.length(); i++) {
            tables.add(listed.getJSONObject(i).getString("name"));
        }
        assertEquals(instanceTables(), tables);

        // A list view over the imported incident table, created by the signed-in user.
        String view = browser.post("/view", "s_action", "create_new_view", "dataSourceId", fDataSource,
            "tableName", "incident", "viewName", "dana_incidents", "viewType", "list").succeeded().getString("viewId");
        JSONArray incidents = browser.getData("/list/" + view).getJSONArray("tableData");
        TreeSet<String> numbers = new TreeSet<>();
        for (int i = 0; i < incidents.length(); i++) {
            // The raw incident numbers go into a sorted set: ten distinct numbers are expected,
            // the lowest INC0001001.
            numbers.add(incidents.getJSONObject(i).getString("number_unformatted"));
        }
        assertEquals(10, numbers.size());
        assertEquals("INC0001001", numbers.first());

        // the ServiceNow demo views, as a new user of the tenant gets them (UserProcessor)
        String user = fServer.row("SELECT ds_id FROM ds_user WHERE user_id = ?", "dana.kim@example.com").get("ds_id");
        // Impersonating the user makes the demo views be created for that user, which the as_view
        // query below filters on. The finally clears the impersonation even if creation fails.
        DataServer.setLightImpersonate(user);
        try {
            ApplicationServer.createServiceNowDemoViews(Query.querySingleRow("ds_user", user));
        } finally {
            DataServer.setLightImpersonate(null);
        }
        // Maps each view name to "type/id", which doubles as the view's data path. Because names
        // are keys, the thirteen counted are distinct names.
        Map<String, String> copies = fServer.query("SELECT name, CONCAT(type, '/', ds_id) FROM as_view WHERE user = ? AND tags = 'ServiceNow Demo'", user);
        assertEquals(13, copies.size());
        // Each copy must return at least one data row, so each demo view computes over the
        // instance's data.
        for (String copy : copies.values()) {
            assertTrue(browser.getData("/" + copy).getJSONArray("tableData").length() > 0, copy);
        }
        JSONObject pivot = browser.getData("/" + copies.get("incident_category_breakdown_by_caller_department"));
        Map<String, String> categories = new TreeMap<>();
        JSONArray columns = pivot.getJSONArray("tableColumns");
        // Keeps only the category columns of the column area, skipping the grand-total column.
        // Each label maps to the field that holds its count, sorted by label.
        for (int i = 0; i < columns.length(); i++) {
            JSONObject column = columns.getJSONObject(i);
            if (column.getString("area").equals("column") && !column.has("grand_total_column")) {
                categories.put(column.getString("label"), column.getString("field"));
            }
        }
        Map<String, String> counts = new TreeMap<>();
        JSONArray rows = pivot.getJSONArray("tableData");
        // Each row becomes "label:count" per category in label order, then its grand total ds_gt0,
        // keyed by the row heading ds_col0. optString gives an empty count where a department has
        // no incident in a category, as with Hardware for Finance. Across the Grand Total row,
        // 2+3+2+3 = 10 matches the ten incidents listed before.
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            StringBuilder cells = new StringBuilder();
            categories.forEach((label, field) -> cells.append(label).append(':').append(row.optString(field)).append(' '));
            counts.put(row.getString("ds_col0"), cells.append(row.getString("ds_gt0")).toString());
        }
        // incidents by caller department (rows) and category (columns), each with its total
        assertEquals("{Finance=Hardware: Inquiry / Help:1 Network:1 Software:1 3, "
            + "Grand Total=Hardware:2 Inquiry / Help:3 Network:2 Software:3 10, "
            + "IT=Hardware:2 Inquiry / Help: Network:1 Software:1 4, "
            + "Sales=Hardware: Inquiry / Help:2 Network: Software:1 3}", counts.toString());
    }

    @Test
    void publishingAViewCreatesItsContentBlockAtTheInstance() throws Exception {
        EmbeddedServer.Client browser = signIn("dana.kim", "dana-pw");
        String view = browser.post("/view", "s_action", "create_new_view", "dataSourceId", fDataSource,
            "tableName", "incident", "viewName", "dana_block", "viewType", "list").succeeded().getString("viewId");
        // Publishes the view as a content block at the data source with the given name, width and
        // height.
        browser.post("/view", "s_action", "create_service_now_content_block", "view", view,
            "publish_content_block_data_source", fDataSource, "content_block_name", "Incidents of Dana",
            "content_block_width", "710", "content_block_height", "500").succeeded();

        // Reads the instance's content_block_iframe table through the data source's table
        // descriptor, filtered by the block's name. The finally closes the query even when an
        // assertion fails.
        Query blocks = new Query(DataServer.getTableDescriptor(fDataSource, "content_block_iframe"));
        try {
            blocks.addCondition("name", "Incidents of Dana");
            blocks.query();
            assertTrue(blocks.next());
            // The stored URL points at this server's port and the view's /pub path with the data
            // source, explore and iframe flags. Of the sizes, only the height of 500 is checked.
            assertEquals("http://127.0.0.1:" + fServer.getPort() + "/pub/view/" + view + "?s_data_source=" + fDataSource
                + "&s_explore=true&s_iframe=true", blocks.getValue("url"));
            assertEquals("500", blocks.getValue("frame_height"));
        } finally {
            blocks.close();
        }
    }

    /** The tables of the stand-in's store. */
    private static TreeSet<String> instanceTables() throws Exception {
        // Reads store.xml from the classpath beside ServiceNowStub and collects the name attribute
        // of each table element, sorted, as the expected table list.
        TreeSet<String> names = new TreeSet<>();
        try (InputStream in = ServiceNowStub.class.getResourceAsStream("store.xml")) {
            NodeList tables = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("table");
            for (int i = 0; i < tables.getLength(); i++) {
                names.add(((Element) tables.item(i)).getAttribute("name"));
            }
        }
        return names;
    }
}
