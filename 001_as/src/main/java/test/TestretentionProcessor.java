/*
 * Edits two stored rows to set up retention scenarios and reports success as an HTML page. It
 * moves a ds_job row so that its last execution was yesterday and its next execution is the
 * current time. It then gives an as_view_track_trend_task row a retention period of 650 days. Each
 * row is saved with update before the next step begins.
 */
package test;

import as.IAppConstants;

import ds.CalendarUtil;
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

/**
 * Test code resubmit retention task in the past, and test code insert retention task with huge period.
 *
 */
public class TestretentionProcessor extends Processor implements IConstants, IAppConstants {

	private PrintWriter fOut;

	public TestretentionProcessor(HttpServlet servlet, String servletPath) {
		super(servlet, servletPath);
	}

	public TestretentionProcessor(Processor processor, String servletPath) {
		super(processor, servletPath);
	}

	/**
	 * Test last_execution in past.
	 */
	@Override
	public void process(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		response.setContentType("text/html;charset=UTF-8");
		fOut = response.getWriter();
		fOut.println("<!DOCTYPE HTML>\n<html><body>");

		try {
			IRow job = Query.querySingleRow("ds_job", "e6910beb859b4088b0e7a6b6bff853a4");
			// Setting last_execution one day back puts the job's previous run in the past, which
			// is the condition the class description asks to test.
			job.setValue("last_execution", new CalendarUtil().yesterday());
			job.setValue("next_execution", StringUtil.now());
			job.update();
			
			IRow task = Query.querySingleRow("as_view_track_trend_task", "fcee3d6e6f1148e4a511fc771894a5b3");
			task.setValue("retention_period_unit", "days");
			// 650 days is about 1.8 years, the large period under test; the unit is written as a
			// string and the amount as an integer.
			task.setIntValue("retention_period", 650);
			task.update();
			
			paragraph("Done!");
		} catch(Throwable t) {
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
	
	private void paragraph(String text, boolean red) {
		fOut.println("<p" + (red ? " style=\"color: red;\"" : "") + ">" + StringUtil.escapeHTML(text) + "</p>\n");
	}
	
}
