/*
 * Builds the JSON breadcrumb trail for a view. getBreadcrumbs first loads the view's table row and
 * data source row, except for mashup and mashup input views. It then picks one layout: home plus
 * the view chain for mashups, for users without the explorer role and for mashup input views; a
 * system-view layout when no data source row was loaded; otherwise home, data sources, data
 * source, table and view chain. viewBreadcrumbs follows parent links recursively, so ancestors
 * come before the view. Entries go through addBreadcrumb into fBreadcrumbs, so the order of calls
 * is the order of the trail.
 */
package as;

import ds.DataServer;
import ds.DataServerException;
import ds.IRow;
import ds.Query;
import ds.QueryException;
import ds.StringHashMap;
import ds.StringUtil;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;

public class ViewBreadcrumbs extends Breadcrumbs
{
	//  Titles for the drill...views
	public static final String DRILL_THROUGH_TITLE = "Details";
	public static final String DRILL_DOWN_TITLE = "Drill down";
	public static final String DRILL_UP_TITLE = "Drill up";
	public static final String FILTERED_TITLE = "Filtered";
	public static final String DATA_SOURCE_TABLES_TITLE = "Show tables of this data source";
	public static final String TABLE_VIEWS_TITLE = "Show views of this table";
	public static final String DATA_SOURCES_TITLE = "Show all data sources";
	
	public static final String APPS_TITLE = "Show all apps";

	public static final String RELOAD_TITLE = "Reload the current view";
	public static final String PARENT_TITLE = "Return to this view";

	public static final String MASHUP_TITLE = "Return to the mashup view";
	/**
	 * Ends with a space because a kind is appended, giving for example "Show inputs for this
	 * scorecard".
	 */
	public static final String MASHUP_INPUT_TITLE = "Show inputs for this ";
	public static final String SCORECARD_TITLE = "Return to the scorecard view";

	public static final String VIEW_URL_PREFIX = "/view/";
	public static final String PUBLISHED_VIEW_URL_PREFIX = "/pub/view/";

	/**
	 * The URL parameters are parsed into fActualParameters, where entries such as table and
	 * data_source are looked up later.
	 */
	public ViewBreadcrumbs(View view, String urlParameters) throws UnsupportedEncodingException
	{
		super(urlParameters);
		fView = view;
		fActualParameters = StringHashMap.fromParameters(urlParameters);
	}

	public JSONArray getBreadcrumbs() throws JSONException, DataServerException,
			UnsupportedEncodingException
	{
		fViewRow = fView.getViewRow();

		boolean mashupInputView = View.isAbstractMashupInputView(fViewRow);

		if (!(fView instanceof AbstractMashupView) && !mashupInputView)
		{
			fTableMetaData = Query.querySingleRow("ds_table", fViewRow.getValue("table"));
			if (fTableMetaData == null)
			{
				throw new QueryException("Failed to retrieve table for view "
						+ fViewRow.getValue("name"));
			}

			String dataSourceId = fTableMetaData.getValue("data_source");
			// A table with no data source leaves fDataSourceMetaData null, which sends the view to
			// the system-view layout below.
			if (dataSourceId != null)
			{
				fDataSourceMetaData = Query.querySingleRow("ds_data_source", dataSourceId);
				if (fDataSourceMetaData == null)
				{
					throw new QueryException("Failed to retrieve data source id " + dataSourceId);
				}
			}				
		}

		// The role check and the mashup checks come before isSystemView, so these users get only
		// home and the view chain.
		if ((fView instanceof AbstractMashupView) || !DataServer.userHasRole("explorer")
				|| mashupInputView)
		{
			getHomeAndViewBreadcrumb();
		}
		else if (isSystemView())
		{
			getSystemViewBreadcrumbs();
		}
		else
		{
			getViewBreadcrumbs();
		}
		return fBreadcrumbs;
	}

	public JSONArray getShortBreadcrumbs() throws JSONException, UnsupportedEncodingException,
			DataServerException
	{
		fViewRow = fView.getViewRow();
		currentViewBreadcrumbs();
		return fBreadcrumbs;
	}

