/*
 * Runs the binning test page against a proxy response that captures its HTML, and checks that
 * every bin label is printed before the first row label.
 */
package test;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;

import ds.EmbeddedServer;

class TestbinningProcessorTest {

    @Test
    void theLabelsOfTheBinsComeBeforeTheRows() throws Exception {
        // the page queries the demo data of the running server
        EmbeddedServer.get();
        StringWriter page = new StringWriter();
        // The proxy answers only getWriter; every other call returns null, which would fail for
        // any method with a primitive return type.
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {HttpServletResponse.class},
                (proxy, method, args) -> method.getName().equals("getWriter") ? new PrintWriter(page) : null);

        // Servlet and request are null; only the page written to the response is examined.
        new TestbinningProcessor((HttpServlet) null, "/testbinning").process(null, response);

        // the breaks 0, 100, ..., 500 without labels of their own
        String text = page.toString();
        assertTrue(text.contains("<p>Label: 0 - 100</p>") && text.contains("<p>Label: 400 - 500</p>"), text);
        // If the row text is missing, indexOf gives -1 and this check fails as well.
        assertTrue(text.indexOf("<p>Label: 400 - 500</p>") < text.indexOf("row label: 0 - 100"), text);
    }
}
