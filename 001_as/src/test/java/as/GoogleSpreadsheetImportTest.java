/*
 * Drives the app's Google integration over HTTP against the embedded server. startServers calls
 * WebServiceStandIns.google() and only then obtains the shared EmbeddedServer. Each test walks an
 * OAuth round trip: the app hands out an authorization URL, WebServiceStandIns.signIn submits the
 * consent form and returns the app's callback path, and the test replays that path on a client to
 * see where the app sends it. The first test goes on to import a worksheet through the CSV upload
 * and read it back through a list view.
 */
package as;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ds.EmbeddedServer;
import ds.StringUtil;
import ds.WebServiceStandIns;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Google as the web app uses it, through the Google stand-in at the ds.google_* settings: a user
 * grants spreadsheet access and imports a worksheet as a table; users sign in with Google.
 */
class GoogleSpreadsheetImportTest {
    /**
     * Set once for the whole class; each test takes its own clients from it.
     */
    private static EmbeddedServer fServer;

    @BeforeAll
    static void startServers() throws Exception {
        // Runs before EmbeddedServer.get(), so the server is obtained after the Google endpoints
        // are set up.
        WebServiceStandIns.google();
        fServer = EmbeddedServer.get();
    }

    @Test
    void importedWorksheetBecomesATableWhoseListViewAnswersTheSheetsCells() throws Exception {
        EmbeddedServer.Client admin = fServer.client();
        admin.loginAsSystemAdmin();

        // The answer's url is the consent page to sign in at; its state parameter carries a
        // security token and the spreadsheet purpose.
        String authorize = admin.get("/googleapi?s_ajax=yes&s_action=get_authorization_url").succeeded().getString("url");
        String callback = WebServiceStandIns.signIn(authorize, "email", "dana.reyes@example.com", "password", "dana-pass", "action", "allow");
        // The pattern is the URL-encoded form of state "security_token=<word
        // characters>&spreadsheet", followed by a non-empty code.
        assertTrue(callback.matches("/oauth2callback\\?state=security_token%3D\\w+%26spreadsheet&code=.+"), callback);
        // Replaying the callback on the same session that asked for the URL ends in a redirect to
        // /home.
        assertEquals("/home", admin.get(callback).location);

        // The spreadsheets of the signed-in account, each with a label and a value; the first
        // one's value is the docId used below.
        JSONArray spreadsheets = admin.get("/googleapi?s_ajax=yes&s_action=get_spreadsheet_list").succeeded().getJSONArray("list");
        assertEquals(2, spreadsheets.length(), spreadsheets.toString());
        assertEquals("Team budget", spreadsheets.getJSONObject(0).getString("label"));
        String docId = spreadsheets.getJSONObject(0).getString("value");
        // the sheet's second worksheet has a single row, so it is not offered
        JSONArray worksheets = admin.get("/googleapi?s_ajax=yes&s_action=get_worksheet_list&docId="
            + URLEncoder.encode(docId, "UTF-8")).succeeded().getJSONArray("list");
        assertEquals(1, worksheets.length(), worksheets.toString());
        assertEquals("Expenses", worksheets.getJSONObject(0).getString("label"));

        // import_worksheet answers the parameters for the upload step, among them the fileId that
        // /csvupload/create consumes next.
        JSONObject params = admin.post("/googleapi", "s_ajax", "yes", "s_action", "import_worksheet", "docId", docId,
            "worksheetId", worksheets.getJSONObject(0).getString("value"), "spreadsheetTitle", "Team budget").succeeded().getJSONObject("params");
        assertTrue(params.getBoolean("has_column_names"), params.toString());
        // The worksheet then goes through the ordinary CSV upload: comma-delimited, quoted, first
        // row as column names.
        JSONObject table = admin.post("/csvupload/create", "s_ajax", "yes", "fileId", params.getString("fileId"),
            "delimiter", ",", "encoding", "UTF-8", "enclosed_by_quotes", "true", "tableName", "team_budget",
            "tableLabel", "Team budget", "has_column_names", "true").succeeded();
        assertEquals(6, table.getInt("totalRowsInserted"), table.toString());
        // A list view over the new table is what serves the rows at /list/team_budget_list.
        admin.post("/view", "s_ajax", "yes", "s_action", "create", "tableDsId", table.getString("tableDsId"),
            "name", "team_budget_list", "label", "Team budget").succeeded();

        JSONArray rows = admin.get("/list/team_budget_list?s_ajax=yes&s_action=get_data").succeeded().getJSONArray("tableData");
        assertEquals(6, rows.length(), rows.toString());
        assertEquals("Laptops", rows.getJSONObject(0).getString("Item"));
        assertEquals("Equipment", rows.getJSONObject(0).getString("Category"));
        // The _unformatted key holds the raw numeric value with six decimals.
        assertEquals("4200.500000", rows.getJSONObject(0).getString("Amount_unformatted"));
        assertEquals("Conference tickets", rows.getJSONObject(5).getString("Item"));
    }

