package as;

import com.google.gdata.client.spreadsheet.SpreadsheetService;
import com.google.gdata.data.spreadsheet.CellEntry;
import com.google.gdata.data.spreadsheet.CellFeed;
import com.google.gdata.data.spreadsheet.SpreadsheetEntry;
import com.google.gdata.data.spreadsheet.SpreadsheetFeed;
import com.google.gdata.data.spreadsheet.WorksheetEntry;
import com.google.gdata.util.ServiceException;

import ds.AES;
import ds.DBFile;
import ds.DBFileBufferedWriter;
import ds.DataServer;
import ds.DataServerException;
import ds.HTTPConnection;
import ds.IConstants;
import ds.IRow;
import ds.Query;
import ds.QueryException;
import ds.StringUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Connector to the Google API: OAuth 2.0 web application authorization,
 * sign-in with Google and import of spreadsheet worksheets.
 */
public class GoogleAPI implements IConstants, IAppConstants {
	
  public static final String CLIENT_ID = "YOUR_CLIENT_ID.apps.googleusercontent.com";
  
  /**
   * The client secret, read from the server properties.
   */
  public static final String CLIENT_SECRET = DataServer.getProperty("ds.google_api_client_secret");
  
  /**
   * Permissions to access Google spreadsheets.
   */
  public static final String SCOPE = "https://www.googleapis.com/auth/spreadsheets";
  
  /**
   * Permissions to sign in using a Google account
   */
  public static final String SCOPE_SIGNIN = "openid email https://www.googleapis.com/auth/userinfo.profile";

  /**
   * The URI to post authorization info and get access code.
   */
  public static final String GOOGLE_AUTH_SERVER = DataServer.getProperty("ds.google_auth_server", "https://accounts.google.com/o/oauth2/auth");
  
  /**
   * The URI to post OAuth requests to in order to obtain the access token.
   */
  public static final String GOOGLE_TOKEN_SERVER = DataServer.getProperty("ds.google_token_server", "https://accounts.google.com/o/oauth2/token");
  
  /**
   * The URI to get information on the signed-in user with the access token.
   */
  public static final String GOOGLE_USERINFO_SERVER = DataServer.getProperty("ds.google_userinfo_server", "https://www.googleapis.com/oauth2/v3/userinfo");

  /**
   * The redirection path, appended to the servlet address.
   */
  public static final String REDIRECT_URI = "/oauth2callback";
  private static final String EXPIRES_IN = "expires_in";
  private static final String REFRESH_TOKEN = "refresh_token";
  
  /**
   * The number of cells requested per cell feed request.
   */
  private static final int CELL_BATCH_SIZE = 5000; 
  
  /**
   * The feed listing the spreadsheets of the authorized user.
   */
  private static final String SPREADSHEET_FEED_URL = DataServer.getProperty("ds.google_spreadsheet_feed_url", "https://spreadsheets.google.com/feeds/spreadsheets/private/full");
  
  /**
   * The time the access token must still stay valid to count as usable.
   */
  private static final int A_WHILE_LONGER = 10 * 60; // or ten minutes, in seconds

  private String fRedirectURI;
  
  public GoogleAPI(HttpServletRequest request) {
    fRedirectURI = StringUtil.servletAddress(request) + REDIRECT_URI;
  }
  
  /**
   * Return the standard Google authorization URL for spreadsheet access.
   * @param offline
   * @return
   * @throws UnsupportedEncodingException
   */
  public String getAuthorizationURL(boolean offline) throws UnsupportedEncodingException {
    String antiForgeryToken = new BigInteger(130, new SecureRandom()).toString(32);
    DataServer.getUserSession().put("anti_forgery_token", antiForgeryToken);
    return
      GOOGLE_AUTH_SERVER + "?scope=" + URLEncoder.encode(SCOPE, "UTF-8") + "&" + 
        "state=" + URLEncoder.encode("security_token=" + antiForgeryToken + "&spreadsheet", "UTF-8") + "&" + 
        "redirect_uri=" + URLEncoder.encode(fRedirectURI, "UTF-8") + "&" +  
        "response_type=code&" + 
        "client_id=" + CLIENT_ID + "&" +
        "approval_prompt=force" + 
        (offline ? "&access_type=offline" : "");
  }
  
