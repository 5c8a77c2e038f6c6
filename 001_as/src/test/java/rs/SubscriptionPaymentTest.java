/*
 * Drives the billing flow over HTTP against one shared embedded server and reads the results back
 * as rows, each given as a map of column name to string value, or null when no row matches. Every
 * test first registers its own tenant admin under a distinct name, so its emails, tenants and
 * transaction ids stay apart from the other tests'. The helpers run in a fixed order: calculate
 * creates the unpaid subscription whose ds_id goes into the notification's custom field, and
 * BillingStandIns.markPaid must be called for a transaction id before its notification is posted
 * if the payment is to be verified.
 */
package rs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ds.EmbeddedServer;

import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A newly registered tenant admin buys a subscription: the buy page's calculate, PayPal's notification
 * of the payment, and the user quota of what was bought; then renews, upgrades or pays a quote, and
 * meets the expired pages once the evaluation has ended. The billing stand-ins answer unpaid unless a
 * test marks a transaction paid.
 */
class SubscriptionPaymentTest {
    /**
     * Set once before any test runs; every test and helper reads it.
     */
    private static EmbeddedServer fServer;

    /**
     * BillingStandIns.start runs before the server is fetched, once for the whole class.
     */
    @BeforeAll
    static void startServers() throws Exception {
        BillingStandIns.start();
        fServer = EmbeddedServer.get();
    }

    @Test
    void calculateCreatesAnUnpaidSubscriptionAndItsPaymentButtons() throws Exception {
        Map<String, String> admin = registerTenantAdmin("calculate");

        JSONObject json = calculate(admin.get("ds_id"), 2);

        String subscription = json.getString("subscription");
        // Two users cost 400.00, that is 200.00 per user for the year, which is also the gross
        // sent for one user in the notification tests.
        assertEquals("400.00", json.getString("amount"));
        assertEquals("Explore Analytics 1-Year Professional Subscription for 2 users", json.getString("item_name"));
        String payPal = json.getJSONObject("buttons").getString("paypal");
        assertTrue(payPal.contains("name=\"item_name\" value=\"Explore Analytics 1-Year Professional Subscription for 2 users\""), payPal);
        assertTrue(payPal.contains("name=\"amount\" value=\"400.00\""), payPal);
        assertTrue(payPal.contains("name=\"custom\" value=\"" + subscription + "\""), payPal);
        String amazon = json.getJSONObject("buttons").getString("amazon");
        // This button carries the currency in the amount, "USD 400.00", where the PayPal button
        // has only "400.00".
        assertTrue(amazon.contains("name=\"amount\" value=\"USD 400.00\""), amazon);
        assertTrue(amazon.contains("name=\"referenceId\" value=\"" + subscription + "\""), amazon);

        Map<String, String> row = fServer.row("SELECT ds_tenant, user_quota, calculated_price, active FROM rs_subscription WHERE ds_id = ?", subscription);
        assertEquals(admin.get("ds_tenant"), row.get("ds_tenant"));
        assertEquals("2", row.get("user_quota"));
        assertEquals("400.00", row.get("calculated_price"));
        // Not-equals rather than equals "false", so a null or any other non-true value passes.
        assertNotEquals("true", row.get("active"));
    }

    @Test
    void payPalNotificationTheVerifierCallsInvalidLeavesTheSubscriptionUnpaid() throws Exception {
        Map<String, String> admin = registerTenantAdmin("invalid");
        String subscription = calculate(admin.get("ds_id"), 1).getString("subscription");

        // No markPaid was called for TXN-INVALID-1, so the verifier answers that it is not paid.
        payPalNotification("TXN-INVALID-1", subscription, "200.00", admin.get("email"));

        Map<String, String> payment = fServer.row("SELECT subscription, processor, payment_status, validation_status FROM rs_payment WHERE transaction_id = ?", "TXN-INVALID-1");
        assertEquals(subscription, payment.get("subscription"));
        assertEquals("paypal", payment.get("processor"));
        // The payment is still stored, with PayPal's "Completed" recorded as completed, while its
        // validation status is invalid.
        assertEquals("completed", payment.get("payment_status"));
        assertEquals("invalid", payment.get("validation_status"));
        Map<String, String> row = fServer.row("SELECT active, payment FROM rs_subscription WHERE ds_id = ?", subscription);
        assertNotEquals("true", row.get("active"));
        // The subscription stays without a linked payment.
        assertNull(row.get("payment"));
    }

