/*
 * Tokenizes a fixed arithmetic expression and prints each token, then parses the token list into
 * an Expression and prints that, so the tokenizer and parser output can be read together. The same
 * ExpressionTokenArray from tokenize is passed to the parser, whose type is set to "calculated
 * column" before parse. Errors from either step are logged and shown in red, and the page is
 * always closed.
 */
package test;

import as.Expression;
import as.ExpressionParser;
import as.ExpressionToken;
import as.ExpressionTokenArray;
import as.IAppConstants;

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

public class TestexpressionparserProcessor extends Processor implements IAppConstants,
		IConstants {

	private PrintWriter fOut;

	public TestexpressionparserProcessor(HttpServlet servlet, String servletPath) {
		super(servlet, servletPath);
	}

	public TestexpressionparserProcessor(Processor processor, String servletPath) {
		super(processor, servletPath);
	}

	public void process(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		response.setContentType("text/html;charset=UTF-8");
		fOut = response.getWriter();
		fOut.println("<!DOCTYPE HTML>\n<html><body>");

		try {

			paragraph ("Testing the Tokenizer");
			// The sample mixes nested parentheses, a bracketed list holding a quoted string with a
			// trailing space, the bare names a and b, and numbers, to exercise several token kinds
			// at once.
			String calculation = "(6 - 2) * (([ \"a \", b ] + 3) - (a + 5)) - 10";
			
			paragraph (
					"Original calculation: " + calculation);

			ExpressionTokenArray list =  ExpressionToken.tokenize(calculation);

			for (ExpressionToken token : list) {
				paragraph (token.toString());
			}

			paragraph ("Testing the Parser");
			
			ExpressionParser parser = new ExpressionParser();
			// setType is called before parse, so the parse runs with the calculated column type
			// already set.
			parser.setType("calculated column");
			Expression expression = parser.parse(list);
			
			paragraph (expression.toString());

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
		fOut.println("<p" + (red ? " style=\"color: red;\"" : "") + ">"
				+ StringUtil.escapeHTML(text) + "</p>\n");
	}

}
