/*
 * Checks that the served explore_view.js bundle holds three render functions in a fixed order.
 */
package as;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ds.EmbeddedServer;

import org.junit.jupiter.api.Test;

class WebCodeBuilderTest {

    @Test
    void viewBundleHoldsTheViewScriptsInTheirListedOrder() throws Exception {
        // /database/init generated the bundles into the web root
        EmbeddedServer.Response bundle = EmbeddedServer.get().client().get("/js/explore_view.js");
        assertEquals(200, bundle.status);
        int view = bundle.body.indexOf("function renderViewData(");
        int list = bundle.body.indexOf("function renderTable(");
        int scorecardGroup = bundle.body.indexOf("function renderScorecardGroup(");
        // indexOf gives -1 for a missing name, so view >= 0 plus the two strict comparisons also
        // prove all three functions are present.
        assertTrue(view >= 0 && view < list && list < scorecardGroup, bundle.body);
    }
}
