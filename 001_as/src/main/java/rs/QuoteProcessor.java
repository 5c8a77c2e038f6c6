/*
 * Handles the administrator's quote and subscription actions and answers each with JSON. `process`
 * reads `s_action` and hands the request to one handler. Every handler checks admin rights first,
 * then loads or creates `rs_quote` and `rs_subscription` rows, where a quote points to its
 * subscription through the `subscription` field. The save, activate and payment handlers move a
 * subscription through its life: the quote is saved while the subscription is inactive, then
 * activated, then linked to one `rs_payment` row. Validation failures write a JSON error and stop
 * the handler before any row is written.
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
import ds.StringUtil;
import ds.Tenant;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Processes administrator quote requests.
 */
public class QuoteProcessor extends Processor implements IRegConstants {
	/**
	 * Values of the `s_action` request parameter that `process` matches against; the delete action
	 * is matched by its literal `"delete"` instead of a constant.
	 */
	private static final String ACTION_GET_QUOTE = "get_quote";
	private static final String ACTION_SAVE = "save";
	private static final String ACTION_ACTIVATE = "activate";
	private static final String ACTION_CHECK_PAYMENT = "check_payment";
	private static final String ACTION_ENTER_PAYMENT = "enter_payment";
	private static final String ACTION_TOGGLE_PUBLISH_WITHOUT_LOGIN = "toggle_publish_without_login";
	private static final String ACTION_TOGGLE_CAN_DASHBOARD = "toggle_can_dashboard";

	private static final String MESSAGE_QUOTE_NOT_FOUND = "The selected quote was not found.";
	private static final String MESSAGE_SUBSCRIPTION_ALREADY_ACTIVE = "The selected quote has already been activated.";

	public QuoteProcessor(HttpServlet servlet, String path) {
		super(servlet, path);
	}

	public QuoteProcessor(Processor p, String path) {
		super(p, path);
	}

	@Override
	public void process(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		try {
			// Only the first matching branch runs, and an unknown or missing `s_action` falls
			// through without writing any response.
			if (checkParameter(req, "s_action", ACTION_GET_QUOTE)) {
				processGetQuote(req, resp);
			} else if (checkParameter(req, "s_action", ACTION_SAVE)) {
				processSave(req, resp);
			} else if (checkParameter(req, "s_action", "delete")) {
				processDelete(req, resp);
			} else if (checkParameter(req, "s_action", ACTION_ACTIVATE)) {
				processActivate(req, resp);
			} else if (checkParameter(req, "s_action",
					ACTION_CHECK_PAYMENT)) {
				processCheckPayment(req, resp);
			} else if (checkParameter(req, "s_action",
					ACTION_ENTER_PAYMENT)) {
				processEnterPayment(req, resp);
			} else if (checkParameter(req, "s_action",
					ACTION_TOGGLE_PUBLISH_WITHOUT_LOGIN)) {
				processTogglePublishWithoutLogin(req, resp);
			} else if (checkParameter(req, "s_action",
					ACTION_TOGGLE_CAN_DASHBOARD)) {
				processToggleCanDashboard(req, resp);
			}
		} catch (Exception e) {
			// Any exception from a handler, including parse and data server errors, ends in the
			// generic error page rather than a JSON reply.
			logExceptionAndReturnErrorPage(req, resp, e,
					"error processing quote request");
		}
	}

	private void processTogglePublishWithoutLogin(HttpServletRequest req,
			HttpServletResponse resp) throws JSONException, IOException,
			DataServerException {
		// A failed admin check makes the handler return at once, so nothing is read or changed.
		if (!checkAdmin(resp, true))
			return;

		final String id = getParameter(req, "ds_id");
		IRow row = Query.querySingleRow("rs_subscription", id);
		if (row == null) {
			writeJSONUserError(resp, "The subscription was not found");
			return;
		}
		// Flips the flag rather than setting it, so two identical requests leave the subscription
		// as it was.
		boolean current = row.getBooleanValue("can_publish_without_login");
		row.setBooleanValue("can_publish_without_login", !current);
		row.update();

		writeJSONOutput(resp, null, true);
	}

