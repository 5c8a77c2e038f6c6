/*
 * Tests a tenant admin's jobs on uploaded tables: the upload steps, a replace upload that fails,
 * CSV export, column-to-row conversion, dropping several tables, an SQL expression field, and
 * upload cleanup. Each test registers its own user. Most upload a CSV through uploadTable, act on
 * it through the table, tableadmin, field or csvupload URLs, and read the result back through
 * listRows. listRows creates a list view over a table and flattens its rows into space-joined
 * strings, so a single assertEquals can compare them.
 */
package as;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import ds.EmbeddedServer;

/**
 * A tenant admin's tables, from a CSV file to its exports and derived tables: the upload's three steps with the
 * column types /csvupload/fields detects, the table's CSV export (/table export), its columns turned into rows of
 * a new table (/tableadmin convert_c2r), and a field computed by SQL (/field add_sql_expression_field), each shown
 * by a list view or the download.
 */
class TableJobsTest {

    @Test
    void uploadedFileIsAnalysedThenLoadedIntoANewTable() throws Exception {
        EmbeddedServer.Client browser = EmbeddedServer.get().registerAndLogIn("upload@tables.test", "Uma", "Upload");
        byte[] csv = "item,sold_on,price,qty\nPen,2024-03-01,1.50,4\nBook,2024-03-02,12.00,2\n".getBytes(StandardCharsets.UTF_8);
        // The file post answers with a JSON array, and the first entry's fileId names the stored
        // file for the later steps.
        String fileId = new JSONArray(browser.postFile("/csvupload/file", "tables_upload.csv", csv).body).getJSONObject(0).getString("fileId");
        // The same settings go to both /csvupload/fields and /csvupload/create, so detection and
        // loading parse the file the same way.
        String[] settings = {"s_ajax", "yes", "fileId", fileId, "delimiter", ",", "encoding", "UTF-8", "enclosed_by_quotes", "true",
            "tableName", "tables_upload", "tableLabel", "Upload", "has_column_names", "true"};

        JSONObject fields = browser.post("/csvupload/fields", settings).succeeded().getJSONObject("fields");
        assertEquals(Arrays.asList("item", "sold_on", "price", "qty"), fields.getJSONArray("columnNames").toList());
        // Detected types: text becomes varchar, year-month-day values become datetime, values with
        // a decimal point become decimal, and whole numbers become int.
        assertEquals(Arrays.asList("varchar", "datetime", "decimal", "int"), fields.getJSONArray("types").toList());

        JSONObject table = browser.post("/csvupload/create", settings).succeeded();
        assertEquals(2, table.getInt("totalRowsInserted"));
        // The loaded values show how each type is stored: dates gain a zero time, and decimals get
        // six places, so 1.50 becomes 1.500000.
        assertEquals(Arrays.asList("Pen 2024-03-01 00:00:00 1.500000 4", "Book 2024-03-02 00:00:00 12.000000 2"),
            listRows(browser, table.getString("tableDsId"), "tables_upload_list", "item", "sold_on", "price_unformatted", "qty"));
    }

    @Test
    void replaceUploadWithABadValueInALaterRowKeepsTheOldRows() throws Exception {
        EmbeddedServer.Client browser = EmbeddedServer.get().registerAndLogIn("replace@tables.test", "Rex", "Replace");
        String table = browser.uploadTable("tables_replace", "item,sold_on\nPen,2024-03-01\nBook,2024-03-02\n");
        StringBuilder csv = new StringBuilder("item,sold_on\n");
        // Puts the unparsable value after 1000 valid rows, so it is met in a later row rather than
        // the first.
        for (int i = 0; i < 1000; i++) {
            csv.append("Ink,2024-03-03\n");
        }
        csv.append("Cap,soon\n");
        String fileId = new JSONArray(browser.postFile("/csvupload/file", "tables_replace.csv", csv.toString().getBytes(StandardCharsets.UTF_8))
            .body).getJSONObject(0).getString("fileId");

        // replace=true loads the file into the existing tables_replace table. Because "soon" is no
        // date, the reply is an error message, and the list still holds only the two original rows
        // and none of the 1000 Ink rows.
        String reply = browser.post("/csvupload/create", "s_ajax", "yes", "fileId", fileId, "delimiter", ",", "encoding", "UTF-8",
            "enclosed_by_quotes", "true", "tableName", "tables_replace", "tableLabel", "tables_replace", "has_column_names", "true",
            "replace", "true").body;

        assertTrue(new JSONObject(reply).getString("message").startsWith("Bad value for date/time field: soon"), reply);
        assertEquals(Arrays.asList("Pen", "Book"), listRows(browser, table, "tables_replace_list", "item"));
    }

    @Test
    void tableIsExportedAsCsvOfItsRows() throws Exception {
        EmbeddedServer.Client browser = EmbeddedServer.get().registerAndLogIn("export@tables.test", "Ed", "Export");
        String table = browser.uploadTable("tables_export", "city,visits\nOslo,12\nLima,7\n");

        // The export is a GET with s_action and format in the query string.
        EmbeddedServer.Response csv = browser.get("/table/" + table + "?s_action=export&format=CSV");

        assertEquals(200, csv.status, csv.body);
        // Every value is quoted, the header included, and each line ends with a newline.
        assertEquals("\"city\",\"visits\"\n\"Oslo\",\"12\"\n\"Lima\",\"7\"\n", csv.body);
    }

