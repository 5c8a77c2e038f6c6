/*
 * Adds one view to the first tab of a dashboard from an HTML test page. process loads a dashboard
 * and a view by fixed ids and filters the dashboard's items to the first tab. It then inserts a
 * new as_dashboard_item row that places the view in the center drop area, with the view's label as
 * title and a fixed height. An error stops the insert and is logged and shown in red.
 */
package test;

import as.Dashboard;
import as.IAppConstants;
import as.View;
import as.ViewFactory;

import ds.DataServer;
import ds.IConstants;
import ds.IRow;
import ds.Processor;
import ds.Query;
import ds.RowSet;
import ds.StringUtil;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TestdashboardProcessor extends Processor implements IConstants, IAppConstants
{
	private PrintWriter fOut;

	
	public TestdashboardProcessor(HttpServlet servlet, String servletPath)
	{
		super(servlet,servletPath);
	}

	public TestdashboardProcessor(Processor processor, String servletPath)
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
      	Dashboard dashboard = Dashboard.getById("ca57cdf49ffb4927863401edcf935842");
      	View view = new ViewFactory().getViewById("50f0962494754c67be5f1726827cdad3");
			IRow viewRow = view.getViewRow();
  
			// filter narrows the item set by a column value; the first-tab set is filtered again
			// below, by drop_area, to work out the new item's order.
			RowSet dashboardFirstTabItems = dashboard.getDashboardItems().filter("tab", dashboard.getFirstTab().getUniqueId());
       	RowSet dashboardLeftColumnItems = dashboardFirstTabItems.filter("drop_area", "left");
  
			paragraph("add a dashboard item");
			Query item = new Query("as_dashboard_item");
			// dashboard and tab hold the ids of the dashboard and its first tab, and view holds
			// the view row's unique id, which links the new item to all three.
			item.setValue("dashboard", dashboard.getId());
			item.setValue("tab", dashboard.getFirstTab().getUniqueId());
			item.setValue("drop_area", "center");
			item.setValue("view", viewRow.getUniqueId());
			item.setValue("title", viewRow.getValue("label"));
			// Order is the center-area item count plus one, for example 3 center items give "4",
			// matching the center area the item goes to.
			item.setValue("order", String.valueOf(dashboardFirstTabItems.filter("drop_area", "center").size()+1));
			item.setValue("height", "500");
			// insert stores the row built by the setValue calls; a failure here skips the success
			// message.
			item.insert();

			
			paragraph("dashboard successfully created");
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