    @Test
    void payPalNotificationVerifiedByPayPalFulfilsTheSubscription() throws Exception {
        Map<String, String> admin = registerTenantAdmin("verified");
        String subscription = calculate(admin.get("ds_id"), 1).getString("subscription");
        // This must come before the notification, since the payment is checked while that post is
        // handled.
        BillingStandIns.markPaid("TXN-VERIFIED-1");

        payPalNotification("TXN-VERIFIED-1", subscription, "200.00", admin.get("email"));

        Map<String, String> payment = fServer.row("SELECT ds_id, validation_status FROM rs_payment WHERE transaction_id = ?", "TXN-VERIFIED-1");
        assertEquals("verified", payment.get("validation_status"));
        Map<String, String> row = fServer.row("SELECT active, payment, effective_date FROM rs_subscription WHERE ds_id = ?", subscription);
        assertEquals("true", row.get("active"));
        // The subscription's payment column holds the ds_id of the rs_payment row.
        assertEquals(payment.get("ds_id"), row.get("payment"));
        assertNotNull(row.get("effective_date"));
        // The tenant's latest_subscription now names the paid subscription.
        assertEquals(subscription, fServer.row("SELECT latest_subscription FROM ds_tenant WHERE ds_id = ?", admin.get("ds_tenant")).get("latest_subscription"));
    }

    @Test
    void addingAUserBeyondThePaidSubscriptionsCountIsRefused() throws Exception {
        Map<String, String> admin = registerTenantAdmin("quota");
        String subscription = calculate(admin.get("ds_id"), 1).getString("subscription");
        // effective dates have whole seconds: the payment must come after the evaluation's second
        Thread.sleep(1100);
        BillingStandIns.markPaid("TXN-QUOTA-1");
        payPalNotification("TXN-QUOTA-1", subscription, "200.00", admin.get("email"));
        EmbeddedServer.Client browser = impersonate(admin.get("ds_id"));

        // The quota of 1 is already taken by the admin, so this second regular user would exceed
        // it.
        EmbeddedServer.Response create = browser.post("/user", "s_ajax", "yes", "s_action", "create", "user_id", "second@quota.test",
            "first_name", "Sam", "last_name", "Second", "email", "second@quota.test", "type", "regular");

        JSONObject json = new JSONObject(create.body);
        // The refusal comes back as JSON with success false, not as an HTTP error.
        assertFalse(json.getBoolean("success"), create.body);
        // the subscription bought allows 1 user, the admin
        assertEquals(MessageFormat.format(Enforcement.ADDING_USER_WILL_EXCEED_QUOTA, 1, 1), json.getString("message"));
        // The refused user was never written.
        assertNull(fServer.row("SELECT ds_id FROM ds_user WHERE email = ?", "second@quota.test"));
    }

