package as;

import ds.DataServerException;
import ds.IRow;
import ds.Processor;
import ds.Query;
import ds.QueryException;
import ds.Servlet;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Abstract class for published views and dashboards
 *
 */
public abstract class AbstractPubProcessor extends Processor implements IAppConstants
{
	protected static final String VIEW_REQUEST = "view";
	protected static final String DASHBOARD_REQUEST = "dashboard";

	protected String fObjectId;
	
	protected View fView;
	protected Dashboard fDashboard;
	protected IRow fViewRow;
	protected IRow fDashboardRow;
	
	protected boolean fItemIsView;
	protected boolean fItemIsDashboard;
	
	public AbstractPubProcessor(HttpServlet servlet, String servletPath)
	{
		super(servlet, servletPath);
	}
	
	public AbstractPubProcessor(Processor processor, String servletPath)
	{
		super(processor, servletPath);
	}
	
	/**
	 * Standard processing for requests
	 */
	protected boolean getObjectFromPath(HttpServletRequest request, HttpServletResponse response) throws IOException, QueryException
	{
		// The first path item picks view or dashboard, and the second is the id. A false return
		// means a 404 page has already been written to the response.
		if (checkPathItem(1,VIEW_REQUEST) == true)
		{
			// getViewRowFromPath repeats the path check, so it can also be called on its own.
			fViewRow = getViewRowFromPath(request, response);
			
			if (fViewRow == null)
				return(false);
			
			fObjectId = fViewRow.getUniqueId();
			fView = new ViewFactory().getView(fViewRow);
			fItemIsView = true;
		}
		else if (checkPathItem(1, DASHBOARD_REQUEST))
		{
			fDashboardRow = getDashboardRowFromPath(request, response);
			
			if (fDashboardRow == null)
				return(false);
			
			fObjectId = fDashboardRow.getUniqueId();
			fDashboard = new Dashboard(fDashboardRow);
			fItemIsDashboard = true;
		}
		else
		{
			show404Page(request, response);
			return false;
		}
		
		return true;
	}
	
	/**
	 * Return the view row if the second path item is "view"
	 * @param request 
	 * @param response 
	 * @return may return null
	 * @throws IOException
	 * @throws QueryException
	 */
	protected IRow getViewRowFromPath(HttpServletRequest request, HttpServletResponse response) throws IOException, QueryException
	{
		if (checkPathItem(1,VIEW_REQUEST) == false)
		{
			show404Page(request, response);
			return null;
		}
		
		String viewId = getPathItem(2);
		
		if (viewId == null)
		{
			show404Page(request, response);
			return null;
		}
		
		IRow viewRow = getViewRow(viewId);
		
		if (viewRow == null)
		{
			show404Page(request, response);
			return null;
		}
		
		return viewRow;
	}
	
	/**
	 * Return the dashboard row if the second path item is "dashboard"
	 * 
	 * @param request
	 * @param response
	 * @return may return null
	 * @throws IOException
	 * @throws QueryException
	 */
	protected IRow getDashboardRowFromPath(HttpServletRequest request, HttpServletResponse response) throws IOException, QueryException
	{
		if (checkPathItem(1,DASHBOARD_REQUEST) == false)
		{
			show404Page(request, response);
			return null;
		}
		
		String id = getPathItem(2);
		
		if (id == null)
		{
			show404Page(request, response);
			return null;
		}
		
		IRow dashboardRow = getDashboardRow(id);
		
		if (dashboardRow == null)
		{
			show404Page(request, response);
			return null;
		}
		
		return dashboardRow;
	}
	
	/**
	 * Show the 404 page as a standard page or as 
	 * error page within an iframe, based on a request parameter
	 * @param request
	 * @param response
	 * @throws IOException
	 */
	protected void show404Page(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		// Only the presence of "s_iframe" matters here, so even an empty value selects the iframe
		// variant.
		if (request.getParameter("s_iframe") != null)
		{
			Servlet.show404PageInIFrame(getServletContext(), response);
		}
		else
		{
			Servlet.show404Page(getServletContext(), response);
		}
	}
	
	/**
	 * Return the row for an as_view object or null if not published
	 * 
	 * @param viewId
	 * @return the row for the view specified
	 * @throws QueryException
	 */
	private IRow getViewRow(String viewId) throws QueryException
	{
		Query query = new Query("as_view");
		
		try
		{
			query.addCondition("ds_id", viewId);
			// Only published rows match, and tenant separation is overridden. A published view
			// from any tenant therefore resolves by id alone.
			query.addCondition("published", "true");
			query.setOverrideTenantSeparation(true); // i.e. don't add tenant condition
			query.query();
			
			// Only the first matching row is returned, and the query is closed in finally on every
			// path.
			if (query.next() == false)
				return null;
			else
				return query.getRow();
		}
		finally
		{
			query.close();
		}
	}

	/**
	 * Return the row for a as_dashboard object or null if it's not published 
	 * @param id
	 * @return the row for the dashboard specified 
	 * @throws QueryException
	 */
	private IRow getDashboardRow(String id) throws QueryException
	{
		Query query = new Query("as_dashboard");
		
		try
		{
			query.addCondition("ds_id", id);
			// Same rule as for views: published only, looked up across all tenants.
			query.addCondition("published", "true");
			query.setOverrideTenantSeparation(true); // i.e. don't add tenant condition
			query.query();
			
			if (query.next() == false)
				return null;
			else
				return query.getRow();
		}
		finally
		{
			query.close();
		}
	}
	
	/**
	 * Return the tenant for the objectId. The tenant is stored in a column
	 * so this doesn't require a database query.
	 * 
	 * @return the tenant of the view or dashboard
	 * @throws QueryException 
	 */
	String getTenant() throws QueryException
	{
		// Valid only after getObjectFromPath returned true. Whenever fItemIsView is false the
		// dashboard row is used, and it may be null.
		if (fItemIsView)
			return fViewRow.getValue("ds_tenant");
		else
			return fDashboardRow.getValue("ds_tenant");
	}

	boolean canRead() throws DataServerException
	{
		
		// Same precondition as getTenant. Views check through the View object, and dashboards
		// through the static check on the row.
		if (fItemIsView)
			return fView.canRead();
		else
			return Dashboard.canRead(fDashboardRow);
	}
}
