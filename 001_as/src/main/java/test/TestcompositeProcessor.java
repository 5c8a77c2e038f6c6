/*
 * Creates a composite view from an existing view through an HTML test page. process loads the view
 * named input view and passes three values to CompositeViewCreator.validateAndPrepare: its view
 * row's unique id, the new view's name and a true flag. It then calls create on the same creator.
 * Done! is printed only when both calls return; any throwable is logged and shown in red instead.
 */
package test;

import as.CompositeViewCreator;
import as.IAppConstants;
import as.View;
import as.ViewFactory;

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

public class TestcompositeProcessor extends Processor implements IAppConstants, IConstants
{
	private PrintWriter fOut;

	
	public TestcompositeProcessor(HttpServlet servlet, String servletPath)
	{
		super(servlet,servletPath);
	}

	public TestcompositeProcessor(Processor processor, String servletPath)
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
      	View view = new ViewFactory().getViewByName("input view");
      	
      	CompositeViewCreator creator = new CompositeViewCreator();
      	// validateAndPrepare must run before create on the same instance; if it throws, create is
      	// never reached.
      	creator.validateAndPrepare(view.getViewRow().getUniqueId(), "my brand new composite view", true);
      	creator.create();
      	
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
			// Closing the writer ends the response body, after the closing tags have been written.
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
