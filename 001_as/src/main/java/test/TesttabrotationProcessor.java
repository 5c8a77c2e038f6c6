/*
 * Loads one dashboard by a fixed id, sets its rotate_tabs column to 0, saves the row, and reports
 * success or the error message as an HTML page. The writer is assigned first and is closed in
 * finally after the closing tags.
 */
package test;

import as.Dashboard;
import as.IAppConstants;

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

public class TesttabrotationProcessor extends Processor implements IConstants, IAppConstants {

  private PrintWriter fOut;

  public TesttabrotationProcessor (HttpServlet source, String path) {
    super(source, path);
  }

  public TesttabrotationProcessor (Processor source, String path) {
    super(source, path);
  }

  public void process (HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    response.setContentType("text/html;charset=UTF-8");
    fOut = response.getWriter();

    fOut.println(
        "<!DOCTYPE HTML>\n" +
        "<html><body>");
    try {
      
      Dashboard dashboard = Dashboard.getById("b0602b7bb31a4c4a8660579ce933b880");
      IRow row = dashboard.getDashboardRow();
      // The change is made on the row returned by getDashboardRow and is stored as an int; nothing
      // reaches storage until update is called.
      row.setIntValue("rotate_tabs", 0);
      row.update();
      paragraph("dashboard successfully updated");
        
    } catch (Throwable t) {
      DataServer.logError(t, "error in test datetime format");
      // On failure the error is logged, its message is shown in red, and the success line is never
      // written.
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