	private void getHomeAndViewBreadcrumb() throws JSONException, UnsupportedEncodingException,
			DataServerException
	{
		addHomeBreadcrumb();
		currentViewBreadcrumbs();
	}

	/**
	 * The table-views and table-fields pages, and the tables pages, each return early. Every other
	 * system view falls through to the mashup-input and app checks and ends with its own view
	 * chain.
	 */
	private void getSystemViewBreadcrumbs() throws JSONException, UnsupportedEncodingException,
			DataServerException
	{
		addHomeBreadcrumb();
		String name = fViewRow.getValue("name");
		if (name.equals("as_table_views") || name.equals("as_table_fields"))
		{
			addDataSourcesBreadcrumb();
			IRow table = getTable();
			String tableLabel = table.getValue("label");
			String tableDsId = table.getUniqueId();
			String dataSourceDsId = table.getValue("data_source");
			if (dataSourceDsId != null)
			{
				IRow dataSource = getDataSource(dataSourceDsId);
				String dataSourceLabel = dataSource.getValue("label");
				// The data source entry links to its table list, not to the current page.
				addBreadcrumb(dataSourceLabel, "as_tables", "", "/view/" + "as_tables"
						+ "?data_source=" + dataSourceDsId, DATA_SOURCE_TABLES_TITLE);
			}
			// For as_table_fields with a table labelled "Orders", this gives the entry Fields of
			// table "Orders", which reloads the same page for that table.
			String itemNames = name.equals("as_table_fields") ? "Fields" : "Views";
			addBreadcrumb(itemNames + " of table \"" + tableLabel + "\"", name, "", "/view/"
					+ name + "?table=" + tableDsId, RELOAD_TITLE);
			return;
		}
		else if (name.equals("as_tables") || name.equals("as_tables_admin")
				|| name.equals("as_system_tables"))
		{
			addDataSourcesBreadcrumb();
			String dataSourceDsId = fActualParameters.get("data_source");
			if (dataSourceDsId != null)
			{
				IRow dataSource = getDataSource(dataSourceDsId);
				String label = dataSource.getValue("label");
				addBreadcrumb(label, name, "", "/view/" + name + "?data_source=" + dataSourceDsId,
						RELOAD_TITLE);
			}
			else
			{
				// With no data_source parameter, the view's own chain is shown instead of a data
				// source entry.
				currentViewBreadcrumbs();
			}
			return;
		}
		else if (name.equals("as_my_views_data_source"))
		{
			addDataSourcesBreadcrumb();
			String dataSourceDsId = fActualParameters.get("table.data_source");
			if (dataSourceDsId != null)
			{
				IRow dataSource = getDataSource(dataSourceDsId);
				String dataSourceLabel = dataSource.getValue("label");
				addBreadcrumb(dataSourceLabel, "as_tables", "", "/view/" + "as_tables"
						+ "?data_source=" + dataSourceDsId, DATA_SOURCE_TABLES_TITLE);
			}
		}
		
		// This is a separate if, not an else-if, so as_my_views_data_source also reaches these
		// checks.
		if (name.equals("as_mashup_inputs"))
		{
			// The owning mashup's chain is added as parents before the inputs list itself.
			String mashupViewId = fActualParameters.get("view.ds_id");
			if (mashupViewId != null)
			{
				IRow mashupViewRow = Query.querySingleRow("as_view", mashupViewId);
				if (mashupViewRow != null)
				{
					viewBreadcrumbs(mashupViewRow, true);
				}
			}
		}
		
		// Handle app items views
		if (GetViewInfo.isAppItemsList(name))
		{
			addBreadcrumb("Analytical Apps", "as_apps", "", "/view/" + "as_apps", APPS_TITLE);
		}

		currentViewBreadcrumbs();
	}