	private void processToggleCanDashboard(HttpServletRequest req,
			HttpServletResponse resp) throws JSONException, IOException,
			DataServerException {
		if (!checkAdmin(resp, true))
			return;

		final String id = getParameter(req, "ds_id");
		IRow row = Query.querySingleRow("rs_subscription", id);
		if (row == null) {
			writeJSONUserError(resp, "The subscription was not found");
			return;
		}
		boolean current = row.getBooleanValue("can_dashboard");
		row.setBooleanValue("can_dashboard", !current);
		row.update();

		writeJSONOutput(resp, null, true);
	}

	/**
	 * Records a payment by cheque by hand: it inserts a completed, verified `rs_payment` row and
	 * links it back to the subscription.
	 */
	private void processEnterPayment(HttpServletRequest req,
			HttpServletResponse resp) throws JSONException, IOException,
			DataServerException {
		if (!checkAdmin(resp, true))
			return;

		final String id = getParameter(req, "ds_id");
		// The shared guard admits only an existing, active subscription that has no payment yet,
		// so a second call for the same subscription is rejected.
		IRow subscription = getSubscriptionForEnteringAPayment(resp, id);
		if (subscription == null)
			return;

		final String item_name = getParameter(req, "item_name");
		final String first_name = getParameter(req, "first_name");
		final String last_name = getParameter(req, "last_name");
		final String payer_email = getParameter(req, "payer_email");
		final String payment_gross = getParameter(req, "payment_gross");

		// Insert a payment record
		Query query = new Query("rs_payment");
		query.setValue("subscription", id);
		// The transaction id is the number of the quote that points to this subscription, or null
		// if no quote does.
		query.setValue("transaction_id", getTransactionId(subscription));
		query.setValue("payer_email", payer_email);
		query.setValue("payment_status", "completed");
		query.setValue("currency", "USD");
		query.setValue("first_name", first_name);
		query.setValue("last_name", last_name);
		query.setValue("item_name", item_name);
		query.setValue("quantity", "1");
		query.setValue("payment_gross", payment_gross);
		query.setValue("validation_status", "verified");
		query.setValue("processor", "check");
		// Tenant separation is overridden, so the tenant is set explicitly from the subscription
		// so the payment lands in the subscription's tenant.
		query.setOverrideTenantSeparation(true);
		query.setValue("ds_tenant",
				subscription.getValue("ds_tenant"));
		query.insert();

		// Update the payment field in the subscription record to link it to the payment record
		subscription.setValue("payment", query.getUniqueId());
		subscription.update();
		writeJSONOutput(resp, null, true);
	}

	/**
	 * Queries `rs_quote` for the first row whose `subscription` matches this one and returns its
	 * `number`; the query is closed even when reading fails.
	 */
	private String getTransactionId(IRow subscription) throws QueryException {
		final Query q = new Query("rs_quote");
		try {
			q.addCondition("subscription", subscription.getUniqueId());
			q.query();
			if (!q.next())
				return null;

			return q.getValue("number");
		} finally {
			q.close();
		}
	}

	/**
	 * Returns the subscription only if it exists, is active and has no payment; otherwise it
	 * writes the matching JSON user error and returns null, which callers take as a signal to
	 * stop.
	 */
	private IRow getSubscriptionForEnteringAPayment(HttpServletResponse resp,
			String id) throws QueryException, IOException, JSONException {
		IRow subscription = Query.querySingleRow("rs_subscription", id);
		if (subscription == null) {
			writeJSONUserError(resp, "The subscription was not found");
			return null;
		}
		if (!subscription.getBooleanValue("active")) {
			writeJSONUserError(
					resp,
					"The subscription is not active. You must first activate the subscription, then record the payment");
			return null;
		}
		// Any non-null payment value counts as already paid, which keeps a subscription at one
		// payment.
		if (subscription.getValue("payment") != null) {
			writeJSONUserError(resp,
					"This subscription already has a payment");
			return null;
		}
		return subscription;
	}

