/*
 * Registers an external data source and then generates dictionary tables for it, reporting each
 * step in an HTML page. The first block fills a DataSourceDescriptor with name, label, type, URL,
 * user and password and inserts it. The second block looks the source up again by the same name,
 * reloads it by id, and asks a Dictionary to create its external tables. Each block catches
 * DataServerException on its own and only logs it, so a failed insert still lets the table step
 * run; any other Throwable ends both steps through the outer catch.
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

public class TestsncProcessor extends Processor implements IConstants {

  private PrintWriter fOut;

  public TestsncProcessor (HttpServlet source, String path) {
    super(source, path);
  }

  public TestsncProcessor (Processor source, String path) {
    super(source, path);
  }

  public void process (HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    response.setContentType("text/html;charset=UTF-8");
    fOut = response.getWriter();

    fOut.println(
        "<!DOCTYPE HTML>\n" +
        "<html><body>");
    try {

      // The heading is passed with the flag set, so it shows with the red inline style.
      paragraph("creating a ServiceNow data source", true);

      try {

        DataSourceDescriptor dsd = new DataSourceDescriptor();
        dsd.setName("ServiceNow3");
        dsd.setLabel("ServiceNow3");
        dsd.setType("servicenow");
        dsd.setRdbms("servicenow");
        dsd.setUrl("https://instance.example");
        dsd.setUser("admin");
        dsd.setPassword("PASSWORD_PLACEHOLDER");
        dsd.setDescription("ServiceNow instance on test instance");

        // The name given above is the key the second block uses to find this row again.
        dsd.insertDB();

        DataServer.log("Data Source ServiceNow created.");
        paragraph("Data Source ServiceNow created.");

      } catch (DataServerException dse) {
        // This failure is only logged, so the page shows no "created" line and the table step
        // still runs.
        DataServer.log(dse.getMessage());
      }


      try {

        Dictionary dict = new Dictionary();

        // The id is fetched by name because the descriptor from the first block is out of scope
        // here and may not have been inserted in this run.
        String dataSourceId = (new DataSourceDescriptor()).getByName("ServiceNow3").getId();
        DataSourceDescriptor dsd = new DataSourceDescriptor(dataSourceId);

        // External tables are generated from the descriptor reloaded by id, not from the one built
        // for the insert.
        dict.createExternalTables(dsd);

        DataServer.log("External tables created for ServiceNow.");
        paragraph("External tables created for ServiceNow.");

      } catch (DataServerException dse) {
        // As above, a dictionary failure goes only to the log and leaves the page with just the
        // heading.
        DataServer.log(dse.getMessage());
      }


    } catch (Throwable t) {
      DataServer.logError(t, "error in testcondition");
      paragraph(t.getMessage(), true);
    } finally {
      fOut.println(
          "</body></html>\n");
      fOut.close();
    }
  }

  private void paragraph (String text) {
    paragraph(text, false);
  }

  private void paragraph (String text, boolean isBold) {
    fOut.println("<p" + (isBold ? " style=\"color: red;\"" : "") + ">" + StringUtil.escapeHTML(text) + "</p>\n");
  }

}
