/*
 * Adds a user-defined coloring rule to the main indicator of one scorecard view, from an HTML test
 * page. process loads the view by name, casts it to ScorecardView and picks its item of type
 * main_indicator. It then fills a row of the as_coloring_rule system table and passes the row and
 * the item to the view's coloring. If the view is of another type, the cast throws and the catch
 * block shows the message in red.
 */
package test;

import as.IAppConstants;
import as.ScorecardView;
import as.ViewFactory;

import ds.DataServer;
import ds.IConstants;
import ds.IRow;
import ds.Processor;
import ds.Row;
import ds.StringUtil;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TestcoloringProcessor extends Processor implements IConstants, IAppConstants
{
	private PrintWriter fOut;

	
	public TestcoloringProcessor(HttpServlet servlet, String servletPath)
	{
		super(servlet,servletPath);
	}

	public TestcoloringProcessor(Processor processor, String servletPath)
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
      	paragraph("testing coloring");

      	ScorecardView view = (ScorecardView)new ViewFactory().getViewByName("Category Mashup Scorecard");
      	
      	IRow mainIndicator = view.getItemByType("main_indicator");
			
			Row row = new Row(DataServer.getSystemTableDescriptor("as_coloring_rule"));
			row.setValue("binning_type", "user defined");
			// There are four quoted break values and three labels. The color, background color and
			// font weight lists below each have three comma-separated positions, some of them
			// empty.
			row.setValue("binning_breaks", "\"0\",\"200\",\"600\",\"1000\"");
			row.setValue("binning_labels", "low,med,high");
			row.setValue("binning_colors", ",#440000,#0000ff");
			row.setValue("binning_bgcolors", ",#ff9696,");
			row.setValue("binning_font_weights", ",bold,");
			view.getColoring().addScorecardColoringRule(row, mainIndicator);
      }
		catch (Throwable t)
		{
			DataServer.logError(t, "error in test datetime format");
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