	/**
	 * Runs the same checks as entering a payment and, if they pass, returns the subscription's
	 * user name, email, price and item name, with blanks in place of nulls.
	 */
	private void processCheckPayment(HttpServletRequest req,
			HttpServletResponse resp) throws JSONException, IOException,
			DataServerException {
		if (!checkAdmin(resp, true))
			return;

		final String id = getParameter(req, "ds_id");
		IRow subscription = getSubscriptionForEnteringAPayment(resp, id);
		if (subscription == null)
			return;

		JSONObject json = new JSONObject();
		json.put("ds_id", id);
		json.put("first_name",
				StringUtil.nullToBlank(subscription
						.getValue("user.first_name")));
		json.put("last_name",
				StringUtil.nullToBlank(subscription
						.getValue("user.last_name")));
		json.put("email",
				StringUtil.nullToBlank(subscription
						.getValue("user.email")));
		// The price is formatted without a thousands separator.
		json.put("calculated_price",
				StringUtil.formatPriceWithoutSeparator(subscription
						.getValue("calculated_price")));
		json.put("item_name",
				StringUtil.nullToBlank(subscription
						.getValue("item_name")));

		writeJSONOutput(resp, json, true);
	}

	private void processActivate(HttpServletRequest req,
			HttpServletResponse resp) throws JSONException, IOException,
			DataServerException {
		if (!checkAdmin(resp, true))
			return;

		final String id = getParameter(req, "ds_id");

		// Get the main subscription record, either through the quote or directly
		IRow quote = Query.querySingleRow("rs_quote", id);
		IRow subscription = Query.querySingleRow(
				"rs_subscription",
				quote == null ? id : quote.getValue("subscription"));
		if (subscription == null) {
			writeJSONUserError(resp, "The subscription was not found");
			return;
		}

		// Activate the subscription
		final String effectiveDate = getParameter(req, "effective_date");
		// The date is checked before anything is written, so an invalid date leaves the
		// subscription inactive.
		if (!validateDate(resp, effectiveDate))
			return;
		subscription.setValue("effective_date", effectiveDate);
		subscription.setValue("active", "true");
		subscription.update();

		// The tenant is updated after the subscription is saved; if the tenant row is missing, the
		// subscription stays active and the tenant's `latest_subscription` is not set.
		final IRow tenant = Query.querySingleRow("ds_tenant",
				subscription.getValue("ds_tenant"));
		if (tenant != null) {
			tenant.setValue("latest_subscription",
					subscription.getUniqueId());
			tenant.update();
		}

		writeJSONOutput(resp, null, true);
	}

	/**
	 * Deletes a quote and, only when it is still inactive, the subscription it points to; a
	 * missing quote or subscription is reported as a failure.
	 */
	private void processDelete(HttpServletRequest req, HttpServletResponse resp)
			throws JSONException, IOException, DataServerException {
		JSONObject json = new JSONObject();
		if (!checkAdmin(resp, true))
			return;

		// Get the quote record
		final String id = getParameter(req, "ds_id");
		IRow quote = Query.querySingleRow("rs_quote", id);
		if (quote == null) {
			json.put("message", MESSAGE_QUOTE_NOT_FOUND);
			writeJSONOutput(resp, json, false);
			return;
		}

		// Get the subscription record and delete it if it's not active
		IRow subscription = Query.querySingleRow(
				"rs_subscription",
				quote.getValue("subscription"));
		if (subscription == null) {
			json.put("message", "The subscription for this quote was not found");
			writeJSONOutput(resp, json, false);
			return;
		}
		// An active subscription is kept, and only the quote is removed.
		if (!StringUtil.checkTrue(subscription.getValue("active"))) {
			subscription.delete();
		}

		// Delete the quote
		quote.delete();

		writeJSONOutput(resp, json, true);
	}

