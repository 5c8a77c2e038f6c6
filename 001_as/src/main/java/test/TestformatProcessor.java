/*
 * Finds the view named "demo list calculation", takes its field row whose label is A3, and stores
 * a custom number format on that row as JSON text. Progress and failures are reported as HTML
 * paragraphs through fOut, which process sets before anything else writes.
 */
package test;

import as.IAppConstants;
import as.View;
import as.ViewFactory;

import ds.DataServer;
import ds.IConstants;
import ds.IRow;
import ds.Processor;
import ds.StringUtil;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class TestformatProcessor extends Processor implements IConstants, IAppConstants {

    private PrintWriter fOut;

    public TestformatProcessor(HttpServlet servlet, String servletPath) {
        super(servlet, servletPath);
    }

    public TestformatProcessor(Processor parentProcessor, String servletPath) {
        super(parentProcessor, servletPath);
    }

    @Override
    public void process(HttpServletRequest httpReq, HttpServletResponse httpResp) throws ServletException, IOException {
        httpResp.setContentType("text/html;charset=UTF-8");
        fOut = httpResp.getWriter();
        fOut.println("<!DOCTYPE HTML>\n" + "<html><body>");
        try {
            paragraph("test format");

            View v = new ViewFactory().getViewByName("demo list calculation");
            // findRow looks the row up by the label column. Any exception from the view lookup,
            // the row lookup or the update ends up in the catch block, which logs it and prints
            // its message in red.
            IRow i = v.getViewFields().findRow("label", "A3");
            JSONObject format = new JSONObject();
            format.put("type", "custom");
            format.put("format", "#,##0.00 USD");

            // The stored text is the serialized object {"type":"custom","format":"#,##0.00 USD"}.
            // update() is the call that saves the changed value.
            i.setValue("format", format.toString());
            i.update();

            paragraph("Done!");
        } catch (Throwable t) {
            DataServer.logError(t, "error in test format");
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
        // escapeHTML keeps characters such as < in messages from being read as markup. The error
        // flag adds an inline red color.
        fOut.println("<p" + (error ? " style=\"color: red;\"" : "") + ">" + StringUtil.escapeHTML(text) + "</p>\n");
    }

}
