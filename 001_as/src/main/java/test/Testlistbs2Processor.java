/*
 * Loads one view by a fixed id and replaces its filter with a single predicate on the sys_id field
 * that uses the IS_DOWNSTREAM_FROM operator. It then reports Done! or prints the error in red.
 */
package test;

import as.IAppConstants;
import as.ServiceNowOperator;
import as.View;
import as.ViewFactory;

import ds.DataServer;
import ds.IConstants;
import ds.PredicateCondition;
import ds.Processor;
import ds.StringUtil;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Testlistbs2Processor extends Processor implements IAppConstants, IConstants {

    /**
     * The response writer is assigned at the start of process. Both paragraph overloads use it, so
     * the field is null before process runs.
     */
    private PrintWriter fOut;

    public Testlistbs2Processor(HttpServlet servlet, String servletPath) {
        super(servlet, servletPath);
    }

    public Testlistbs2Processor(Processor parentProcessor, String servletPath) {
        super(parentProcessor, servletPath);
    }

    @Override
    public void process(HttpServletRequest httpReq, HttpServletResponse httpResp) throws ServletException, IOException {
        httpResp.setContentType("text/html;charset=UTF-8");
        fOut = httpResp.getWriter();
        fOut.println("<!DOCTYPE HTML>\n" + "<html><body>");
        try {

            View view = new ViewFactory().getViewById("c46838e327074b2b84a6f4775c61380d");
            // The third argument is passed through unchanged as the predicate's value. This line
            // only builds the condition; updateFilter is the call that applies it to the view.
            PredicateCondition filter = new PredicateCondition("sys_id", ServiceNowOperator.IS_DOWNSTREAM_FROM, "javascript:deleteme()");
            // Done! is printed only when both the view lookup and updateFilter return normally.
            // Any exception goes to the catch block and is shown in red.
            view.updateFilter(filter);

            paragraph("Done!");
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

    private void paragraph(String text, boolean error) {
        fOut.println("<p" + (error ? " style=\"color: red;\"" : "") + ">" + StringUtil.escapeHTML(text) + "</p>\n");
    }

}
