/*
 * Runs a fixed set of date strings through DateValidator.testDate and writes each result as an
 * HTML paragraph, so a person can read the page and see which inputs were recognized. process sets
 * no-cache headers and stores the response writer in fOut. It then walks the expected-match list
 * and the expected-no-match list, in that order, each under its own heading. testSample and both
 * paragraph overloads write through fOut, so they work only after process has assigned it and
 * before the finally block closes it. Any throwable is logged and shown as a red paragraph, and
 * the closing tags are always written.
 */
package test;

import as.DateValidator;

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

public class TestdatevalidatorProcessor extends Processor implements IConstants {

	private PrintWriter fOut;
	/**
	 * One validator instance serves every sample in a request; testDate returns the matched
	 * pattern, or null when nothing matches.
	 */
	private DateValidator fDateValidator = new DateValidator();

	public TestdatevalidatorProcessor(HttpServlet servlet, String servletPath) {
		super(servlet, servletPath);
	}

	public TestdatevalidatorProcessor(Processor processor, String servletPath) {
		super(processor, servletPath);
	}

	public void process(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		// These three headers tell browsers and proxies not to keep a copy, so each reload reruns
		// every sample.
		response.setHeader("Cache-Control", "no-cache");
		response.setHeader("Pragma", "no-cache");
		response.setDateHeader("Expires", 0);
		response.setContentType("text/html;charset=UTF-8");
		fOut = response.getWriter();
		fOut.println("<!DOCTYPE HTML>\n<html><body>");

		// Inputs the validator is meant to recognize, from numeric day and month orders and named
		// months to times, zones, milliseconds and month-year forms such as "11/2012".
		String[] positiveSamples = new String[] {
				"07/31/1995  Mon",
				"07/31/1995",
				"31/07/1995",
				"Mon, 31 Jul 1995",
				"MON, 31 Jul 1995",
				"Monday, JULY 31, 1995",
				"Mon, JUL 31, 1995",
				"31-Jul-1995",
				"July 31, 1995",
				"1995-07-31",
				"07.31.1995",
				"31.07.1995",
				"7/31/95",
				"31/07/95",
				"31-Jul-1995",
				"July 31, 95",
				"1995-7-31",
				"7.31.95",
				"31.7.1995",
				"31.7.1995 23:01:01",
				"31.7.1995 03:01:01 PM",
				"31.7.1995 23:01",
				"31.7.1995 03:01 PM",
				"31.7.1995 23:01:01 GMT",
				"31.7.1995 03:01:01 AM PST",
				"31.7.1995 3:01:01 AM PST",
				"07-31-1995",
				"Mon, 31 July 1995",
				"Monday, July 31 1995",
				"31 Jul 1995",
				"July 31 1995",
				"July, 31, 1995",
				"31.7.1995 23:01:01.000",
				"31.7.1995 03:01:01.000 PM",
				"31.7.1995 23:01:01.000 GMT",
				"15/Oct/2011:00:07:51 -0400",
				"15 Sep 07",
				"15 September 07",
				"15-Sep-07",
				"15-Sep-2007",
				"01 Jan, 2008 00:00:00",
				"01 Jan, 2008, 00:00:00",
				"Jan 2008",
				"March-2012",
				"jul-2011",
				"11/2012",
				"1/2012",
				"11-1995",
		};

		// Inputs meant to be rejected, such as "Tue, 31 Jul 1995", a month of 37, trailing text,
		// or plain numbers like "120000" and "$9.99".
		String[] negativeSamples = new String[] {
				"Mon, 31 Jul 95",
				"31071995",
				"Tue, 31 Jul 1995",
				"1995-07-31 QEWTRY",
				"QEWRTY 07.31.1995",
				"31.7.1995 23:01 QEWRTY",
				"31.7.1995 03:01.000 PM",
				"Mon, July 31, 95",
				"55/31/1995",
				"31/31/1995",
				"Mon, 31 Bob 1995",
				"Joy, 31 Jul 1995",
				"Montag, July 31, 1995",
				"31--Jul--1995",
				"1995-37-31",
				"12,340.05",
				"120000",
				"1995",
				"-12.350",
				"45/12",
				"$9.99",
		};

		try {

			// the positive cases should match
			paragraph("THESE SHOULD PASS:");
			for (int i = 0; i < positiveSamples.length; i++) {
				testSample(positiveSamples[i]);
			}

			// the negative cases should not match
			paragraph("THESE SHOULD FAIL:");
			for (int i = 0; i < negativeSamples.length; i++) {
				testSample(negativeSamples[i]);
			}

		} catch (Throwable t) {
			DataServer.logError(t, "error in testcondition");
			paragraph(t.getMessage(), true);
		} finally {
			fOut.println("</body></html>\n");
			fOut.close();
		}

	}

	/**
	 * Each line reads "match: " plus the pattern the validator reports, or "no match" for null.
	 * The page never compares this with the section's heading, so the reader checks the outcome by
	 * eye.
	 */
	private void testSample(String text) {
		String pattern = fDateValidator.testDate(text);
		String message = (pattern == null ? "no match" : "match: " + pattern);
		paragraph(text + " -- " + message);
	}

	private void paragraph(String text) {
		paragraph(text, false);
	}

	/**
	 * The text is HTML-escaped before it is wrapped in a paragraph; red adds an inline color style
	 * and is used for error messages.
	 */
	private void paragraph(String text, boolean red) {
		fOut.println("<p" + (red ? " style=\"color: red;\"" : "") + ">" + StringUtil.escapeHTML(text) + "</p>\n");
	}

}
