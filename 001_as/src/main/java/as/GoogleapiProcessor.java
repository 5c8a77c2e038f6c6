/*
 * Handles Google spreadsheet requests for users allowed to upload. After the role check, it reads
 * s_action, runs the matching GoogleAPI call on a new instance built from the request, and writes
 * a JSON reply. Actions are tested in a fixed order, and each branch returns once it has written
 * its reply. An exception inside a branch is logged and turned into an error page. The
 * spreadsheet, worksheet and import actions read the user's stored access token, so they throw,
 * and end in an error page, unless a Google token row already exists in as_oauth_token.
 */
package as;

import ds.Processor;
import ds.User;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * The processor for Google API integration requests.
 */

public class GoogleapiProcessor extends Processor {
	
  /**
   * Values compared against the s_action request parameter to choose the branch.
   */
  private static final String ACTION_GET_AUTHORIZATION_URL = "get_authorization_url";
  private static final String ACTION_GET_SPREADSHEET_LIST = "get_spreadsheet_list";
  private static final String ACTION_GET_WORKSHEET_LIST = "get_worksheet_list";
  private static final String ACTION_IMPORT_WORKSHEET = "import_worksheet";
  private static final String ACTION_CHECK_HAVE_TOKEN = "check_have_token";
  private static final String ACTION_REVOKE_ACCESS = "revoke_access";
  
  public GoogleapiProcessor(HttpServlet servlet, String servletPath) {
    super(servlet, servletPath);
  }
  
  public GoogleapiProcessor(Processor processor, String servletPath) {
    super(processor, servletPath);
  }
  
  @Override
  public void process(HttpServletRequest request, HttpServletResponse response) 
      throws ServletException, IOException {
    
    // Shared by every branch; revoke_access sends it back with no keys added.
    JSONObject output = new JSONObject();
 
    try {
      // Runs before any action. A user without the upload role gets a message reply rather than an
      // error page, while an exception from the check itself gives an error page.
      if (!new User().canUpload()) {
        output.put("message", "You do not have the necessary role to perform this action");
        writeJSONOutput(response, output, false);
        return;
      }
    } catch (Exception e) {
      logExceptionAndReturnErrorPage(request, response, e, "error in Google API processing");
      return;
    }
    
    if (checkParameter(request, "s_action", ACTION_GET_AUTHORIZATION_URL)) {
      try {
        // The constructor builds the redirect URI from this request's servlet address plus
        // /oauth2callback, so each branch makes its own instance.
        GoogleAPI api = new GoogleAPI(request);
        // Passing false leaves out access_type=offline. The call also stores a fresh anti-forgery
        // token in the user session.
        output.put("url", api.getAuthorizationURL(false));
        writeJSONOutput(response, output, true);
      } catch (Exception e) {
        logExceptionAndReturnErrorPage(request, response, e, "error getting the Google authorization URL");
      }
      return;
    }
    
    if (checkParameter(request, "s_action", ACTION_GET_SPREADSHEET_LIST)) {
      try {
        GoogleAPI api = new GoogleAPI(request);
        JSONArray list = api.getDocumentList();
        
        // An empty feed becomes a message reply instead of an empty list.
        if (list.length() == 0) {
          output.put("message", "No spreadsheets found in your Google Drive");
          writeJSONOutput(response, output, false);
        } else {
          output.put("list", list);
          writeJSONOutput(response, output, true);
        }
      } catch (Exception e) {
        logExceptionAndReturnErrorPage(request, response, e, "error getting the list of Google spreadsheets");
      }
      return;
    } // get_spreadsheet_list
    
    if (checkParameter(request, "s_action", ACTION_GET_WORKSHEET_LIST)) {
      String docId = getParameter(request, "docId");
      try {
        GoogleAPI api = new GoogleAPI(request);
        // Worksheets with fewer than two rows or no columns are left out. An unknown docId throws
        // QueryException.
        JSONArray list = api.getWorksheetList(docId);
        output.put("list", list);
        writeJSONOutput(response, output, true);
      } catch (Exception e) {
        logExceptionAndReturnErrorPage(request, response, e, "error getting the list of Google spreadsheet worksheets");
      }
      return;
    } // get_worksheet_list
    
    if (checkParameter(request, "s_action", ACTION_IMPORT_WORKSHEET)) {
      String docId = getParameter(request, "docId");
      String worksheetId = getParameter(request, "worksheetId");
      String spreadsheetTitle = getParameter(request, "spreadsheetTitle");
      
      try {
        GoogleAPI api = new GoogleAPI(request);
        // Writes the worksheet into a new DBFile as CSV and returns its analysis parameters. An
        // empty worksheet deletes the file and throws.
        JSONObject json = api.importWorksheet(docId, worksheetId, spreadsheetTitle);
        output.put("params", json);
        writeJSONOutput(response, output, true);
      } catch (Exception e) {
        logExceptionAndReturnErrorPage(request, response, e, "error getting the list of Google spreadsheet worksheets");
      }
      return;
    }
    
    if (checkParameter(request, "s_action", ACTION_CHECK_HAVE_TOKEN)) {
      try {
        GoogleAPI api = new GoogleAPI(request);
        // True only if the stored expiration is more than ten minutes from now; no refresh is
        // attempted.
        boolean haveToken = api.checkHaveToken();
        output.put("haveToken", haveToken);
        writeJSONOutput(response, output, true);
      } catch (Exception e) {
        logExceptionAndReturnErrorPage(request, response, e, "error checking for an access token");
      }
      return;
    }
    
    if (checkParameter(request, "s_action", ACTION_REVOKE_ACCESS)) {
      try {
        GoogleAPI api = new GoogleAPI(request);
        // Deletes the stored token row if there is one. With none, nothing is deleted and the
        // reply is still a success.
        api.revokeAccess();
        writeJSONOutput(response, output, true);
      } catch (Exception e) {
        logExceptionAndReturnErrorPage(request, response, e, "error deleting the Google access token");
      }
      return;
    }
    
    // Reached only when s_action matched none of the six actions.
    errorPage(request, response, "error: no action specified");
  }
}
