/*
 * Prints the next execution times that ScheduleDescriptor.calcNextExecution computes for a series
 * of daily, weekly and monthly repeat settings. Each case prints a label describing the expected
 * result and builds a fresh descriptor with its repeat type, time zone and optional interval, days
 * and time of day. It then prints the returned Date twice, through stringFromDate and through
 * stringFromDateUTC, so two renderings of the same instant can be compared. A failure stops the
 * remaining cases and shows its message in red.
 */
package test;

import ds.DataServer;
import ds.IConstants;
import ds.Processor;
import ds.ScheduleDescriptor;
import ds.StringUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Test next_execution calculation code for repeat.
 *
 */
public class TestscheduleProcessor extends Processor implements IConstants {

	/**
	 * Set at the start of process and used by both paragraph helpers, which therefore work only
	 * during a request.
	 */
	private PrintWriter fOut;

	public TestscheduleProcessor(HttpServlet theServlet, String theServletPath) {
		super(theServlet, theServletPath);
	}

	public TestscheduleProcessor(Processor theProcessor, String theServletPath) {
		super(theProcessor, theServletPath);
	}

	@Override
	public void process(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		
		response.setContentType("text/html;charset=UTF-8");
		fOut = response.getWriter();
		fOut.println("<!DOCTYPE HTML>\n<html><body>");

		try {
			// Holds each case's result in turn; every calcNextExecution call overwrites it.
			Date d;
			
			// Daily
			paragraph("Next Midnight 00:00:00 UTC");
			// A new descriptor per case keeps settings such as every, the weekly days or the time
			// of day from carrying over into later cases.
			ScheduleDescriptor schedule = new ScheduleDescriptor();
			schedule.setRepeat("daily");
			schedule.setTimeZone("UTC");
			// Passing null leaves the starting point to calcNextExecution, unlike the case further
			// down that supplies an explicit start time.
			d = schedule.calcNextExecution(null);
			paragraph("Daily - next execution time: " + StringUtil.stringFromDate(d) + " Local time");
			// For the UTC zone, comparing this line with the local one shows whether the midnight
			// boundary was taken in UTC.
			paragraph("Daily - next execution time: " + StringUtil.stringFromDateUTC(d) + " UTC");
			
			paragraph("Next Midnight 00:00:00 local time");
			schedule = new ScheduleDescriptor();
			schedule.setRepeat("daily");
			// The same daily rule in a different zone, so the midnight asked for is that zone's
			// local midnight rather than UTC.
			schedule.setTimeZone("America/Los_Angeles");
			d = schedule.calcNextExecution(null);
			paragraph("Daily - next execution time: " + StringUtil.stringFromDate(d) + " Local time");
			paragraph("Daily - next execution time: " + StringUtil.stringFromDateUTC(d) + " UTC");
			
			paragraph("Next 21:11:09 local time");
			schedule = new ScheduleDescriptor();
			schedule.setRepeat("daily");
			schedule.setTimeZone("America/Los_Angeles");
			// Hours, minutes and seconds are set separately; together they form 21:11:09 in the
			// schedule's zone.
			schedule.setTimeHours(21);
			schedule.setTimeMinutes(11);
			schedule.setTimeSeconds(9);
			d = schedule.calcNextExecution(null);
			paragraph("Daily - next execution time: " + StringUtil.stringFromDate(d) + " Local time");
			paragraph("Daily - next execution time: " + StringUtil.stringFromDateUTC(d) + " UTC");

			paragraph("Next 21:11:09 after 2024-12-31 22:00:00 local time");
			schedule = new ScheduleDescriptor();
			schedule.setRepeat("daily");
			schedule.setTimeZone("America/Los_Angeles");
			schedule.setTimeHours(21);
			schedule.setTimeMinutes(11);
			schedule.setTimeSeconds(9);
			// The explicit start is 22:00, already past 21:11:09 on that day, so the next matching
			// time is on the following day. The start is a year-end, so that following day also
			// falls in a new month and year.
			d = schedule.calcNextExecution(StringUtil.dateFromString("2024-12-31 22:00:00"));
			paragraph("Daily - next execution time: " + StringUtil.stringFromDate(d) + " Local time");
			paragraph("Daily - next execution time: " + StringUtil.stringFromDateUTC(d) + " UTC");

			paragraph("3 days from now 00:00:00 local time");
			schedule = new ScheduleDescriptor();
			schedule.setRepeat("daily");
			schedule.setTimeZone("America/Los_Angeles");
			// every set to 3 spaces daily runs three days apart, matching the label's three days
			// from now.
			schedule.setEvery(3);
			d = schedule.calcNextExecution(null);
			paragraph("Daily - next execution time: " + StringUtil.stringFromDate(d) + " Local time");
			paragraph("Daily - next execution time: " + StringUtil.stringFromDateUTC(d) + " UTC");
			
			// Weekly
			paragraph("Next Wednesday, Thursday, or Sunday 00:00:00 local time");
			schedule = new ScheduleDescriptor();
			schedule.setRepeat("weekly");
			schedule.setTimeZone("America/Los_Angeles");
			schedule.setEvery(1);
			// Here the days are passed as a quoted, comma-separated list, but the weekly case
			// below passes a single bare word, so both input forms reach setWeeklyDays.
			schedule.setWeeklyDays("\"wednesday\",\"thursday\",\"sunday\"");
			d = schedule.calcNextExecution(null);
			paragraph("Daily - next execution time: " + StringUtil.stringFromDate(d) + " Local time");
			paragraph("Daily - next execution time: " + StringUtil.stringFromDateUTC(d) + " UTC");
			
			paragraph("In two weeks on Monday 00:07:00 local time");
			schedule = new ScheduleDescriptor();
			schedule.setRepeat("weekly");
			schedule.setTimeZone("America/Los_Angeles");
			// With every set to 2 and a single weekday, the weekly rule asks for a Monday two
			// weeks on rather than the next one.
			schedule.setEvery(2);
			schedule.setWeeklyDays("monday");
			schedule.setTimeHours(7);
			d = schedule.calcNextExecution(null);
			paragraph("Daily - next execution time: " + StringUtil.stringFromDate(d) + " Local time");
			paragraph("Daily - next execution time: " + StringUtil.stringFromDateUTC(d) + " UTC");

			// Monthly
			paragraph("In two months on the 12th 00:07:00 local time");
			schedule = new ScheduleDescriptor();
			schedule.setRepeat("monthly");
			// Monthly by day selects a fixed day of the month, here the 12th, in every second
			// month.
			schedule.setMonthlyBy("day");
			schedule.setTimeZone("America/Los_Angeles");
			schedule.setEvery(2);
			schedule.setMonthlyDay(12);
			schedule.setTimeHours(7);
			d = schedule.calcNextExecution(null);
			paragraph("Daily - next execution time: " + StringUtil.stringFromDate(d) + " Local time");
			paragraph("Daily - next execution time: " + StringUtil.stringFromDateUTC(d) + " UTC");
			
			paragraph("The first tuesday of next month 23:59:59 local time");
			schedule = new ScheduleDescriptor();
			schedule.setRepeat("monthly");
			// Monthly by weekday uses an ordinal plus a weekday name; the three cases below differ
			// only in the ordinal: first, last and fourth.
			schedule.setMonthlyBy("weekday");
			schedule.setMonthlyWeekdayOrdinal("first");
			schedule.setMonthlyWeekdayDay("tuesday");
			schedule.setTimeZone("America/Los_Angeles");
			schedule.setTimeHours(23);
			schedule.setTimeMinutes(59);
			// In this zone 23:59:59 local time is 06:59:59 or 07:59:59 UTC on the following day,
			// depending on daylight saving, so the UTC line shows a later date than the local
			// line.
			schedule.setTimeSeconds(59);
			d = schedule.calcNextExecution(null);
			paragraph("Daily - next execution time: " + StringUtil.stringFromDate(d) + " Local time");
			paragraph("Daily - next execution time: " + StringUtil.stringFromDateUTC(d) + " UTC");

			paragraph("The last tuesday of next month 23:59:59 local time");
			schedule = new ScheduleDescriptor();
			schedule.setRepeat("monthly");
			schedule.setMonthlyBy("weekday");
			// Last is tested next to fourth because they pick different Tuesdays in a month with
			// five Tuesdays and the same Tuesday in a month with four.
			schedule.setMonthlyWeekdayOrdinal("last");
			schedule.setMonthlyWeekdayDay("tuesday");
			schedule.setTimeZone("America/Los_Angeles");
			schedule.setTimeHours(23);
			schedule.setTimeMinutes(59);
			schedule.setTimeSeconds(59);
			d = schedule.calcNextExecution(null);
			paragraph("Daily - next execution time: " + StringUtil.stringFromDate(d) + " Local time");
			paragraph("Daily - next execution time: " + StringUtil.stringFromDateUTC(d) + " UTC");
			
			paragraph("The fourth tuesday of next month 23:59:59 local time");
			schedule = new ScheduleDescriptor();
			schedule.setRepeat("monthly");
			schedule.setMonthlyBy("weekday");
			schedule.setMonthlyWeekdayOrdinal("fourth");
			schedule.setMonthlyWeekdayDay("tuesday");
			schedule.setTimeZone("America/Los_Angeles");
			schedule.setTimeHours(23);
			schedule.setTimeMinutes(59);
			schedule.setTimeSeconds(59);
			d = schedule.calcNextExecution(null);
			paragraph("Daily - next execution time: " + StringUtil.stringFromDate(d) + " Local time");
			paragraph("Daily - next execution time: " + StringUtil.stringFromDateUTC(d) + " UTC");
		} catch(Throwable t) {
			DataServer.logError(t, "error in testschedule");
			// A single throw ends all cases that follow it, and its message is shown in red on the
			// page.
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
		// Text is HTML-escaped before writing; red only adds an inline colour style.
		fOut.println("<p" + (red ? " style=\"color: red;\"" : "") + ">" + StringUtil.escapeHTML(text) + "</p>\n");
	}
	
}
