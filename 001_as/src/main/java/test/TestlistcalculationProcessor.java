/*
 * Turns one stored view field into a calculated field whose calculation is a fixed constant
 * multiplied by a list field, then reports the outcome as a small HTML page. The process method
 * builds the expression tree and serializes it to JSON. It writes that JSON and three display
 * values into the row and saves them with one update. Any failure is logged and shown as a red
 * paragraph, and the finally block closes the page and the writer either way.
 */
package test;

import as.CalculatedExpression;
import as.ConstantExpression;
import as.Expression;
import as.IAppConstants;
import as.ListFieldExpression;

import ds.DataServer;
import ds.IConstants;
import ds.IRow;
import ds.Processor;
import ds.Query;
import ds.StringUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TestlistcalculationProcessor extends Processor implements IAppConstants, IConstants {

	private PrintWriter fOut;

	public TestlistcalculationProcessor(HttpServlet parent, String path) {
		super(parent, path);
	}

	public TestlistcalculationProcessor(Processor parent, String path) {
		super(parent, path);
	}

	@Override
	public void process(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		resp.setContentType("text/html;charset=UTF-8");
		fOut = resp.getWriter();
		fOut.println("<!DOCTYPE HTML>\n<html><body>");
		try {
			// turn the view field into a calculation: constant * list field
			IRow viewField = Query.querySingleRow("as_view_field", "a329a657142b444a820de52d4668d51a");
			// The constant is passed as a string, and it is added to the operand list ahead of the
			// list field, so it is the first operand of the "*" expression.
			ConstantExpression le = new ConstantExpression("0.888");
			ListFieldExpression lfe = new ListFieldExpression("79732b51180440adbe669fa0ad5e194a");
			ArrayList<Expression> list = new ArrayList<>();
			list.add(le);
			list.add(lfe);
			CalculatedExpression ce = new CalculatedExpression("*", list);
			String calc = ce.toJSONString();
			viewField.setValue("calculation", calc);
			viewField.setValue("name", "--calculated--");
			viewField.setValue("label", "CAN$");
			// Clearing sort_order only sets it to null in memory; update writes it together with
			// the other three values in one call.
			viewField.setValue("sort_order", null);
			viewField.update();
			paragraph("Done!");
		}
		catch (Throwable t) {
			DataServer.logError(t, "error in test");
			// The return still lets the finally block print the closing tags and close the writer.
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
		// Text is HTML-escaped before printing; the warning flag only adds a red inline style.
		fOut.println("<p" + (warning ? " style=\"color: red;\"" : "") + ">" + StringUtil.escapeHTML(text) + "</p>\n");
	}
}
