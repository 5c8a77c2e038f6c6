/*
 * Writes dates from CalendarUtil into the page, one paragraph each: first the time five minutes
 * ago, then the begin date of the TODAY duration. That begin date is shown for a CalendarUtil with
 * no time zone and for three named time zones, so the results can be compared side by side.
 */
package test;

import as.IAppConstants;

import ds.CalendarUtil;
import ds.DataServer;
import ds.Duration;
import ds.IConstants;
import ds.Processor;
import ds.StringUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.TimeZone;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TestcalendarutilProcessor extends Processor implements IAppConstants, IConstants {
	private PrintWriter fOut;

	public TestcalendarutilProcessor(HttpServlet servlet, String prefix) {
		super(servlet, prefix);
	}

	public TestcalendarutilProcessor(Processor p, String prefix) {
		super(p, prefix);
	}

	public void process(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {

		res.setContentType("text/html;charset=UTF-8");
		fOut = res.getWriter();
		
		fOut.println("<!DOCTYPE HTML>\n"
				+ "<html><body>");

		try {
			String date = new CalendarUtil().minutesAgo(5);
			paragraph(date);
			
			// TimeZone.getTimeZone returns GMT for an ID it does not recognise, so a misspelt ID
			// would show the GMT result without any error.
			TimeZone timeZone = TimeZone.getTimeZone("Pacific/Auckland");
			// A CalendarUtil with no time zone, to compare against the explicit zones below.
			paragraph(new CalendarUtil().getDurationBeginDate(Duration.TODAY));
			paragraph(new CalendarUtil(timeZone).getDurationBeginDate(Duration.TODAY));
			timeZone = TimeZone.getTimeZone("Europe/London");
			paragraph(new CalendarUtil(timeZone).getDurationBeginDate(Duration.TODAY));
			// The Asia/Kabul offset from UTC is four and a half hours, not a whole number of
			// hours.
			timeZone = TimeZone.getTimeZone("Asia/Kabul");
			paragraph(new CalendarUtil(timeZone).getDurationBeginDate(Duration.TODAY));
			
			paragraph("Done!");
		} catch (Throwable t) {
			DataServer.logError(t, "error in testcondition");
			paragraph(t.getMessage(), true);
		} finally {
			fOut.println("</body></html>\n");
			fOut.close();
		}
	}
	
	private void paragraph(String s) {
		paragraph(s, false);
	}

	private void paragraph(String s, boolean error) {
		fOut.println("<p" + (error ? " style=\"color: red;\"" : "") + ">"
				+ StringUtil.escapeHTML(s) + "</p>\n");
	}

}
