/*
 * Tests actions a tenant admin takes on the demo views that registration copies. Each test
 * registers a user and finds that user's copy of a demo view through demoView. The pivot tests
 * post s_action requests to /pivot/<view> and read back field choices, data or required fields.
 * The page-field test edits a pivot field in the database before saving the view to a table, and
 * the group test turns two demo views into scorecards and groups them. The number helper reads a
 * cell as a BigDecimal so values compare exactly.
 */
package as;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import ds.EmbeddedServer;

/**
 * Actions of a tenant admin on the demo views that registration copies: the pivot field dialog's
 * aggregates, a calculated value and its totals, a pivot with a page-level field saved to a table,
 * and a scorecard group made of two scorecards.
 */
class ViewActionsTest {

    @Test
    void pivotFieldDialogOffersTheAggregatesOfEachKindOfField() throws Exception {
        EmbeddedServer.Client browser = EmbeddedServer.get().registerAndLogIn("fields@actions.test", "Ada", "Actions");

        // The fields dialog's data comes from a GET with s_ajax=yes and holds one list of
        // aggregate names for each kind of field.
        JSONObject fields = browser.get("/pivot/" + EmbeddedServer.get().demoView("fields@actions.test", "sales_by_country_by_product_category")
            + "/fields?s_ajax=yes").succeeded();

        // numbers: all but the ages, and median and percentile are left to composite views
        assertEquals(Arrays.asList("sum", "count rows", "count non-empty values", "count distinct values", "average", "min", "max"),
            fields.getJSONArray("aggregate_choices").toList());
        // Non-numeric fields are offered only the three counting aggregates.
        assertEquals(Arrays.asList("count rows", "count non-empty values", "count distinct values"),
            fields.getJSONArray("non_numeric_aggregate_choices").toList());
        // Date and time fields add the age aggregates after the counts, in this order.
        assertEquals(Arrays.asList("count rows", "count non-empty values", "count distinct values", "average age", "min age", "max age", "sum of age"),
            fields.getJSONArray("datetime_aggregate_choices").toList());
    }

