/*
 * Loads one view by a fixed id and records a published-view grant for it addressed to a fixed
 * email, then reports Done! or the error in red. createGrant writes the grant in two steps on one
 * Query: insert first, then update.
 */
package test;

import as.IAppConstants;
import as.View;
import as.ViewFactory;

import ds.DataServer;
import ds.DataServerException;
import ds.IConstants;
import ds.Processor;
import ds.Query;
import ds.StringUtil;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TestgrantProcessor extends Processor implements IAppConstants, IConstants {

    private PrintWriter fOut;

    public TestgrantProcessor(HttpServlet servlet, String servletPath) {
        super(servlet, servletPath);
    }

    public TestgrantProcessor(Processor parentProcessor, String servletPath) {
        super(parentProcessor, servletPath);
    }

    @Override
    public void process(HttpServletRequest httpReq, HttpServletResponse httpResp) throws ServletException, IOException {
        httpResp.setContentType("text/html;charset=UTF-8");
        fOut = httpResp.getWriter();
        fOut.println("<!DOCTYPE HTML>\n" + "<html><body>");
        try {
            // If the view lookup throws, createGrant is skipped and no grant row is written.
            View v = new ViewFactory().getViewById("73c61e56bf7a4738a72930063ce9d408");
            createGrant(v);

            paragraph("Done!");
        } catch (Throwable t) {
            DataServer.logError(t, "error in testgrant");
            paragraph(t.getMessage(), true);
        } finally {
            fOut.println("</body></html>\n");
            fOut.close();
        }
    }

    /**
     * Links the grant to the view through the view row's unique id. The insert creates the row;
     * the following update sets ds_tenant to null on that same row, so the stored grant ends with
     * an empty ds_tenant whatever the insert held. A DataServerException from either step
     * propagates to process, which logs it and prints it in red.
     */
    private void createGrant(View v) throws DataServerException {
        Query q = new Query("as_published_view_grant");
        q.setValue("view", v.getViewRow().getUniqueId());
        q.setValue("to_email", "test.user@example.com");
        q.insert();
        q.setValue("ds_tenant", null);
        q.update();
    }

    private void paragraph(String text) {
        paragraph(text, false);
    }

    /**
     * escapeHTML keeps message text from being read as markup, and the error flag adds an inline
     * red color.
     */
    private void paragraph(String text, boolean error) {
        fOut.println("<p" + (error ? " style=\"color: red;\"" : "") + ">" + StringUtil.escapeHTML(text) + "</p>\n");
    }

}