	/**
	 * Creates a new quote with its subscription, or edits an existing inactive pair when `edit` is
	 * true. Every field is validated in turn and set on the in-memory rows, and nothing is stored
	 * until all checks have passed. The subscription's product is derived from the term length and
	 * from the tenant's earlier active subscriptions.
	 */
	private void processSave(HttpServletRequest req, HttpServletResponse resp)
			throws JSONException, IOException, DataServerException,
			ParseException {
		JSONObject json = new JSONObject();
		if (!checkAdmin(resp, true))
			return;

		final String id = getParameter(req, "ds_id");
		final String tenant = getParameter(req, "tenant");
		final boolean edit = getBooleanParameter(req, "edit");
		final String user = getParameter(req, "user");
		final String number = getParameter(req, "number");
		final String item_name = getParameter(req, "item_name");
		final String expiration = getParameter(req, "expiration");
		final String begin = getParameter(req, "begin");
		final String end = getParameter(req, "end");
		final String type = getParameter(req, "type");
		final String user_quota = getParameter(req, "user_quota");
		final String limited_user_quota = getParameter(req,
				"limited_user_quota");
		String price = getParameter(req, "price");
		final boolean can_publish_without_login = getBooleanParameter(req,
				"can_publish_without_login");
		final boolean can_dashboard = getBooleanParameter(req,
				"can_dashboard");

		// Get tenant ID
		String tenant_id = null;

		// Get the quote and the subscription
		IRow quote;
		IRow subscription;
		// Editing loads the existing rows and refuses active subscriptions; creating builds fresh
		// rows for the tenant named in the request.
		if (edit) {

			// Get the quote
			quote = Query.querySingleRow("rs_quote", id);
			if (quote == null) {
				json.put("message", MESSAGE_QUOTE_NOT_FOUND);
				writeJSONOutput(resp, json, false);
				return;
			}

			// Get the subscription
			subscription = Query.querySingleRow(
					"rs_subscription",
					quote.getValue("subscription"));
			if (subscription == null) {
				json.put("message", "The subscription for this quote was not found. Please create a new quote.");
				writeJSONOutput(resp, json, false);
				return;
			}

			// Make sure the quote is not activated
			if (StringUtil.checkTrue(subscription
					.getValue("active"))) {
				json.put("message", MESSAGE_SUBSCRIPTION_ALREADY_ACTIVE);
				writeJSONOutput(resp, json, false);
				return;
			}
			
			// When editing, the tenant comes from the stored quote and the `tenant` parameter is
			// ignored.
			tenant_id = quote.getValue("ds_tenant");

		} else {

			// Find the tenant
			tenant_id = new Tenant().getTenantId(tenant);
			if (tenant_id == null) {
				json.put("message", "Tenant no found: " + tenant);
				writeJSONOutput(resp, json, false);
				return;
			}

			// Create a new quote and a new subscription
			subscription = new Query("rs_subscription");
			quote = new Query("rs_quote");

			// Set tenant ID since we are using override tenant separation
			((Query) subscription).setOverrideTenantSeparation(true);
			subscription.setValue("ds_tenant", tenant_id);
			((Query) quote).setOverrideTenantSeparation(true);
			quote.setValue("ds_tenant", tenant_id);
		}

		// Prepare the user field and validate it
		if (!validateUser(resp, user, tenant_id))
			return;
		subscription.setValue("user", user);

		// Prepare the number field and validate it
		if (StringUtil.empty(number)) {
			json.put("message", "Quote number must be specified");
			writeJSONOutput(resp, json, false);
			return;
		}
		quote.setValue("number", number);

		// Prepare the item_name field
		quote.setValue("item_name", item_name);

		// Prepare the expiration field and validate it
		if (!validateDate(resp, expiration))
			return;
		quote.setValue("expiration", expiration);

		// Prepare the begin field and validate it
		if (!validateDate(resp, begin))
			return;
		subscription.setValue("begin", begin);

		// Prepare the end field and validate it
		if (!validateDate(resp, end))
			return;
		subscription.setValue("end", end);

		// Prepare the type field and validate it
		if (!validateSubscriptionType(resp, type))
			return;
		subscription.setValue("type", type);

		// Prepare the user quota field and validate it
		if (!validateInteger(resp, user_quota, 1, null, "number of users"))
			return;
		subscription.setValue("user_quota", user_quota);
		// The table and data length quotas are not submitted; they grow in proportion to the user
		// quota, as the user count times each default.
		subscription.setValue("table_quota",
				getTableQuota(user_quota));
		subscription.setValue("data_length_quota",
				getDataLengthQuota(user_quota));

		// Prepare the limited user quota field and validate it
		if (!validateInteger(resp, limited_user_quota, 0, null,
				"number of limited users"))
			return;
		subscription.setValue("limited_user_quota",
				limited_user_quota);

		// Prepare the price field and validate it
		if (StringUtil.empty(price)) {
			json.put("message", "Price must be specified");
			writeJSONOutput(resp, json, false);
			return;
		}
		// The price is cleaned before the decimal check, so the check and the stored value both
		// use the cleaned form, with a minimum of zero.
		price = StringUtil.cleanDecimal(price);
		if (!validateDecimal(resp, price, 0.0, null, "price"))
			return;
		subscription.setValue("calculated_price", price);

		// Calculate and set subscription product
		String term = calcTerm(begin, end);
		String category = calcProductCategory(tenant_id, end);
		String product = new Subscription().getProduct(category, term);
		subscription.setValue("product", product);
		subscription.setValue("item_name", item_name);

		subscription.setBooleanValue("can_publish_without_login",
				can_publish_without_login);
		subscription.setBooleanValue("can_dashboard", can_dashboard);

		// Save the records
		if (edit) {
			subscription.update();
			quote.update();
		} else {
			// Grace values are copied before the insert so they are saved with the new row.
			copyValuesFromEffectiveSubscription(subscription);
			subscription.insert();
			quote.setValue("subscription", subscription.getUniqueId());
			quote.insert();

			// Log an event
			DataServer.logEvent("Quote Generated", number,
					quote.getUniqueId());
		}
		writeJSONOutput(resp, json, true);
	}