	private void getViewBreadcrumbs() throws JSONException, DataServerException,
			UnsupportedEncodingException
	{
		addHomeBreadcrumb();
		addDataSourcesBreadcrumb();
		addDataSourceBreadcrumb();
		String label = fTableMetaData.getValue("label");
		String dsId = fTableMetaData.getValue("ds_id");
		String readRoles = fTableMetaData.getValue("read_roles");
		// A user who lacks the table's read roles and is not a tenant_admin gets the label with an
		// empty name, id, url and title.
		if (!DataServer.userHasRole(readRoles) && !DataServer.userHasRole("tenant_admin"))
		{
			addBreadcrumb(label, "", "", "", "");
		}
		else
		{
			addBreadcrumb(label, "as_table_views", "", "/view/" + "as_table_views" + "?table="
					+ dsId, TABLE_VIEWS_TITLE);
		}
		currentViewBreadcrumbs();
	}

	private void currentViewBreadcrumbs() throws JSONException, UnsupportedEncodingException,
			DataServerException
	{
		viewBreadcrumbs(fViewRow, false);
	}

	/**
	 * Recurses to the parent first, so the root ends up at the front of the trail. A view that has
	 * a parent gets a fixed title in place of its label for the four derived purposes.
	 */
	private void viewBreadcrumbs(IRow view, boolean isParent) throws JSONException,
			UnsupportedEncodingException, DataServerException
	{
		String parent = view.getValue("parent");
		String label = view.getValue("label");

		if (parent != null)
		{
			// If the parent row is missing, its entries are skipped, but the derived label is
			// still used.
			IRow pview = Query.querySingleRow("as_view", parent);
			if (pview != null)
				viewBreadcrumbs(pview, true);
			String purpose = view.getValue("purpose");
			if (purpose.equals("drill_through_view"))
			{
				label = DRILL_THROUGH_TITLE;
			}
			else if (purpose.equals("drill_down_view"))
			{
				label = DRILL_DOWN_TITLE;
			}
			else if (purpose.equals("drill_up_view"))
			{
				label = DRILL_UP_TITLE;
			}
			else if (purpose.equals("filtered_view"))
			{
				label = FILTERED_TITLE;
			}
		}
		// When a scorecard root is reached as a parent, every entry but the first is dropped, so
		// [Home, Data Sources, Sales] becomes [Home] before the scorecard entry is added.
		if (isParent && View.isScorecardView(view) && parent == null)
		{
			// Keep only the first breadcrumb above the scorecard view
			while (fBreadcrumbs.length() > 1)
			{
				fBreadcrumbs.remove(fBreadcrumbs.length() - 1);
			}
		}
		// For a mashup input view, the trail is the mashup chain, then an "Input Views" link, then
		// this view.
		if (View.isAbstractMashupInputView(view))
		{
			IRow mview = View.getAbstractMashupViewForInputView(view.getUniqueId());
			if (mview != null)
			{
				viewBreadcrumbs(mview, true);

				// Under a published drill view, a scorecard group's input stops after the group's
				// chain and adds neither "Input Views" nor this view.
				if (isPublishedDrillView() && View.isScorecardGroup(mview))
				{
					return;
				}

				// Input Views
				addBreadcrumb(
						"Input Views",
						"as_mashup_input",
						"",
						"/view/" + "as_mashup_inputs" + "?view." + "ds_id" + "="
								+ mview.getUniqueId(),
						MASHUP_INPUT_TITLE
								+ (View.isScorecardGroup(mview) ? "scorecard group" : (View
										.isScorecardView(mview) ? "scorecard" : "mashup")));
			}
		}
		// Only the second entry of the dashboard's trail is added, and the slicer's own entry is
		// never added.
		if (View.isSlicer(view))
		{
			// Modify the breadcrumb if this is a slicer view to make is look like
			// a dashboard view's breadcrumb
			Dashboard dashboard = new Slicer(view).getDashboard();
			if (dashboard == null)
			{
				// Without a dashboard no breadcrumb is added for the slicer.
				return;
			}
			DashboardBreadcrumbs dbc = new DashboardBreadcrumbs(dashboard, null);
			JSONArray bcs = dbc.getBreadcrumbs();
			if (bcs.length() >= 2)
			{
				// We don't put bcs.getJSONObject(0) because it's the "home" breadcrumb for the dashboard.
				fBreadcrumbs.put(bcs.getJSONObject(1));
			}
			return;
		}

		String name = view.getValue("name");
		String id = view.getUniqueId();
		// Published drill views link under /pub/view/. The suffix starts as ?s_iframe=true in
		// iframe mode and then gets s_data_source and the current level's parameters added.
		String urlPrefix = isPublishedDrillView() ? PUBLISHED_VIEW_URL_PREFIX : VIEW_URL_PREFIX;
		String urlSuffix = isIframeMarker() ? "?s_iframe=true" : "";

		if (getDataSourceUrlParameter() != null)
		{
			urlSuffix = StringUtil.addURLQueryParameter(urlSuffix, "s_data_source",
					getDataSourceUrlParameter(), false);
		}

		// Append the URL parameters of the current level
		if (!StringUtil.empty(fCurrentUrlParameters))
		{
			urlSuffix = StringUtil.addURLQueryParameters(urlSuffix, fCurrentUrlParameters);
		}

		// Ancestors are titled "Return to this view", and the current view is titled "Reload the
		// current view".
		addBreadcrumb(label, name, id, urlPrefix + id + urlSuffix, isParent ? PARENT_TITLE
				: RELOAD_TITLE);
	}

