/*
 * Lists each role of the current user as an HTML paragraph. process opens the response writer,
 * walks the StringSet returned by DataServer.getUserRoles and writes one escaped paragraph per
 * role. An empty set yields a page with no paragraphs. Any failure is logged and shown in red
 * before the finally block closes the page.
 */
package test;

import ds.DataServer;
import ds.IConstants;
import ds.Processor;
import ds.StringSet;
import ds.StringUtil;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Lists the roles of the current user.
 *
 */
public class TestroleProcessor extends Processor implements IConstants {

	private PrintWriter fOut;

	public TestroleProcessor(HttpServlet theServlet, String theServletPath) {
		super(theServlet, theServletPath);
	}

	public TestroleProcessor(Processor theProcessor, String theServletPath) {
		super(theProcessor, theServletPath);
	}

	@Override
	public void process(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		
		response.setContentType("text/html;charset=UTF-8");
		fOut = response.getWriter();
		fOut.println("<!DOCTYPE HTML>\n<html><body>");

		try {
			StringSet roles = DataServer.getUserRoles();
			for(String role : roles) {
				paragraph(role);
			}
		} catch(Throwable t) {
			DataServer.logError(t, "error in testrole");
			paragraph(t.getMessage(), true);
		} finally {
			fOut.println("</body></html>\n");
			// Closing in finally ends the page and releases the writer even when the role lookup
			// throws.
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