  /**
   * Return the Google authorization URL for sign-in with Google.
   * @param state
   * @return
   * @throws UnsupportedEncodingException
   */
  public String getSigninURL(String state) throws UnsupportedEncodingException {
	return
      GOOGLE_AUTH_SERVER + "?scope=" + URLEncoder.encode(SCOPE_SIGNIN, "UTF-8") + "&" + 
        "state=" + URLEncoder.encode(state, "UTF-8") + "&" + 
        "redirect_uri=" + URLEncoder.encode(fRedirectURI, "UTF-8") + "&" +  
        "response_type=code&" + 
        "client_id=" + CLIENT_ID;
  }
  
  /**
   * Request an access token from the Google authorization service and save it.
   * @param code
   * @return
   * @throws MalformedURLException
   * @throws IOException
   * @throws DataServerException
   * @throws JSONException
   */
  public JSONObject requestAndSaveToken(String code) throws MalformedURLException, IOException, DataServerException, JSONException {
    JSONObject reply = requestToken(code);
    saveToken(reply);
    return reply;
  }
  
  public JSONObject requestToken(String code) throws MalformedURLException, IOException, DataServerException, JSONException {
    HTTPConnection connection = new HTTPConnection(GOOGLE_TOKEN_SERVER);
    connection.openConnection();
    
    String form =
      "code=" + code + "&" +
      "client_id=" + CLIENT_ID + "&" +
      "client_secret=" + CLIENT_SECRET + "&" +
      "redirect_uri=" + URLEncoder.encode(fRedirectURI, "UTF-8") + "&" +
      "grant_type=authorization_code";
    
    connection.post(form);

    String replyText = StringUtil.streamToString(connection.getInputStream());
    
    JSONObject reply = new JSONObject(replyText);
    
    if (!reply.has("access_token")) {
      throw new DataServerException("Google authorization request failed", null);
    }

    return reply;
  }
  
  /**
   * 
   * @param token A valid access token
   * @return Whatever the user info request returns
   * @throws MalformedURLException
   * @throws IOException
   * @throws DataServerException
   * @throws JSONException
   */
  public JSONObject requestUserInfo(String token) throws MalformedURLException, IOException, DataServerException, JSONException {
    HTTPConnection connection = new HTTPConnection(GOOGLE_USERINFO_SERVER + "?access_token=" + token);
    connection.openConnection("GET");

    String replyText = StringUtil.streamToString(connection.getInputStream());
    
    JSONObject reply = new JSONObject(replyText);

    return reply;
  }

  // save new token to the database
  private void saveToken(JSONObject reply) throws JSONException, DataServerException {
    Query query = new Query("as_oauth_token");
    try {
      query.addCondition("provider", "google");
      query.addCondition("state", "spreadsheet");
      query.addUserCondition();
      query.query();
      boolean exists = query.next();
      
      String accessToken = reply.getString("access_token");
      query.setValue("access_token", new AES().encrypt(accessToken));
      String refreshToken = reply.has(REFRESH_TOKEN) ? reply.getString(REFRESH_TOKEN) : null;
      query.setValue(REFRESH_TOKEN, new AES().encrypt(refreshToken));
      Calendar cal = Calendar.getInstance();
      cal.add(Calendar.SECOND, reply.getInt(EXPIRES_IN));
      query.setValue("expiration", StringUtil.stringFromDate(cal.getTime()));
      
      if (exists) {
        query.update();
      } else {
        query.setValue("user", DataServer.getUserDsId());
        query.setValue("provider", "google");
        query.setValue("state", "spreadsheet");
        query.insert();
      }
    } finally {
      query.close();
    }
  }
  
