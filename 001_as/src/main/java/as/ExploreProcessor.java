/*
 * Handles requests under /explore. A logged-in user is redirected straight to the target path.
 * Anyone else has the target stored and is sent either to the data source's authentication service
 * or to the login page.
 */
package as;

import ds.DataServer;
import ds.DataSourceAuth;
import ds.DataSourceDescriptor;
import ds.IDataSourceAuth;
import ds.Processor;
import ds.UserSession;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A processor of /explore URLs.
 */
public class ExploreProcessor extends AbstractPubProcessor
  {
    /**
     * Removed from the servlet path to get the redirect target.
     */
    public static final String EXPLORE_PREFIX = "/explore";

    public ExploreProcessor(HttpServlet servlet, String servletPath)
      {
        super(servlet, servletPath);
      }

    public ExploreProcessor(Processor processor, String servletPath)
      {
        super(processor, servletPath);
      }
  
    @Override
    public void process(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 
      {
        try
          {
            // Processing stops when getObjectFromPath returns false.
            if (!getObjectFromPath(request, response))
              return;
            // For example, a servlet path of "/explore/view/x" gives "/view/x", and the query
            // string is added back on redirect.
            String  path        = request.getServletPath().substring(EXPLORE_PREFIX.length());
            String  query       = Processor.getQueryString(request);
            UserSession session = DataServer.getUserSession();
            boolean loggedIn    = isLoggedIn(request, response);
            if (loggedIn)
              {
                /*
                 * Already logged in: redirect straight to the target page.
                 */
                response.sendRedirect(path + query);
                return;
              }
            // Requests carrying s_ajax or s_agent get a 403 status instead of a redirect to a
            // login page.
            if (request.getParameter("s_ajax") != null || request.getParameter("s_agent") != null)
              {
                response.setStatus(403);
                return;
              }
            // The view and dashboard resolved by getObjectFromPath decide whether their data
            // source has its own authenticator.
            DataSourceDescriptor dsd = PubProcessor.getDataSourceAuth(fView, fDashboard);
            /*
             * If there is a data source authenticator, store the redirect info and redirect the agent
             * to the authentication service.
             */
            if (dsd != null && dsd.isAuth())
              {
                // The target is stored on the authenticator before the redirect, so it can return
                // there after login.
                IDataSourceAuth auth = new DataSourceAuth().getAuth(dsd);
                auth.setRedirectAfterLogin(path, query);
                response.sendRedirect(auth.getAuthRedirect(request));
                return;
              }
            /*
             * Otherwise, store the redirect and redirect the agent to the login page.
             */
            session.setRedirectAfterLogin(path, query);
            // The target is stored on the user session for use after the login page.
            response.sendRedirect("/login");
            return;
          }
        catch (Exception e)
          {
            // Any exception during these steps is logged and answered with an error page.
            logExceptionAndReturnErrorPage(request, response, e, "Explore redirect page error");
          }
      }
  }
