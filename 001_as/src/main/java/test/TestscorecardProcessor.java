/*
 * Rebuilds the scorecard view "Sales Scorecard" on each request and reports the outcome as a small
 * HTML page. process first deletes any view of that name together with its children. It then
 * creates an empty scorecard, attaches the view "scorecard input" as its input, and fills six rows
 * of the as_scorecard_item system table with the item settings before adding each one to the
 * scorecard. The writer fOut is assigned at the start of process and used by the paragraph
 * helpers, so they work only while process runs.
 */
package test;

import as.IAppConstants;
import as.ScorecardView;
import as.ScorecardViewCreator;
import as.View;
import as.ViewFactory;

import ds.DataServer;
import ds.IConstants;
import ds.Processor;
import ds.Row;
import ds.StringUtil;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TestscorecardProcessor extends Processor implements IAppConstants, IConstants {

  /**
   * Response writer for the current request; set in process and used by both paragraph overloads.
   */
  private PrintWriter fOut;

  public TestscorecardProcessor (HttpServlet source, String path) {
    super(source, path);
  }

  public TestscorecardProcessor (Processor source, String path) {
    super(source, path);
  }

  public void process (HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    response.setContentType("text/html;charset=UTF-8");
    fOut = response.getWriter();

    fOut.println(
        "<!DOCTYPE HTML>\n" +
        "<html><body>");
    try {
      // Deleting the old view with its child rows means each run starts without the view left by
      // an earlier run; a null lookup means there is nothing to delete.
      View scorecardView = (new ViewFactory()).getViewByName("Sales Scorecard");
      if(scorecardView != null) {
        View.deleteWithChildren(scorecardView.getViewRow());
      }

      View input = (new ViewFactory()).getViewByName("scorecard input");
      
      ScorecardView scorecard = (new ScorecardViewCreator()).createEmptyScorecardView("Sales Scorecard", true);
      scorecard.addInputView(input);
      
      
      Row mainIndicator = new Row(DataServer.getSystemTableDescriptor("as_scorecard_item"));
      mainIndicator.setValue("type", "main_indicator");
      // Each calculation string has the shape ${0:<function>:<field>}; here it becomes
      // "${0:latest_value:Amount}".
      mainIndicator.setValue("calculation", 
          "${0:" + "latest_value" + ":" + "Amount" + "}");
      mainIndicator.setValue("format_type", "custom");
      mainIndicator.setValue("format", "$#,##0.00");
      // has_up_down is set to "true" on the main indicator, and a separate up_down row with the
      // percent-change calculation is built next.
      mainIndicator.setValue("has_up_down", "true");
      
      Row upDown = new Row(DataServer.getSystemTableDescriptor("as_scorecard_item"));
      upDown.setValue("type", "up_down");
      upDown.setValue("calculation", 
          "${0:" + "percent_change_from_previous_value" + ":" + "Amount" + "}");
      upDown.setValue("color_by", "improvement");
      upDown.setValue("improvement_direction", "higher");
      
      Row title = new Row(DataServer.getSystemTableDescriptor("as_scorecard_item"));
      title.setValue("type", "title");
      title.setValue("label", "Weekly Sales");
      title.setValue("position", "above");
      // The title and subtitle rows are both positioned "above", and their order values "1" and
      // "2" set which of the two comes first.
      title.setValue("order", "1");
      
      Row subtitle = new Row(DataServer.getSystemTableDescriptor("as_scorecard_item"));
      subtitle.setValue("type", "subtitle");
      subtitle.setValue("label", "North America");
      subtitle.setValue("position", "above");
      subtitle.setValue("order", "2");
      
      Row secondaryIndicator = new Row(DataServer.getSystemTableDescriptor("as_scorecard_item"));
      secondaryIndicator.setValue("type", "secondary_indicator");
      secondaryIndicator.setValue("calculation", 
          "${0:" + "percent_change_from_previous_value" + ":" + "Amount" + "}");
      secondaryIndicator.setValue("color_by", "improvement");
      secondaryIndicator.setValue("improvement_direction", "higher");

      // The secondary indicator uses the same percent-change calculation and improvement settings
      // as the up_down row, but it sits to the right with its own label placed above it.
      secondaryIndicator.setValue("position", "right");
      secondaryIndicator.setValue("secondary_indicator_label", "This week");
      secondaryIndicator.setValue("secondary_indicator_label_position", "above");
      
      Row sparkline = new Row(DataServer.getSystemTableDescriptor("as_scorecard_item"));
      sparkline.setValue("type", "sparkline");
      sparkline.setValue("position", "below");
      // Input view number "0" matches the leading 0 in the calculation strings, and only one input
      // view is attached above; width and height are stored as strings like every other value
      // here.
      sparkline.setValue("sparkline_input_view_number", "0");
      sparkline.setValue("sparkline_value_field", "Amount");
      sparkline.setValue("sparkline_width", "180");
      sparkline.setValue("sparkline_height", "50");
      sparkline.setValue("sparkline_color", "#1970B1");
      
      // Items are added in a different order than they were built; the up_down row is added last.
      scorecard.addItem(mainIndicator);
      scorecard.addItem(title);
      scorecard.addItem(subtitle);
      scorecard.addItem(secondaryIndicator);
      scorecard.addItem(sparkline);
      scorecard.addItem(upDown);
      
      
      paragraph("Done!");
    } catch (Throwable t) {
      DataServer.logError(t, "error in testcondition");
      // Any failure is logged and its message is shown in a red paragraph; the finally block still
      // writes the closing tags and closes the writer.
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
   * Writes one <p> element with HTML-escaped text; when the flag is true, the element gets an
   * inline red color style.
   */
  private void paragraph (String text, boolean isBold) {
    fOut.println("<p" + (isBold ? " style=\"color: red;\"" : "") + ">" + StringUtil.escapeHTML(text) + "</p>\n");
  }

}
