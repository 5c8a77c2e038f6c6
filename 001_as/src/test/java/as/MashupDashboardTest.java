/*
 * Checks views built from other views, and a dashboard. Each test registers its own user, makes
 * list views over freshly uploaded tables, builds the combined view or dashboard by posting to
 * /view or /dashboard, and reads rows with getData. The dashboard test ties three things together
 * by one name, "region": the list's view parameter alias, the slicer's parameter_name and the
 * query parameter the view is read with.
 */
package as;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import ds.EmbeddedServer;

/**
 * Views made of views and a dashboard, on tables the test uploads: a mashup of two list views and
 * a composite view of a list (as.ViewProcessor create_mashup_view, new_composite_view), and a
 * dashboard whose slicer value filters its view (as.DashboardProcessor).
 */
class MashupDashboardTest {

    @Test
    void mashupOfTwoListsAnswersTheRowsOfBoth() throws Exception {
        EmbeddedServer.Client browser = EmbeddedServer.get().registerAndLogIn("mashup@views.test", "Ada", "Views");
        String east = browser.listView("views_mashup_east", "Region,Amount\nEast,10\nEast,5\n");
        String west = browser.listView("views_mashup_west", "Region,Amount\nWest,20\n");

        // viewList is the two list ids joined by a comma; overrideWarning is sent as true.
        String mashup = browser.post("/view", "s_ajax", "yes", "s_action", "create_mashup_view", "mashupName", "East and west",
            "viewList", east + "," + west, "overrideWarning", "true").succeeded().getString("viewId");

        JSONArray rows = browser.getData("/view/" + mashup).getJSONArray("tableData");
        // The rows follow viewList's order: both rows of the first list, then the West row.
        assertEquals(Arrays.asList("East", "East", "West"), EmbeddedServer.column(rows, "Region"));
        assertEquals(Arrays.asList("10", "5", "20"), EmbeddedServer.column(rows, "Amount"));
    }

    @Test
    void compositeViewAnswersTheRowsOfItsInputView() throws Exception {
        EmbeddedServer.Client browser = EmbeddedServer.get().registerAndLogIn("composite@views.test", "Ada", "Views");
        String list = browser.listView("views_composite_sales", "Region,Amount\nEast,10\nWest,20\nEast,5\n");

        // The composite is created from the list itself and needs only a label; the reply's viewId
        // names it.
        String composite = browser.post("/view/" + list, "s_ajax", "yes", "s_action", "new_composite_view", "label", "Sales on sales")
            .succeeded().getString("viewId");

        JSONArray rows = browser.getData("/view/" + composite).getJSONArray("tableData");
        // The same rows in the same order as the input list.
        assertEquals(Arrays.asList("East", "West", "East"), EmbeddedServer.column(rows, "Region"));
        assertEquals(Arrays.asList("10", "20", "5"), EmbeddedServer.column(rows, "Amount"));
    }

    @Test
    void slicerValueGivesOnlyTheMatchingRowsOfTheDashboardsView() throws Exception {
        EmbeddedServer server = EmbeddedServer.get();
        EmbeddedServer.Client browser = server.registerAndLogIn("dashboard@views.test", "Ada", "Views");
        String list = browser.listView("views_dashboard_sales", "Region,Amount\nEast,10\nWest,20\nEast,5\n");
        // the list takes the slicer's parameter "region" as a value of its field Region
        browser.post("/view/" + list, "s_ajax", "yes", "s_action", "set_view_parameter", "item", new JSONObject().put("alias", "region")
            .put("name", "Region").put("interval_function", "").put("multiple_selection", "false").toString()).succeeded();
        // The reply nests the new dashboard; its ds_id forms the path every later dashboard action
        // posts to.
        String dashboard = "/dashboard/" + browser.post("/dashboard", "s_ajax", "yes", "s_action", "create", "name", "Sales board")
            .succeeded().getJSONObject("dashboard").getString("ds_id");
        // The list goes into the center area, which the tab answer lists under the key center.
        browser.post(dashboard, "s_ajax", "yes", "s_action", "add_view", "view_being_added", list, "drop_area", "center",
            "height", "300", "refresh", "0").succeeded();
        // The slicer takes its choices from the Region field of the uploaded table, found by name
        // in ds_table, and names its parameter region.
        browser.post(dashboard, "s_ajax", "yes", "s_action", "add_slicer", "drop_area", "top", "label", "Region", "parameter_name", "region",
            "dataSourceId", server.row("SELECT data_source FROM ds_table WHERE name = ?", "views_dashboard_sales").get("data_source"),
            "tableName", "views_dashboard_sales", "fieldName", "Region", "all", "true").succeeded();

        // Asks for tab 0 with region=East sent as a request parameter.
        JSONObject tab = browser.post(dashboard, "s_ajax", "yes", "s_action", "get_tab_with_slicer_data", "tab_index", "0", "region", "East")
            .succeeded().getJSONObject("tab");

        JSONObject slicer = tab.getJSONArray("top").getJSONObject(0).getJSONObject("slicer");
        assertEquals("region", slicer.getString("parameter_name"));
        // The choices are the distinct Region values, East and West.
        assertEquals(Arrays.asList("East", "West"), EmbeddedServer.column(slicer.getJSONObject("data").getJSONArray("choices"), "value"));
        // the page loads each view of the tab with the slicer's value
        String view = tab.getJSONArray("center").getJSONObject(0).getString("view");
        // With region=East in the query the view's Region parameter is set, leaving the East rows
        // 10 and 5.
        JSONArray rows = browser.getData("/view/" + view + "?region=East").getJSONArray("tableData");
        assertEquals(Arrays.asList("East", "East"), EmbeddedServer.column(rows, "Region"));
        assertEquals(Arrays.asList("10", "5"), EmbeddedServer.column(rows, "Amount"));
    }
}
