/*
 * Abstract base for a breadcrumb trail. Subclasses append crumbs, each a JSON object with label,
 * objectName, objectId, href and title. The class also carries the URL parameters given at
 * construction, an iframe marker flag and a data source URL parameter, the last two set through
 * their setters.
 */
package as;

import ds.IConstants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class Breadcrumbs implements IAppConstants, IConstants
	{
	protected static final String WELCOME_TITLE = "Display the welcome page";

	/**
	 * Entries keep the order in which addBreadcrumb was called.
	 */
	protected JSONArray fBreadcrumbs;
	protected boolean fIframeMarker;
	protected String fDataSourceUrlParameter;
	/**
	 * Set only by the constructor. fIframeMarker stays false and fDataSourceUrlParameter stays
	 * null until their setters are called.
	 */
	protected String fCurrentUrlParameters;

//	----------------------------------------------------------------------------------------------------
	protected Breadcrumbs(String urlParameters)
		{
		fBreadcrumbs = new JSONArray();
		fCurrentUrlParameters = urlParameters;
		}
	
//	----------------------------------------------------------------------------------------------------
	protected void addHomeBreadcrumb() throws JSONException
		{
		// The home crumb has an empty objectId, links to "/home" and uses the welcome title.
		addBreadcrumb("Home", "home", "", "/home", WELCOME_TITLE);
		}
	
//	----------------------------------------------------------------------------------------------------
	protected void addBreadcrumb(String label, String objectName, String objectId, String href, String title) throws JSONException
		{
		JSONObject breadcrumb = new JSONObject();
		breadcrumb.put("label", label);
		breadcrumb.put("objectName", objectName);
		breadcrumb.put("objectId", objectId);
		breadcrumb.put("href", href);
		breadcrumb.put("title", title);
		fBreadcrumbs.put(breadcrumb);
		}
	
//	----------------------------------------------------------------------------------------------------
	public void setIframeMarker(boolean iframeMarker)
		{
		fIframeMarker = iframeMarker;
		}
		
//	----------------------------------------------------------------------------------------------------
	public boolean isIframeMarker()
		{
		return fIframeMarker;
		}
		
//	----------------------------------------------------------------------------------------------------
	public void setDataSourceUrlParameter(String dataSourceUrlParameter)
		{
		fDataSourceUrlParameter = dataSourceUrlParameter;
		}
		
//	----------------------------------------------------------------------------------------------------
	public String getDataSourceUrlParameter()
		{
		return fDataSourceUrlParameter;
		}
	}