  public JSONObject refreshToken(String refreshToken) throws MalformedURLException, IOException, DataServerException, JSONException {
    HTTPConnection connection = new HTTPConnection(GOOGLE_TOKEN_SERVER);
    connection.openConnection();
    
    String form =
      "client_id=" + CLIENT_ID + "&" +
      "client_secret=" + CLIENT_SECRET + "&" +
      "redirect_uri=" + URLEncoder.encode(fRedirectURI, "UTF-8") + "&" +
      "grant_type=refresh_token" + "&" + 
      "refresh_token=" + refreshToken ;

    connection.post(form);

    String replyText = StringUtil.streamToString(connection.getInputStream());
    JSONObject reply = new JSONObject(replyText);
    return reply;
  }
  
  /**
   * Request document (spreadsheets) list.
   * @return a JSON array where each element is a JSON object
   * {"value": document_id, "label": document_name}
   * @throws IOException
   * @throws ServiceException
   * @throws JSONException
   * @throws DataServerException 
   */
  public JSONArray getDocumentList() throws IOException, ServiceException, JSONException, DataServerException {
    SpreadsheetService service = new SpreadsheetService("MySpreadsheetIntegration-v1");
    service.setHeader("Authorization", "Bearer " + getAccessToken());
    URL feedUrl = new URL(SPREADSHEET_FEED_URL);
    SpreadsheetFeed feed = service.getFeed(feedUrl, SpreadsheetFeed.class);
    List<SpreadsheetEntry> spreadsheets = feed.getEntries();

    JSONArray arr = new JSONArray();
    for (SpreadsheetEntry spreadsheet : spreadsheets) {
      JSONObject item = new JSONObject();
      item.put("value", spreadsheet.getId());
      item.put("label", spreadsheet.getTitle().getPlainText());
      arr.put(item);
    }

    return arr;
  }
  
  /**
   * Request worksheet (sheet) list.
   * @param docId The document ID, obtained from #getDocumentList().
   * @return a JSON array where each element is a JSON object
   * {"value": worksheet_id, "label": worksheet_name}
   * @throws IOException 
   * @throws ServiceException 
   * @throws JSONException 
   * @throws DataServerException 
   */
  public JSONArray getWorksheetList(String docId) throws IOException, ServiceException, JSONException, DataServerException {
    SpreadsheetService service = new SpreadsheetService("MySpreadsheetIntegration-v1");
    service.setHeader("Authorization", "Bearer " + getAccessToken());
    SpreadsheetEntry spreadsheet = findSpreadsheet(service, docId);
    List<WorksheetEntry> worksheets = spreadsheet.getWorksheets();

    JSONArray arr = new JSONArray();
    for (WorksheetEntry worksheet : worksheets) {
      int rowCount = worksheet.getRowCount();
      int colCount = worksheet.getColCount();
      if ((rowCount > 1) && (colCount > 0)) {
        JSONObject item = new JSONObject();
        item.put("value", worksheet.getId());
        item.put("label", worksheet.getTitle().getPlainText());
        arr.put(item);
      }
    }

    return arr;
  }
  
