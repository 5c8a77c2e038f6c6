/*
 * Copies the views marked as ServiceNow demo views into a user's own views for a ServiceNow data
 * source. Two public entry points choose the user and data source pairs: one walks every active,
 * non-service, non-limited user with a tenant for a given data source, the other walks the
 * ServiceNow data sources of the user's tenant that are flagged create_demo_views. Each pair is
 * first checked for data source read access. Then each demo view the user lacks is validated
 * against the data source's tables, copied, tagged, given the servicenow color scheme, and its tag
 * added as a favorite folder.
 */
package as;

import ds.DataServer;
import ds.DataServerException;
import ds.IConstants;
import ds.IRow;
import ds.Operator;
import ds.PredicateCondition;
import ds.Query;
import ds.RowSet;
import ds.StringArray;
import ds.StringSet;
import ds.StringUtil;
import ds.TableDescriptor;

import java.util.ArrayList;

public class ServiceNowDemoView extends DemoView implements IConstants, IAppConstants
{

	public static void copyServiceNowDemoViewsToAllUsers(String dataSourceId) throws DataServerException {
		Query user = new Query("ds_user");
		try {
			user.addCondition("service", "false");
			user.addCondition("active", "true");
			user.addCondition("limited", "false");
			user.addCondition(new PredicateCondition("ds_tenant", Operator.IS_NOT_NULL));
			user.query();
			while (user.next()) {
				copyServiceNowDemoViewsToUser(user, dataSourceId);
			}
		} finally {
			user.close();
		}
	}

	public static void copyServiceNowDemoViewsToUser(IRow user) throws DataServerException {
		Query query = new Query("ds_data_source");
		try {
			query.addCondition("type", "servicenow");
			query.addCondition("create_demo_views", "true");
			query.addCondition("ds_tenant", user.getValue("ds_tenant"));
			query.query();
			while (query.next()) {
				copyServiceNowDemoViewsToUser(user, query.getUniqueId());
			}
		} finally {
			query.close();
		}
	}
	
	/**
	 * Views the user already has by name are skipped, so running this again for the same user and
	 * data source copies only demo views not yet present.
	 */
	private static void copyServiceNowDemoViewsToUser(IRow user, String dataSourceId) throws DataServerException {

		if (!userHasReadAccessToDataSource(user, dataSourceId))
			return;
		
		StringSet tags = new StringSet();
		
		Query query = new Query("as_view");
		try {
			query.addCondition("purpose", "demo_view_servicenow");
			query.query();
			
			while (query.next()) {
				String viewName = query.getValue("name");
				if (viewExists(user, viewName))
					continue; // this demo view has already been processed
				
				IRow userViewCopy;
				
				if (query.getBooleanValue("mashup")) {
					userViewCopy = copyServiceNowMashupView(user,dataSourceId,query);
				} else {					
					userViewCopy = validateAndCopyServiceNowView(user,dataSourceId,query);					
				}

				// A null copy means the view, or for a mashup any of its input views, failed
				// validation; such views get no tag, color scheme or favorite folder.
				if (userViewCopy == null)
					continue;
				
				// if the copied view is not in a tag, put it in the default ServiceNow Demo tag
				String viewTags = userViewCopy.getValue("tags");
				if (StringUtil.empty(viewTags)) {
					viewTags = "ServiceNow Demo";
					userViewCopy.setValue("tags", viewTags);
					userViewCopy.update();
				}
				
				// The StringSet keeps each distinct tags value once, so after the loop one
				// favorite folder is added per tag value rather than per view.
				tags.add(viewTags);				

				RowSet scheme = ChartColorScheme.getByName("servicenow");
				ChartColorScheme.applyToView(userViewCopy, scheme);
		
			}
			
			for (String viewTags : tags) {
				new Favorite().addFavoriteFolder(viewTags, user.getUniqueId());
			}
			
		} finally {
			query.close();
		}
	}
	
	private static boolean userHasReadAccessToDataSource(IRow user, String dataSourceId) throws DataServerException {
		
		IRow dataSource = Query.querySingleRow("ds_data_source", dataSourceId);
		
		if (dataSource == null)
			return false; // sanity check
		
		String readRoles = dataSource.getValue("read_roles");
				
		return userHasRequiredRoles(user, readRoles);
	}

	/**
	 * An empty role list grants access to everyone; otherwise one matching role among the
	 * comma-separated values is enough. Example: "itil,admin" passes a user holding only admin.
	 */
	private static boolean userHasRequiredRoles(IRow user, String readRoles) throws DataServerException {
		if (StringUtil.empty(readRoles))
			return true; // no roles required for read. everyone can read
		
		StringSet userRoles = DataServer.getUserRoles(user.getUniqueId());
		
		String[] roles = StringUtil.splitCSV(readRoles);
		
		for (String role : roles) {
			if (userRoles.contains(role))
				return true;
		}
		
		return false;
	}

	/**
	 * The copy is pointed at the matching table of the chosen data source, stored by its id.
	 */
	private static IRow validateAndCopyServiceNowView(IRow user, String dataSourceId, Query query) throws DataServerException {
		TableDescriptor td = validateServiceNowView(user,dataSourceId,query);
		if (td == null)
			return null;
			
		IRow userViewCopy = copyView(user,query);
		
		userViewCopy.setValue("table", td.getId());
		userViewCopy.update();

		return userViewCopy;
	}
	
	/**
	 * Returns the table named by demo_view_table_name in the data source, or null when it is not
	 * found, the user lacks its read roles, or validateDemoView rejects the view.
	 */
	private static TableDescriptor validateServiceNowView(IRow user, String dataSourceId, IRow viewRow) throws DataServerException {
		
		String tableName = viewRow.getValue("demo_view_table_name");
			
		TableDescriptor td = findTable(dataSourceId,tableName);
				
		if (td == null)
			return null;
			
		if (!userHasRequiredRoles(user,td.getReadRoles()))
			return null;
		
		if (!validateDemoView(viewRow,td))
			return null;
		
		return td;
	}

	/**
	 * Validates every input view before copying anything, collecting their table ids in input
	 * order. After the mashup is copied its table is cleared, and the copy's i-th input view is
	 * given the user and the i-th collected table id, so the pairing depends on both mashups
	 * listing their inputs in the same order.
	 */
	private static IRow copyServiceNowMashupView(IRow user, String dataSourceId, Query query) throws DataServerException {
		// if any input view of the mashup is not compatible, don't copy anything
		
		StringArray inputViewTableId = new StringArray();
		
		MashupView mashup = new MashupView(query);

		for (View inputView : mashup.getInputViews()) {

			TableDescriptor td = validateServiceNowView(user,dataSourceId,inputView.getViewRow());
			if (td == null)
				return null;
			
			inputViewTableId.add(td.getId());			
		}
		
		// now we can copy the mashup
		
		IRow userViewCopy = copyView(user,query);
		userViewCopy.setValue("table", null);
		userViewCopy.update();
		
		// next, we need to fix up the input views
		
		MashupView mashupCopy = new MashupView(userViewCopy);
		
		ArrayList<View> mashupCopyInputViews = mashupCopy.getInputViews();
		
		for (int i = 0; i < mashupCopyInputViews.size(); i++) {
			
			View inputView = mashupCopyInputViews.get(i);
			
			IRow row = inputView.getViewRow();
			row.setValue("user", user.getUniqueId());
			row.setValue("table", inputViewTableId.get(i));
			row.update();
		}
		
		return userViewCopy;
	}
	
}
