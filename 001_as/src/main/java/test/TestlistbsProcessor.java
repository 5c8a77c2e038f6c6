/*
 * Loads one as_view_field row by a fixed id, builds a BusinessServiceField configuration and saves
 * it as JSON text in the row's data_source_function column. The steps run in order: configure the
 * object, serialize it with toJSON, set the column, then call update. Failures are logged and
 * printed in red.
 */
package test;

import as.BusinessServiceField;
import as.IAppConstants;

import ds.DataServer;
import ds.IConstants;
import ds.IRow;
import ds.PredicateCondition;
import ds.Processor;
import ds.Query;
import ds.StringArray;
import ds.StringUtil;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class TestlistbsProcessor extends Processor implements IAppConstants, IConstants {

    private PrintWriter fOut;

    public TestlistbsProcessor(HttpServlet servlet, String servletPath) {
        super(servlet, servletPath);
    }

    public TestlistbsProcessor(Processor parentProcessor, String servletPath) {
        super(parentProcessor, servletPath);
    }

    @Override
    public void process(HttpServletRequest httpReq, HttpServletResponse httpResp) throws ServletException, IOException {
        httpResp.setContentType("text/html;charset=UTF-8");
        fOut = httpResp.getWriter();
        fOut.println("<!DOCTYPE HTML>\n" + "<html><body>");
        try {
            IRow field = Query.querySingleRow("as_view_field", "06812f59563041d5ae827fde5ebb23e7");
            // The configuration starts from an empty JSON object, and the setters below supply the
            // traverse mode, the field name, the filter and the CI classes.
            BusinessServiceField fieldFunction = new BusinessServiceField(new JSONObject("{}"));
            fieldFunction.setTraverse("stop_condition");
            fieldFunction.setFieldName("managed_by.name");
            // This is a two-argument PredicateCondition on managed_by.name with a fixed value, the
            // same dotted field name that is passed to setFieldName.
            fieldFunction.setFilter(new PredicateCondition("managed_by.name", "Alex Sample"));
            // A StringArray holding the single class cmdb_ci_service is the list passed to
            // setCiClasses.
            StringArray ciClasses = new StringArray();
            ciClasses.add("cmdb_ci_service");
            fieldFunction.setCiClasses(ciClasses);
            // toJSON().toString() turns the configured object into the JSON string that the column
            // stores. update() then saves the row; a failure here skips Done! and is reported in
            // red.
            field.setValue("data_source_function", fieldFunction.toJSON().toString());
            field.update();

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
