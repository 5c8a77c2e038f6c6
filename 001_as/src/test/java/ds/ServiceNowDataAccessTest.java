/*
 * Runs the web app's ServiceNow data access inside the test JVM against a ServiceNowStub. Before
 * any test it saves a servicenow data source for bi.integration and imports the instance's tables
 * into the dictionary. The tests then read the imported dictionary, run a grouped query on
 * incident, publish a content block and check the refusal for a user without content_admin.
 * fInstance and fDataSource are static and shared, so createDataSource needs the instance already
 * started, and stopping it waits until every test is done.
 */
package ds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import as.ContentBlockPublishingOptions;
import as.ViewProcessor;
import servicenow.ServiceNowStub;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The web app's ServiceNow data access against the stand-in instance of stubs/servicenow. The
 * data source is made and its tables imported the way the dev page /testsnc does it, in this JVM,
 * so the web app's classes must be the tests' ones (EmbeddedServer's context delegates to them).
 */
class ServiceNowDataAccessTest {

    private static ServiceNowStub fInstance;
    private static DataSourceDescriptor fDataSource;

    @BeforeAll
    static void importTheInstanceTables() throws Exception {
        // Called only for its side effect, before any descriptor is saved with insertDB.
        EmbeddedServer.get();
        // Port 0 lets the instance take a free port; createDataSource reads the real address back
        // through getUrl().
        fInstance = new ServiceNowStub(0);
        fInstance.start();
        // bi.integration has the soap_script and content_admin roles on the stand-in
        fDataSource = createDataSource("ServiceNow stand-in", "bi.integration", "integration-pw");
        // Imports the instance's tables into the dictionary, which is why getTableDescriptor can
        // find cmdb_ci, incident and content_block_iframe by name.
        new Dictionary().createExternalTables(fDataSource);
    }

    @AfterAll
    static void stopTheInstance() {
        fInstance.stop();
    }

    /**
     * Both type and rdbms are set to servicenow. The descriptor is reloaded by its id after
     * insertDB, so callers get what was saved, not the object that was built here.
     */
    private static DataSourceDescriptor createDataSource(String name, String user, String password) throws Exception {
        DataSourceDescriptor dsd = new DataSourceDescriptor();
        dsd.setName(name);
        dsd.setLabel(name);
        dsd.setType("servicenow");
        dsd.setRdbms("servicenow");
        dsd.setUrl(fInstance.getUrl());
        dsd.setUser(user);
        dsd.setPassword(password);
        dsd.setMaxActive(2);
        dsd.setDescription("ServiceNow stand-in of stubs/servicenow");
        dsd.insertDB();
        return new DataSourceDescriptor(dsd.getId());
    }

    @Test
    void importMakesTheExtendingTableAReferenceOfItsBase() throws Exception {
        TableDescriptor ci = DataServer.getTableDescriptor(fDataSource.getId(), "cmdb_ci");
        // The base table cmdb_ci gets a field named after the extending table cmdb_ci_service,
        // prefixed ref_.
        FieldDescriptor services = ci.getField("ref_cmdb_ci_service");
        assertNotNull(services);
        assertEquals("reference", services.getType());
        assertEquals("cmdb_ci_service", services.getTarget());
    }

    @Test
    void pivotCountsClosedIncidentsByPriority() throws Exception {
        // The steps run in order: grouping, aggregate, condition and sort are added before
        // query(), rows are read with next(), and close() in finally releases the query even when
        // an assertion fails.
        Query query = new Query(DataServer.getTableDescriptor(fDataSource.getId(), "incident"));
        try {
            query.addGroupBy("priority", null, "priority");
            // Counts the rows of each priority group and answers the count under the alias number,
            // which getValue reads below.
            query.addGroupExpression("number", "count rows", "number");
            query.addCondition("active", "false");
            query.addOrderBy("priority", "ascending");
            query.query();
            StringBuilder counts = new StringBuilder();
            while (query.next()) {
                counts.append(query.getValue("priority")).append('=').append(query.getValue("number")).append(' ');
            }
            // The loop puts a space after each pair, so the expected string ends with one.
            // Ascending order gives priorities 1 to 5, with two closed incidents at priority 1.
            assertEquals("1=2 2=1 3=1 4=1 5=1 ", counts.toString());
        } finally {
            query.close();
        }
    }

    @Test
    void publishingAViewCreatesTheContentBlock() throws Exception {
        ContentBlockPublishingOptions options = ContentBlockPublishingOptions.fromJSONString(
            "{\"content_block_name\":\"Closed incidents\",\"content_block_width\":\"710\",\"content_block_height\":\"500\"}");
        ViewProcessor.publishContentBlockToDataSource(options, "http://127.0.0.1/pub/view/0123", fDataSource);

        Query blocks = new Query(DataServer.getTableDescriptor(fDataSource.getId(), "content_block_iframe"));
        try {
            blocks.addCondition("name", "Closed incidents");
            blocks.query();
            assertTrue(blocks.next());
            // The stored URL is the published one with s_explore=true&s_iframe=true appended.
            assertEquals("http://127.0.0.1/pub/view/0123?s_explore=true&s_iframe=true", blocks.getValue("url"));
        } finally {
            blocks.close();
        }
    }

    @Test
    void publisherWithoutContentAdminRoleIsToldWhichRoleIsMissing() throws Exception {
        // A second data source on the same instance, whose user lacks the content_admin role.
        DataSourceDescriptor reader = createDataSource("ServiceNow stand-in (reader)", "report.reader", "reader-pw");
        ContentBlockPublishingOptions options = ContentBlockPublishingOptions.fromJSONString(
            "{\"content_block_name\":\"Open incidents\",\"content_block_width\":\"0\",\"content_block_height\":\"400\"}");

        // Publishing must fail with a QueryException whose message names both the user and the
        // missing role.
        QueryException e = assertThrows(QueryException.class,
            () -> ViewProcessor.publishContentBlockToDataSource(options, "http://127.0.0.1/pub/view/4567", reader));
        assertEquals("The ServiceNow user \"report.reader\" lacks the \"content_admin\" role for publishing a content block. "
            + "Please have the ServiceNow administrator add this role to this user.", e.getMessage());
    }
}
