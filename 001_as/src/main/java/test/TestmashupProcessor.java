/*
 * Builds a new mashup view from two existing views looked up by their names. The first input
 * supplies the view type for the empty mashup. Both inputs are then attached in order, and
 * afterwards the mashup copies its defaults from them. Adding the inputs before the copy step is
 * the order the calls here follow, so the copy runs with both inputs in place. Errors are logged
 * and shown in red, and the page is closed in finally.
 */
package test;

import as.IAppConstants;
import as.MashupView;
import as.MashupViewCreator;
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

public class TestmashupProcessor extends Processor implements IAppConstants, IConstants {

	private PrintWriter fOut;

	public TestmashupProcessor(HttpServlet parent, String path) {
		super(parent, path);
	}

	public TestmashupProcessor(Processor parent, String path) {
		super(parent, path);
	}

	@Override
	public void process(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		resp.setContentType("text/html;charset=UTF-8");
		fOut = resp.getWriter();
		fOut.println("<!DOCTYPE HTML>\n<html><body>");
		try {
			ViewFactory factory = new ViewFactory();

			View view1 = factory.getViewByName("ServiceNow ACME Incidents (for All tickets - mashup)");
			View view2 = factory.getViewByName("T system tickets (for All tickets - mashup)");

			// Only view1's type is read, so the mashup takes its type from the first input even if
			// the second differs.
			String viewType = view1.getViewType();
			MashupViewCreator creator = new MashupViewCreator();
			MashupView view = creator.createEmptyMashupView("All tickets - mashup", viewType, true);
			view.addInputView(view1);
			view.addInputView(view2);
			view.copyDefaultsFromInputsWhenCreating();

			paragraph("Done!");
		}
		catch (Throwable t) {
			// The log tag does not name this test, but any failure in lookup, creation or copying
			// ends up here.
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
