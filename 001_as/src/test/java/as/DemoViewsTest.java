/*
 * Runs against the shared EmbeddedServer. One test checks that the demo-purpose as_view rows match
 * the .xml files of the resource folders one to one, with each file naming its table. The other
 * registers a user and reads the copied views through the /list, /pivot and /chart endpoints. It
 * recomputes the expected sums with BigDecimal from the demo CSV files. The helpers read
 * class-path resources (text, csv, fileNames), index CSV rows by a key column, and parse answer
 * numbers.
 */
package as;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import au.com.bytecode.opencsv.CSVReader;
import ds.EmbeddedServer;
import ds.StringUtil;

/**
 * The demo views that /database/init imports (AppDBInit) and that registration copies to a new
 * user (DemoView), checked against the demo CSV files they are computed from.
 */
class DemoViewsTest {
    private static final String DEMO_VIEWS = "/as/resources/demo_views/";

    @Test
    void initImportsEveryDemoViewFile() throws Exception {
        EmbeddedServer server = EmbeddedServer.get();

        // each over the demo_* table its file names
        Map<String, String> demoViews = server.query("SELECT v.name, t.name FROM as_view v JOIN ds_table t ON v.`table` = t.ds_id "
            + "WHERE v.purpose = 'demo_view'");
        assertTables(DEMO_VIEWS, demoViews);
        // The count pins the number of files; the name comparison alone would follow whatever the
        // folder holds.
        assertEquals(17, demoViews.size());

        // the ServiceNow ones have no table yet: it is found by name in a ServiceNow data source when they are copied
        Map<String, String> serviceNowViews = server.query("SELECT name, demo_view_table_name FROM as_view "
            + "WHERE purpose = 'demo_view_servicenow' AND `table` IS NULL");
        assertTables(DEMO_VIEWS + "servicenow/", serviceNowViews);
        assertEquals(13, serviceNowViews.size());
    }

    /** One view per file of the folder, with the file's name and table name. */
    private static void assertTables(String folder, Map<String, String> tableByView) throws Exception {
        // The view names must equal the file names exactly, so an extra or missing file on either
        // side fails.
        assertEquals(fileNames(folder), tableByView.keySet());
        for (Map.Entry<String, String> view : tableByView.entrySet()) {
            String file = text(folder + view.getKey() + ".xml");
            // The file must name, in its table_name element, the same table the view row points
            // to.
            assertTrue(file.contains("<table_name>" + view.getValue() + "</table_name>"), view.toString());
        }
    }