    @Test
    void aCallbackFromAnotherUsersSpreadsheetFlowIsRefused() throws Exception {
        EmbeddedServer.Client admin = fServer.client();
        admin.loginAsSystemAdmin();
        // The callback is issued for the admin's session and is then replayed by a different
        // logged-in user.
        String authorize = admin.get("/googleapi?s_ajax=yes&s_action=get_authorization_url").succeeded().getString("url");
        String callback = WebServiceStandIns.signIn(authorize, "email", "dana.reyes@example.com", "password", "dana-pass", "action", "allow");

        EmbeddedServer.Client victim = fServer.registerAndLogIn("lee.park@example.com", "Lee", "Park");
        // The second user is not sent home, and no OAuth token row exists for them afterwards.
        assertNotEquals("/home", victim.get(callback).location);
        assertNull(fServer.row("SELECT t.ds_id FROM as_oauth_token t JOIN ds_user u ON t.`user` = u.ds_id WHERE u.email = ?",
            "lee.park@example.com"));
    }

    @Test
    void signInWithGoogleLogsInTheLinkedUserAndSendsAnUnknownAccountToConnectExternal() throws Exception {
        // Links the Google email to the system user by inserting an external-auth row of type
        // 'google' directly.
        String systemUser = fServer.row("SELECT ds_id FROM ds_user WHERE user_id = ?", EmbeddedServer.SYSTEM_USER).get("ds_id");
        fServer.update("INSERT INTO ds_user_external_auth (ds_id, ds_created, ds_updated, user, type, user_id)"
            + " VALUES (?, NOW(), NOW(), ?, 'google', ?)", StringUtil.genUUID(), systemUser, "sam.okafor@example.com");

        EmbeddedServer.Client linked = fServer.client();
        // Opens /login first, so the Google sign-in starts on a session the client already holds.
        linked.get("/login");
        // The Location of /login/signinwithgoogle is the authorization URL to sign in at.
        String google = linked.get("/login/signinwithgoogle").location;
        String callback = WebServiceStandIns.signIn(google, "email", "sam.okafor@example.com", "password", "sam-pass", "action", "allow");
        // The linked account is sent to "/" and is then logged in: /home answers 200.
        assertEquals("/", linked.get(callback).location);
        assertEquals(200, linked.get("/home").status);

        EmbeddedServer.Client unknown = fServer.client();
        unknown.get("/login");
        google = unknown.get("/login/signinwithgoogle").location;
        callback = WebServiceStandIns.signIn(google, "email", "dana.reyes@example.com", "password", "dana-pass", "action", "allow");
        // An email no user is linked to is sent to /connectexternal, and the client stays logged
        // out: /home still redirects to /login.
        assertEquals("/connectexternal", unknown.get(callback).location);
        assertEquals("/login", unknown.get("/home").location);
    }
}
