/*
 * Sets an output filter on a view looked up by name, using the condition "Count" greater than 20.
 * A single PredicateCondition is built from the field name, the GT operator and the threshold, and
 * is passed to updateOutputFilter. Progress and errors are written as HTML paragraphs, and the
 * page is closed in finally.
 */
package test;

import as.IAppConstants;
import as.View;
import as.ViewFactory;

import ds.Condition;
import ds.DataServer;
import ds.IConstants;
import ds.Operator;
import ds.PredicateCondition;
import ds.Processor;
import ds.StringUtil;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TestoutputfilterProcessor extends Processor implements IConstants, IAppConstants {

	private PrintWriter fOut;

	public TestoutputfilterProcessor(HttpServlet parent, String path) {
		super(parent, path);
	}

	public TestoutputfilterProcessor(Processor parent, String path) {
		super(parent, path);
	}

	@Override
	public void process(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		resp.setContentType("text/html;charset=UTF-8");
		fOut = resp.getWriter();
		fOut.println("<!DOCTYPE HTML>\n<html><body>");
		try {
			paragraph("testing output filter");

			ViewFactory factory = new ViewFactory();
			View view = factory.getViewByName("Jordan K Mashup");
			// The threshold is passed as the string "20", not a number; how it is compared is left
			// to the condition.
			Condition c = new PredicateCondition("Count", Operator.GT, "20");
			view.updateOutputFilter(c);
			paragraph("Ready");
		}
		catch(Throwable t) {
			// The log tag mentions a datetime format test, but every error raised in this method
			// is logged under it.
			DataServer.logError(t, "error in test datetime format");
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
