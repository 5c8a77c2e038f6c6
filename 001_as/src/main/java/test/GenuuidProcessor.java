/*
 * Writes an HTML page with one paragraph for each of 100 identifiers from StringUtil.genUUID.
 * process stores the response writer in fOut, and both paragraph helpers write through it. A
 * throwable inside the loop is logged and shown as a red paragraph, and the finally block always
 * closes the markup and the writer.
 */
package test;

import as.IAppConstants;

import ds.DataServer;
import ds.Processor;
import ds.StringUtil;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GenuuidProcessor extends Processor implements IAppConstants {
	/**
	 * Writer of the current response. It is assigned at the start of process and used by both
	 * paragraph overloads, so they can only run after that assignment.
	 */
	private PrintWriter fOut;
	
	//---------------------------------------------------------------------------
	public GenuuidProcessor(HttpServlet servlet, String servletPath){
		super(servlet, servletPath);
	}
	//---------------------------------------------------------------------------
	public GenuuidProcessor(Processor processor, String servletPath){
		super(processor, servletPath);
	}
	//---------------------------------------------------------------------------
	@Override
	public void process(
		HttpServletRequest request, 
		HttpServletResponse response)throws ServletException, IOException {
		
		response.setContentType("text/html;charset=UTF-8");
		fOut = response.getWriter();
		fOut.println("<!DOCTYPE HTML>\n<html><body>");
		// Test only
		try {
			for(int i = 0; i < 100; i++)
				paragraph(StringUtil.genUUID());
		}
		catch(Throwable t){
			DataServer.logError(t, "error in testcondition");
			paragraph(t.getMessage(), true);
		}
		finally {
			fOut.println("</body></html>\n");
			fOut.close();
		}
	}
	private void paragraph(String text){
		paragraph(text, false);
	}
	/**
	 * Escapes the text before wrapping it in a p element; red adds an inline colour style, used
	 * for error output.
	 */
	private void paragraph(String text, boolean red){
		fOut.println("<p" + 
						(red ? " style=\"color: red;\"" : "") + 
						">" + StringUtil.escapeHTML(text) + "</p>\n");
	}
}