    @Test
    void renewalAndUpgradeOfAPaidSubscriptionArePricedFromIt() throws Exception {
        Map<String, String> admin = registerTenantAdmin("renew");
        String paid = calculate(admin.get("ds_id"), 2).getString("subscription");
        // Waits past a whole second again, so the paid subscription's effective date falls after
        // the evaluation's.
        Thread.sleep(1100);
        BillingStandIns.markPaid("TXN-RENEW-1");
        payPalNotification("TXN-RENEW-1", paid, "400.00", admin.get("email"));
        // The end is kept as text and compared as text with the later rows, so the formats must
        // match exactly.
        String paidEnd = fServer.row("SELECT end FROM rs_subscription WHERE ds_id = ?", paid).get("end");
        EmbeddedServer.Client browser = impersonate(admin.get("ds_id"));

        // The impersonated session names the tenant, so unlike the buy page no user parameter is
        // sent.
        JSONObject renewal = browser.post("/subscription/renew", "s_ajax", "yes", "s_action", "calculate", "term", "year").succeeded();

        // The renewal keeps the paid quota of 2 users: 2 × 200.00 = 400.00.
        assertEquals("400.00", renewal.getString("amount"));
        assertEquals("Explore Analytics 1-Year Subscription Renewal for 2 users", renewal.getString("item_name"));
        assertTrue(renewal.getJSONObject("buttons").getString("paypal").contains("name=\"amount\" value=\"400.00\""), renewal.toString());
        // the year renewed starts where the paid one ends
        assertEquals(paidEnd, fServer.row("SELECT begin FROM rs_subscription WHERE ds_id = ?", renewal.getString("subscription")).get("begin"));

        // Asks for one more user on top of the paid two.
        JSONObject upgrade = browser.post("/subscription/upgrade", "s_ajax", "yes", "s_action", "calculate", "added_users", "1").succeeded();

        // a year remains: a full year's price, not prorated
        assertEquals("200.00", upgrade.getString("amount_formatted"));
        assertEquals("Explore Analytics Upgrade - adding 1 user", upgrade.getString("item_name"));
        assertTrue(upgrade.getJSONObject("buttons").getString("paypal").contains("name=\"amount\" value=\"200.00\""), upgrade.toString());
        Map<String, String> row = fServer.row("SELECT end, user_quota FROM rs_subscription WHERE ds_id = ?", upgrade.getString("subscription"));
        assertEquals(paidEnd, row.get("end"));
        // The quota is 2 paid plus 1 added, so 3.
        assertEquals("3", row.get("user_quota"));
    }

    @Test
    void aQuoteTheSystemAdministratorSavesIsListedAndPricedForTheTenantAdmin() throws Exception {
        Map<String, String> admin = registerTenantAdmin("quote");
        EmbeddedServer.Client system = fServer.client();
        // A 302 here is a successful login.
        assertEquals(302, system.loginAsSystemAdmin().status);
        // The tenant is named by the company that registerTenantAdmin gave it: "quote" + "
        // Billing".
        system.post("/quote", "s_ajax", "yes", "s_action", "save", "tenant", "quote Billing", "user", admin.get("ds_id"),
            "number", "Q-1", "item_name", "Enterprise for 5 users", "expiration", "2099-01-01", "begin", "2030-01-01",
            "end", "2031-01-01", "type", "enterprise", "user_quota", "5", "limited_user_quota", "0", "price", "1500").succeeded();
        // Saving the quote creates an rs_quote row with its own subscription ds_id, which the
        // PayPal button later carries in custom.
        Map<String, String> quote = fServer.row("SELECT ds_id, subscription FROM rs_quote WHERE number = ?", "Q-1");
        EmbeddedServer.Client browser = impersonate(admin.get("ds_id"));

        JSONObject quotes = browser.post("/subscription/quote", "s_ajax", "yes", "s_action", "get_quotes").succeeded();
        JSONObject buttons = browser.post("/subscription/quote", "s_ajax", "yes", "s_action", "calculate", "ds_id", quote.get("ds_id")).succeeded()
            .getJSONObject("buttons");

        assertEquals(1, quotes.getJSONArray("quotes").length(), quotes.toString());
        assertEquals("Quote Q-1 - Enterprise for 5 users", quotes.getJSONArray("quotes").getJSONObject(0).getString("label"));
        // The list formats the price with a thousands separator, 1,500.00, while the button amount
        // below is 1500.00.
        assertEquals("1,500.00", quotes.getJSONArray("quotes").getJSONObject(0).getString("price"));
        String payPal = buttons.getString("paypal");
        assertTrue(payPal.contains("name=\"amount\" value=\"1500.00\""), payPal);
        // The quote's button sends item_number 401, where the notification helper posts 101.
        assertTrue(payPal.contains("name=\"item_number\" value=\"401\""), payPal);
        assertTrue(payPal.contains("name=\"custom\" value=\"" + quote.get("subscription") + "\""), payPal);
    }

