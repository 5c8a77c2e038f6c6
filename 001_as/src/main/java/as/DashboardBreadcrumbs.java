/*
 * Builds the JSON breadcrumb trail for a dashboard page on top of the Breadcrumbs base class: a
 * home entry followed by an entry for the current dashboard. The dashboard entry links to
 * /dashboard/ plus the dashboard id, with a query suffix built from the iframe marker, the data
 * source parameter and the current URL parameters that the base class holds.
 */
package as;

import ds.DataServerException;
import ds.IRow;
import ds.QueryException;
import ds.StringUtil;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;

public class DashboardBreadcrumbs extends Breadcrumbs {

	public static final String RELOAD_TITLE = "Reload the current dashboard";
	public static final String DASHBOARD_URL_PREFIX = "/dashboard/";
	public static final String PUBLISHED_DASHBOARD_URL_PREFIX = "/pub/dashboard/";
	
	private Dashboard fDashboard;
	/**
	 * Filled from fDashboard on each getBreadcrumbs call rather than in the constructor.
	 */
	private IRow fDashboardRow;

	public DashboardBreadcrumbs(Dashboard dashboard, String urlParameters) {
		super(urlParameters);
		fDashboard = dashboard;
	}

	/**
	 * Each call appends the home and dashboard entries to the inherited fBreadcrumbs and returns
	 * that array.
	 */
	public JSONArray getBreadcrumbs() throws JSONException, DataServerException, UnsupportedEncodingException {
		fDashboardRow = fDashboard.getDashboardRow();
		getHomeAndDashboardBreadcrumb();
		return fBreadcrumbs;
	}
	
	private void getHomeAndDashboardBreadcrumb() throws JSONException, QueryException, UnsupportedEncodingException {
			// Fill in the breadcrumbs: home first, then the current dashboard.
		addHomeBreadcrumb();
		currentDashboardBreadcrumbs();
	}

	private void currentDashboardBreadcrumbs() throws JSONException, QueryException, UnsupportedEncodingException {
		dashboardBreadcrumbs(fDashboardRow, false /* isParent */);
	}

	private void dashboardBreadcrumbs(IRow dashboardRow, boolean isParent) throws JSONException, QueryException,
			UnsupportedEncodingException {
		String label = dashboardRow.getValue("label");
		String name = dashboardRow.getValue("name");
		String id = dashboardRow.getUniqueId();
       	String urlPrefix = DashboardBreadcrumbs.DASHBOARD_URL_PREFIX;
		// The suffix begins with the iframe marker when it is set. The data source parameter is
		// added next, and the current URL parameters are appended last.
		String urlSuffix = isIframeMarker() ? "?s_iframe=true" : "";
		if (getDataSourceUrlParameter() != null)
			urlSuffix = StringUtil.addURLQueryParameter(urlSuffix, "s_data_source", getDataSourceUrlParameter(), false);
		if (!StringUtil.empty(fCurrentUrlParameters))
			urlSuffix = StringUtil.addURLQueryParameters(urlSuffix, fCurrentUrlParameters);

		// The link is built from the dashboard id, not the name; the label and name are passed
		// alongside it, with the reload text as the title.
		addBreadcrumb(label, name, id, urlPrefix + id + urlSuffix, RELOAD_TITLE);
	}
	
}
