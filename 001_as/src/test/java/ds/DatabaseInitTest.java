/*
 * Checks that, after database initialisation, an anonymous AJAX request for the as_my_views list
 * gets 403, while after the system administrator logs in it gets 200 with success and columns.
 */
package ds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class DatabaseInitTest {

    @Test
    void systemAdminOpensMyViewsAfterDatabaseInit() throws Exception {
        // get() has answered GET /database/init with "success" on fresh catalogs
        EmbeddedServer server = EmbeddedServer.get();
        EmbeddedServer.Client browser = server.client();
        String myViews = "/list/as_my_views?s_ajax=yes&s_action=get_data";

        // anonymous AJAX calls are refused
        assertEquals(403, browser.get(myViews).status);

        EmbeddedServer.Response login = browser.loginAsSystemAdmin();
        // Login answers with a redirect whose location ends in "/".
        assertEquals(302, login.status, login.body);
        assertTrue(login.location.endsWith("/"), login.location);

        EmbeddedServer.Response list = browser.get(myViews);
        assertEquals(200, list.status);
        JSONObject json = new JSONObject(list.body);
        assertTrue(json.getBoolean("success"), list.body);
        assertTrue(json.getJSONArray("tableColumns").length() > 0, list.body);
        // has only checks that the key exists, so an empty list of rows still passes.
        assertTrue(json.has("tableData"), list.body);
    }
}