  /**
   * Import worksheet from Google Spreadsheets to a CSV file and return its params.
   * Use the entire worksheet, with columns up to the last one.
   * @param docId
   * @param worksheetId
   * @param spreadsheetTitle
   * @return A JSON object to be included in a successful response.
   * @throws IOException
   * @throws ServiceException
   * @throws JSONException
   * @throws URISyntaxException
   * @throws DataServerException
   */
  public JSONObject importWorksheet(String docId, String worksheetId, String spreadsheetTitle) 
      throws IOException, ServiceException, JSONException, URISyntaxException, DataServerException {
    SpreadsheetService service = new SpreadsheetService("MySpreadsheetIntegration-v1");
    service.setHeader("Authorization", "Bearer " + getAccessToken());
    WorksheetEntry worksheet = findWorksheet(service, docId, worksheetId);
    
    int maxRows = worksheet.getRowCount();
    int maxCols = worksheet.getColCount();
    int rowBatchSize = CELL_BATCH_SIZE / maxCols;
    int actualColumnCount = 0;
    
    // new file import
    ArrayList<String[]> matrix = new ArrayList<String[]>();
    int currentRowNumber = 0;
    String[] row = null;
    DBFile dbFile = new DBFile();
    dbFile.create(spreadsheetTitle);
    DBFileBufferedWriter writer = new DBFileBufferedWriter(dbFile);
    try {

    // iterate by selected row batches
    for (int i = 0; i < maxRows; i += rowBatchSize) {
      int start = i + 1; // row number start (for the URL)
      int end = i + rowBatchSize; // row number end
      if (end > maxRows) {
        end = maxRows;
      }
      
      List<CellEntry> entries = getCells(service, worksheet, start, end);
      if (entries.size() == 0) {
    	continue;
      }
      
      // iterate by cells
      boolean firstBatch = (row == null);
      for (CellEntry cell : entries) {
        int r = getRowNumber(cell);
        int c = getColNumber(cell);
        
        if (firstBatch && (c > actualColumnCount)) {
          // The worksheet may have more columns than are filled,
          // so the column count is the highest column number found in the first batch with cells.
          actualColumnCount = c;
        }
        
        if (r > currentRowNumber) {
          if (row != null) {
            matrix.add(row);
          }
          row = new String[maxCols];
          currentRowNumber = r;
        }
        row[c - 1] = cell.getCell().getValue();
      }

      // write the accumulated row array to the file
      for (String[] rw : matrix) {
        writer.writeln(StringUtil.joinCSV(rw, actualColumnCount));
      }
      matrix = new ArrayList<String[]>(); // clear the array
    }
    
    // add the last row before closing the file - it was not added in the loop
    if (row != null) {
      writer.writeln(StringUtil.joinCSV(row, actualColumnCount));
    }
    } finally {
      writer.close();
    }
    
    if (row == null) {
      dbFile.delete(); // clean up
      throw new QueryException("The import failed because the worksheet is empty", null);
    }

    // get the table name, analyze the imported file and construct the return value
    ExploreDataSource explore = new ExploreDataSource();
    boolean tableNameExists = explore.existsInExplore(spreadsheetTitle);
    String existingTableName = explore.getExistingTableName();
    
    CSVFileAnalyzer csvAnalyzer = new CSVFileAnalyzer(dbFile.getId(), "UTF-8");
    csvAnalyzer.analyze();
    
    JSONObject json = new JSONObject();
    json.put("fileId", dbFile.getId());
    json.put("tableName", spreadsheetTitle);
    json.put("tableNameExists", tableNameExists);
    json.put("delimiter", ",");
    json.put("enclosed_by_quotes", true);
    json.put("encoding", "UTF-8");
    json.put("has_column_names", csvAnalyzer.hasColumnNames());
    json.put("possiblyApacheLog", false);
    boolean reviewRequired = csvAnalyzer.isReviewRequired();
    json.put("review_required", reviewRequired);
    if (reviewRequired) {
      json.put("review_reason", csvAnalyzer.getReviewReason());
    }
    json.put("existingTableName", existingTableName);
    
    json.put("proposedTableName", spreadsheetTitle);
    
    return json;
  }
  
  /**
   * Find the matching worksheet in the given document
   * @param service
   * @param docId
   * @param worksheetId
   * @return
   * @throws IOException
   * @throws ServiceException
   * @throws QueryException 
   */
  private WorksheetEntry findWorksheet(SpreadsheetService service, String docId, String worksheetId) 
      throws IOException, ServiceException, QueryException {
    SpreadsheetEntry spreadsheet = findSpreadsheet(service, docId);
    List<WorksheetEntry> worksheets = spreadsheet.getWorksheets();

    for (WorksheetEntry entry: worksheets) {
      if (entry.getId().equals(worksheetId)) {
        return entry;
      }
    }
    throw new QueryException("The selected worksheet was not found in the spreadsheet");
  }

