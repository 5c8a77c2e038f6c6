/*
 * Inserts one as_pivot_field row for the view named "Timeline 3D - MV2" and reports the result as
 * an HTML page. process finds the view through ViewFactory, passes it to createRowField, then
 * writes "Done!". A throwable is logged and shown in red instead, and the finally block closes the
 * page and the writer.
 */
package test;

import as.IAppConstants;
import as.View;
import as.ViewFactory;

import ds.DataServer;
import ds.DataServerException;
import ds.IConstants;
import ds.Processor;
import ds.Query;
import ds.StringUtil;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Testadd3dProcessor extends Processor implements IAppConstants, IConstants {
	private PrintWriter fOut;
	
	//---------------------------------------------------------------------------
	public Testadd3dProcessor(HttpServlet servlet, String servletPath){
		super(servlet, servletPath);
	}
	//---------------------------------------------------------------------------
	public Testadd3dProcessor(Processor processor, String servletPath){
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
			ViewFactory vf = new ViewFactory();
			View view = vf.getViewByName("Timeline 3D - MV2");
			// If the lookup or the insert throws, "Done!" is skipped and the catch shows the
			// message.
			createRowField(view);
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
	//---------------------------------------------------------------------------
	private void createRowField(
		View view) throws DataServerException {
		
		// The row links a row-area field named customer_id.country and labelled Country to the
		// view, using the view row's unique id. The order is passed as the string "2", and every
		// value is set before the single insert call.
		Query qry = new Query("as_pivot_field");
		qry.setValue("view", view.getViewRow().getUniqueId());
		qry.setValue("name", "customer_id.country");
		qry.setValue("label", "Country");
		qry.setValue("type", "table_field");
		qry.setValue("area", "row");
		qry.setValue("view_type", "chart");
		qry.setValue("order", "2");
		qry.insert();
	}
	private void paragraph(String text){
		paragraph(text, false);
	}
	private void paragraph(String text, boolean red){
		fOut.println("<p" + 
						(red ? " style=\"color: red;\"" : "") + 
						">" + StringUtil.escapeHTML(text) + "</p>\n");
	}
}
