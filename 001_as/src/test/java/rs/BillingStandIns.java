package rs;

import billing.AwsMarketplace;
import billing.BillingStub;
import billing.ButtonGenerator;
import billing.PayPalIpnVerifier;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * The billing stand-ins of stubs/billing, started once per test JVM at the addresses the web app's
 * defaults (/ds/resources/dataserver.properties) give them. PayPal's answers VERIFIED only for the
 * transactions a test marks paid here; every other notification, token and customer stays unpaid and
 * not entitled, as in a run. The marketplace one keeps the registration tokens it was asked about.
 */
final class BillingStandIns {
    private static final Set<String> PAID_TRANSACTIONS = ConcurrentHashMap.newKeySet();
    private static final Set<String> TOKENS_ASKED = ConcurrentHashMap.newKeySet();
    private static boolean fStarted;

    private BillingStandIns() {
    }

    static synchronized void start() throws IOException {
        if (fStarted) {
            return;
        }
        Properties defaults = new Properties();
        try (InputStream in = BillingStandIns.class.getResourceAsStream("/ds/resources/dataserver.properties")) {
            defaults.load(in);
        }
        BillingStub.serve(new URL(defaults.getProperty("rs.button_generator_url")).getPort(), "/",
            new ButtonGenerator(defaults.getProperty("rs.button_generator_password")));
        URL payPal = new URL(defaults.getProperty("rs.paypal_verify_url"));
        BillingStub.serve(payPal.getPort(), payPal.getPath(), new PayPalIpnVerifier() {
            @Override
            protected boolean sentByPayPal(Map<String, String> ipn) {
                return PAID_TRANSACTIONS.contains(ipn.get("txn_id"));
            }
        });
        BillingStub.serve(new URL(defaults.getProperty("rs.aws_marketplace_metering_endpoint")).getPort(), "/",
            new AwsMarketplace() {
                @Override
                protected JSONObject resolve(String token) {
                    TOKENS_ASKED.add(token);
                    return super.resolve(token);
                }
            });
        fStarted = true;
    }

    /** PayPal will call the notification of this transaction genuine. */
    static void markPaid(String transactionId) {
        PAID_TRANSACTIONS.add(transactionId);
    }

    /** Whether AWS Marketplace was asked to resolve this registration token. */
    static boolean tokenAsked(String token) {
        return TOKENS_ASKED.contains(token);
    }
}
