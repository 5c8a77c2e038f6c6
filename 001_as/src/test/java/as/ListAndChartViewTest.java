/*
 * Checks list and chart views over small uploaded CSV tables. Each test registers its own user and
 * uses its own table name, uploads data with listView or uploadTable, changes the view by posting
 * an s_action to /list, /view or /chart, and reads the rows back through getData or the export
 * action. SALES is the common input: East has Apples 10 and Plums 5, West has Pears 20, and the
 * expected values below are derived from these rows.
 */
package as;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import ds.EmbeddedServer;

/**
 * List and chart views of a table the test uploads: a list's CSV export, a calculated field and a
 * filter (as.ListProcessor, as.ViewProcessor set_filter), and a category chart's sums per category
 * after set_chart (as.ChartProcessor).
 */
class ListAndChartViewTest {
    /**
     * The first line gives the column names; the trailing newline ends the last record.
     */
    private static final String SALES = "Region,Product,Amount\nEast,Apples,10\nWest,Pears,20\nEast,Plums,5\n";

    @Test
    void exportWritesTheListsRowsAsCsv() throws Exception {
        EmbeddedServer.Client browser = EmbeddedServer.get().registerAndLogIn("export@views.test", "Ada", "Views");
        String list = browser.listView("views_export_sales", SALES);

        EmbeddedServer.Response export = browser.get("/list/" + list + "?s_ajax=yes&s_action=export");

        // The body is passed as the message, so a failing status shows the server's reply.
        assertEquals(200, export.status, export.body);
        // Every header and cell is quoted and each record ends with a newline, in upload order.
        assertEquals("\"Region\",\"Product\",\"Amount\"\n\"East\",\"Apples\",\"10\"\n\"West\",\"Pears\",\"20\"\n\"East\",\"Plums\",\"5\"\n",
            export.body);
    }

    @Test
    void calculatedFieldIsComputedForEachRow() throws Exception {
        EmbeddedServer.Client browser = EmbeddedServer.get().registerAndLogIn("calculated@views.test", "Ada", "Views");
        String list = browser.listView("views_calculated_sales", SALES);

        // The calculation names its column in double quotes; as int it gives Amount times 3 per
        // row: 10 to 30, 20 to 60, 5 to 15.
        browser.post("/list/" + list, "s_ajax", "yes", "s_action", "calculated_field", "calculation", "\"Amount\" * 3",
            "calculation_data_type", "int", "label", "Triple").succeeded();
        JSONObject data = browser.getData("/list/" + list);

        // The new column's field name is generated, so it is found by its label; if no column had
        // the label Triple, triple would stay null.
        String triple = null;
        JSONArray columns = data.getJSONArray("tableColumns");
        for (int i = 0; i < columns.length(); i++) {
            if (columns.getJSONObject(i).getString("label").equals("Triple")) {
                triple = columns.getJSONObject(i).getString("field");
            }
        }
        // Values come back as strings, in upload order.
        assertEquals(Arrays.asList("30", "60", "15"), EmbeddedServer.column(data.getJSONArray("tableData"), triple));
    }

    @Test
    void filterLeavesOnlyTheMatchingRows() throws Exception {
        EmbeddedServer.Client browser = EmbeddedServer.get().registerAndLogIn("filter@views.test", "Ada", "Views");
        String list = browser.listView("views_filter_sales", SALES);

        // A predicate filter: Region = East, with the allowed value in the values array.
        JSONObject east = new JSONObject().put("type", "predicate").put("operator", "=").put("field", "Region")
            .put("values", new JSONArray().put("East"));
        browser.post("/view/" + list, "s_ajax", "yes", "s_action", "set_filter", "filter", east.toString()).succeeded();

        JSONArray rows = browser.getData("/list/" + list).getJSONArray("tableData");
        // The West row is dropped; the two East rows keep their upload order.
        assertEquals(Arrays.asList("Apples", "Plums"), EmbeddedServer.column(rows, "Product"));
        assertEquals(Arrays.asList("East", "East"), EmbeddedServer.column(rows, "Region"));
    }

    @Test
    void coloringRuleOnAColumnLeftEmptyByTheFilterKeepsTheList() throws Exception {
        EmbeddedServer.Client browser = EmbeddedServer.get().registerAndLogIn("coloring@views.test", "Ada", "Views");
        // Discount is empty in both East rows, so once the filter applies the colored column holds
        // no values at all.
        String list = browser.listView("views_coloring_sales", "Region,Product,Amount,Discount\nEast,Apples,10,\nWest,Pears,20,3\nEast,Plums,5,\n");

        JSONObject east = new JSONObject().put("type", "predicate").put("operator", "=").put("field", "Region")
            .put("values", new JSONArray().put("East"));
        browser.post("/view/" + list, "s_ajax", "yes", "s_action", "set_filter", "filter", east.toString()).succeeded();
        // Two linear bins colored red and green, inclusive of the low end; background colors and
        // font weights are given as a lone comma each.
        browser.post("/list/" + list, "s_ajax", "yes", "s_action", "set_coloring_rule", "label", "Discount", "dataType", "int",
            "binning_type", "linear", "binning_n", "2", "binning_inclusive_of", "low end",
            "binning_colors", "red,green", "binning_bgcolors", ",", "binning_font_weights", ",").succeeded();

        JSONArray rows = browser.getData("/list/" + list).getJSONArray("tableData");
        // The list still answers both filtered rows with the rule in place.
        assertEquals(Arrays.asList("Apples", "Plums"), EmbeddedServer.column(rows, "Product"));
    }

