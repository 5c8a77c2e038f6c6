/*
 * Applies sixteen named interval functions to one fixed timestamp string and prints each result
 * beside the name of its function. Each line builds its own IntervalFunction from the name and
 * applies it at once, and the order of the lines decides only the order of the paragraphs. The
 * first six names are component names and the next nine start with top_of_, followed by
 * no_grouping. Errors are logged and shown in red.
 */
package test;

import as.IAppConstants;

import ds.DataServer;
import ds.IConstants;
import ds.IntervalFunction;
import ds.Processor;
import ds.StringUtil;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TestintervalfunctionProcessor extends Processor implements IConstants, IAppConstants {

    private PrintWriter fOut;

    public TestintervalfunctionProcessor(HttpServlet servlet, String servletPath) {
        super(servlet, servletPath);
    }

    public TestintervalfunctionProcessor(Processor parentProcessor, String servletPath) {
        super(parentProcessor, servletPath);
    }

    @Override
    public void process(HttpServletRequest httpReq, HttpServletResponse httpResp) throws ServletException, IOException {
        httpResp.setContentType("text/html;charset=UTF-8");
        fOut = httpResp.getWriter();
        fOut.println("<!DOCTYPE HTML>\n" + "<html><body>");
        try {
            // The timestamp is a plain string in year-month-day hour:minute:second form, passed
            // unchanged to every function.
            String testDate = "2013-12-29 13:14:23";
            // The result is joined with its label by string concatenation, so a null result prints
            // as the word null instead of failing at this line.
            paragraph("year " + new IntervalFunction("year").apply(testDate));
            paragraph("quarter " + new IntervalFunction("quarter").apply(testDate));
            paragraph("month " + new IntervalFunction("month").apply(testDate));
            paragraph("day_of_month " + new IntervalFunction("day_of_month").apply(testDate));
            paragraph("day_of_week " + new IntervalFunction("day_of_week").apply(testDate));
            paragraph("hour_of_day " + new IntervalFunction("hour_of_day").apply(testDate));
            paragraph("top_of_year " + new IntervalFunction("top_of_year").apply(testDate));
            paragraph("top_of_quarter " + new IntervalFunction("top_of_quarter").apply(testDate));
            paragraph("top_of_month " + new IntervalFunction("top_of_month").apply(testDate));
            // The three top_of_week lines differ only in the weekday named in the function name,
            // so one run shows their outputs for the same input next to each other.
            paragraph("top_of_week_sunday " + new IntervalFunction("top_of_week_sunday").apply(testDate));
            paragraph("top_of_week_monday " + new IntervalFunction("top_of_week_monday").apply(testDate));
            paragraph("top_of_week_saturday " + new IntervalFunction("top_of_week_saturday").apply(testDate));
            paragraph("top_of_day " + new IntervalFunction("top_of_day").apply(testDate));
            paragraph("top_of_hour " + new IntervalFunction("top_of_hour").apply(testDate));
            paragraph("top_of_quarter_hour " + new IntervalFunction("top_of_quarter_hour").apply(testDate));
            // If any constructor or apply call throws, the lines after it are skipped and the
            // catch block prints the message in red.
            paragraph("no_grouping " + new IntervalFunction("no_grouping").apply(testDate));
        } catch (Throwable t) {
            DataServer.logError(t, "error in test datetime format");
            paragraph(t.getMessage(), true);
        } finally {
            fOut.println("</body></html>\n");
            fOut.close();
        }
    }

    private void paragraph(String text) {
        paragraph(text, false);
    }

    private void paragraph(String text, boolean error) {
        fOut.println("<p" + (error ? " style=\"color: red;\"" : "") + ">" + StringUtil.escapeHTML(text) + "</p>\n");
    }

}
