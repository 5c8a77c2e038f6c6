/*
 * Serves three kinds of request through one process method for new subscription purchases: an
 * admin toggle for payment debug mode, the "calculate" JSON action, and the plain buy page. User,
 * term and subscription type are instance fields. Callers such as registration can preset them
 * through the setters before calling process, and process fills each one from the session or
 * request only while it is still null. The buy page and calculate both floor the user count at
 * getMinUserCount, which is the tenant's current quota use. The session key
 * "registration_pdt_user_id" is set after a subscription record is created. Any exception inside
 * process ends in a logged error page.
 */
package rs;

import ds.DataServer;
import ds.IRow;
import ds.Processor;
import ds.Query;
import ds.QueryException;
import ds.StringUtil;
import ds.UserSession;

import java.io.IOException;
import java.text.MessageFormat;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Handles new subscription purchases.
 * The "calculate" ajax action creates the subscription record and returns its price and payment buttons as JSON.
 * Without an action, the buy page is rendered for a known user; without a user the request goes to registration.
 */
public class SubscriptionBuyProcessor extends AbstractPaymentProcessor {
	
	/**
	 * The JSP rendered as the buy page once a user is known.
	 */
	private static final String JSP = "/WEB-INF/buy.jsp";
	
	/**
	 * The s_action value that switches payment debug mode; only a system admin, or a session
	 * impersonating on behalf of one, may use it.
	 */
	private static final String ACTION_SET_PAYMENT_DEBUG = "set_payment_debug";

	private static final String SUBSCRIPTION_LABEL = "Subscription";
	private static final String PARAM_USER = "user";
	protected static final String PARAM_DEBUG = "debug";
	private static final String PARAM_USER_COUNT = "user_count";
	private static final String PARAM_ENTERPRISE_REQUIRED = "enterprise_required";
	private static final String PARAM_INITIAL_PRICE = "initial_price";
	
	/**
	 * Item numbers sent with the payment buttons; getItemNumber chooses the month number only for
	 * term "month".
	 */
	private static final String ITEM_NUMBER_BUY_YEAR = "101";
	private static final String ITEM_NUMBER_BUY_MONTH = "102";
	
	/**
	 * {0} receives the minimum user count from getMinUserCount.
	 */
	private static final String ERROR_MIN_USERS = "Because you currently have {0} users defined in Explore Analytics, you need to buy at least that many users, or deactivate any unwanted users.";
	private static final String ERROR_PROCESSING = "An error occured while processing your request";

	/**
	 * Thrown when registration forwarded the request but no user could be resolved, instead of
	 * handing the request back to registration.
	 */
	private static final String BAD_DISPATCH = "Request dispached from registration, but user is not valid";
	
	/**
	 * Preset through setUser, or resolved in process from the logged-in session or the "user"
	 * parameter; may stay null if neither yields a row.
	 */
	private IRow fUser;
	private String fTerm;
	private String fSubscriptionType;
	private int fUserCount;
	/**
	 * The subscription row created by the calculate action, which supplies the amount and the
	 * unique id returned to the client.
	 */
	private IRow fSubscription;
	private boolean fRequestDispatchedFromRegistration;
	private boolean fExpired; // set to true if user subscription has expired
	
	public SubscriptionBuyProcessor(HttpServlet servlet, String path) {
		super(servlet, path);
	}

	public SubscriptionBuyProcessor(Processor proc, String path) {
		super(proc, path);
	}

