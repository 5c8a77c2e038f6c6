/*
 * Inserts one field definition with a fixed table id into the ds_field table and reports success
 * or failure as HTML. The field is of type datetime, and its expression builds the value from two
 * other fields.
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

public class TestsqlexpressionProcessor extends Processor implements IConstants, IAppConstants {

  private PrintWriter fOut;

  public TestsqlexpressionProcessor (HttpServlet source, String path) {
    super(source, path);
  }

  public TestsqlexpressionProcessor (Processor source, String path) {
    super(source, path);
  }

  public void process (HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    response.setContentType("text/html;charset=UTF-8");
    fOut = response.getWriter();

    fOut.println(
        "<!DOCTYPE HTML>\n" +
        "<html><body>");
    try {

      // A Query on ds_field acts as the insert builder: values are set on it and then insert
      // writes the row.
      Query field = new Query("ds_field");
      field.setValue("table", "1d16be3bbc324acb8727d41be10e2542");
      field.setValue("name", "datetime");
      field.setValue("label", "Date/Time");
      field.setValue("type", "datetime");
      field.setValue("order", "9");
      // size and scale are set as ints, while order and the other values are set as strings.
      field.setIntValue("size", 255);
      field.setIntValue("scale", 0);
      // ${date} and ${time} refer to other fields; the format string reads two-digit day,
      // two-digit month, four-digit year, hour and minute with no separators, which is why the two
      // values are concatenated directly.
      field.setValue("expression", "str_to_date(concat(${date},${time}),'%d%m%Y%H%i')");
      field.insert();
      
      paragraph("Done!");
    } catch (Throwable t) {
      DataServer.logError(t, "error in test datetime format");
      // The error is logged and its message shown in red; the page is closed in finally.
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