	/**
	 * Carries `user_quota_grace` and `limited_user_quota_grace` over from the tenant's effective
	 * subscription, read through the `ds_tenant` already set on the row, and leaves them unset
	 * when there is none.
	 */
	private void copyValuesFromEffectiveSubscription(IRow subscription)
			throws QueryException {

		// Get the current subscription
		IRow effective = new Subscription()
				.getEffectiveSubscription(subscription
						.getValue("ds_tenant"));
		if (effective == null)
			return;

		subscription.setValue("user_quota_grace",
				effective.getValue("user_quota_grace"));
		subscription.setValue("limited_user_quota_grace",
				effective.getValue("limited_user_quota_grace"));
	}

	/**
	 * Returns the user quota times `Subscription.DEFAULT_DATA_LENGTH_QUOTA`, both parsed as int,
	 * as a string.
	 */
	private String getDataLengthQuota(String user_quota) {
		int q = Integer.parseInt(user_quota)
				* Integer.parseInt(Subscription.DEFAULT_DATA_LENGTH_QUOTA);
		return String.valueOf(q);
	}

	/**
	 * Returns the user quota times `Subscription.DEFAULT_TABLE_QUOTA`, computed the same way as
	 * the data length quota.
	 */
	private String getTableQuota(String user_quota) {
		int q = Integer.parseInt(user_quota)
				* Integer.parseInt(Subscription.DEFAULT_TABLE_QUOTA);
		return String.valueOf(q);
	}

	/**
	 * Accepts the type only if `validateChoiceField` allows it for the `type` field of
	 * `rs_subscription`; otherwise it writes a JSON error and returns false.
	 */
	private boolean validateSubscriptionType(HttpServletResponse resp,
			String type) throws DataServerException, JSONException, IOException {
		JSONObject json = new JSONObject();
		if (!validateChoiceField("rs_subscription",
				"type", type)) {
			json.put("message", "Invalid subscription type: " + type);
			writeJSONOutput(resp, json, false);
			return false;
		}
		return true;
	}

	/**
	 * Used for every date field, not only expiration: the value is valid if
	 * `StringUtil.dateFromString` parses it, and a parse failure becomes a JSON error.
	 */
	private boolean validateDate(HttpServletResponse resp, String expiration)
			throws JSONException, IOException {
		JSONObject json = new JSONObject();
		try {
			StringUtil.dateFromString(expiration);
			return true;
		} catch (ParseException pe) {
			json.put("message", "Invalid date: " + expiration);
			writeJSONOutput(resp, json, false);
			return false;
		}
	}

	private boolean validateUser(HttpServletResponse resp, String user,
			String tenantId) throws QueryException, IOException, JSONException {
		JSONObject json = new JSONObject();
		IRow row = Query.querySingleRow("ds_user", user);
		// A user in another tenant is reported with the same message as a missing user.
		if (row == null || !row.getValue("ds_tenant").equals(tenantId)) {
			json.put("message", "Invalid user: " + user);
			writeJSONOutput(resp, json, false);
			return false;
		}
		return true;
	}

