/*
 * Rewrites the calculation of one as_view_field row, fetched by a fixed unique id, to a
 * snc_variable function call and reports completion as an HTML page. The call is built as a
 * FunctionExpression over three literal operands, serialized with toJSONString and stored in the
 * row before update writes it back. Errors are logged and shown in red, and the finally block
 * always closes the page.
 */
package test;

import as.Expression;
import as.FunctionExpression;
import as.IAppConstants;
import as.LiteralExpression;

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

public class TestvariableProcessor extends Processor implements IAppConstants, IConstants {
	private PrintWriter fOut;

	public TestvariableProcessor(HttpServlet servlet, String servletPath) {
		super(servlet, servletPath);
	}

	public TestvariableProcessor(Processor processor, String servletPath) {
		super(processor, servletPath);
	}

	@Override
	public void process(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		response.setContentType("text/html;charset=UTF-8");
		fOut = response.getWriter();
		fOut.println("<!DOCTYPE HTML>\n" + "<html><body>");
		
		try {
			IRow viewField = Query.querySingleRow("as_view_field", "e299515cc8be405fa3b4622cf2d2b4c8");
			LiteralExpression le1 = new LiteralExpression("this");
			LiteralExpression le2 = new LiteralExpression("cpu");
			LiteralExpression le3 = new LiteralExpression("varchar");
			// Operands are added in the order this, cpu, varchar, and FunctionExpression receives
			// the list in that order, so reordering these adds changes the stored call.
			ArrayList<Expression> operands = new ArrayList<Expression>();
			operands.add(le1);
			operands.add(le2);
			operands.add(le3);
			FunctionExpression expression = new FunctionExpression("snc_variable", operands);
			String calculation = expression.toJSONString();
			// The JSON string replaces the calculation value outright; the row's other values are
			// not touched here.
			viewField.setValue("calculation", calculation);
			viewField.update();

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
