/*
 * Builds the tags pick list through PickList and renders it as a bare HTML page, with one escaped
 * paragraph per generated string and a closing "Done!" line. The process method opens the page and
 * stores the response writer in fOut, which both paragraph helpers write to, so they work only
 * after process has set it.
 */
package test;

import as.IAppConstants;
import as.PickList;

import ds.DataServer;
import ds.IConstants;
import ds.Processor;
import ds.StringArray;
import ds.StringUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TesttagspicklistProcessor extends Processor implements IAppConstants, IConstants {
	private PrintWriter fOut;

	public TesttagspicklistProcessor(HttpServlet servlet, String servletPath) {
		super(servlet, servletPath);
	}

	public TesttagspicklistProcessor(Processor processor, String servletPath) {
		super(processor, servletPath);
	}

	@Override
	public void process(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		response.setContentType("text/html;charset=UTF-8");
		fOut = response.getWriter();
		fOut.println("<!DOCTYPE HTML>\n" + "<html><body>");
		
		try {
			PickList generator = new PickList();
			StringArray strings = generator.generateTagsPickList();
			Iterator<String> i1 = strings.iterator();
			while(i1.hasNext()) {
				String s = i1.next();
				paragraph(s);
			}
			
			paragraph("Done!");
			
		} catch (Throwable t) {
			DataServer.logError(t, "error in testcondition");
			paragraph(t.getMessage(), true);
		} finally {
			// Runs on success and on failure alike, so the page is always closed and the writer
			// released; any error appears just before this as one red paragraph.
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
