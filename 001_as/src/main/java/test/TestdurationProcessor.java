/*
 * Converts a series of duration strings to seconds with StringUtil.durationToSeconds, then formats
 * the result back with a DurationFormatter. For each sample it writes the input, the seconds and
 * the formatted text, so the round trip can be compared by eye. process calls test once per sample
 * in a fixed order; an error stops the remaining samples and is logged and shown in red. The
 * samples vary days, minutes and seconds, and use both "day" and "days".
 */
package test;

import as.IAppConstants;

import ds.DataServer;
import ds.DataServerException;
import ds.DurationFormatter;
import ds.IConstants;
import ds.Processor;
import ds.StringUtil;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TestdurationProcessor extends Processor implements IConstants,
		IAppConstants {

	private PrintWriter fOut;

	public TestdurationProcessor(HttpServlet servlet, String servletPath) {
		super(servlet, servletPath);
	}

	public TestdurationProcessor(Processor processor, String servletPath) {
		super(processor, servletPath);
	}

	public void process(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		response.setContentType("text/html;charset=UTF-8");
		fOut = response.getWriter();
		fOut.println("<!DOCTYPE HTML>\n<html><body>");

		try {
			test("3 days 08:00:00");
			test("1 days 08:00:00");
			test("2 days 08:00:00");
			test("08:00:00");
			test("3 days 08:11:00");
			test("1 days 08:11:00");
			test("2 days 08:11:00");
			test("08:11:00");
			test("3 days 08:00:12");
			test("1 days 08:30:52");
			test("2 days 08:59:52");
			test("1 day 00:00:00");
			test("08:00:12");
			
		} catch (Throwable t) {
			DataServer.logError(t, "error in test duration");
			paragraph(t.getMessage(), true);
		} finally {
			fOut.println("</body></html>\n");
			fOut.close();
		}

	}

	private void test(String string) throws NumberFormatException,
			DataServerException {

		paragraph("testing " + string);
		
		// The seconds come back as a String, which is printed as-is and then passed straight to
		// the formatter.
		String seconds = StringUtil.durationToSeconds(string);
		paragraph("result " + seconds);
		
		// A new formatter is built for each sample from a spec that asks for hours:minutes:seconds
		// output with 24 hours per day.
		String duration = new DurationFormatter("{ type: 'hh_mm_ss', hoursPerDay: 24 }").format(seconds);
		paragraph("duration " + duration);
		paragraph("--------------------");
	}

	private void paragraph(String text) {
		paragraph(text, false);
	}

	private void paragraph(String text, boolean red) {
		fOut.println("<p" + (red ? " style=\"color: red;\"" : "") + ">"
				+ StringUtil.escapeHTML(text) + "</p>\n");
	}

}
