package as;

import ds.DataServer;
import ds.DataServerException;
import ds.FieldDescriptor;
import ds.IConstants;
import ds.IRow;
import ds.Query;
import ds.QueryException;
import ds.TableDescriptor;

/**
 * Common operations on demo views stored in the as_view table.
 */
public class DemoView implements IConstants, IAppConstants {

    /**
     * The same text is used as the tags value and as the favorite folder name, so the two always
     * agree.
     */
    private static final String TAG_DEMO_VIEWS = "Demo Views";
    
	/**
	 * Copies every demo view the user does not already have
	 * into the user's own views, tagged as demo views.
	 * 
	 * @param user the user to load to
	 */
	public static void copyDemoViewsToUser(IRow user) 
		throws DataServerException {

		// The folder is created only when at least one view was copied during this call.
		boolean found = false;
		Query query = new Query("as_view");
		
		try {
			query.addCondition(
				"purpose",
				"demo_view");
			query.query();
			while (query.next()) {
				String viewName = query.getValue("name");
				// Names the user already has as an unpublished user view are skipped, so repeated
				// calls do not copy a view twice.
				if (!viewExists(user, viewName)) {
					IRow view = copyView(user, query);
					// This replaces the tags copyView copied from the demo view, so the row is
					// saved a second time.
					view.setValue("tags", TAG_DEMO_VIEWS);
					view.update();
					found = true;
				}
			}
			if (found) {
				// Create the "Demo Views" favorite folder.
				new Favorite().addFavoriteFolder(TAG_DEMO_VIEWS, user.getUniqueId());
			}
		} finally { query.close(); }
	}

	/**
	 * Makes a user view copy of the demo view owned by the user.
	 * 
	 * @param user
	 * @param demoView
	 * @return the saved copy
	 */
	protected static IRow copyView(IRow user, IRow demoView) 
		throws DataServerException {
		
        IRow userView = (
            new ViewFactory().getView(demoView).makeAUserViewCopy(
                demoView.getValue("name"),
                demoView.getValue("label"),
                false,
                false,
                false
            )
        );
        // Owner and tenant come from the user, not from the demo view, and purpose marks the copy
        // as a user view.
        userView.setValue("user", user.getUniqueId());
        userView.setValue("ds_tenant", user.getValue("ds_tenant"));
        userView.setValue("purpose", "user_view");
        userView.setValue("tags", demoView.getValue("tags"));
        userView.update();
        return userView;
	}

    /**
     * Returns true if every view field and every table pivot field
     * of the view resolves in the table.
     */
    protected static boolean validateDemoView(
    	IRow view, 
    	TableDescriptor td) 
    throws QueryException {
    	
        Query viewFields = new Query("as_view_field");
    	
        try {
            viewFields.addCondition("view", view.getUniqueId());
            viewFields.query();

            FieldDescriptor fd;
            while (viewFields.next()) {
                String fieldName = viewFields.getValue("name");
                try {
					// A field that throws or resolves to null fails the whole view. Returning from
					// inside try still closes the query in finally.
					fd = td.getFieldDotWalk(fieldName);
				} catch (DataServerException e) {
					return false;
				}
                if (fd == null) return false;
            }
        } finally { viewFields.close(); }

        Query pivotFields = new Query("as_pivot_field");
        try {
            pivotFields.addCondition("view", view.getUniqueId());
            pivotFields.query();
            while (pivotFields.next()) {
            	
            	// Only pivot fields of type "table_field" are checked against the table; all other
            	// types are skipped.
            	if (!pivotFields.getValue("type").equals("table_field")) continue;
                String fieldName = pivotFields.getValue("name");
                FieldDescriptor fd;
				try {
					fd = td.getFieldDotWalk(fieldName);
				} catch (DataServerException e) {
					return false;
				}
                if (fd == null) return false;
            }
        } finally { pivotFields.close(); }
        return true;
    }

	/**
	 * @param dataSource
	 * @param table
	 * @return the table descriptor or null if it cannot be found
	 */
	protected static TableDescriptor findTable(String dataSource, String table) {
		try {
			// A failed lookup is reported as null instead of being thrown.
			return DataServer.getTableDescriptor(dataSource, table);
		} catch (DataServerException bnf) { return null; }
	}

	/**
	 * Returns true if the user already has an unpublished
	 * user view with this name.
	 * 
	 * @param user
	 * @param name
	 * @return true if the view exists
	 * @throws QueryException
	 */
	protected static boolean viewExists(IRow user, String name) 
		throws QueryException {
		
		Query query = new Query("as_view");
		try {
			query.addCondition("name", name);
			query.addCondition("user", user.getUniqueId());
			// Published views and rows with any other purpose do not count, even when the name
			// matches.
			query.addCondition("published", "false");
			query.addCondition("purpose", "user_view");
			query.query();
			return query.next();
		} finally { query.close(); }
	}


}
