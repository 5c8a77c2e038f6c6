/*
 * Switches one chart map to a custom map from an HTML test page. process opens a query on
 * as_chart_map, filtered by a view id, and moves to the result with next. It then sets three
 * fields and calls update, and prints Done! afterwards. The inner finally closes the query whether
 * or not the update succeeds, before the outer catch shows any error in red.
 */
package test;

import as.IAppConstants;

import ds.DataServer;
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

public class TestcustommapProcessor extends Processor implements IAppConstants, IConstants
{
	private PrintWriter fOut;

	
	public TestcustommapProcessor(HttpServlet servlet, String servletPath)
	{
		super(servlet,servletPath);
	}

	public TestcustommapProcessor(Processor processor, String servletPath)
	{
		super(processor,servletPath);
	}

	@Override
	public void process(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
      response.setContentType("text/html;charset=UTF-8");
      fOut = response.getWriter();
      fOut.println("<!DOCTYPE HTML>\n<html><body>");
      try 
      {
			Query query = new Query("as_chart_map");

			try
			{
				query.addCondition("view", "2e80d59dff114aa1b81ad91582641995");
				query.query();
				query.next();
				
				query.setValue("location_type", "custom");
				query.setValue("location_by_custom_map", "d00a76738e8748c683276445c1e4bc0c");
				
				// location_type and map_area both get the value custom, while
				// location_by_custom_map gets a fixed id.
				query.setValue("map_area", "custom");
				
				query.update();
				
			}
			finally
			{
				// This close runs before control reaches the outer catch, so a failed update still
				// closes the query.
				query.close();
			}
			
			paragraph("Done!");
      }
      catch (Throwable t)
      {
			DataServer.logError(t, "error in testcondition");
			paragraph(t.getMessage(), true);
      }
      finally
      {
			fOut.println("</body></html>\n");
			fOut.close();
      }

	}
	
   private void paragraph(String text)
   {
      paragraph(text, false);
   }
   
   private void paragraph(String text, boolean red)
   {
      fOut.println("<p" + (red ?  " style=\"color: red;\"" : "") + ">" + StringUtil.escapeHTML(text) +   "</p>\n");
   }
	
}
