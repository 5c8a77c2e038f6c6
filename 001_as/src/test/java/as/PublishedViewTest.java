package as;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import ds.EmbeddedServer;

/**
 * A list view published without login (as.ViewProcessor publish) and its data read at /pub/view
 * by a browser that is not logged in (as.PubProcessor).
 */
class PublishedViewTest {

    @Test
    void publishedViewAnswersItsRowsToABrowserThatIsNotLoggedIn() throws Exception {
        String email = "publish@views.test";
        EmbeddedServer server = EmbeddedServer.get();
        EmbeddedServer.Client browser = server.registerAndLogIn(email, "Ada", "Views");
        String list = browser.listView("views_publish_sales", "Region,Amount\nEast,10\nWest,20\n");
        // an evaluation may publish only for logged-in users: the system administrator allows this one's subscription more
        EmbeddedServer.Client admin = server.client();
        admin.loginAsSystemAdmin();
        admin.post("/quote", "s_ajax", "yes", "s_action", "toggle_publish_without_login", "ds_id", server.row("SELECT s.ds_id FROM "
            + "rs_subscription s JOIN ds_user u ON s.`user` = u.ds_id WHERE u.email = ?", email).get("ds_id")).succeeded();

        JSONObject published = browser.post("/view/" + list, "s_ajax", "yes", "s_action", "publish", "name", "views_published_sales",
            "label", "Published sales", "type", "live", "require_login", "false").succeeded();

        String path = new URL(published.getString("url")).getPath();
        assertTrue(path.startsWith("/pub/view/"), path);
        JSONArray rows = server.client().getData(path).getJSONArray("tableData");
        assertEquals(Arrays.asList("East", "West"), EmbeddedServer.column(rows, "Region"));
        assertEquals(Arrays.asList("10", "20"), EmbeddedServer.column(rows, "Amount"));
    }
}