  /**
   * Find the spreadsheet with the given ID in the user's spreadsheet feed.
   */
  private SpreadsheetEntry findSpreadsheet(SpreadsheetService service, String docId) 
      throws IOException, ServiceException, QueryException {
    SpreadsheetFeed feed = service.getFeed(new URL(SPREADSHEET_FEED_URL), SpreadsheetFeed.class);
    for (SpreadsheetEntry entry : feed.getEntries()) {
      if (entry.getId().equals(docId)) {
        return entry;
      }
    }
    throw new QueryException("The selected spreadsheet was not found");
  }

  /**
   * Return the list of cells from #start to #end (inclusive) rows.
   * @param service 
   * @param worksheet 
   * @param start 
   * @param end 
   * @return a list of cell entries.
   * @throws URISyntaxException 
   * @throws IOException 
   * @throws ServiceException 
   */
  private List<CellEntry> getCells(SpreadsheetService service, WorksheetEntry worksheet, int start, int end) 
      throws URISyntaxException, IOException, ServiceException {
    URL cellFeedUrl = new URI(worksheet.getCellFeedUrl().toString() + "?min-row=" + start + "&max-row=" + end).toURL();
    CellFeed cellFeed = service.getFeed(cellFeedUrl, CellFeed.class);
    return cellFeed.getEntries();
  }
  
  private int getRowNumber(CellEntry cell) {
    // the ID contains the RxCy pair (r1c1)
    String r1c1 = cell.getId().substring(cell.getId().lastIndexOf('/') + 1);
    int cPos = r1c1.indexOf("C"); // position of the "C" character
    return Integer.parseInt(r1c1.substring(1, cPos));
  }
  
  private int getColNumber(CellEntry cell) {
    // the ID contains the RxCy pair (r1c1)
    String r1c1 = cell.getId().substring(cell.getId().lastIndexOf('/') + 1);
    int cPos = r1c1.indexOf("C"); // position of the "C" character
    return Integer.parseInt(r1c1.substring(cPos + 1));
  }
  
  /**
   * Check whether a stored access token exists and stays valid for a while longer.
   * Note that we do not check refreshing capability here.
   * @return
   * @throws QueryException
   * @throws ParseException
   */
  public boolean checkHaveToken() throws QueryException, ParseException {
    IRow oauthToken = getToken(true); // don't throw an exception
    if (oauthToken == null) {
      return false;
    }
    
    String expiration = oauthToken.getValue("expiration");
    Date expirationDate = StringUtil.dateFromString(expiration);
    Calendar cal = Calendar.getInstance();
    cal.add(Calendar.SECOND, A_WHILE_LONGER);
    return (cal.getTime().compareTo(expirationDate) < 0);
  }
  
  /**
   * Return the database row with the OAuth token data for the current user.
   * @param justCheck
   * @return
   * @throws QueryException
   */
  private IRow getToken(boolean justCheck) throws QueryException {
    Query query = new Query("as_oauth_token");
    try {
      query.addCondition("provider", "google");
      query.addCondition("state", "spreadsheet");
      query.addUserCondition();
      query.query();
      if (query.next()) {
        return query.getRow();
      } else {
        if (justCheck) {
          return null;
        } else {
          throw new QueryException("Error: authorization token not found in the database");
        }
      }
    } finally {
      query.close();
    }
  }
  
  private String getAccessToken() throws DataServerException {
    IRow oauthToken = getToken(false); // if we don't have it, getToken() throws an exception
    return new AES().decrypt(oauthToken.getValue("access_token"));
  }
  
  public void revokeAccess() throws QueryException {
    IRow row = getToken(true);
    if (row != null) {
    	row.delete();
    }
  }
}
