/*
 * Runs the compression test page with a null servlet and request and a proxy response whose writer
 * captures the output, then checks that the page reports true.
 */
package test;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;

class TestcompressionProcessorTest {

    @Test
    void decompressGivesBackWhatCompressWasGiven() throws Exception {
        StringWriter page = new StringWriter();
        // Each getWriter call wraps the same StringWriter, so all printing lands in page; every
        // other response method returns null.
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {HttpServletResponse.class},
                (proxy, method, args) -> method.getName().equals("getWriter") ? new PrintWriter(page) : null);

        new TestcompressionProcessor((HttpServlet) null, "/testcompression").process(null, response);

        assertTrue(page.toString().contains("<p>true</p>"), page.toString());
    }
}
