package as;

import ds.IRow;
import ds.JSONUtil;
import ds.Operator;
import ds.PredicateCondition;
import ds.Processor;
import ds.Query;
import ds.QueryException;
import ds.RowSet;
import ds.StringUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creates the JSON output for user message requests (list and delete).
 */
public class MessageProcessor extends Processor implements IAppConstants {
	private static final String ACTION_GET_MESSAGES = "get_messages";
	private static final String ACTION_DELETE_MESSAGE = "delete_message";
	
	/**
	 * Constructor with servlet.
	 * 
	 * @param 	servlet			Servlet object that created this Processor
	 * @param	servletPath		the path in the URI that referenced this Processor
	 */
	public MessageProcessor(HttpServlet servlet, String servletPath){
		super(servlet, servletPath);
	}
	
	/**
	 * Constructor with the parent processor.
	 * 
	 * @param 	parent			Parent processor that called this Processor
	 * @param	servletPath		the path in the URI that referenced this Processor
	 */
	public MessageProcessor(Processor parent, String servletPath){
		super(parent, servletPath);
	}
	
	/**
	 * Process a request to get or delete user messages.
	 * 
	 * @param 	request				Servlet's http request
	 * @param	response			Servlet's http response
	 */
	public void process(HttpServletRequest request, HttpServletResponse response)
	throws ServletException, IOException {
		try {
			// An s_action other than get_messages or delete_message writes no output at all.
			if (checkParameter(request, "s_action", ACTION_GET_MESSAGES)) {
				processGetMessages(request, response);
			}
			else if (checkParameter(request, "s_action", ACTION_DELETE_MESSAGE)) {
				processDeleteMessage(request, response);
			}
		}
		catch (Exception e) {
			logExceptionAndReturnErrorPage(request, response, e, "error processing user message request");
		}
	}
	
	/**
	 * Obtain unexpired messages for the user and include them in the output.
	 * 
	 * @param 	request				Servlet's http request
	 * @param	response			Servlet's http response
	 * @throws 	QueryException	
	 * @throws 	JSONException	
	 * @throws 	IOException	
	 */
	private void processGetMessages(HttpServletRequest request, HttpServletResponse response)
	throws QueryException, JSONException, IOException {
		JSONObject output = new JSONObject();
		Query query = new Query("as_user_message");
		try {
			// Only messages whose expiration is strictly later than now are returned.
			query.addCondition(new PredicateCondition("expiration", Operator.GT, StringUtil.now()));
			query.addUserCondition();
			query.addOrderBy("ds_created");
			query.addOrderBy("order");
			query.query();
			RowSet rows = query.getRowSet();
			// The "messages" key is left out when there are no rows, so clients must treat a
			// missing key as an empty list.
			if (rows.size() > 0) {
				output.put("messages", JSONUtil.rowsetToJSONArray(rows, false));
			}
			writeJSONOutput(response, output, true);
		}
		finally {
			query.close();
		}
	}
	

	/**
	 * Delete a message.
	 * 
	 * @param 	request				Servlet's http request
	 * @param	response			Servlet's http response
	 * @throws 	QueryException 
	 * @throws 	IOException 
	 * @throws 	JSONException 
	 */
	private void processDeleteMessage(HttpServletRequest request, HttpServletResponse response)
	throws QueryException, IOException, JSONException {
		// A missing or unmatched ds_id still gets the empty 200 response below.
		String dsId = getParameter(request, "ds_id");
		Query query = new Query("as_user_message");
		try {
			// Only the current user's rows are scanned, so an id belonging to another user's
			// message never matches and nothing is deleted.
			query.addUserCondition();
			query.query();
			RowSet rows = query.getRowSet();
			for (int i = 0; i < rows.size(); i++) {
				IRow row = rows.getRow(i);
				if (row != null && row.getUniqueId() != null && row.getUniqueId().equals(dsId)) {
					row.delete();
					// Only the first row with the matching id is deleted.
					break;
				}
			}
		}
		finally {
			query.close();
		}
		
		// an empty 200 response is all that is needed
		writeJSONOutput(response, null, true);
	}
}
