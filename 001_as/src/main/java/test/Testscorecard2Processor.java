/*
 * Builds a scorecard view named Member Count - Scorecard on top of the existing Member Count view
 * and reports the result as an HTML page. process first deletes any earlier view of that name
 * together with its children. It then creates an empty scorecard and links the input view. Finally
 * it adds two as_scorecard_item rows: a main indicator holding a calculation expression, and a
 * title with position above and order 1.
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

/**
 * Add "Current Members" scorecard.
 *
 */
public class Testscorecard2Processor extends Processor implements IAppConstants, IConstants {

	private PrintWriter fOut;

	public Testscorecard2Processor(HttpServlet theServlet, String theServletPath) {
		super(theServlet, theServletPath);
	}

	public Testscorecard2Processor(Processor theProcessor, String theServletPath) {
		super(theProcessor, theServletPath);
	}

	@Override
	public void process(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		
		response.setContentType("text/html;charset=UTF-8");
		fOut = response.getWriter();
		fOut.println("<!DOCTYPE HTML>\n<html><body>");

		try {
			View checkIfExists = new ViewFactory().getViewByName("Member Count - Scorecard");
			
			// Deleting first lets the test be rerun without leaving two scorecards with the same
			// name.
			if(checkIfExists != null) {
				View.deleteWithChildren(checkIfExists.getViewRow());
			}
			
			View view1 = new ViewFactory().getViewByName("Member Count");
			
			ScorecardView scorecard = new ScorecardViewCreator().createEmptyScorecardView("Member Count - Scorecard", true);
			scorecard.addInputView(view1);
			
			// Both items are built from the as_scorecard_item system table descriptor and become
			// part of the scorecard only through the addItem calls below.
			Row mainIndicator = new Row(DataServer.getSystemTableDescriptor("as_scorecard_item"));
			mainIndicator.setValue("type", "main_indicator");
			mainIndicator.setValue("calculation", "${0:pivot_cell:{row_values:[], column_values:[]}}");

			Row title = new Row(DataServer.getSystemTableDescriptor("as_scorecard_item"));
			title.setValue("type", "title");
			title.setValue("label", "Current Members");
			title.setValue("position", "above");
			// The order is given as the string 1 rather than as a number.
			title.setValue("order", "1");
			
			// Items are attached after addInputView, so the scorecard already has its input view;
			// the main indicator is added before the title.
			scorecard.addItem(mainIndicator);
			scorecard.addItem(title);
			
			paragraph("Done!");
		} catch(Throwable t) {
			DataServer.logError(t, "error in testcondition");
			paragraph(t.getMessage(), true);
		} finally {
			fOut.println("</body></html>\n");
			fOut.close();
		}
	}

	private void paragraph(String text) {
		paragraph(text, false);
	}
	
	private void paragraph(String text, boolean red) {
		fOut.println("<p" + (red ? " style=\"color: red;\"" : "") + ">" + StringUtil.escapeHTML(text) + "</p>\n");
	}
	
}
