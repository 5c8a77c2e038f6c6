/*
 * Creates one slicer with a single call to Slicer.create and prints an HTML page with either a
 * success line or the error message. The writer fOut is assigned in process before either
 * paragraph helper uses it, and the finally block closes the page even after a failure.
 */
package test;

import as.IAppConstants;
import as.Slicer;

import ds.DataServer;
import ds.IConstants;
import ds.Processor;
import ds.StringUtil;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TestslicerProcessor extends Processor implements IAppConstants, IConstants {

  private PrintWriter fOut;

  public TestslicerProcessor (HttpServlet source, String path) {
    super(source, path);
  }

  public TestslicerProcessor (Processor source, String path) {
    super(source, path);
  }

  public void process (HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    response.setContentType("text/html;charset=UTF-8");
    fOut = response.getWriter();

    fOut.println(
        "<!DOCTYPE HTML>\n" +
        "<html><body>");
    try {
      // The arguments are a fixed 32-character hex id, the table "incident", the dotted field path
      // "assignment_group.name", a null, the string "group", the label "Assignment Group", and two
      // false flags; their meaning by position is set inside Slicer.
      Slicer.create("a08f5642faf54567b34cbb21b60f79b3", "incident", "assignment_group.name", null, "group", "Assignment Group", false, false);

      paragraph("Done!");
    } catch (Throwable t) {
      DataServer.logError(t, "error in testcondition");
      // Errors are logged and their message is printed in a red paragraph before the page is
      // closed.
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