	/**
	 * Loads a quote together with its subscription fields, which are reached through the
	 * `subscription.` paths, and returns them as JSON for editing, along with the tenant's admin
	 * users.
	 */
	private void processGetQuote(HttpServletRequest req,
			HttpServletResponse resp) throws JSONException, IOException,
			DataServerException {
		JSONObject json = new JSONObject();
		if (!checkAdmin(resp, true))
			return;

		final String id = getParameter(req, "ds_id");
		final Query query = new Query("rs_quote");
		try {
			// Tenant separation is overridden so an admin can read quotes of any tenant.
			query.setOverrideTenantSeparation(true);
			query.addCondition("ds_id", id);
			query.addField("subscription.user");
			query.addField("subscription.begin");
			query.addField("subscription.end");
			query.addField("subscription.type");
			query.addField("subscription.user_quota");
			query.addField("subscription.limited_user_quota");
			query.addField("subscription.calculated_price");
			query.addField("subscription.payment");
			query.addField("subscription.active");
			query.addField("subscription.can_publish_without_login");
			query.addField("subscription.can_dashboard");
			query.query();

			if (!query.next()) {
				json.put("message", MESSAGE_QUOTE_NOT_FOUND);
				writeJSONOutput(resp, json, false);
				return;
			}
			// Active subscriptions are refused here just as in save, so an activated quote cannot
			// be opened for editing.
			if (StringUtil.checkTrue(query.getValue("subscription.active"))) {
				json.put("message", MESSAGE_SUBSCRIPTION_ALREADY_ACTIVE);
				writeJSONOutput(resp, json, false);
				return;
			}

			json.put("number",
					query.getValue("number"));
			json.put("item_name",
					query.getValue("item_name"));
			// The date fields are cut to their date part with `dateOnly`, the same form the date
			// validators accept on save.
			json.put("expiration",
					StringUtil.dateOnly(query.getValue("expiration")));
			json.put("user",
					query.getValue("subscription.user"));
			json.put("begin",
					StringUtil.dateOnly(query.getValue("subscription.begin")));
			json.put("end",
					StringUtil.dateOnly(query.getValue("subscription.end")));
			json.put("type",
					query.getValue("subscription.type"));
			json.put("user_quota",
					query.getValue("subscription.user_quota"));
			json.put("limited_user_quota",
					query.getValue("subscription.limited_user_quota"));
			json.put("calculated_price", StringUtil
					.formatPriceWithoutSeparator(query
							.getValue("subscription.calculated_price")));
			json.put("payment",
					query.getValue("subscription.payment"));
			json.put("active",
					query.getValue("subscription.active"));
			json.put("adminUsers", new Tenant().getTenantAdminsJSON(query
					.getValue("ds_tenant")));
			json.put("can_publish_without_login", query
					.getValue("subscription.can_publish_without_login"));
			json.put("can_dashboard", query
					.getValue("subscription.can_dashboard"));
		} finally {
			query.close();
		}

		writeJSONOutput(resp, json, true);
	}

	/**
	 * Returns `"new"` when the tenant has no active non-evaluation subscription. Otherwise it
	 * compares the new end with the latest such end: a later end gives `"renew"`, and an equal or
	 * earlier end gives `"upgrade"`.
	 */
	private String calcProductCategory(String tenant, String end)
			throws QueryException {

		// Get the last active non-evaluation subscription
		final Query query = new Query("rs_subscription");
		try {
			query.setOverrideTenantSeparation(true);
			query.addCondition("ds_tenant", tenant);
			query.addCondition("active", "true");
			query.addCondition(new PredicateCondition("type",
					Operator.NOT_EQ, "evaluation"));
			query.addOrderBy("end", "descending");
			query.query();

			// New subscription
			if (!query.next())
				return "new";

			final String oldSubscriptionEnd = query
					.getValue("end");

			// Renewal if the new end is later than the last paid end, otherwise upgrade
			if (end.compareTo(oldSubscriptionEnd) > 0) {
				return "renew";
			} else {
				return "upgrade";
			}
		} finally {
			query.close();
		}
	}

	/**
	 * Returns `"year"` when the span from begin to end is longer than 31 days, and otherwise
	 * `"month"`.
	 */
	private String calcTerm(String begin, String end) throws ParseException {

		// Get the duration in seconds
		Date beginDate = StringUtil.dateFromString(begin);
		Date endDate = StringUtil.dateFromString(end);
		// The span is in seconds, and the limit 2678400 is 31 × 86400. A 30-day span gives 2592000
		// and so `"month"`; a 32-day span gives 2764800 and so `"year"`.
		long duration = (endDate.getTime() - beginDate.getTime()) / 1000;

		// More than 31 days counts as a yearly term
		return duration > 2678400 ? "year" : "month";
	}

}
