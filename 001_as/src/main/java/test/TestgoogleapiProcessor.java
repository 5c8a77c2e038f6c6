/*
 * Starts a Google authorization flow. It builds a GoogleAPI from the current request, shows the
 * user two paragraphs announcing a redirect, and emits a script that opens the authorization URL
 * after a delay. Errors are logged and shown in red, and the finally block always closes the page.
 */
package test;

import as.GoogleAPI;
import as.IAppConstants;

import ds.DataServer;
import ds.Processor;
import ds.StringUtil;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TestgoogleapiProcessor extends Processor implements IAppConstants {

    private PrintWriter fOut;

    public TestgoogleapiProcessor(HttpServlet servlet, String servletPath) {
        super(servlet, servletPath);
    }

    public TestgoogleapiProcessor(Processor parentProcessor, String servletPath) {
        super(parentProcessor, servletPath);
    }

    @Override
    public void process(HttpServletRequest httpReq, HttpServletResponse httpResp) throws ServletException, IOException {
        httpResp.setContentType("text/html;charset=UTF-8");
        fOut = httpResp.getWriter();
        fOut.println("<!DOCTYPE HTML>\n" + "<html><body>");
        try {
            // GoogleAPI is built from the incoming request, and the authorization URL below comes
            // from this instance.
            GoogleAPI api = new GoogleAPI(httpReq);
            paragraph("To access your Google Doc spreadsheets we need your permission. You will now be redirected to Google to grant this approval "
                    + "and then be redirected back to Explore Analytics.");
            paragraph("You will now be redirected...");

            // The URL, obtained with getAuthorizationURL(true), is placed inside a JavaScript
            // string literal. setTimeout waits 3000 ms, so the messages stay readable for three
            // seconds. The '_top' target replaces the whole browser window even when this page is
            // inside a frame.
            fOut.println("<script type=\"text/javascript\">setTimeout(function() { window.open('" + api.getAuthorizationURL(true) + "', '_top'); }, 3000);</script>");
        } catch (Throwable t) {
            DataServer.logError(t, "error in test");
            paragraph(t.getMessage(), true);
        } finally {
            fOut.println("</body></html>\n");
            fOut.close();
        }
    }

    private void paragraph(String text) {
        paragraph(text, false);
    }

    /**
     * escapeHTML keeps message text from being read as markup. The error flag adds an inline red
     * color.
     */
    private void paragraph(String text, boolean error) {
        fOut.println("<p" + (error ? " style=\"color: red;\"" : "") + ">" + StringUtil.escapeHTML(text) + "</p>\n");
    }

}