	public void process(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String user = getParameter(request, PARAM_USER);
		String term = getParameter(request, "term");
		String subscriptionType = getParameter(request, "subscription_type");
		
		JSONObject json = new JSONObject();
		UserSession dsSession = DataServer.getUserSession();

		try {
			if (checkParameter(request, "s_action", ACTION_SET_PAYMENT_DEBUG)) {
				// Passes if the caller is a system admin, or is impersonating and the
				// impersonating user is a system admin; anyone else gets a failure JSON.
				if (!DataServer.isSystemAdmin() && (!dsSession.isImpersonating() || !DataServer.isSystemAdmin(dsSession.getImpersonatingUser()))) {
					json.put("message", "You do not have the necessary role to perform this action");
					writeJSONOutput(response, json, false);
					return;
				}
				
				boolean b = getBooleanParameter(request, PARAM_DEBUG);
				setDebug(b);
				json.put(PARAM_DEBUG, b);
				writeJSONOutput(response, json, true);
				return;
			}
			
			// A user that is already set is kept; otherwise the logged-in session user takes
			// precedence over the "user" request parameter.
			if (fUser == null) {
				if (dsSession.isLoggedIn(request, response)) {
					setUser(dsSession.getUser());
				}
				else if (user != null) {
					setUser(user);
				}
			}
			
			// term and subscription type come from the request unless already set
			if (fTerm == null) {
				// Any term other than "month" falls back to "year"; likewise any type other than
				// professional or enterprise_plus falls back to enterprise.
				if (term.equals("month")) {
					fTerm = "month";
				}	
				else {
					fTerm = "year";
				}
			}
			
			if (fSubscriptionType == null) {
				if (subscriptionType.equals("professional")) {
					fSubscriptionType = "professional";
				}
				else if (subscriptionType.equals("enterprise_plus")) {
					fSubscriptionType = "enterprise_plus";
				}
				else {
					fSubscriptionType = "enterprise";
				}
			}
			
			if (checkParameter(request, "s_action", "calculate")) {
				String userCountString = getParameter(request, PARAM_USER_COUNT);
				// A non-numeric user_count throws NumberFormatException, which the outer catch
				// turns into the error page instead of a JSON reply.
				int buyUserCount = Integer.parseInt(userCountString);
				
				// user is supposed to exist in here
				if (fUser == null) {
					json.put("message", ERROR_PROCESSING);
					writeJSONOutput(response, json, false);
					return;
				}
				
				int minUserCount = getMinUserCount();
				// For example, with 5 users already defined, a request for 3 is rejected and the
				// message says 5.
				if (buyUserCount < minUserCount) {
					json.put("message", MessageFormat.format(ERROR_MIN_USERS, minUserCount));		
					writeJSONOutput(response, json, false);
					return;
				}
				
				fUserCount = buyUserCount;
				
				String itemName = getItemName(fUserCount, fSubscriptionType, fTerm);
				// A new subscription record is created on every calculate call; its unique id goes
				// back to the client as "subscription".
				fSubscription = new Subscription().createNewSubscription(fUser, fTerm, fSubscriptionType, fUserCount, itemName);
				String itemNumber = getItemNumber(fTerm);
				String amount = getAmount(fSubscription);
				String id = fSubscription.getUniqueId();
				
				json.put("subscription", id);
				json.put("item_name", itemName);
				json.put("item_number", itemNumber);
				json.put("amount", amount);
				json.put("amount_formatted", StringUtil.formatPriceWithSeparators(amount));
				
				JSONObject buttons = generatePaymentButtons(itemName, itemNumber,
						amount, id);
				
				json.put("buttons", buttons);

				writeJSONOutput(response, json, true);

				// Runs after the JSON has been written, so the session key and the event log
				// depend only on the success path reaching this point.
				dsSession.put("registration_pdt_user_id", fUser.getUniqueId());
				DataServer.logEvent("Subscription Generated", fUser.getValue("email"), id);
				return;
			}

			///////////////////////////////////////////////////////////////////////////////
			// not an ajax action: render the buy page for a known user,
			// otherwise let registration handle the request
			///////////////////////////////////////////////////////////////////////////////

			if (fUser == null) {
				// Throwing here instead of calling RegistrationProcessor keeps a forwarded request
				// from being passed back to registration with no user.
				if (isRequestDispatchedFromRegistration()) {
					// request dispatched to registration, but user is not valid
					throw new RegistrationException(BAD_DISPATCH);
				}
				
				RegistrationProcessor regProc = new RegistrationProcessor(this, getServletPath());
				regProc.process(request, response);
				return;
			}
			
			// A user with any prior purchase gets a message page pointing to upgrade or renew,
			// instead of the buy page.
			if (new Subscription().anyPriorPurchase(fUser)) {
				messagePage(request, response, "You already have a valid subscription. To upgrade or renew your subscription, please login and select \"Upgrade your subscription\" or \"Renew your subscription\" option from the \"Admin\" menu.");
				return;
			}
			
			Subscription sub = new Subscription();
			
			int minUserCount = getMinUserCount();
			
			// A tenant that requires an enterprise plan has professional switched to enterprise;
			// enterprise_plus is left as it is.
			boolean tenantRequiresEnterprisePlan = sub.tenantRequiresEnterpriseSubscription(fUser.getValue("ds_tenant"));
			if ((! (fSubscriptionType.equals("enterprise") || fSubscriptionType.equals("enterprise_plus"))) && tenantRequiresEnterprisePlan) {
				setSubscriptionType("enterprise");
			}

			// The starting price shown on the page is the selected term and type priced for the
			// minimum user count.
			double e = new SubscriptionPricing().calculateTermPrice(fTerm, fSubscriptionType, minUserCount);

			// Flags are passed to the JSP as the strings "true" and "false".
			request.setAttribute(PARAM_DEBUG, isDebug() ? "true" : "false");
			request.setAttribute("message", isDebug() ? "Debug mode is on" : "");
			request.setAttribute("term", fTerm);
			request.setAttribute("subscription_type", fSubscriptionType);
			request.setAttribute(PARAM_USER, fUser.getUniqueId());
			request.setAttribute("max_user_count", MAX_PAYMENT_USER_COUNT);
			request.setAttribute("min_user_count", String.valueOf(minUserCount));
			request.setAttribute("user_price_per_year", SubscriptionPricing.USER_PRICE_PER_YEAR);
			request.setAttribute("user_price_per_year_enterprise", SubscriptionPricing.USER_PRICE_PER_YEAR_ENTERPRISE);
			request.setAttribute("user_price_per_month", SubscriptionPricing.USER_PRICE_PER_MONTH);
			request.setAttribute("user_price_per_month_enterprise", SubscriptionPricing.USER_PRICE_PER_MONTH_ENTERPRISE);
			request.setAttribute(PARAM_ENTERPRISE_REQUIRED, tenantRequiresEnterprisePlan ? "true" : "false");
			request.setAttribute(PARAM_INITIAL_PRICE, StringUtil.formatPriceWithSeparators(e));
			
			request.setAttribute("contact_us_link", DataServer.getWWW() + WWW_FEEDBACK_PAGE);
			request.setAttribute("expired", isExpired() ? "true" : "false");
			
			dispatchToJSP(request, response, JSP);
		} catch (Exception e) {
			// Catches everything raised above, including RegistrationException and parse errors,
			// and shows a generic purchase error page.
			logExceptionAndReturnErrorPage(request, response, e, "An error occurred during new subscription purchase");
		}
	}