    @Test
    void filterOnMinutesBetweenTwoTimesLeavesTheLongerRows() throws Exception {
        EmbeddedServer.Client browser = EmbeddedServer.get().registerAndLogIn("minutes@views.test", "Ada", "Views");
        String list = browser.listView("views_filter_calls", "Caller,Started,Ended\nAnn,2024-03-01 10:00:00,2024-03-01 10:45:00\n"
            + "Bob,2024-03-01 11:00:00,2024-03-01 11:10:00\n");

        // Keeps rows whose Ended is more than 30 minutes after Started: Ann's call runs 45
        // minutes, Bob's 10.
        JSONObject longCalls = new JSONObject().put("type", "predicate").put("operator", "IS MORE THAN").put("field", "Ended")
            .put("other_field", "Started").put("duration", "minutes").put("time_relative", "after").put("values", new JSONArray().put("30"));
        browser.post("/view/" + list, "s_ajax", "yes", "s_action", "set_filter", "filter", longCalls.toString()).succeeded();

        JSONArray rows = browser.getData("/list/" + list).getJSONArray("tableData");
        assertEquals(Arrays.asList("Ann"), EmbeddedServer.column(rows, "Caller"));
    }

    @Test
    void categoryChartSumsTheAmountsOfEachRegion() throws Exception {
        EmbeddedServer server = EmbeddedServer.get();
        EmbeddedServer.Client browser = server.registerAndLogIn("chart@views.test", "Ada", "Views");
        // Uploads the table without a list view; the chart is then created on the table's data
        // source, looked up in ds_table.
        String table = browser.uploadTable("views_chart_sales", SALES);
        String chart = browser.post("/view", "s_ajax", "yes", "s_action", "create_new_view", "viewType", "chart", "chartType", "category",
            "dataSourceId", server.row("SELECT data_source FROM ds_table WHERE ds_id = ?", table).get("data_source"),
            "tableName", "views_chart_sales", "viewName", "views_chart").succeeded().getString("viewId");
        // the new chart counts rows: Region becomes its category and the count a sum of Amount
        JSONObject fields = browser.get("/chart/" + chart + "/fields?s_ajax=yes").succeeded();
        // One change set: a new Region field under a temporary dom_id goes into the row area, and
        // the existing column and value fields are addressed by the ds_id the fields call
        // returned.
        JSONArray change = new JSONArray()
            .put(new JSONObject().put("dom_id", "temp_0").put("base_field", "").put("area", "row").put("order", "1")
                .put("name", "Region").put("label", "Region"))
            .put(new JSONObject().put("dom_id", fields.getJSONArray("column").getJSONObject(0).getString("ds_id"))
                .put("base_field", "").put("area", "column").put("order", "1"))
            .put(new JSONObject().put("dom_id", fields.getJSONArray("value").getJSONObject(0).getString("ds_id"))
                .put("base_field", "").put("area", "value").put("order", "1").put("name", "Amount").put("label", "Amount").put("aggregate", "sum"));
        browser.post("/chart/" + chart + "/fields", "s_ajax", "yes", "s_action", "change", "data", change.toString()).succeeded();

        // Display options for the chart; the reply's legend_position is checked below.
        browser.post("/chart/" + chart, "s_ajax", "yes", "s_action", "set_chart", "scale", "linear", "markers", "true", "stacked", "false",
            "y_axes", "single", "legend_position", "none", "bubble_size", "medium", "drag", "zoom", "frame_rate", "1",
            "reference", "none", "header", "show").succeeded();
        JSONObject data = browser.getData("/chart/" + chart);

        assertEquals("none", data.getJSONObject("chart").getString("legend_position"));
        // The TreeMap orders categories by name, so the check does not depend on the order of
        // tableData.
        Map<String, String> sums = new TreeMap<>();
        JSONArray rows = data.getJSONArray("tableData");
        for (int i = 0; i < rows.length(); i++) {
            // ds_col0 holds the category and ds_col1 its sum: East 10 + 5 = 15, West 20.
            sums.put(rows.getJSONObject(i).getString("ds_col0"), rows.getJSONObject(i).getString("ds_col1"));
        }
        assertEquals("{East=15, West=20}", sums.toString());
    }
}
