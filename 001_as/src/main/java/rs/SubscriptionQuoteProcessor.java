/*
 * Serves the page and JSON endpoints for paying a quote, which is tied to a subscription that is
 * not yet active and whose calculated price is the amount due. A path with a quote id loads and
 * checks that quote for anyone except a logged-in system administrator. Without an id, "s_action"
 * selects a JSON call that either builds payment buttons or lists open quotes; otherwise a
 * logged-in tenant administrator sees the page with no quote chosen. The loaded quote and
 * subscription rows are kept in fields set by validateUrlQuoteId or getQuoteAndSubscription and
 * read later in the same request.
 */
package rs;

import ds.DataServer;
import ds.DataServerException;
import ds.IRow;
import ds.Operator;
import ds.PredicateCondition;
import ds.Processor;
import ds.Query;
import ds.QueryException;
import ds.RowSet;
import ds.Servlet;
import ds.StringUtil;
import ds.UserSession;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionQuoteProcessor extends AbstractPaymentProcessor {

	private static final String JSP = "/WEB-INF/quote.jsp";
	/**
	 * Item number passed with each payment button produced for a quote.
	 */
	private static final String ITEM_NUMBER_PAY_QUOTE = "401";

	/**
	 * Null until a quote is loaded; the page branch reads fSubscription only after
	 * validateUrlQuoteId has confirmed that both rows exist.
	 */
	private IRow fQuote;
	private IRow fSubscription;

	private static final String ERROR_INVALID_QUOTE_ID = "The selected quote was not found ({0})";
	private static final String ERROR_SUBSCRIPTION_NO_FOUND = "Can't find the subscription assoicated with this quote";
	private static final String ERROR_SUBSCRIPTION_ALREADY_ACTIVE = "The subscription for this quote has already been activated";
	private static final String QUOTE_DESCRIPTION = "Quote {0} - {1}";
	private static final String ACTION_GET_QUOTES = "get_quotes";
	private static final String PARAM_QUOTE_ID = "quote_id";
	private static final String PARAM_QUOTE_DESCRIPTION = "quote_description";

	public SubscriptionQuoteProcessor(HttpServlet servlet, String servletPath) {
		super(servlet, servletPath);
	}

	public SubscriptionQuoteProcessor(Processor processor, String servletPath) {
		super(processor, servletPath);
	}

	public void process(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		UserSession session = DataServer.getUserSession();
		String urlQuoteId = getPathItem(2);
		try {
			if (urlQuoteId != null) {
				// A missing quote, a missing subscription or an already active one has already
				// produced the 404 or error page, so nothing more is written.
				if (!validateUrlQuoteId(request, response, urlQuoteId))
					return;
				// A logged-in system administrator cannot pay through a quote link; other
				// visitors, logged in or not, may.
				if (session.isLoggedIn(request, response)
						&& DataServer.isSystemAdmin()) {
					errorPage(request, response,
							"To pay a user quote, please log out");
					return;
				}
			} else {
				// The two JSON actions are answered before the login and role checks below;
				// processGetQuotes repeats those checks itself.
				if (checkParameter(request, "s_action", "calculate")) {
					processActionCalculate(request, response);
					return;
				} else if (checkParameter(request, "s_action",
						ACTION_GET_QUOTES)) {
					processGetQuotes(request, response);
					return;
				}
				if (!validateLoggedIn(session, request, response))
					return;
				if (DataServer.isSystemAdmin()) {
					errorPage(request, response,
							"To pay a quote, the user has to login");
					return;
				} else if (!DataServer.userHasRole("tenant_admin")) {
					errorPage(request, response,
							"You do not have the necessary role to perform this action");
					return;
				}
			}
			// Both attributes reflect the debug flag for the JSP to render.
			request.setAttribute("debug", isDebug() ? "true"
					: "false");
			request.setAttribute("message", isDebug() ? "Debug mode is on"
					: "");
			// Set only on the quote-link path, where validateUrlQuoteId has also loaded the
			// subscription that supplies the amount.
			if (fQuote != null) {
				request.setAttribute(PARAM_QUOTE_ID, fQuote.getUniqueId());
				String amount = fSubscription.getValue("calculated_price");
				request.setAttribute("amount_formatted",
						StringUtil.formatPriceWithSeparators(amount));
				String number = fQuote.getValue("number");
				String itemName = fQuote.getValue("item_name");
				request.setAttribute(PARAM_QUOTE_DESCRIPTION,
						quoteDescription(number, itemName));
			} else {
				request.setAttribute(PARAM_QUOTE_ID, "");
				request.setAttribute("amount_formatted", "");
				request.setAttribute(PARAM_QUOTE_DESCRIPTION, "");
			}
			dispatchToJSP(request, response, JSP);
		} catch (Exception e) {
			// Any failure from queries, JSON building or dispatch is logged and turned into an
			// error page here.
			logExceptionAndReturnErrorPage(request, response, e,
					"An error occurred during subscription upgrade");
			return;
		}
	}

	/**
	 * Replies with {"quotes":[{value,label,price},...]} covering every open quote, or with a
	 * message when the user lacks the tenant_admin role.
	 */
	private void processGetQuotes(HttpServletRequest request, HttpServletResponse response) throws NoSuchAlgorithmException, UnsupportedEncodingException, DataServerException, IOException, JSONException {
		UserSession session = DataServer.getUserSession();
		if (!validateLoggedIn(session, request, response))
			return;
		JSONObject result = new JSONObject();

		if (!DataServer.userHasRole("tenant_admin")) {
			result.put("message", "You do not have the necessary role to perform this action");
			writeJSONOutput(response, result, false);
			return;
		}

		JSONArray array = new JSONArray();

		// Each price comes from the joined subscription field requested in getCurrentValidQuotes.
		RowSet rows = getCurrentValidQuotes();
		for (IRow row : rows) {
			JSONObject item = new JSONObject();
			item.put("value", row.getUniqueId());
			item.put("label",
					quoteDescription(row.getValue("number"),
							row.getValue("item_name")));
			String price = row
					.getValue("subscription.calculated_price");
			item.put("price", StringUtil.formatPriceWithSeparators(price));
			array.put(item);
		}

		result.put("quotes", array);
		writeJSONOutput(response, result, true);
	}

	/**
	 * Selects quotes that expire now or later and whose subscription is not marked active. The
	 * query is closed in finally even when it fails.
	 */
	public static RowSet getCurrentValidQuotes() throws QueryException {
		Query query = new Query("rs_quote");
		try {
			query.addCondition(new PredicateCondition("expiration", Operator.GE, StringUtil.now()));
			query.addCondition(new PredicateCondition("subscription.active",
					Operator.NOT_EQ, "true"));
			query.addField("subscription.calculated_price");
			query.query();
			return query.getRowSet();
		} finally {
			query.close();
		}
	}

	/**
	 * Loads the quote named by "ds_id", which throws RegistrationException when the quote is
	 * unknown, lacks its subscription or is already active. It then replies with payment buttons
	 * that charge the subscription's calculated price under the subscription id.
	 */
	private void processActionCalculate(HttpServletRequest request,
			HttpServletResponse response) throws MalformedURLException,
			IOException, DataServerException, JSONException {
		JSONObject result = new JSONObject();
		UserSession session = DataServer.getUserSession();

		String quoteId = getParameter(request, "ds_id");
		getQuoteAndSubscription(quoteId);
		String itemName = fQuote.getValue("item_name");
		String amount = StringUtil.formatPriceWithoutSeparator(fSubscription
				.getValue("calculated_price"));
		String id = fSubscription.getUniqueId();
		JSONObject buttons = generatePaymentButtons(itemName,
				ITEM_NUMBER_PAY_QUOTE, amount, id);
		result.put("buttons", buttons);
		writeJSONOutput(response, result, true);
		// Stores the subscription's user in the session only after the reply is written, so an
		// earlier exception leaves the session unchanged.
		session.put("registration_pdt_user_id",
				fSubscription.getValue("user"));
	}

	/**
	 * Example: number "17" and item "Gold plan" give "Quote 17 - Gold plan".
	 */
	private String quoteDescription(String number, String itemName) {
		return MessageFormat.format(QUOTE_DESCRIPTION, number, itemName);
	}

	/**
	 * Runs the same checks as getQuoteAndSubscription, but for the page path it answers with a 404
	 * or error page and returns false instead of throwing.
	 */
	private boolean validateUrlQuoteId(HttpServletRequest request,
			HttpServletResponse response, String quoteId) throws QueryException, IOException {
		fQuote = Query.querySingleRow("rs_quote", quoteId);
		if (fQuote == null) {
			Servlet.show404Page(getServletContext(), response);
			return false;
		}
		fSubscription = Query.querySingleRow("rs_subscription",
				fQuote.getValue("subscription"));
		if (fSubscription == null) {
			errorPage(request, response, ERROR_SUBSCRIPTION_NO_FOUND);
			return false;
		}

		if (StringUtil
				.checkTrue(fSubscription.getValue("active"))) {
			errorPage(request, response, ERROR_SUBSCRIPTION_ALREADY_ACTIVE);
			return false;
		}
		return true;
	}

	/**
	 * Leaves fQuote set even when the subscription check that follows fails.
	 */
	private void getQuoteAndSubscription(String quoteId) throws QueryException, RegistrationException {
		fQuote = Query.querySingleRow("rs_quote", quoteId);
		if (fQuote == null) {
			throw new RegistrationException(MessageFormat.format(
					ERROR_INVALID_QUOTE_ID, quoteId), null);
		}
		fSubscription = Query.querySingleRow("rs_subscription",
				fQuote.getValue("subscription"));
		if (fSubscription == null) {
			throw new RegistrationException(ERROR_SUBSCRIPTION_NO_FOUND, null);
		}
		if (StringUtil.checkTrue(fSubscription.getValue("active"))) {
			throw new RegistrationException(ERROR_SUBSCRIPTION_ALREADY_ACTIVE, null);
		}
	}
}
