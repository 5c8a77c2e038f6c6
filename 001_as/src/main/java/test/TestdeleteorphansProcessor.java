/*
 * Deletes every as_mashup_input row whose view.label and input_view.label are both empty, then
 * reports the count on an HTML page. Both conditions go on one Query, so a row is removed only
 * when both dot-walked labels are empty. Rows are deleted one by one while the cursor advances.
 * The query is closed and the page finished in finally, even on error.
 */
package test;

import as.IAppConstants;

import ds.DataServer;
import ds.IConstants;
import ds.Operator;
import ds.PredicateCondition;
import ds.Processor;
import ds.Query;
import ds.StringUtil;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TestdeleteorphansProcessor extends Processor implements
		IAppConstants, IConstants {

	private PrintWriter fOut;

	public TestdeleteorphansProcessor(HttpServlet servlet, String servletPath) {
		super(servlet, servletPath);
	}

	public TestdeleteorphansProcessor(Processor processor, String servletPath) {
		super(processor, servletPath);
	}

	public void process(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		response.setContentType("text/html;charset=UTF-8");
		fOut = response.getWriter();
		fOut.println("<!DOCTYPE HTML>\n<html><body>");

		Query query = new Query("as_mashup_input");

		try {

			query.addCondition(new PredicateCondition("view.label",
					Operator.IS_EMPTY));
			query.addCondition(new PredicateCondition("input_view.label",
					Operator.IS_EMPTY));
			query.query();

			int cnt = 0;
			// Each row is deleted at the cursor as it is read; cnt counts the deletions, so an
			// empty result reports "0 orphan Views".
			while (query.next()) {
				query.delete();
				cnt++;
			}

			paragraph("" + cnt + " orphan Views");
			paragraph("Done!");

		} catch (Throwable t) {
			DataServer.logError(t, "error in testcondition");
			paragraph(t.getMessage(), true);
		} finally {
			query.close();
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
