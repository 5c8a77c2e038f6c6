/*
 * Inserts two as_user_message rows for the current user through one Query object and reports
 * completion as an HTML page. The first row carries an info link, an action link with its text and
 * order 1; the second changes the message, clears the three link fields and uses order 2. Errors
 * are logged and shown in red, and the finally block always closes the page and the writer held in
 * fOut.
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

public class TestusermessageProcessor extends Processor implements IAppConstants {
	private PrintWriter fOut;

	public TestusermessageProcessor(HttpServlet servlet, String servletPath) {
		super(servlet, servletPath);
	}

	public TestusermessageProcessor(Processor processor, String servletPath) {
		super(processor, servletPath);
	}

	@Override
	public void process(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		response.setContentType("text/html;charset=UTF-8");
		fOut = response.getWriter();
		fOut.println("<!DOCTYPE HTML>\n" + "<html><body>");
		
		try {
			Query query = new Query("as_user_message");

			// first message with links, second without
			query.setValue("user", DataServer.getUserDsId());
			query.setValue("expiration", "2015-01-10 00:00:00");
			query.setValue("message", "A new version of the Acme Reports Update Set for ServiceNow is available. It enables new data filtering functionality including comparing one table field against another table field.");
			query.setValue("more_info_link", "https://www.vendor.example/wiki/index.php?title=ServiceNow_Update_Set_Release_Notes_2014-12-05");
			query.setValue("action_link_text", "Download the new Update Set");
			query.setValue("action_link", "/datasource/ServiceNowUpdateSet");
			query.setValue("order", "1");
			query.insert();
			
			// Only these five fields are reassigned before the second insert; user and expiration
			// are not set again on this Query, and the link fields are nulled explicitly rather
			// than left as they were set for the first message.
			query.setValue("message", "Another message");
			query.setValue("more_info_link", null);
			query.setValue("action_link_text", null);
			query.setValue("action_link", null);
			query.setValue("order", "2");
			query.insert();


			paragraph("Done!");
			
		} catch (Throwable t) {
			DataServer.logError(t, "error in testcondition");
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