    @Test
    void newUserGetsTheDemoViewsWithDataFromTheDemoTables() throws Exception {
        EmbeddedServer server = EmbeddedServer.get();
        String email = "dana.demo@demo.test";
        EmbeddedServer.Client browser = server.registerAndLogIn(email, "Dana", "Demo");

        // the home lists the copies, tagged as demo views
        JSONArray home = browser.getData("/list/as_my_views").getJSONArray("tableData");
        // The copies are keyed by view name, so the views below are looked up by the names of
        // their files.
        Map<String, String> copies = server.query("SELECT v.name, v.ds_id FROM as_view v JOIN ds_user u ON v.`user` = u.ds_id "
            + "WHERE u.email = ? AND v.purpose = 'user_view' AND v.tags = 'Demo Views'", email);
        TreeSet<String> listed = new TreeSet<>();
        for (int i = 0; i < home.length(); i++) {
            listed.add(home.getJSONObject(i).getString("ds_id"));
        }
        assertEquals(fileNames(DEMO_VIEWS), copies.keySet());
        // Compared as sets, so the order of the home list does not matter.
        assertEquals(new TreeSet<>(copies.values()), listed);

        Map<String, Map<String, String>> products = byKey(csv("/as/resources/demo_data/product.csv"), "product_id");
        Map<String, Map<String, String>> customers = byKey(csv("/as/resources/demo_data/customer.csv"), "customer_id");
        List<Map<String, String>> payments = csv("/as/resources/demo_data/payment.csv");

        // list: the products
        JSONArray list = browser.getData("/list/" + copies.get("product_list")).getJSONArray("tableData");
        assertEquals(products.size(), list.length());
        for (int i = 0; i < list.length(); i++) {
            JSONObject row = list.getJSONObject(i);
            Map<String, String> product = products.get(row.getString("product_id"));
            assertEquals(product.get("name"), row.getString("name"));
            // compareTo ignores scale, so 9.5 and 9.50 count as equal, which BigDecimal.equals
            // would not.
            assertEquals(0, new BigDecimal(product.get("unit_price")).compareTo(number(row, "unit_price")), row.toString());
        }

        // pivot: sum of the amounts by customer country (rows) and product category (columns), with totals
        Map<String, BigDecimal> cells = new HashMap<>();
        Map<String, BigDecimal> countryTotals = new HashMap<>();
        BigDecimal total = BigDecimal.ZERO;
        // Each cell key is country/category, e.g. "US/Books"; one pass also builds the totals of
        // each country and the grand total.
        for (Map<String, String> payment : payments) {
            BigDecimal amount = new BigDecimal(payment.get("amount"));
            String country = customers.get(payment.get("customer")).get("country");
            cells.merge(country + "/" + products.get(payment.get("product")).get("category"), amount, BigDecimal::add);
            countryTotals.merge(country, amount, BigDecimal::add);
            total = total.add(amount);
        }
        JSONObject pivot = browser.getData("/pivot/" + copies.get("sales_by_country_by_product_category"));
        Map<String, String> categoryColumns = new HashMap<>();
        JSONArray columns = pivot.getJSONArray("tableColumns");
        for (int i = 0; i < columns.length(); i++) {
            JSONObject column = columns.getJSONObject(i);
            // Only the category columns are kept, mapped from field name to label; the grand total
            // column is checked through ds_gt0.
            if (column.getString("area").equals("column") && !column.has("grand_total_column")) {
                categoryColumns.put(column.getString("field"), column.getString("label"));
            }
        }
        TreeSet<String> categories = new TreeSet<>();
        products.values().forEach(product -> categories.add(product.get("category")));
        assertEquals(categories, new TreeSet<>(categoryColumns.values()));
        JSONArray pivotRows = pivot.getJSONArray("tableData");
        // a row per country, then the grand total row
        assertEquals(countryTotals.size() + 1, pivotRows.length());
        for (int i = 0; i < pivotRows.length(); i++) {
            JSONObject row = pivotRows.getJSONObject(i);
            String country = row.getString("ds_col0");
            // Only the last row is the grand total, and only it carries ds_metadata.
            boolean grandTotal = i == pivotRows.length() - 1;
            assertEquals(grandTotal, row.has("ds_metadata"), row.toString());
            // ds_gt0 holds the row total: the country's sum, or the overall total on the last row.
            assertEquals(0, (grandTotal ? total : countryTotals.get(country)).compareTo(number(row, "ds_gt0")), row.toString());
            for (Map.Entry<String, String> category : categoryColumns.entrySet()) {
                BigDecimal expected = BigDecimal.ZERO;
                for (Map.Entry<String, BigDecimal> cell : cells.entrySet()) {
                    // The grand total row sums the category over every country; a country row sums
                    // only the keys with its prefix.
                    if ((grandTotal || cell.getKey().startsWith(country + "/")) && cell.getKey().endsWith("/" + category.getValue())) {
                        expected = expected.add(cell.getValue());
                    }
                }
                // A category a country never bought is blank in the answer, which number turns
                // into zero to match.
                assertEquals(0, expected.compareTo(number(row, category.getKey())), row.toString());
            }
        }

        // map chart: sum of the amounts by customer state, placed by the state's FIPS code and centroid
        Map<String, BigDecimal> stateSales = new HashMap<>();
        for (Map<String, String> payment : payments) {
            stateSales.merge(customers.get(payment.get("customer")).get("state"), new BigDecimal(payment.get("amount")), BigDecimal::add);
        }
        // States are keyed by name, the value the chart reports in ds_col0.
        Map<String, Map<String, String>> states = byKey(csv("/as/resources/state.csv"), "name");
        JSONArray map = browser.getData("/chart/" + copies.get("map_of_us_sales_by_state")).getJSONArray("tableData");
        assertEquals(stateSales.size(), map.length());
        for (int i = 0; i < map.length(); i++) {
            JSONObject row = map.getJSONObject(i);
            // customers outside the US have no state: "(empty)", not placed on the map
            String state = row.optString("ds_col0_unformatted", row.getString("ds_col0"));
            assertEquals(0, stateSales.get(state).compareTo(number(row, "ds_col1")), row.toString());
            // The (empty) group has no state row to look up, so only a blank latitude is expected.
            if (state.isEmpty()) {
                assertEquals("", row.getString("ds_latitude_"), row.toString());
            } else {
                // The FIPS code is compared as text, so any leading zero must match.
                assertEquals(states.get(state).get("fips"), row.getString("ds_state_fips_"));
                assertEquals(0, new BigDecimal(states.get(state).get("centroid_latitude")).compareTo(new BigDecimal(row.getString("ds_latitude_"))), row.toString());
            }
        }

        // the map shapes the map chart asks for
        JSONObject shapes = browser.getData("/chart/" + copies.get("map_of_us_sales_by_state") + "?s_action=get_map_data&name=us_states");
        assertEquals("us_states", shapes.getString("name"));
        // similar compares JSON content regardless of key order.
        assertTrue(new JSONObject(text("/as/resources/us_states.json")).similar(shapes.getJSONObject("data")));
    }