    @Test
    void anEvaluationPastItsEndShowsTheBuyPageToTheTenantAdminAndTheExpiredMessageToOtherUsers() throws Exception {
        Map<String, String> admin = registerTenantAdmin("expired");
        // The second user is created while the evaluation still runs, so the expiry pages can be
        // compared for an admin and a regular user.
        impersonate(admin.get("ds_id")).post("/user", "s_ajax", "yes", "s_action", "create", "user_id", "second@expired.test",
            "first_name", "Sam", "last_name", "Second", "email", "second@expired.test", "type", "regular").succeeded();
        // two days ago: past the day after the end that the check still allows
        fServer.update("UPDATE rs_subscription SET end = ? WHERE ds_tenant = ? AND type = ?",
            new Timestamp(System.currentTimeMillis() - 2 * 24 * 3600 * 1000L).toString(), admin.get("ds_tenant"), "evaluation");

        // Each impersonate call makes a new browser logged in as the system admin, so the two
        // sessions are kept apart.
        EmbeddedServer.Response adminHome = impersonate(admin.get("ds_id")).get("/home");
        EmbeddedServer.Response userHome = impersonate(fServer.row("SELECT ds_id FROM ds_user WHERE email = ?", "second@expired.test").get("ds_id")).get("/home");

        assertEquals(200, adminHome.status, adminHome.body);
        assertTrue(adminHome.body.contains("<title>Buy a subscription</title>"), adminHome.body);
        assertTrue(adminHome.body.contains("Your evaluation has expired."), adminHome.body);
        // The buy page's form holds the admin's ds_id in the field user, the same parameter that
        // calculate posts.
        assertTrue(adminHome.body.contains("name=\"user\" value=\"" + admin.get("ds_id") + "\""), adminHome.body);
        assertEquals(200, userHome.status, userHome.body);
        assertTrue(userHome.body.contains("<title>Evaluation Expired</title>"), userHome.body);
        // The apostrophe of company's shows up escaped as &#39;.
        assertTrue(userHome.body.contains("company&#39;s Acme Reports evaluation has expired on"), userHome.body);
    }

    /** Registers at /registration as a new user of a new company; answers the ds_user row's ds_id, ds_tenant and email. */
    private static Map<String, String> registerTenantAdmin(String name) throws Exception {
        String email = name + "@billing.test";
        // Arguments are email, first name, last name and company; the company becomes the tenant
        // name used in the quote test.
        fServer.register(email, "Pat", name, name + " Billing");
        Map<String, String> user = fServer.row("SELECT ds_id, ds_tenant, email FROM ds_user WHERE email = ?", email);
        // Fails here, with a clear cause, if registration created no user.
        assertNotNull(user);
        return user;
    }

    /** A browser of the system administrator impersonating the user. */
    private static EmbeddedServer.Client impersonate(String userDsId) throws Exception {
        EmbeddedServer.Client browser = fServer.client();
        // The login must succeed before impersonation, or the impersonate post is made without
        // rights.
        assertEquals(302, browser.loginAsSystemAdmin().status);
        // succeeded() gives the answer's JSON and is used here only so that a failed impersonation
        // stops the test.
        browser.post("/user", "s_ajax", "yes", "s_action", "impersonate", "userDsId", userDsId).succeeded();
        return browser;
    }

    /** The buy page's calculate for a one-year professional subscription of the user's tenant. */
    private static JSONObject calculate(String userDsId, int userCount) throws Exception {
        // A fresh client with no login: the user is named by the user parameter, not by a session.
        return fServer.client().post("/subscription/buy", "s_ajax", "yes", "s_action", "calculate",
            "user", userDsId, "term", "year", "subscription_type", "professional", "user_count", String.valueOf(userCount)).succeeded();
    }

    /** PayPal's notification of a completed payment in USD for the subscription. */
    private static void payPalNotification(String transactionId, String subscription, String gross, String payerEmail) throws Exception {
        // The custom field carries the subscription's ds_id, as the calculated buttons do, and
        // mc_gross matches the calculated amount: 200.00 for one user, 400.00 for two.
        EmbeddedServer.Response answer = fServer.client().post("/subscription/paypalipn", "txn_id", transactionId,
            "item_number", "101", "quantity", "1", "payment_status", "Completed", "mc_gross", gross, "mc_currency", "USD",
            "payer_email", payerEmail, "first_name", "Pat", "last_name", "Payer", "custom", subscription);
        // Only the HTTP status is checked here; each test reads the outcome of validation from the
        // rows.
        assertEquals(200, answer.status, answer.body);
    }
}