	/**
	 * Returns the tenant's current user quota use with a floor of one; for example, 0 becomes 1
	 * and 7 stays 7.
	 */
	private int getMinUserCount() throws QueryException {
		int c = new Enforcement().userQuotaUsed(fUser, false);
		return c > 1 ? c : 1;
	}

	private String getItemNumber(String term) {
		return term.equals("month") ? ITEM_NUMBER_BUY_MONTH : ITEM_NUMBER_BUY_YEAR;
	}

	/**
	 * For 3 users on a yearly term this gives "Explore Analytics 1-Year <type name> Subscription
	 * for 3 users"; a count of 1 uses the singular "user".
	 */
	protected static String getItemName(int userCount, String subscriptionType, String term) throws QueryException {
		return "Explore Analytics " +
			(term.equals("month") ? "1-Month" : "1-Year") + " " +
			Subscription.getSubscriptionTypeName(subscriptionType) + " " +
			SUBSCRIPTION_LABEL +
			" for " +
			userCount + " " +
			(userCount == 1 ? "user" : "users");
	}
	
	public void setUser(IRow user) {
		fUser = user;
	}
	
	/**
	 * Loads the ds_user row by id; when no row is found, fUser ends up null and process handles it
	 * as an unknown user.
	 */
	public void setUser(String dsId) throws QueryException {
		fUser = Query.querySingleRow("ds_user", dsId);
	}
	
	public IRow getUser() {
		return fUser;
	}
	
	public void setTerm(String term) {
		fTerm = term;
	}
	
	public String getTerm() {
		return fTerm;
	}
	
	public void setSubscriptionType(String type) {
		fSubscriptionType = type;
	}
	
	public String getSubscriptionType() {
		return fSubscriptionType;
	}
	
	/**
	 * Registration sets this before dispatching so that a missing user raises BAD_DISPATCH rather
	 * than a second registration pass.
	 */
	public void setRequestDispatchedFromRegistration(boolean b) {
		fRequestDispatchedFromRegistration = b;
	}
	
	public boolean isRequestDispatchedFromRegistration() {
		return fRequestDispatchedFromRegistration;
	}
	
	public void setExpired(boolean b) {
		fExpired = b;
	}
	
	public boolean isExpired() {
		return fExpired;
	}
}