    /** A number as the answer gives it: unformatted if given, blank for none. */
    private static BigDecimal number(JSONObject row, String field) {
        // The unformatted value is preferred; grouping commas are stripped, e.g. "1,234.50"
        // becomes 1234.50, and a missing field yields "" and so zero.
        String value = row.optString(field + "_unformatted", row.optString(field)).replace(",", "");
        return value.isEmpty() ? BigDecimal.ZERO : new BigDecimal(value);
    }

    /** Names of the .xml files of a class-path folder, without the extension. */
    private static TreeSet<String> fileNames(String folder) throws Exception {
        TreeSet<String> names = new TreeSet<>();
        for (File file : new File(DemoViewsTest.class.getResource(folder).toURI()).listFiles()) {
            if (file.getName().endsWith(".xml")) {
                // Drops the four characters of ".xml".
                names.add(file.getName().substring(0, file.getName().length() - 4));
            }
        }
        return names;
    }

    private static String text(String resource) throws Exception {
        return StringUtil.streamToString(DemoViewsTest.class.getResourceAsStream(resource));
    }

    /** The data lines of a CSV file of the class path, by header name. */
    private static List<Map<String, String>> csv(String resource) throws Exception {
        // try-with-resources closes the reader and its stream.
        try (CSVReader reader = new CSVReader(new InputStreamReader(DemoViewsTest.class.getResourceAsStream(resource), StandardCharsets.UTF_8))) {
            List<String[]> lines = reader.readAll();
            List<Map<String, String>> rows = new ArrayList<>();
            // The first line is the header; every later line becomes a map from header name to
            // value.
            for (String[] line : lines.subList(1, lines.size())) {
                Map<String, String> row = new HashMap<>();
                for (int i = 0; i < line.length; i++) {
                    row.put(lines.get(0)[i], line[i]);
                }
                rows.add(row);
            }
            return rows;
        }
    }

    private static Map<String, Map<String, String>> byKey(List<Map<String, String>> rows, String keyColumn) {
        Map<String, Map<String, String>> byKey = new HashMap<>();
        // A later row with the same key replaces an earlier one.
        rows.forEach(row -> byKey.put(row.get(keyColumn), row));
        return byKey;
    }
}
