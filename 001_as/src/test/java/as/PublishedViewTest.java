package as;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
        String list = browser.post("/view", "s_ajax", "yes", "s_action", "create", "name", "views_publish_sales", "label", "Sales",
            "tableDsId", browser.uploadTable("views_publish_sales", "Region,Amount\nEast,10\nWest,20\n")).succeeded().getString("viewId");
        // an evaluation may publish only for logged-in users: this one's subscription allows it
        assertEquals(1, server.update("UPDATE rs_subscription SET can_publish_without_login = 'true' "
            + "WHERE `user` = (SELECT ds_id FROM ds_user WHERE email = ?)", email));

        JSONObject published = browser.post("/view/" + list, "s_ajax", "yes", "s_action", "publish", "name", "views_published_sales",
            "label", "Published sales", "type", "live", "require_login", "false").succeeded();

        String path = new URL(published.getString("url")).getPath();
        assertTrue(path.startsWith("/pub/view/"), path);
        JSONArray rows = server.client().getData(path).getJSONArray("tableData");
        assertEquals(Arrays.asList("East", "West"), column(rows, "Region"));
        assertEquals(Arrays.asList("10", "20"), column(rows, "Amount"));
    }

    private static List<String> column(JSONArray rows, String field) {
        List<String> values = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            values.add(rows.getJSONObject(i).getString(field));
        }
        return values;
    }
}
