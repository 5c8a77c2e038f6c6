/*
 * Creates an empty scorecard group titled "Scorecard Group" and attaches two views, looked up by
 * name, as its inputs. It then prints a short HTML report. An error at any step is logged and
 * shown in red, and the finally block always writes the closing tags and closes the writer.
 */
package test;

import as.IAppConstants;
import as.ScorecardGroup;
import as.ScorecardGroupCreator;
import as.View;
import as.ViewFactory;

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

public class TestscorecardgroupProcessor extends Processor implements IAppConstants, IConstants {

  /**
   * Response writer assigned in process and shared with the paragraph helpers.
   */
  private PrintWriter fOut;

  public TestscorecardgroupProcessor (HttpServlet source, String path) {
    super(source, path);
  }

  public TestscorecardgroupProcessor (Processor source, String path) {
    super(source, path);
  }

  public void process (HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    response.setContentType("text/html;charset=UTF-8");
    fOut = response.getWriter();

    fOut.println(
        "<!DOCTYPE HTML>\n" +
        "<html><body>");
    try {
      View input1 = (new ViewFactory()).getViewByName("Scorecard List - Sales");
      // Both views are fetched before the group exists and are added in this order: the sales list
      // first, then the refunds list.
      View input2 = (new ViewFactory()).getViewByName("Scorecard List - Refunds");

      // Nothing here deletes an earlier group of the same name before this call.
      ScorecardGroup scorecardGroup = (new ScorecardGroupCreator()).createEmptyScorecardGroup("Scorecard Group", true);
      scorecardGroup.addInputView(input1);
      scorecardGroup.addInputView(input2);

      paragraph("Done!");
    } catch (Throwable t) {
      DataServer.logError(t, "error in test");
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

  /**
   * Emits one escaped paragraph; the flag adds an inline red color style.
   */
  private void paragraph (String text, boolean isBold) {
    fOut.println("<p" + (isBold ? " style=\"color: red;\"" : "") + ">" + StringUtil.escapeHTML(text) + "</p>\n");
  }

}
