/*
 * Lists incidents whose closed_at is earlier than five hours ago, from an HTML test page. process
 * queries the Incident table of the explore data source with one closed_at condition and orders
 * the rows by closed_at. It prints the created and closed values for each row and then the row
 * count. Failures are logged and shown in red.
 */
package test;

import ds.DataServer;
import ds.Duration;
import ds.IConstants;
import ds.Operator;
import ds.PredicateCondition;
import ds.Processor;
import ds.Query;
import ds.StringUtil;
import ds.TimeRelative;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TestconditionProcessor extends Processor implements IConstants
{
	private PrintWriter fOut;

	
	public TestconditionProcessor(HttpServlet servlet, String servletPath)
	{
		super(servlet,servletPath);
	}

	public TestconditionProcessor(Processor processor, String servletPath)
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
			Query query = new Query(DataServer.getTableDescriptorByDataSourceName("Incident", "explore"));
			// The condition reads as closed_at earlier than 5 hours ago, so rows closed within the
			// last five hours are left out.
			query.addCondition(new PredicateCondition("closed_at", Operator.EARLIER_THAN, 5, Duration.HOURS, TimeRelative.AGO));
			query.addOrderBy("closed_at");
			query.query();
			// i counts rows as next advances; with no match the loop body never runs and the page
			// shows Rows: 0.
			int i=0;
			while (query.next())
			{
				paragraph("Create At: " + query.getValue("sys_created_on")+ " Closed At: " + query.getValue("closed_at"));
				i++;
			}
			paragraph("Rows: " + i);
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
