/*
 * Calls AwsEntitlement with debug on to fetch all entitlements for one fixed marketplace
 * identifier, and reports only the outcome on an HTML page. The return value of getAllEntitlements
 * is not used, so the page shows either "Done!" or the error message. A throwable is logged and
 * shown in red, and the finally block closes the page and the writer.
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

import rs.AwsEntitlement;

public class TestawsProcessor extends Processor implements IAppConstants, IConstants {
	private PrintWriter fOut;
	
	//---------------------------------------------------------------------------
	public TestawsProcessor(HttpServlet servlet, String servletPath){
		super(servlet, servletPath);
	}
	//---------------------------------------------------------------------------
	public TestawsProcessor(Processor processor, String servletPath){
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
			AwsEntitlement e = new AwsEntitlement();
			// Debug is turned on before the call so that it applies to getAllEntitlements.
			e.setDebug(true);
			e.getAllEntitlements("<aws-marketplace-id>");
			paragraph("Done!");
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
