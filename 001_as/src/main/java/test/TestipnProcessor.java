/*
 * Opens a connection to a payment sandbox's OAuth token endpoint, reads the response body line by
 * line and prints each line as an escaped HTML paragraph. Any failure, including an HTTP error
 * status, which makes getInputStream throw on an HTTP connection, is logged and its message shown
 * in red.
 */
package test;

import ds.DataServer;
import ds.IConstants;
import ds.Processor;
import ds.StringUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TestipnProcessor extends Processor implements IConstants {

    private PrintWriter fOut;

    public TestipnProcessor(HttpServlet servlet, String servletPath) {
        super(servlet, servletPath);
    }

    public TestipnProcessor(Processor parentProcessor, String servletPath) {
        super(parentProcessor, servletPath);
    }

    @Override
    public void process(HttpServletRequest httpReq, HttpServletResponse httpResp) throws ServletException, IOException {
        httpResp.setContentType("text/html;charset=UTF-8");
        fOut = httpResp.getWriter();
        fOut.println("<!DOCTYPE HTML>\n" + "<html><body>");
        try {
            URL sandbox = new URL("https://api.sandbox.paypal.com/v1/oauth2/token");
            // openConnection only prepares the connection. The request is sent when getInputStream
            // is called below, as a GET because no method or body is set.
            URLConnection yc = sandbox.openConnection();
            // try-with-resources closes the reader, and with it the stream, even if writing a
            // paragraph fails. The InputStreamReader decodes with the platform default charset.
            try (BufferedReader in = new BufferedReader(new InputStreamReader(yc.getInputStream()))) {
                String inputLine;
                // readLine strips line terminators, so each paragraph holds one line without its
                // newline, and an empty body prints nothing before the closing tags.
                while ((inputLine = in.readLine()) != null) {
                    paragraph(inputLine);
                }
            }
        } catch (Throwable t) {
            DataServer.logError(t, "error in testagent");
            paragraph(t.getMessage(), true);
        } finally {
            fOut.println("</body></html>\n");
            fOut.close();
        }
    }

    private void paragraph(String text) {
        paragraph(text, false);
    }

    private void paragraph(String text, boolean error) {
        fOut.println("<p" + (error ? " style=\"color: red;\"" : "") + ">" + StringUtil.escapeHTML(text) + "</p>\n");
    }

}
