/*
 * Converts every table of one named data source into a stub. It queries the ds_table rows whose
 * joined data_source.name matches and skips those whose stub flag already reads true. For each
 * remaining row, it loads the table descriptor by data source and table name and passes it to
 * Dictionary.convertToStub. The query is closed in its own finally before the success line is
 * written.
 */
package test;

import as.IAppConstants;

import ds.DataServer;
import ds.Dictionary;
import ds.IConstants;
import ds.Processor;
import ds.Query;
import ds.StringUtil;
import ds.TableDescriptor;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TeststubProcessor extends Processor implements IAppConstants, IConstants {

  private PrintWriter fOut;

  public TeststubProcessor (HttpServlet source, String path) {
    super(source, path);
  }

  public TeststubProcessor (Processor source, String path) {
    super(source, path);
  }

  public void process (HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    response.setContentType("text/html;charset=UTF-8");
    fOut = response.getWriter();

    fOut.println(
        "<!DOCTYPE HTML>\n" +
        "<html><body>");
    try {

      Query table = new Query("ds_table");
      try {
        // The dotted path data_source.name filters by the data source's name rather than by its
        // id.
        table.addCondition("data_source" + "." + "name", "ServiceNow 007");
        table.query();
        while (table.next()) {

          // Rows already marked as stubs are skipped, so a rerun converts only the tables that are
          // left.
          if(!StringUtil.checkTrue(table.getValue("stub"))) {


            // The row's data_source value and table name together identify the descriptor to
            // convert.
            TableDescriptor td = DataServer.getTableDescriptor(table.getValue("data_source"), table.getValue("name"));

            Dictionary dictionary = new Dictionary();
            dictionary.convertToStub(td);

          }

        }
      } finally {
        // Closing in the inner finally releases the query even when a conversion throws; that
        // exception then reaches the outer catch and is shown in red.
        table.close();
      }



      paragraph("Done!");
    } catch (Throwable t) {
      DataServer.logError(t, "error in teststub");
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
