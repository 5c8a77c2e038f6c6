/*
 * Prints the results of StringUtil.caseInsensitiveReplaceAll for a series of edge cases as
 * numbered HTML paragraphs, to be checked by eye against the expectations noted beside the calls.
 * The cases cover empty input, an empty search string and removal of every match. They also cover
 * a one-character separator, a search string that never occurs, and matches that differ in letter
 * case.
 */
package test;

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

/**
 * Test for case-insensitive replace function.
 *
 */
public class TestreplaceProcessor extends Processor implements IAppConstants, IConstants {

	private PrintWriter fOut;

	public TestreplaceProcessor(HttpServlet theServlet, String theServletPath) {
		super(theServlet, theServletPath);
	}

	public TestreplaceProcessor(Processor theProcessor, String theServletPath) {
		super(theProcessor, theServletPath);
	}

	@Override
	public void process(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		
		response.setContentType("text/html;charset=UTF-8");
		fOut = response.getWriter();
		fOut.println("<!DOCTYPE HTML>\n<html><body>");

		try {
			// case-insensitive replace utility method
			paragraph("1:" + StringUtil.caseInsensitiveReplaceAll("", "", ""));  // should be empty
			paragraph("2:" + StringUtil.caseInsensitiveReplaceAll("", "a", "b"));  // should be empty
			// An empty search string with non-empty input; the printed result shows how the method
			// treats a zero-length pattern.
			paragraph("3:" + StringUtil.caseInsensitiveReplaceAll("a", "", "b"));
			// The replacement is empty, so the output shows whether both the lower-case a and the
			// upper-case A are removed.
			paragraph("4:" + StringUtil.caseInsensitiveReplaceAll("aAabAda", "a", ""));
			paragraph("5:" + StringUtil.caseInsensitiveReplaceAll("The,our,tea", ",", ":"));  // should be The:our:tea
			paragraph("6:" + StringUtil.caseInsensitiveReplaceAll("The,our,tea", "*** none ***", ":"));  // should be The,our,tea
			// The input holds the pattern once in lower case and once in upper case, with an extra
			// asterisk on each side of the second. The output therefore shows whether both matches
			// are replaced and which asterisks are left over.
			paragraph("6:" + StringUtil.caseInsensitiveReplaceAll("The*** none ***our**** NONE ****tea", "*** none ***", ":"));

			paragraph("Done!");
		} catch(Throwable t) {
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
