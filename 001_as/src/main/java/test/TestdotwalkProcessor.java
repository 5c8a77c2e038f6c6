/*
 * Prints pairs of dot-walked field values from as_view_field, first from a plain row query and
 * then from a grouped query, to show that paths such as view.table.name resolve in both. Both
 * queries use the same two field names, and the results are read back by those names. Errors are
 * logged and shown in red, and the page is closed in finally.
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

public class TestdotwalkProcessor extends Processor implements IAppConstants {

	private PrintWriter fOut;

	public TestdotwalkProcessor(HttpServlet servlet, String servletPath) {
		super(servlet, servletPath);
	}

	public TestdotwalkProcessor(Processor processor, String servletPath) {
		super(processor, servletPath);
	}

	public void process(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		response.setContentType("text/html;charset=UTF-8");
		fOut = response.getWriter();
		fOut.println("<!DOCTYPE HTML>\n<html><body>");

		try {

			paragraph("regular query with dot-walk", true);

			String fieldName1 = "view.name";
			String fieldName2 = "view.table.name";

			// addField requests the two paths as columns, so each printed line holds a view name
			// followed by its table name, once per view field row.
			Query query = new Query("as_view_field");
			query.addField(fieldName1);
			query.addField(fieldName2);
			query.query();

			while (query.next()) {
				paragraph(query.getValue(fieldName1) + " " + query.getValue(fieldName2));
			}
			
			paragraph("aggregate query with dot-walk", true);

			query = new Query("as_view_field");
			// Each path is passed as both arguments, and the grouped values are then read back
			// with getValue under that same path name.
			query.addGroupBy(fieldName1, fieldName1);
			query.addGroupBy(fieldName2, fieldName2);
			query.query();

			while (query.next()) {
				paragraph(query.getValue(fieldName1) + " " + query.getValue(fieldName2));
			}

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
		fOut.println("<p" + (red ? " style=\"color: red;\"" : "") + ">"
				+ StringUtil.escapeHTML(text) + "</p>\n");
	}

}
