/*
 * Routes requests to the ServiceNow entry path: logged-in users go to the root page, others are
 * sent to a data source's external authorization when one can be found, and the rest to the
 * regular login page. The data source comes either from the second path item, looked up by id, or
 * from the host of the Referer header, matched against authorized ServiceNow data sources.
 * Exceptions become a logged error page.
 */
package as;

import ds.DataServerException;
import ds.DataSourceAuth;
import ds.DataSourceDescriptor;
import ds.IDataSourceAuth;
import ds.Operator;
import ds.PredicateCondition;
import ds.Processor;
import ds.Query;
import ds.Servlet;
import ds.StringUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
* a servlet for processing servicenow page requests
*
*/
public class ServicenowProcessor extends Processor
{

    public ServicenowProcessor(HttpServlet servlet, String servletPath) {
        super(servlet,servletPath);
    }

    public ServicenowProcessor(Processor processor, String servletPath) {
        super(processor,servletPath);
    }
	
    @Override
    public void process(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        try {
        	
        	boolean loggedIn = isLoggedIn(req, resp);
        	
        	if (loggedIn) {
        		resp.sendRedirect("/");
        	} else {
        		loggedIn = logMeIn(req, resp);
        		if (!loggedIn) {
        			// send any users who attempt to access the servicenow url to the regular login
        			resp.sendRedirect("/login");
        		}
        	}
            
        }

        catch (Exception e) {
            logExceptionAndReturnErrorPage(req,resp,e,"ServiceNow page error");
        }
    }
    
    /**
     * Returns true once the response has been handled, either by a 404 for an unknown id or by a
     * redirect to authorization; it returns false only when no data source is found from the
     * referrer, letting process send the user to /login.
     */
    private boolean logMeIn(HttpServletRequest request, HttpServletResponse response) throws IOException, DataServerException, NoSuchAlgorithmException {
    	
    	DataSourceDescriptor dsd;
    	
    	String dataSourceId = getPathItem(1);
    	
    	if (dataSourceId != null) {
    		dsd = findDataSourceById(dataSourceId);
    		if (dsd == null) {
    			Servlet.show404Page(getServletContext(), response); // no such data source
    			return true;
    		}
    		// A data source named by id must have automatic authorization enabled; otherwise the
    		// thrown exception reaches process and becomes the error page.
    		if (!dsd.isAuth())
    			throw new DataServerException("Automatic authorization is not enabled. Please log in to Explore Analytics",null);
    	} else {
    		dsd = findDataSourceByReferrer(request);
    	}
    	
    	if (dsd == null)
    		return false; // not an authorizable data source in the caller's referrer field
    		
    	IDataSourceAuth auth = (new DataSourceAuth()).getAuth(dsd);
    	
    	// send the user off for auth

    	auth.setRedirectAfterLogin(getServletPath(), "");
    	
    	response.sendRedirect(auth.getAuthRedirect(request));
    	
    	return true;
    }

	/**
	 * Any DataServerException from the constructor, such as for an unknown id, is turned into
	 * null.
	 */
	private DataSourceDescriptor findDataSourceById(String dataSourceId) {
		try {
    		return new DataSourceDescriptor(dataSourceId);
    	} catch (DataServerException e) {
    		return null;
    	}
	}

	// this finds the authorized data source of this application instance that matches the hostname of our caller's referrer
	private DataSourceDescriptor findDataSourceByReferrer(HttpServletRequest request) throws DataServerException, MalformedURLException {
    	
    	// "referer" is the HTTP header's own spelling; a malformed referrer URL throws
    	// MalformedURLException, which process turns into the error page.
    	String referrer = request.getHeader("referer");
    	
    	if (StringUtil.empty(referrer))
    		return null;
    	
    	URL ref = new URL(referrer);
    	
    	String host = ref.getHost();
    	
    	Query query = new Query("ds_data_source");
    	
        try {
        	query.addCondition("auth", "true");
        	query.addCondition("type", "servicenow");
        	// The CONTAINS condition only narrows the candidates; the loop below requires an exact
        	// match.
        	query.addCondition(new PredicateCondition("url", Operator.CONTAINS, host));
        	query.query();
        	
        	while (query.next()) {
        		
        		String url = query.getValue("url");
        		
        		if (url.endsWith("/")) // strip a trailing slash
        			url = url.substring(0,url.length()-1);
        		
        		if (url.equals("https://" + host)) {
        			return new DataSourceDescriptor(query.getUniqueId());
        		}
        	}
        } finally {
        	query.close();
        }
        
        return null;  	
	}

}