	/**
	 * This is reached only from getViewBreadcrumbs, which runs only when isSystemView is false, so
	 * fDataSourceMetaData is not null here.
	 */
	private void addDataSourceBreadcrumb() throws JSONException, DataServerException
	{
		String label = fDataSourceMetaData.getValue("label");
		String dsId = fDataSourceMetaData.getValue("ds_id");
		String readRoles = fDataSourceMetaData.getValue("read_roles");
		if (!DataServer.userHasRole(readRoles) && !DataServer.userHasRole("tenant_admin"))
		{
			addBreadcrumb(label, "", "", "", "");
		}
		else
		{
			addBreadcrumb(label, "as_tables", "", "/view/" + "as_tables" + "?data_source=" + dsId,
					DATA_SOURCE_TABLES_TITLE);
		}
	}

	/**
	 * System admins are linked to the admin list of data sources, and other users to the regular
	 * list.
	 */
	private void addDataSourcesBreadcrumb() throws JSONException, DataServerException
	{
		if (DataServer.isSystemAdmin())
		{
			addBreadcrumb("Data Sources", "as_data_sources_admin_my", "",
					"/view/" + "as_data_sources_admin_my", DATA_SOURCES_TITLE);
		}
		else
		{
			addBreadcrumb("Data Sources", "as_data_sources", "", "/view/" + "as_data_sources",
					DATA_SOURCES_TITLE);
		}
	}

	/**
	 * Reads the table id from the URL parameters and throws QueryException when the parameter is
	 * absent or no table row matches.
	 */
	protected IRow getTable() throws QueryException
	{
		String tableDsId = fActualParameters.get("table");
		if (tableDsId == null)
		{
			throw new QueryException("Failed to retrieve table parameter");
		}
		IRow table = Query.querySingleRow("ds_table", tableDsId);
		if (table == null)
		{
			throw new QueryException("Failed to retrieve table information. id=" + tableDsId);
		}
		return table;
	}

	protected IRow getDataSource(String dataSourceDsId) throws QueryException
	{
		IRow dataSource = Query.querySingleRow("ds_data_source", dataSourceDsId);
		if (dataSource == null)
		{
			throw new QueryException("Failed to retrieve data source information. id="
					+ dataSourceDsId);
		}
		return dataSource;
	}

	/**
	 * This is true whenever no data source row was loaded, which covers tables with no data
	 * source.
	 */
	private boolean isSystemView()
	{
		return fDataSourceMetaData == null;
	}

	/**
	 * This must be set before getBreadcrumbs, because it chooses the URL prefix and the
	 * scorecard-group early return.
	 */
	public void setPublishedDrillView(boolean publishedDrillView)
	{
		this.fPublishedDrillView = publishedDrillView;
	}

	public boolean isPublishedDrillView()
	{
		return fPublishedDrillView;
	}

	private View fView;
	private IRow fViewRow;
	/**
	 * Loaded by getBreadcrumbs, and stays null for mashup and mashup input views.
	 */
	private IRow fTableMetaData;
	private IRow fDataSourceMetaData;
	private StringHashMap fActualParameters;
	private boolean fPublishedDrillView;
}
