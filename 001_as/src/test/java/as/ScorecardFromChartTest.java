/*
 * Checks that a scorecard made from a timeline chart shows the chart's latest period as its main
 * indicator. The test uploads four rows and creates a timeline chart view over the new table. It
 * then replaces the chart's fields so the row area groups day by month and the value area sums
 * amount. Finally it converts the chart to a scorecard and searches the scorecard's items for the
 * one typed main_indicator.
 */
package as;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import ds.EmbeddedServer;

/**
 * A scorecard made from a timeline chart over uploaded rows: its main indicator is the value of
 * the latest period.
 */
class ScorecardFromChartTest {

    @Test
    void scorecardOfATimelineChartShowsTheLatestValue() throws Exception {
        EmbeddedServer.Client browser = EmbeddedServer.get().registerAndLogIn("timeline@scorecard.test", "Ada", "Scorecard");
        String table = browser.uploadTable("scorecard_timeline_sales", "day,amount\n2024-01-15,10\n2024-02-15,20\n2024-03-15,35\n2024-03-20,5\n");
        // The upload returns only the table's id, so the data source id and table name that
        // create_new_view needs are read from its ds_table row.
        Map<String, String> row = EmbeddedServer.get().row("SELECT name, data_source FROM ds_table WHERE ds_id = ?", table);
        String chart = browser.post("/view", "s_ajax", "yes", "s_action", "create_new_view", "dataSourceId", row.get("data_source"),
            "tableName", row.get("name"), "viewName", "timeline_sales", "viewType", "chart", "chartType", "timeline")
            .succeeded().getString("viewId");
        // the months of day in the rows, the sum of amount as the value (in place of the initial count)
        JSONArray fields = new JSONArray()
            .put(new JSONObject().put("dom_id", "temp_0").put("name", "day").put("label", "Day").put("area", "row").put("order", "1")
                .put("interval_function", "top_of_month").put("base_field", ""))
            .put(new JSONObject().put("dom_id", "temp_1").put("name", "amount").put("label", "Amount").put("area", "value").put("order", "1")
                .put("aggregate", "sum").put("base_field", "").put("dont_show_settings_dialog", "true"));
        // The fields change before the conversion so the scorecard is built from the monthly,
        // summed chart. With the initial count, the latest month would show 2, its two rows,
        // instead of 40.
        browser.post("/chart/" + chart + "/fields", "s_ajax", "yes", "s_action", "change", "data", fields.toString()).succeeded();
        String scorecard = browser.post("/view/" + chart, "s_ajax", "yes", "s_action", "view_to_scorecard", "label", "Sales")
            .succeeded().getString("newId");

        // get_data returns the scorecard's items, such as its title and main indicator, each with
        // a type and a calculation.
        JSONArray items = browser.post("/scorecard/" + scorecard, "s_ajax", "yes", "s_action", "get_data").succeeded()
            .getJSONArray("items");

        // Items are scanned in order, and the first main_indicator item ends the test. If none is
        // found, the loop falls through to the failure below, which prints every item.
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).getString("type").equals("main_indicator")) {
                // March 2024: 35 + 5
                assertEquals("40", items.getJSONObject(i).getString("calculation"), items.toString());
                return;
            }
        }
        throw new AssertionError("no main indicator: " + items);
    }
}