    @Test
    void columnsAreConvertedToRowsOfANewTable() throws Exception {
        EmbeddedServer.Client browser = EmbeddedServer.get().registerAndLogIn("convert@tables.test", "Cy", "Convert");
        String table = browser.uploadTable("tables_monthly", "region,jan,feb\nNorth,10,20\nSouth,30,40\n");

        // With these settings region stays a column, while each jan and feb value becomes its own
        // row, with the heading in month and the value in sales. Two regions times two months give
        // the four rows checked below.
        String converted = browser.post("/tableadmin", "s_ajax", "yes", "s_action", "convert_c2r", "ds_id", table,
            "label", "tables_by_month", "column_number", "2", "category_field", "month", "value_field", "sales")
            .succeeded().getString("tableDsId");

        assertEquals(Arrays.asList("North jan 10", "North feb 20", "South jan 30", "South feb 40"),
            listRows(browser, converted, "tables_by_month_list", "region", "month", "sales"));
    }

    @Test
    void severalTablesDroppedInOneRequestAreListedInOneReply() throws Exception {
        EmbeddedServer.Client browser = EmbeddedServer.get().registerAndLogIn("drop@tables.test", "Dora", "Drop");
        String first = browser.uploadTable("tables_drop_one", "city,visits\nOslo,12\n");
        String second = browser.uploadTable("tables_drop_two", "city,visits\nLima,7\n");

        // multiple=true with comma-joined ids drops both tables in one request. The reply's tables
        // array names them in the order given.
        JSONArray tables = browser.post("/tableadmin/drop", "s_ajax", "yes", "multiple", "true", "tableId", first + "," + second)
            .succeeded().getJSONArray("tables");

        assertEquals(Arrays.asList("tables_drop_one", "tables_drop_two"),
            Arrays.asList(tables.getJSONObject(0).getString("tableName"), tables.getJSONObject(1).getString("tableName")));
    }

    @Test
    void sqlExpressionFieldIsComputedForEachRow() throws Exception {
        EmbeddedServer.Client browser = EmbeddedServer.get().registerAndLogIn("expression@tables.test", "Ez", "Expression");
        String table = browser.uploadTable("tables_orders", "item,price,qty\nPen,1.50,4\nBook,12.00,2\n");

        // The expression refers to fields as ${price} and ${qty}. Each row gets a decimal result,
        // for example 1.50 × 4 = 6.000000.
        browser.post("/field", "s_ajax", "yes", "s_action", "add_sql_expression_field", "tableId", table, "name", "total",
            "label", "Total", "type", "decimal", "expression", "${price} * ${qty}").succeeded();

        assertEquals(Arrays.asList("Pen 6.000000", "Book 24.000000"),
            listRows(browser, table, "tables_orders_list", "item", "total_unformatted"));
    }

    @Test
    void uploadCleanupByAnotherUserOfTheTenantLeavesTheUploadedFile() throws Exception {
        EmbeddedServer server = EmbeddedServer.get();
        EmbeddedServer.Client owner = server.registerAndLogIn("owner@cleanup.test", "Olga", "Owner");
        byte[] csv = "city,visits\nOslo,12\n".getBytes(StandardCharsets.UTF_8);
        String fileId = new JSONArray(owner.postFile("/csvupload/file", "tables_cleanup.csv", csv).body).getJSONObject(0).getString("fileId");
        // Backdating the file by three hours means the check below cannot pass just because the
        // file is new.
        server.update("UPDATE ds_file SET ds_created = NOW() - INTERVAL 3 HOUR WHERE ds_id = ?", fileId);

        String email = "other@cleanup.test";
        // The owner creates a second, regular user of the same tenant. logInAfterReset then
        // returns a client logged in as that user.
        owner.post("/user", "s_ajax", "yes", "s_action", "create", "user_id", email, "email", email,
            "first_name", "Otto", "last_name", "Other", "type", "regular").succeeded();
        EmbeddedServer.Client other = server.logInAfterReset(owner, server.row("SELECT ds_id FROM ds_user WHERE email = ?", email).get("ds_id"), email);
        // The cleanup's reply is not checked; only the file row that remains afterwards matters.
        other.post("/csvupload/admin_cleanup", "s_ajax", "yes");

        assertNotNull(server.row("SELECT ds_id FROM ds_file WHERE ds_id = ?", fileId));
    }

    /** The rows of a new list view of the table, each as its fields' values joined by spaces. */
    private static List<String> listRows(EmbeddedServer.Client browser, String table, String view, String... fields) throws Exception {
        // Creates a list view with the given name over the table; getData then reads it by that
        // name in the /list path.
        browser.post("/view", "s_ajax", "yes", "s_action", "create", "tableDsId", table, "name", view, "label", view).succeeded();
        JSONArray data = browser.getData("/list/" + view).getJSONArray("tableData");
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < data.length(); i++) {
            List<String> values = new ArrayList<>();
            for (String field : fields) {
                // A field missing from a row reads as "?", so a wrong field name shows up in the
                // compared strings instead of throwing.
                values.add(data.getJSONObject(i).optString(field, "?"));
            }
            rows.add(String.join(" ", values));
        }
        return rows;
    }
}