    @Test
    void calculatedValueWithoutATotalFunctionIsTotalledAsASum() throws Exception {
        EmbeddedServer.Client browser = EmbeddedServer.get().registerAndLogIn("calculated@actions.test", "Ada", "Actions");
        String pivot = "/pivot/" + EmbeddedServer.get().demoView("calculated@actions.test", "sales_by_country_by_product_category");

        // The calculation refers to the existing value field by its label in double quotes. No
        // total function is given, so the totals are expected to be sums.
        browser.post(pivot, "s_ajax", "yes", "s_action", "calculated_value", "calculation", "\"Sales\" * 2",
            "calculation_data_type", "decimal", "label", "Double Sales", "name", "double_sales").succeeded();
        JSONObject data = browser.post(pivot, "s_ajax", "yes", "s_action", "get_data").succeeded();

        // the row totals (ds_gt0 Sales, ds_gt1 Double Sales) of each country and of the grand total row
        JSONArray rows = data.getJSONArray("tableData");
        assertEquals("Grand Total", rows.getJSONObject(rows.length() - 1).getString("ds_col0"));
        // Each row, grand total included, must have a Double Sales total of twice its Sales total.
        // compareTo ignores scale, so 10.0 and 10.00 compare as equal.
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            assertEquals(0, number(row, "ds_gt0").multiply(new BigDecimal(2)).compareTo(number(row, "ds_gt1")), row.toString());
        }
    }

    @Test
    void requiredValueFieldsReachThroughTheCalculatedValuesAFormulaUses() throws Exception {
        String email = "required@actions.test";
        EmbeddedServer.Client browser = EmbeddedServer.get().registerAndLogIn(email, "Ada", "Actions");
        String view = EmbeddedServer.get().demoView(email, "sales_by_country_by_product_category");
        String pivot = "/pivot/" + view;
        // Both depends only on the other two calculated values, and each of those depends on
        // Sales.
        String[][] values = {{"\"Sales\" * 2", "Double Sales"}, {"\"Sales\" * 3", "Triple Sales"}, {"\"Double Sales\" + \"Triple Sales\"", "Both"}};
        for (String[] value : values) {
            browser.post(pivot, "s_ajax", "yes", "s_action", "calculated_value", "calculation", value[0],
                "calculation_data_type", "decimal", "label", value[1], "name", value[1].toLowerCase().replace(' ', '_')).succeeded();
        }
        // Keyed by label, so each label, Sales included, maps to the id of its value field in this
        // view.
        Map<String, String> ids = EmbeddedServer.get().query("SELECT label, ds_id FROM as_pivot_field WHERE view = ? AND area = 'value'", view);

        // The required set reaches through Double Sales and Triple Sales down to Sales, not just
        // the two fields Both's formula names. Both itself is not in the set.
        JSONArray required = browser.post(pivot, "s_ajax", "yes", "s_action", "get_required_value_fields", "pivotFieldId", ids.get("Both"))
            .succeeded().getJSONArray("required");

        assertEquals(new TreeSet<>(Arrays.asList(ids.get("Double Sales"), ids.get("Triple Sales"), ids.get("Sales"))),
            new TreeSet<>(required.toList()));
    }

    @Test
    void pivotWithAPageFieldIsSavedToATableHoldingEveryPage() throws Exception {
        String email = "pages@actions.test";
        EmbeddedServer server = EmbeddedServer.get();
        EmbeddedServer.Client browser = server.registerAndLogIn(email, "Ada", "Actions");
        String view = server.demoView(email, "sales_by_country_by_product_category");
        // the product categories, the column headings of the pivot
        Set<String> categories = new TreeSet<>();
        // Read while the category is still a column field, so this set is the expected list of
        // pages.
        JSONArray columns = browser.getData("/pivot/" + view).getJSONArray("tableColumns");
        for (int i = 0; i < columns.length(); i++) {
            JSONObject column = columns.getJSONObject(i);
            if (column.getString("area").equals("column") && !column.has("grand_total_column")) {
                categories.add(column.getString("label"));
            }
        }
        // the product category becomes the page-level field: a page per category
        server.update("UPDATE as_pivot_field SET area = 'page' WHERE view = ? AND name = 'product.category'", view);

        // Saves the pivot to a new table named sales_pages, whose id the reply returns.
        String table = browser.post("/view/" + view, "s_ajax", "yes", "s_action", "save_to_table", "name", "sales_pages",
            "replace", "true").succeeded().getString("tableDsId");

        browser.post("/view", "s_ajax", "yes", "s_action", "create", "tableDsId", table, "name", "sales_pages_list",
            "label", "Pages").succeeded();
        JSONArray rows = browser.getData("/list/sales_pages_list").getJSONArray("tableData");
        // EmbeddedServer.column collects the page_level value of each row. As a set it must equal
        // the categories, so each page appears and no other value does.
        assertEquals(categories, new TreeSet<>(EmbeddedServer.column(rows, "page_level")));
    }

    @Test
    void scorecardGroupShowsEachScorecardWithItemsPlacedLikeTheFirst() throws Exception {
        String email = "group@actions.test";
        EmbeddedServer.Client browser = EmbeddedServer.get().registerAndLogIn(email, "Ada", "Actions");
        List<String> scorecards = new ArrayList<>();
        // Each demo view is converted to a scorecard, and the reply's newId is that scorecard's
        // view id.
        for (String chart : new String[] {"sales_by_country_donut", "customers_by_country"}) {
            scorecards.add(browser.post("/view/" + EmbeddedServer.get().demoView(email, chart), "s_ajax", "yes", "s_action", "view_to_scorecard",
                "label", "Scorecard of " + chart).succeeded().getString("newId"));
        }
        // Groups the two scorecards into one mashup view marked as a scorecard group, listing them
        // in the order they were made.
        String group = browser.post("/view", "s_ajax", "yes", "s_action", "create_mashup_view", "mashupName", "Group",
            "viewList", String.join(",", scorecards), "scorecardGroup", "true", "overrideWarning", "true").succeeded().getString("viewId");

        JSONArray cards = browser.post("/scorecardgroup/" + group, "s_ajax", "yes", "s_action", "get_data").succeeded().getJSONArray("viewData");

        assertEquals(2, cards.length(), cards.toString());
        List<String> placements = new ArrayList<>();
        // Each card is flattened to "type@position" per item, in item order, so two cards match
        // only if their items have the same types, positions and order.
        for (int i = 0; i < cards.length(); i++) {
            StringBuilder placement = new StringBuilder();
            JSONArray items = cards.getJSONObject(i).getJSONArray("items");
            for (int j = 0; j < items.length(); j++) {
                JSONObject item = items.getJSONObject(j);
                placement.append(item.getString("type")).append('@').append(item.getString("position")).append(' ');
            }
            placements.add(placement.toString());
        }
        // The first card starts with the title and subtitle above, then the main indicator, and
        // the second card must match it exactly.
        assertTrue(placements.get(0).startsWith("title@above subtitle@above main_indicator@"), placements.get(0));
        assertEquals(placements.get(0), placements.get(1));
    }

    private static BigDecimal number(JSONObject row, String field) {
        // Prefers the _unformatted value, falls back to the formatted one, and strips commas, so
        // "1,234.5" becomes 1234.5. An empty cell counts as zero.
        String value = row.optString(field + "_unformatted", row.optString(field)).replace(",", "");
        return value.isEmpty() ? BigDecimal.ZERO : new BigDecimal(value);
    }
}
