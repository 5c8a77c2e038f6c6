/*
 * Loads one as_view_track_trend_task row by a fixed unique id and passes it, with the current
 * request, to a TrackTrendTask method, then reports Done. No Query object is opened here, so
 * finally has only the page tags to close. Any error from the lookup or the task call is logged
 * and shown in red.
 */
package test;

import as.IAppConstants;
import as.TrackTrendTask;

import ds.DataServer;
import ds.IConstants;
import ds.IRow;
import ds.Processor;
import ds.Query;
import ds.StringUtil;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Testfix1885Processor extends Processor implements IAppConstants, IConstants {

	private PrintWriter fOut;

	public Testfix1885Processor(HttpServlet servlet, String servletPath) {
		super(servlet, servletPath);
	}

	public Testfix1885Processor(Processor processor, String servletPath) {
		super(processor, servletPath);
	}

	public void process(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		response.setContentType("text/html;charset=UTF-8");
		fOut = response.getWriter();
		fOut.println("<!DOCTYPE HTML>\n<html><body>");

		try {

			// The id is hard-coded, so the page only ever acts on that single task row.
			IRow task = Query.querySingleRow("as_view_track_trend_task", "09b28093510b4510ae8343bf3186975e");
			new TrackTrendTask().fixTrackTrendTask(request, task);
			
			paragraph("Done!");

		} catch (Throwable t) {
			DataServer.logError(t, "error in teststub");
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
		fOut.println("<p" + (red ? " style=\"color: red;\"" : "") + ">"
				+ StringUtil.escapeHTML(text) + "</p>\n");
	}

}
