/*
 * Serves requests for a published view or dashboard. After the item is resolved from the path, it
 * decides whether login is required and, for anonymous visitors, redirects them to an
 * authentication data source or to /login; for logged-in users of another tenant it checks tenant
 * access and view grants. Once access is settled and the subscription check passes, an s_action
 * request is handed to a view- or dashboard-specific processor. Any other request is forwarded to
 * a JSP with request attributes. Guest impersonation may be started on the captured UserSession
 * along the way, and the finally block stops it on every exit path.
 */
package as;

import ds.DataServer;
import ds.DataServerException;
import ds.DataSourceAuth;
import ds.DataSourceDescriptor;
import ds.IDataSourceAuth;
import ds.IRow;
import ds.Processor;
import ds.Query;
import ds.QueryException;
import ds.StringUtil;
import ds.UserSession;

import java.io.IOException;
import java.text.ParseException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.connector.ClientAbortException;
import org.json.JSONArray;
import org.json.JSONObject;

import rs.Enforcement;

public class PubProcessor extends AbstractPubProcessor implements IAppConstants
{
	private static final String JSP = "/WEB-INF/pubview.jsp";
	private static final String DASHBOARD_JSP = "/WEB-INF/pubdashboard.jsp";
	
	/**
	 * Names the dashboard a view is being shown in; isInADashboardNotRequiringLogin reads it to
	 * relax the view's own login requirement.
	 */
	private static final String PARAM_VIEW_DASHBOARD_ID = "s_dashboard_id";
	
	public PubProcessor(HttpServlet servlet, String servletPath)
	{
		super(servlet, servletPath);
	}
	
	public PubProcessor(Processor processor, String servletPath)
	{
		super(processor, servletPath);
	}
	
