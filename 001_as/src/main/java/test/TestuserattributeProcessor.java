/*
 * Inserts a single ds_user_attribute row for the current user, named company with a fixed value,
 * and reports the outcome as a small HTML page. process stores the response writer in fOut before
 * the paragraph helpers use it, and the finally block closes the page and writer whether the
 * insert succeeds or fails.
 */
package test;

import as.IAppConstants;

import ds.DataServer;
import ds.Processor;
import ds.Query;
import ds.StringUtil;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TestuserattributeProcessor extends Processor implements IAppConstants {
	private PrintWriter fOut;

	public TestuserattributeProcessor(HttpServlet servlet, String servletPath) {
		super(servlet, servletPath);
	}

	public TestuserattributeProcessor(Processor processor, String servletPath) {
		super(processor, servletPath);
	}

	@Override
	public void process(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		response.setContentType("text/html;charset=UTF-8");
		fOut = response.getWriter();
		fOut.println("<!DOCTYPE HTML>\n" + "<html><body>");
		
		try {

			Query query = new Query("ds_user_attribute");
			// The row is tied to whatever DataServer.getUserDsId returns for this request; nothing
			// here looks for an existing company attribute before inserting.
			query.setValue("user", DataServer.getUserDsId());
			query.setValue("name", "company");
			query.setValue("value", "0c43af40c6112275011a4bd4c0143fbf"); // test value
			query.insert();

			paragraph("Done!");
			
		} catch (Throwable t) {
			DataServer.logError(t, "error in test user attribute");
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
