/*
 * Adds a calculated value field to the pivot layout of the view named "pivot mashup". A new row
 * for the as_pivot_field system table is linked to the view through its row's unique id and view
 * type. The row is placed in the value area and given a JSON calculation that adds two existing
 * pivot fields. The row is inserted once; errors are logged and shown in red, and the page is
 * closed in finally.
 */
package test;

import as.IAppConstants;
import as.View;
import as.ViewFactory;

import ds.DataServer;
import ds.IConstants;
import ds.IRow;
import ds.Processor;
import ds.Row;
import ds.StringUtil;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TestmashupvalueProcessor extends Processor implements IAppConstants, IConstants {

	private PrintWriter fOut;

	public TestmashupvalueProcessor(HttpServlet parent, String path) {
		super(parent, path);
	}

	public TestmashupvalueProcessor(Processor parent, String path) {
		super(parent, path);
	}

	@Override
	public void process(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		resp.setContentType("text/html;charset=UTF-8");
		fOut = resp.getWriter();
		fOut.println("<!DOCTYPE HTML>\n<html><body>");
		try {

			ViewFactory factory = new ViewFactory();
			View mashup = factory.getViewByName("pivot mashup");

			IRow mashupRow = mashup.getViewRow();
			// The row is built empty from the table descriptor rather than queried, so each run
			// inserts a fresh record with the same name.
			Row calculated = new Row(DataServer.getSystemTableDescriptor("as_pivot_field"));
			calculated.setValue("view", mashupRow.getUniqueId());
			calculated.setValue("view_type", mashup.getViewType());
			calculated.setValue("name", "Mashup Calculation");
			calculated.setValue("label", "Mashup Calculation");
			calculated.setValue("area", "value");
			calculated.setValue("type", "calculated");
			// The JSON gives operator "+" and two operands of type pivot_field referenced by id,
			// with the operands taken in array order.
			calculated.setValue("calculation", "{\"operands\":[{\"id\":\"729dc6f9627e47bdb5fd8e216c1eadb9\",\"type\":\"pivot_field\"},{\"id\":\"91059522373e4b678c310e971f50a875\",\"type\":\"pivot_field\"}],\"type\":\"calculation\",\"operator\":\"+\"}");
			calculated.insert();

			paragraph("Done!");
		}
		catch (Throwable t) {
			DataServer.logError(t, "error in testcondition");
			paragraph(t.getMessage(), true);
			return;
		}
		finally {
			fOut.println("</body></html>\n");
			fOut.close();
		}
	}

	private void paragraph(String text) {
		paragraph(text, false);
	}

	private void paragraph(String text, boolean warning) {
		fOut.println("<p" + (warning ? " style=\"color: red;\"" : "") + ">" + StringUtil.escapeHTML(text) + "</p>\n");
	}
}
