/*
 * Base for the payment processors, holding shared settings and request parameter names.
 * validateLoggedIn decides whether a request may go on. Otherwise it redirects browsers to login,
 * remembering where to return, or sets 403 for ajax and agent calls. A per-session debug flag is
 * stored as a string. generatePaymentButtons posts item details to the configured button generator
 * and splits the reply into two blank-line-separated HTML blocks, returned as "paypal" and
 * "amazon" in a JSON object. getAmount reads the row's calculated_price.
 */
package rs;

import ds.DataServer;
import ds.DataServerException;
import ds.HTTPConnection;
import ds.IConstants;
import ds.IRow;
import ds.Processor;
import ds.QueryException;
import ds.StringUtil;
import ds.UserSession;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

abstract public class AbstractPaymentProcessor extends Processor implements IConstants, IRegConstants
	{
	/**
	 * Kept as a string; the default is "100".
	 */
	protected static final String MAX_PAYMENT_USER_COUNT = DataServer.getProperty("rs.max_payment_user_count", "100");
	private static final String BUTTON_GENERATOR_PASSWORD = DataServer.getProperty("rs.button_generator_password");
	private static final String BUTTON_GENERATOR_URL = DataServer.getProperty("rs.button_generator_url");

	protected static final String WWW_FEEDBACK_PAGE = DataServer.getProperty("ds.www_feedback_page", "/feedback.html");

	protected static final String ACTION_CALCULATE = "calculate";

	protected static final String PARAM_MAX_USER_COUNT = "max_user_count";
	protected static final String PARAM_MIN_USER_COUNT = "min_user_count";
	protected static final String PARAM_CURRENT_USER_COUNT = "current_user_count";
	protected static final String PARAM_CURRENT_LIMITED_USER_COUNT = "current_limited_user_count";
	
	protected static final String PARAM_ALLOW_LIMITED_USERS = "allow_limited_users";
	protected static final String PARAM_EXPIRATION = "expiration";
	protected static final String PARAM_EXPIRED = "expired";
	protected static final String PARAM_PRICE_COMMENT = "price_comment";
	protected static final String PARAM_CONTACT_US_LINK = "contact_us_link";

	protected static final String PARAM_AMOUNT_FORMATTED = "amount_formatted";
	protected static final String PARAM_SUBSCRIPTION = "subscription";
	protected static final String PARAM_ITEM_NAME = "item_name";
	protected static final String PARAM_ITEM_NUMBER = "item_number";
	protected static final String PARAM_AMOUNT = "amount";
	protected static final String PARAM_BUTTONS = "buttons";

	public AbstractPaymentProcessor (HttpServlet aServlet, String aServletPath)
		{
		super(aServlet, aServletPath);
		}

	public AbstractPaymentProcessor (Processor aParent, String aServletPath)
		{
		super (aParent, aServletPath);
		}

	abstract public void process (HttpServletRequest aRequest, HttpServletResponse aResponse) throws ServletException, IOException;

	protected boolean validateLoggedIn (UserSession aSession, HttpServletRequest aRequest, HttpServletResponse aResponse) throws NoSuchAlgorithmException, UnsupportedEncodingException, DataServerException, IOException
		{
		if (!aSession.isLoggedIn(aRequest, aResponse))
			{
			// Determine invocation type in order to generate appropriate response:
			String ajaxRequest = aRequest.getParameter("s_ajax");
			// Any value of s_ajax or s_agent, even an empty one, selects the 403 path instead of
			// the redirect.
			String agentRequest = aRequest.getParameter("s_agent");
			if (ajaxRequest == null && agentRequest == null)
				{
				// Saves this path and query so login can come back here; callers must stop when
				// false is returned.
				aSession.setRedirectAfterLogin(getServletPath(), getQueryString(aRequest));
				aResponse.sendRedirect("/login");
				return (false);
				}
			else
				{
				// Only the status is set; no body is written.
				aResponse.setStatus(HttpServletResponse.SC_FORBIDDEN);
				return (false);
				}
			}
		else
			return (true);		
		}
	
	public static boolean isDebug ()
		{
		UserSession session = DataServer.getUserSession();
		// Reads the "true"/"false" string that setDebug stores in the current user session.
		return (StringUtil.checkTrue(session.get("payment_debug")));
		}
	
	public static void setDebug (boolean aDebug)
		{
		UserSession session = DataServer.getUserSession();
		session.put("payment_debug", aDebug ? "true" : "false");
		}

	protected JSONObject generatePaymentButtons (String aItemName, String aItemNumber, String aAmount, String aCustomField) throws MalformedURLException, IOException, DataServerException, JSONException
		{
		// Fetch HTML-formatted payment form buttons from the button generator module
		
		String content = "item_name=" + URLEncoder.encode(aItemName, "UTF-8");
		// Each value is UTF-8 form-encoded and appended as key=value joined by '&'.
		content += "&item_number=" + URLEncoder.encode(aItemNumber, "UTF-8");
		content += "&amount=" + URLEncoder.encode(aAmount, "UTF-8");
		content += "&custom=" + URLEncoder.encode(aCustomField, "UTF-8");
		// Sends the session debug flag as "true" or "false".
		content += "&debug=" + URLEncoder.encode(String.valueOf(isDebug()), "UTF-8");
		// The configured generator password travels as a form field in the same POST body.
		content += "&password=" + URLEncoder.encode(BUTTON_GENERATOR_PASSWORD, "UTF-8");
		HTTPConnection conn = new HTTPConnection(BUTTON_GENERATOR_URL);
		conn.openConnection();
		conn.post(content);
		BufferedReader reader = conn.getReader();
		
		// The response holds the Paypal button followed by the Amazon Payments button:
		JSONObject buttons = new JSONObject();
		// Order matters: both calls read the same stream, so the first block is taken as paypal
		// and the next as amazon. E.g. "\n<a>\n\n<b>\n" gives paypal "<a>\n" and amazon "<b>\n".
		buttons.put("paypal", readButton(reader));
		buttons.put("amazon", readButton(reader));
		reader.close();
		
		return (buttons);
		}

	/**
	 * Collects non-empty lines, each followed by '\n'. Blank lines before any content are skipped,
	 * and the first blank line after content ends the block. End of stream returns what was read,
	 * possibly "". A line starting with "ERROR:" is logged and thrown as a RegistrationException
	 * carrying the text after the prefix.
	 */
	private String readButton (BufferedReader aReader) throws IOException, RegistrationException
		{
		String line = null;
		String response = "";
		while (true)
			{
			line = aReader.readLine();
			if (line == null)
				return response;
			else if (line.length() == 0)
				{
				if (response.length() == 0)
					continue;
				else 
					return response;
				}
			else if (line.startsWith("ERROR:"))
				{
				DataServer.logError(line);
				throw new RegistrationException("Button generator returned error message: " + line.substring("ERROR:".length()));
				}
			else
				response += line + "\n";
			}
		}
	
	protected String getAmount (IRow aSubscription) throws QueryException
		{
		// Returns the stored calculated_price string unchanged; subclasses can override this.
		return (aSubscription.getValue("calculated_price"));
		}
	}
