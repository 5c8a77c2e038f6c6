/*
 * Switches the chart of the view named "Basic Pareto" to the pareto type. The process method finds
 * the view and hands it to convertToPareto, which sets the chart row's type and writes it back
 * with one update. Any error is logged and shown in red, and the finally block closes the HTML
 * page either way.
 */
package test;

import as.IAppConstants;
import as.View;
import as.ViewFactory;

import ds.DataServer;
import ds.DataServerException;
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

public class TestparetoProcessor extends Processor implements IAppConstants, IConstants {

	private PrintWriter fOut;

	public TestparetoProcessor(HttpServlet parent, String path) {
		super(parent, path);
	}

	public TestparetoProcessor(Processor parent, String path) {
		super(parent, path);
	}

	@Override
	public void process(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		resp.setContentType("text/html;charset=UTF-8");
		fOut = resp.getWriter();
		fOut.println("<!DOCTYPE HTML>\n<html><body>");
		try {

			ViewFactory viewFactory = new ViewFactory();
			View view = viewFactory.getViewByName("Basic Pareto");
			convertToPareto(view);

			paragraph("Done!");
		}
		catch (Throwable t) {
			DataServer.logError(t, "error in testcondition");
			paragraph(t.getMessage(), true);
			return;
		}
		finally {
			fOut.println("</body></html>\n");
			fOut.close();
		}
	}

	/**
	 * Only the type value is set before update; a DataServerException propagates to the catch in
	 * process, which reports it.
	 */
	private void convertToPareto(View view) throws DataServerException {
		IRow chart = view.getChart();
		chart.setValue("type", "pareto");
		chart.update();		
	}

	private void paragraph(String text) {
		paragraph(text, false);
	}

	private void paragraph(String text, boolean warning) {
		fOut.println("<p" + (warning ? " style=\"color: red;\"" : "") + ">" + StringUtil.escapeHTML(text) + "</p>\n");
	}
}