	@Override
	public void process(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException
	{
		// Set to true only when a logged-in user of another tenant reaches a view through a
		// personal grant; it is later passed to the view data processor through setGuest.
		boolean guest = false;
		// data source given in the URL, used for authentication and data access
		String dataSourceUrlParameter = request.getParameter("s_data_source");
		
		// Captured before any checks because the public branch clears the thread's session with
		// setUserSession(null), yet impersonation is still started and stopped on this same
		// object.
		UserSession session = DataServer.getUserSession();
		
		try
		{
			// getObjectFromPath fills fItemIsView, fItemIsDashboard and the view or dashboard
			// fields used below; on false this method writes nothing more.
			if(!getObjectFromPath(request, response)) return;
			
			// map data is served without any login checks
			if(fItemIsView && checkParameter(request, "s_action", "get_map_data"))
			{
				ChartProcessor p = new ChartProcessor(this, getServletPath());
				p.selectView(fViewRow);
				p.processGetMapData(request, response);
				return;
			}
			
			// Evaluated for every request so the page attributes can report it, but the public
			// branch below resets it to false even for a logged-in visitor.
			boolean loggedIn = isLoggedIn(request, response);
			
			// The flag comes from whichever row the item is, and checkTrue turns the stored value
			// into a boolean.
			boolean loginRequired = StringUtil.checkTrue(fItemIsView
				? fViewRow.getValue("published_requires_login")
				: fDashboardRow.getValue("published_requires_login"));
			
			// public views can be viewed in published dashboards, without the user having to be
			// logged in -- we allow this
			if(loginRequired && fItemIsView && isInADashboardNotRequiringLogin(request))
				loginRequired = false;
			
			if(loginRequired)
			{
				if(!loggedIn)
				{
					// if the item authenticates against an auth data source, redirect to it.
					// Otherwise redirect to the /login servlet.
					String query = getQueryString(request);
					// A null descriptor, as for a dashboard without auth_data_source, falls
					// through to the /login branch.
					DataSourceDescriptor dsd = getDataSourceAuth(dataSourceUrlParameter, fView, fDashboard);
					if(dsd != null && dsd.isAuth())
					{
						// find the auth implementation needed for this item and set the redirect
						IDataSourceAuth auth = new DataSourceAuth().getAuth(dsd);
						
						// Appended only when missing, so the post-login URL still names the same
						// data source; the test is a plain substring match on the query text.
						if(dataSourceUrlParameter != null && !query.contains("s_data_source"))
							query = StringUtil.addURLQueryParameter(
									query, "s_data_source", dataSourceUrlParameter);
						auth.setRedirectAfterLogin(getServletPath(), query);
						String redirect = auth.getAuthRedirect(request);
						
						// for an ajax request, send a json reply with the redirect URL
						if(request.getParameter("s_ajax") != null)
						{
							JSONObject redirectJson = new JSONObject();
							redirectJson.put("redirect", redirect);
							writeJSONOutput(response, redirectJson, true);
						}
						else // browser request
						{
							response.sendRedirect(redirect);
						}
						
						return;
					}
					else // no auth data source involved
					{
						// remember where we want to go when logged in
						session.setRedirectAfterLogin(getServletPath(), query);
						
						// inside an iframe, put up a message instead of redirecting
						if(request.getParameter("s_iframe") != null)
						{
							messagePage(request, response, "This item requires you to be logged in to "
								+ "Explore Analytics. Please log in first.");
							return;
						}
						
						// ajax or agent request -- answer with HTTP status code 403
						if(request.getParameter("s_ajax") != null || request.getParameter("s_agent") != null)
						{
							response.setStatus(HttpServletResponse.SC_FORBIDDEN);
							return;
						}
						
						// it's a browser request -- send a redirect to the login servlet
						response.sendRedirect("/login");
						return;
					}
				}
				else // logged in
				{
					// verify that this user can access the requested object (view / dashboard)
					if(!DataServer.isSystemAdmin())
					{
						String tenant = DataServer.getTenant();
						if(tenant != null)
						{
							// Access is refused when the item's tenant differs from the user's or
							// canRead fails, unless a grant exists; dashboards have no grant path
							// and always reach the not-found page here.
							if(!tenant.equals(getTenant()) || !canRead())
							{
								boolean isGuest = true;
								
								if(fItemIsView)
								{
									boolean granted = userWasGrantedAccessToThisView(fViewRow);
									if(granted)
									{
										// temporarily guest impersonate the tenant of this view
										// so that we can load the item
										session.guestImpersonate(
											fViewRow.getValue("ds_tenant"));
										isGuest = false;
										guest = true;
									}
								}
								
								// the user has no access to this item
								if(isGuest)
								{
									// Answers with a not-found page rather than a forbidden
									// status.
									show404Page(request, response);
									return;
								}
							}
						}
					}
					
					// user must be logged in to save column sort settings
					if(fItemIsView && (checkParameter(request,
						"s_action", "save_column_sort")))
					{
						ViewProcessor p = new ViewProcessor(this, getServletPath());
						p.selectView(fViewRow);
						p.processSaveColumnSort(request, response);
						return;
					}
				}
			}
			else
			{
				// guest should only have permissions on published items -- so guest impersonate
				// the tenant of this item
				DataServer.setUserSession(null);
				session.guestImpersonate(getTenant());
				loggedIn = false;
			}
			
			// check for expiration for logged in requests
			if(loginRequired && !validateSubscription(request, response))
				return;
			
			// check for expiration for non logged in requests against the tenant of this item
			if(!loginRequired && !validateSubscription(request, response, getTenant()))
				return;
			
			// The actions below are tested in order and the first match returns; scorecard views
			// drill down through ScorecardProcessor, all other views through PivotProcessor.
			if(fItemIsView && checkParameter(request, "s_action", "drill_down"))
			{
				if(View.isScorecardView(fViewRow))
				{
					ScorecardProcessor p = new ScorecardProcessor(this, getServletPath());
					p.selectView(fViewRow);
					p.processDrillDown(request, response);
					return;
				}
				else
				{
					PivotProcessor p = new PivotProcessor(this, getServletPath());
					p.selectView(fViewRow);
					p.processDrillDown(request, response);
					return;
				}
			}
			
			if(fItemIsView && checkParameter(request, "s_action", "pivot_drill_through"))
			{
				PivotProcessor p = new PivotProcessor(this, getServletPath());
				p.selectView(fViewRow);
				p.processPivotDrillThrough(request, response);
				return;
			}
			
			if(fItemIsView && checkParameter(request, "s_action", "chart_drill_through"))
			{
				PivotProcessor p = new PivotProcessor(this, getServletPath());
				p.selectView(fViewRow);
				p.processChartDrillThrough(request, response);
				return;
			}
			
			if(fItemIsDashboard && checkParameter(request, "s_action", "get_slicer_data"))
			{
				DashboardProcessor p = new DashboardProcessor(this, getServletPath());
				p.selectDashboard(fDashboardRow);
				p.processGetSlicerData(request, response);
				return;
			}
			
			if(fItemIsDashboard && checkParameter(request, "s_action", "get_tab_with_slicer_data"))
			{
				DashboardProcessor p = new DashboardProcessor(this, getServletPath());
				p.selectDashboard(fDashboardRow);
				p.processGetTabWithSlicerData(request, response);
				return;
			}
			
			// get_data is the only action served for both kinds of item.
			if(checkParameter(request, "s_action", "get_data"))
			{
				if(fItemIsView)
				{
					String viewType = fViewRow.getValue("type");
					
					AbstractViewProcessor p = null;
					
					// The scorecard-group test must precede the scorecard test, and both precede
					// the type string.
					if (View.isScorecardGroup(fViewRow))
						p = new ScorecardgroupProcessor(this, getServletPath());
					else if (View.isScorecardView(fViewRow))
						p = new ScorecardProcessor(this, getServletPath());
					else if(viewType.equals("chart"))
						p = new ChartProcessor(this, getServletPath());
					else if(viewType.equals("list"))
						p = new ListProcessor(this, getServletPath());
					else if(viewType.equals("pivot"))
						p = new PivotProcessor(this, getServletPath());
					
					// For an unrecognised type no processor is created and the method returns
					// having written nothing.
					if(p != null)
					{
						p.selectView(fViewRow);
						// The guest flag and the URL data source go only to view processors; the
						// dashboard branch below receives neither.
						if(guest)
							p.setGuest(true);
						if(dataSourceUrlParameter != null)
							p.setDataSourceUrlParameter(dataSourceUrlParameter);
						p.processGetData(request, response);
					}
					return;
				}
				else
				{
					DashboardProcessor p = new DashboardProcessor(this, getServletPath());
					p.selectDashboard(fDashboardRow);
					p.processGetData(request, response);
					return;
				}
			}
		
			// generate HTML for the view or dashboard
			String queryString = request.getQueryString();
			
			// The raw query string is passed unchanged to the breadcrumbs and the JSP.
			String urlParameters = queryString;
			
			if(fItemIsView)
			{
				// Stays the string "null" for a view without a parent; otherwise it holds the JSON
				// text of the short breadcrumbs built for a published drill view.
				String breadcrumbMetaData = "null";
				String parent = fViewRow.getValue("parent");
				if(parent != null)
				{
					ViewBreadcrumbs viewBreadcrumbs = new ViewBreadcrumbs(fView, urlParameters);
					viewBreadcrumbs.setPublishedDrillView(true);
					viewBreadcrumbs.setIframeMarker(request.getParameter("s_iframe") != null);
					viewBreadcrumbs.setDataSourceUrlParameter(dataSourceUrlParameter);
					JSONArray crumbs = viewBreadcrumbs.getShortBreadcrumbs();
					breadcrumbMetaData = crumbs.toString();
				}
				
				request.setAttribute("viewId", fViewRow.getUniqueId());
				request.setAttribute("viewType", fViewRow.getValue("type"));
				request.setAttribute("scorecard", fViewRow.getValue("scorecard"));
				request.setAttribute("scorecard_group", fViewRow.getValue("scorecard_group"));
				request.setAttribute("canDrillThrough", fView.canDrillThrough());
				request.setAttribute("canDrillDown", fView.canDrillDown());
				request.setAttribute("viewLabel", fViewRow.getValue("label"));
				request.setAttribute("viewSubtitle", StringUtil.nullToBlank(
						fViewRow.getValue("subtitle")));
				request.setAttribute("breadcrumbMetaData", breadcrumbMetaData);
			}
			else
			{
				request.setAttribute("dashboardId", fDashboardRow.getUniqueId());
			}
			
			request.setAttribute("urlParameters", urlParameters);
			request.setAttribute("servletAddress", StringUtil.servletAddress(request));
			// Flags are stored as the strings "true" and "false", not as Boolean objects.
			request.setAttribute("loggedIn", loggedIn ? "true" : "false");
			request.setAttribute("inIframe", request.getParameter("s_iframe") != null ? "true" : "false");
			request.setAttribute("inDashboard", request.getParameter("s_dashboard") != null ? "true" : "false");

			String jsid = "";
			// Short-circuiting means getSession() is called only for logged-in users, so no HTTP
			// session is created for anonymous visitors; jsid is filled only when the session was
			// created by this request.
			if(loggedIn && request.getSession().isNew())
				jsid = request.getSession().getId();
			request.setAttribute("jsid", jsid);
			
			dispatchToJSP(request, response,
				fItemIsView ? JSP : DASHBOARD_JSP);
			
		}
		catch(ClientAbortException e)
		{
		}
		catch(Exception e)
		{
			// Any other failure, including the DataServerException thrown by getDataSourceAuth for
			// an unknown data source, ends in the error page tagged with the object id.
			logExceptionAndReturnErrorPage(request, response, e, 
				"error processing published item request", fObjectId);
		}
		finally
		{
			// Runs after early returns as well, so the item's tenant is not left impersonated on
			// the session.
			session.stopGuestImpersonating();
		}
	}
	
	/**
	 * Returns true only when s_dashboard_id names a dashboard that holds this view in
	 * as_dashboard_item and is published without a login requirement; a missing parameter returns
	 * false without querying.
	 */
	private boolean isInADashboardNotRequiringLogin(HttpServletRequest request)
		throws QueryException
	{
		String paramDashboardId = request.getParameter(PARAM_VIEW_DASHBOARD_ID);
		if(paramDashboardId == null) return false;
		
		Query query = new Query("as_dashboard_item");
		try
		{
			query.addCondition("dashboard", paramDashboardId);
			query.addCondition("view", fObjectId);
			query.addCondition("dashboard.published", "true");
			query.addCondition("dashboard.published_requires_login", "false");
			query.query();
			// True when at least one matching row exists; the finally block closes the query
			// either way.
			return query.next();
		}
		finally
		{
			query.close();
		}
	}
	
	/**
	 * On expiry it writes the message page itself and returns false, so the caller only has to
	 * return.
	 */
	private boolean validateSubscription(HttpServletRequest request, HttpServletResponse response)
			throws DataServerException, ParseException, IOException
	{
		Enforcement enforce = new Enforcement();
		if (enforce.isSubscriptionExpired())
		{
			subscriptionExpiredMessagePage(request, response,
				enforce.isEvaluation(), enforce.getExpiration());
			return false; // user's data is not available
		}
		return true;
	}
	
	/**
	 * Same as the overload above, but the expiry is checked for the given tenant instead of the
	 * current user.
	 */
	private boolean validateSubscription(HttpServletRequest request, HttpServletResponse response, String tenantId)
		throws DataServerException, ParseException, IOException
	{
		Enforcement enforce = new Enforcement();
		if (enforce.isSubscriptionExpired(tenantId))
		{
			subscriptionExpiredMessagePage(request, response,
				enforce.isEvaluation(), enforce.getExpiration());
			return false; // user's data is not available
		}
		return true;
	}
	
	/**
	 * Public entry that ignores any URL-supplied data source.
	 */
	public static DataSourceDescriptor getDataSourceAuth(View view, Dashboard dashboard)
			throws DataServerException
	{
		return getDataSourceAuth(null, view, dashboard);
	}
	
	/**
	 * Resolution order, for example: s_data_source=X yields X, or an error naming the URL if X
	 * does not exist; otherwise the item's auth_data_source; otherwise the view's own data source.
	 * The dashboard argument is only read when view is null, and a dashboard without
	 * auth_data_source yields null.
	 */
	private static DataSourceDescriptor getDataSourceAuth(String dataSourceUrlParameter,
			View view, Dashboard dashboard) throws DataServerException
	{
		// if the URL supplies a data source on which to authenticate against, use it
		if(dataSourceUrlParameter != null)
		{
			try
			{
				return new DataSourceDescriptor(dataSourceUrlParameter);
			}
			catch(DataServerException e)
			{
				throw new DataServerException(
						"The data source specified in the URL does not exist", null);
			}
		}
		
		// if the view/dashboard explicitly set the auth data source, use it
		String authDataSource =  view != null
				? view.getViewRow().getValue("auth_data_source")
				: dashboard.getDashboardRow().getValue("auth_data_source");
		if(authDataSource != null)
		{
			try
			{
				return new DataSourceDescriptor(authDataSource);
			}
			catch(DataServerException e)
			{
				throw new DataServerException(
						"The data source specified for this view's authentication does not exist", null);
			}
		}
		else
		{
			try
			{
				return view != null ? view.getViewDataSourceDescriptor() : null;
			}
			catch(QueryException e)
			{
				throw new QueryException(
					"This view requires login but does not specify a data source for single "
					+ "sign-on, and you are currently not logged in", null);
			}
		}
	}
	
	/**
	 * Looks for an as_published_view_grant row for this view and the current user's email; it is
	 * called when the view's tenant differs from the user's or canRead fails, so tenant separation
	 * is overridden to reach the grant.
	 */
	private boolean userWasGrantedAccessToThisView(IRow viewRow) throws QueryException
	{
		Query query = new Query("as_published_view_grant");
		
		try
		{
			query.addCondition("view", viewRow.getUniqueId());
			query.addCondition("to_email", DataServer.getUser().getValue("email"));
			query.setOverrideTenantSeparation(true);
			query.query();
			return query.next();
		}
		finally
		{
			query.close();
		}
	}
}
