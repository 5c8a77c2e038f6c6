/*
 * Stores a datetime format system preference from an HTML test page. process builds a two-element
 * array holding a date pattern and an empty string. It joins the array with StringUtil.joinCSV
 * into one value and stores that value through setSystemPreference under the key datetime format.
 * Any throwable is logged and shown in red.
 */
package test;

import as.IAppConstants;

import ds.DataServer;
import ds.IConstants;
import ds.Preference;
import ds.Processor;
import ds.StringUtil;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TestdatetimeformatProcessor extends Processor implements IConstants, IAppConstants
{
	private PrintWriter fOut;

	
	public TestdatetimeformatProcessor(HttpServlet servlet, String servletPath)
	{
		super(servlet,servletPath);
	}

	public TestdatetimeformatProcessor(Processor processor, String servletPath)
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
      	paragraph("setting datetime format");

         // Both array slots are set before joining, so the stored value has two CSV fields, and
         // the second one is empty.
         String[] dt = new String[2];
         dt[0] = "EEE MMM dd yyyy";
         dt[1] = "";
         new Preference().setSystemPreference(null, null, "datetime format", StringUtil.joinCSV(dt));
      }
		catch (Throwable t)
		{
			DataServer.logError(t, "error in test datetime format");
			paragraph(t.getMessage(), true);
		}
      finally
      {
			// The closing tags are written even when setSystemPreference throws.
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
