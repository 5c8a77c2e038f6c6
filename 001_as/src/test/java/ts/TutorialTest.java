package ts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.junit.jupiter.api.Test;

import ds.EmbeddedServer;

/**
 * The tutorial (ts.TutorialProcessor, with ts.enable_tutorial on when /database/init ran): /tutorial
 * logs a visitor in as a new guest of the tenant Demo, whose tutorial views (ts/resources/view_data.xml)
 * list the demo tables.
 */
class TutorialTest {

    @Test
    void tutorialLogsInAGuestOfTheDemoTenantWhoseTutorialViewListsTheDemoProducts() throws Exception {
        EmbeddedServer server = EmbeddedServer.get();
        EmbeddedServer.Client guest = server.client();

        EmbeddedServer.Response tutorial = guest.get("/tutorial");
        assertEquals(302, tutorial.status, tutorial.body);
        assertTrue(tutorial.location.endsWith("/"), tutorial.location);

        String view = server.row("SELECT v.ds_id FROM as_view v JOIN ds_tenant t ON v.ds_tenant = t.ds_id "
            + "WHERE t.name = 'Demo' AND v.name = 'tutorial_products'").get("ds_id");
        JSONArray rows = guest.getData("/list/" + view).getJSONArray("tableData");
        // the products of the demo data, by name
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            names.add(rows.getJSONObject(i).getString("name"));
        }
        try (BufferedReader csv = new BufferedReader(new InputStreamReader(getClass().getResourceAsStream("/as/resources/demo_data/product.csv"),
                StandardCharsets.UTF_8))) {
            assertEquals(csv.lines().skip(1).map(line -> line.split(",")[1]).sorted().collect(Collectors.toList()), names);
        }
        // the session's user: a new guest of the tenant Demo
        String user = guest.getData("/user?s_action=get_info").getJSONObject("userInfo").getString("ds_id");
        assertEquals("Demo", server.row("SELECT t.name FROM ds_user u JOIN ds_tenant t ON u.ds_tenant = t.ds_id "
            + "WHERE u.ds_id = ? AND u.user_id LIKE 'guest\\_%'", user).get("name"));
    }
}
