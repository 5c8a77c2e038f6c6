/*
 * Registers a JDBC data source for a local Oracle database, then creates external table
 * descriptors for it and discovers its reference fields. The two steps have separate try blocks. A
 * DataServerException while inserting the source is only logged, so the second step still runs and
 * can work against a source stored on an earlier run. The second step looks the source up by the
 * name "oracle" and builds a fresh descriptor from that id. Errors from the second step are logged
 * and also shown in red.
 */
package test;

import ds.DataServer;
import ds.DataServerException;
import ds.DataSourceDescriptor;
import ds.Dictionary;
import ds.IConstants;
import ds.Processor;
import ds.StringUtil;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TestoracleProcessor extends Processor implements IConstants {

    private PrintWriter fOut;

    public TestoracleProcessor(HttpServlet parent, String path) {
        super(parent, path);
    }

    public TestoracleProcessor(Processor parent, String path) {
        super(parent, path);
    }

    @Override
    public void process(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        resp.setContentType("text/html;charset=UTF-8");
        fOut = resp.getWriter();
        fOut.println("<!DOCTYPE HTML>\n<html><body>");

        try {

            // This heading uses the red warning style even though it reports no error.
            paragraph("creating an Oracle data source", true);

            try {
                DataSourceDescriptor dsd = new DataSourceDescriptor();
                dsd.setName("oracle");
                dsd.setLabel("Oracle");
                dsd.setType("jdbc");
                dsd.setUrl("jdbc:oracle:thin:@//127.0.0.1:1521/xe");
                dsd.setDriver("oracle.jdbc.driver.OracleDriver");
                dsd.setUser("hr");
                dsd.setPassword("hr");
                dsd.setDescription("Local Oracle Database");
                dsd.setMaxActive(10);
                dsd.setRdbms("oracle");
                dsd.insertDB();
                DataServer.log("Data Source Oracle created.");
                paragraph("Data Source Oracle created.");
            }
            catch (DataServerException dse) {
                // The insert failure goes only to the log, so the page shows nothing for this
                // step.
                DataServer.log(dse.getMessage());
            }

            // create external table descriptors for newly created Oracle data source
            try {
                Dictionary dict = new Dictionary();
                // Looked up by name because the descriptor from the insert block is out of scope
                // here, and the lookup finds the source whether or not this run inserted it.
                String dataSourceId = new DataSourceDescriptor().getByName("oracle").getId();
                DataSourceDescriptor dsd = new DataSourceDescriptor(dataSourceId);
                dict.createExternalTables(dsd);
                // Runs after createExternalTables, on the same descriptor.
                dict.discoverReferenceFields(dsd);
                DataServer.log("External tables created for oracle.");
                paragraph("External tables created for oracle.");
            }
            catch (DataServerException dse) {
                DataServer.log(dse.getMessage());
                paragraph(dse.getMessage(), true);
            }

        }
        catch (Throwable t) {
            // Catches anything outside the two DataServerException handlers, logs it and shows it
            // in red; finally still closes the page.
            DataServer.logError(t, "error in testcondition");
            paragraph(t.getMessage(), true);
            return;
        }
        finally {
            fOut.println("</body></html>\n");
            fOut.close();
        }
    }

    private void paragraph(String text) {
        paragraph(text, false);
    }

    private void paragraph(String text, boolean warning) {
        fOut.println("<p" + (warning ? " style=\"color: red;\"" : "") + ">" + StringUtil.escapeHTML(text) + "</p>\n");
    }
}
