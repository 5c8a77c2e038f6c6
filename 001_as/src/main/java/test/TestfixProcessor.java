/*
 * Walks every row of the as_chart_category table, sets its sub_category_labels column to "legend",
 * saves each row, and reports how many rows were touched as an HTML page. process assigns the
 * response writer to fOut, and both paragraph overloads write through that field, so they work
 * only after process has set it. Any Throwable is logged and shown as a red paragraph rather than
 * thrown to the container.
 */
package test;

import as.IAppConstants;

import ds.DataServer;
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

public class TestfixProcessor extends Processor implements IAppConstants, IConstants {

    private PrintWriter fOut;

    public TestfixProcessor(HttpServlet servlet, String servletPath) {
        super(servlet, servletPath);
    }

    public TestfixProcessor(Processor parentProcessor, String servletPath) {
        super(parentProcessor, servletPath);
    }

    @Override
    public void process(HttpServletRequest httpReq, HttpServletResponse httpResp) throws ServletException, IOException {
        httpResp.setContentType("text/html;charset=UTF-8");
        fOut = httpResp.getWriter();
        fOut.println("<!DOCTYPE HTML>\n" + "<html><body>");
        // q starts as null so the finally block can tell whether the Query was created before
        // closing it.
        Query q = null;
        int rcnt = 0;
        try {
            q = new Query("as_chart_category");
            q.query();
            while (q.next()) {
                q.setValue("sub_category_labels", "legend");
                q.update();
                // rcnt counts the rows that went through update(), so a table with no rows shows
                // "Rows: 0".
                rcnt++;
            }
            paragraph("Rows: " + rcnt);
        } catch (Throwable t) {
            DataServer.logError(t, "error in testcondition");
            paragraph(t.getMessage(), true);
        } finally {
            if (q != null) {
                q.close();
            }
            // The closing tags and writer close sit in finally, so the page is finished on success
            // and on error alike.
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
