/*
 * Routes preference requests by the s_action parameter to the Preference class and answers each
 * with a JSON result. Table and id parameters pick the related object, and blank values are turned
 * into null before the lookup. Setting system values requires the tenant_admin role. Deletion goes
 * by row key, and a refusal becomes a false result with a message. Any exception raised inside
 * process is passed to logExceptionAndReturnErrorPage.
 */
package ds;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**

 Handles requests to set, get and delete preferences. Preferences are stored in the
 ds_preference table as name/values, optionally related to a table and an object id.

 User preferences are associated to a user. System preferences have a user value set to null
 and can only be set by a tenant administrator. When a user preference is not found, the
 matching system preference is used, otherwise the provided default value.

 */

public class PreferenceProcessor extends Processor{

	public static final String ACTION_SET = "set";

	public static final String ACTION_SET_SYSTEM = "set_system";

	public static final String ACTION_GET = "get";

	public static final String ACTION_DELETE = "delete";

	private static final String PARAM_ID = "id";

	private static final String PARAM_TABLE = "table";

	private static final String PARAM_NAME = "name";

	private static final String PARAM_VALUE = "value";

	private static final String PARAM_DEFAULT_VALUE = "default_value";

	public PreferenceProcessor(HttpServlet servlet, String servletPath){
		super(servlet, servletPath);
	}

	public PreferenceProcessor(Processor processor, String servletPath){
		super(processor, servletPath);
	}

	@Override
	public void process(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException{
		try{
			if (checkParameter(request, "s_action", ACTION_SET)){
				// Blank table or id become null so the query matches rows whose object_table and
				// object_id are IS NULL, which is how preferences without a relation are stored.
				String table = StringUtil.emptyToNull(getParameter(request, PARAM_TABLE));
				String id = StringUtil.emptyToNull(getParameter(request, PARAM_ID));
				String name = getParameter(request, PARAM_NAME);
				String value = getParameter(request, PARAM_VALUE);
				new Preference().setUserPreference(table, id, name, value);
				writeJSONOutput(response, null, true);
			}
			if (checkParameter(request, "s_action", ACTION_SET_SYSTEM)){
				JSONObject jsonOutput = new JSONObject();
				// The role is checked before any parameter is read, so a refused caller gets
				// success false and nothing is written to ds_preference.
				if (!DataServer.userHasRole("tenant_admin")){
					jsonOutput.put("message", "You do not have the necessary role to perform this action");
					writeJSONOutput(response, jsonOutput, false);
					return;
				}
				String table = StringUtil.emptyToNull(getParameter(request, PARAM_TABLE));
				String id = StringUtil.emptyToNull(getParameter(request, PARAM_ID));
				String name = getParameter(request, PARAM_NAME);
				String value = getParameter(request, PARAM_VALUE);
				new Preference().setSystemPreference(table, id, name, value);
				writeJSONOutput(response, jsonOutput, true);
			}
			if (checkParameter(request, "s_action", ACTION_GET)){
				String table = StringUtil.emptyToNull(getParameter(request, PARAM_TABLE));
				String id = StringUtil.emptyToNull(getParameter(request, PARAM_ID));
				String name = getParameter(request, PARAM_NAME);
				String defaultValue = getParameter(request, PARAM_DEFAULT_VALUE);
				// A missing user row falls back to the system row, then to default_value, and the
				// result is stored in the session cache for later gets.
				String value = new Preference().getUserPreference(table, id, name, defaultValue);
				JSONObject jsonOutput = new JSONObject();
				jsonOutput.put(PARAM_VALUE, value);
				writeJSONOutput(response, jsonOutput, true);
			}
			if (checkParameter(request, "s_action", ACTION_DELETE)){
				JSONObject jsonOutput = new JSONObject();
				// Delete reads ds_id, the row key, not the id parameter that the other actions use
				// as object id.
				String dsId = getParameter(request, "ds_id");
				if (dsId == null){
					jsonOutput.put("message", "Error: missing id argument");
					writeJSONOutput(response, jsonOutput, false);
					return;
				}
				// True also when the row no longer exists, so a repeated delete still succeeds;
				// false only when the row belongs to another user and the caller lacks
				// tenant_admin.
				if (new Preference().removePreferenceById(dsId)){
					writeJSONOutput(response, jsonOutput, true);
				} else{
					jsonOutput.put("message", "You do not have the necessary role to perform this action");
					writeJSONOutput(response, jsonOutput, false);

				}
			}
		} catch (Exception e){
			logExceptionAndReturnErrorPage(request, response, e, "error processing Preference request");
		}
	}
}
