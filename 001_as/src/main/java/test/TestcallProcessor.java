/*
 * Sends one remote call and reports the outcome as an HTML test page. process looks up a data
 * source by name, builds a Call with four string parameters, executes it, closes it and shows any
 * failure in red. Both paragraph helpers write through fOut, so they work only after process has
 * assigned it from the response.
 */
package test;

import ds.Call;
import ds.DataServer;
import ds.DataSourceDescriptor;
import ds.IConstants;
import ds.Processor;
import ds.StringUtil;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TestcallProcessor extends Processor implements IConstants
{
	private PrintWriter fOut;

	
	public TestcallProcessor(HttpServlet servlet, String servletPath)
	{
		super(servlet,servletPath);
	}

	public TestcallProcessor(Processor processor, String servletPath)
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
      	paragraph("Testing call");
      	
      	DataSourceDescriptor dsd = new DataSourceDescriptor().getByName("ServiceNow 007");
      	
      	Call call = new Call("create_or_replace_iframe_block", dsd);
      	call.addParameter("name", "test");
      	call.addParameter("height", "500");
      	call.addParameter("width", "710");
      	call.addParameter("url", "https://portal.example/pub/view/3fec0487bc1b4e3a925898151669b1cd");
      	
      	// All parameters must be added before execute; if execute throws, close is skipped and the
      	// catch block runs.
      	call.execute();
      	call.close();
      }
      catch (Throwable t)
      {
			DataServer.logError(t, "error in testcall");
			paragraph(t.getMessage(), true);
      }
      finally
      {
			// Runs on success and failure alike, so the page always ends with closing body and
			// html tags.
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
