/*
 * Checks that landing at /aws/professional with a marketplace token the billing service does not
 * resolve asks about that exact token and answers with the error page.
 */
package rs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ds.EmbeddedServer;

import org.junit.jupiter.api.Test;

class AwsProcessorTest {

    @Test
    void landingWithATokenTheMarketplaceCallsInvalidShowsTheErrorPage() throws Exception {
        // Starts the billing services only once per JVM, before the request, so the metering
        // endpoint is listening.
        BillingStandIns.start();
        EmbeddedServer server = EmbeddedServer.get();

        EmbeddedServer.Response page = server.client().get("/aws/professional?x-amzn-marketplace-token=TOKEN-1");

        assertTrue(BillingStandIns.tokenAsked("TOKEN-1"));
        // the error page, not the redirect to registration of a resolved customer
        assertEquals(200, page.status, page.body);
        assertTrue(page.body.contains("An error occurred during AWS Marketplace registration"), page.body);
    }
}
