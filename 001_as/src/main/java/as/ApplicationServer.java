package as;

import ds.DataServer;
import ds.DataServerException;
import ds.IConstants;
import ds.IRow;
import ds.Query;
import ds.QueryException;
import ds.StringArray;
import ds.TableDescriptor;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/** This class contains mostly static utility methods for getting at
 * the WebCodeBuilder which it stores as a global attribute, and for
 * creating, sharing and deleting the user's views (see {@link View}),
 * dashboards and scheduled tasks.
 */
public class ApplicationServer implements IConstants, IAppConstants {
	/**
	 * Key under which the generated builder is stored; generateWebCode and getWebCodeBuilder must
	 * use the same key.
	 */
	private static final String WEB_CODE_BUILDER = "WebCodeBuilder";

	/** Generate the web code and store the builder as a global attribute. */
	public static void generateWebCode() throws IOException {
		WebCodeBuilder webCodeBuilder = new WebCodeBuilder();
		webCodeBuilder.generate();
		// The builder is stored only after generate() returns, so if generation throws, any
		// builder stored earlier stays in place.
		DataServer.setAttribute(WEB_CODE_BUILDER, webCodeBuilder);
	}

	/** Return the data server global object containing the
	 * generated web code.
	 */
	public static WebCodeBuilder getWebCodeBuilder() {
		// The cast assumes that anything stored under this key was put there by generateWebCode.
		return (WebCodeBuilder)DataServer.getAttribute(WEB_CODE_BUILDER);
	}

	/** Process the default table view.
	 * @param table the table object
	 * @param columns the columns defining the default view
	 */
	public static void processDefaultView( TableDescriptor table, StringArray columns) throws DataServerException {
		View.createOrReplaceDefaultView( table, columns);
	}

	/** Delete the views of a data source.
	 * @param dataSourceId the data source id
	 */
	public static void deleteDataSourceViews( String dataSourceId) throws QueryException {
		View.deleteDataSourceViews( dataSourceId);
	}

	/** Create the demo visualizations for a user.
	 * @param user the user who needs to get the visualizations
	 */
	public static void createDemoViews( IRow user) throws DataServerException {
		DemoView.copyDemoViewsToUser( user);
	}

	/** Create the ServiceNow demo visualizations for a user.
	 * @param user the user who needs to get the visualizations
	 */
	public static void createServiceNowDemoViews( IRow user) throws DataServerException {
		ServiceNowDemoView.copyServiceNowDemoViewsToUser( user);
	}

	/** Delete all the user's personal (ie. non-published) visualizations.
	 * @param userDsId the id of the user
	 */
	public static void deleteUsersPersonalViews( String userDsId) throws QueryException {
		// Only the user's unpublished views with purpose user_view are deleted. Published views
		// and views with any other purpose are kept.
		Query query = new Query( "as_view");

		try {
			query.addCondition( "user", userDsId);
			query.addCondition( "published", "false");
			query.addCondition( "purpose", "user_view");
			query.query();
			while( query.next()) {
				// The log entry is written from the same current row after its deletion, so the
				// row's values must still be readable from the query at that point.
				View.deleteWithChildren( query);
				View.logViewDeletion( query, "delete user");
			}
		} finally {
			// Closing in finally releases the query even if deleting or logging a row throws.
			query.close();
		}
	}

	/** Delete the favorites entries for a user.
	 * @param userDsId the id of the user
	 */
	public static void deleteUsersFavorites( String userDsId) throws QueryException {
		Query query = new Query( "as_favorite");

		try {
			query.addCondition( "user", userDsId);
			query.query();
			while( query.next()) {
				query.delete();
			}
		} finally {
			query.close();
		}
	}

	/** Delete all the OAuth tokens for a user.
	 * @param userDsId the id of the user
	 */
	public static void deleteUsersOauthTokens( String userDsId) throws QueryException {
		Query query = new Query( "as_oauth_token");

		try {
			query.addCondition( "user", userDsId);
			query.query();
			while( query.next()) {
				query.delete();
			}
		} finally {
			query.close();
		}
	}

	/** Delete the scheduled tasks for a job.
	 * @param jobDsId the id of the job
	 */
	public static void deleteJobScheduledTasks( String jobDsId) throws QueryException {
		// query for view scheduled tasks and delete them
		Query viewScheduledTask = new Query( "as_view_scheduled_task");
		try {
			viewScheduledTask.addCondition( "job", jobDsId);
			viewScheduledTask.query();
			while( viewScheduledTask.next()) {
				viewScheduledTask.delete();
			}
		} finally {
			viewScheduledTask.close();
		}

		// query for dashboard scheduled tasks and delete them
		Query dashboardScheduledTask = new Query( "as_dashboard_scheduled_task");
		try {
			dashboardScheduledTask.addCondition( "job", jobDsId);
			dashboardScheduledTask.query();
			while( dashboardScheduledTask.next()) {
				dashboardScheduledTask.delete();
			}
		} finally {
			dashboardScheduledTask.close();
		}

		// query for trend task and delete them
		viewScheduledTask = new Query( "as_view_track_trend_task");
		try {
			viewScheduledTask.addCondition( "job", jobDsId);
			viewScheduledTask.query();
			while( viewScheduledTask.next()) {
				// The view id is read before the task row is deleted so it is still at hand for
				// deleting the view.
				String viewId = viewScheduledTask.getValue( "view");
				viewScheduledTask.delete();
				// Only a view whose purpose is trend_input_view is removed. See
				// deleteTrendTaskView.
				deleteTrendTaskView( viewId);
			}
		} finally {
			viewScheduledTask.close();
		}
	}
	
	/** Share a job and its dependencies */
	public static void shareJob( IRow jobRow) throws DataServerException {
		// clear job user
		jobRow.setValue( "user", null);
		// The job row is saved before any dependent view or dashboard is shared. If a later step
		// throws, the job stays shared.
		jobRow.update();
		
		// share view scheduled task
		Query viewScheduledTask = new Query( "as_view_scheduled_task");
		try {
			viewScheduledTask.addCondition( "job", jobRow.getUniqueId());
			viewScheduledTask.query();
			while( viewScheduledTask.next()) {
				IRow viewRow = Query.querySingleRow( "as_view", viewScheduledTask.getValue( "view"));
				// The view is shared under its own stored purpose.
				ViewProcessor.shareView( viewRow, viewRow.getValue( "purpose"));
			}
		} finally {
			viewScheduledTask.close();
		}
		
		// share view track trend task
		viewScheduledTask = new Query( "as_view_track_trend_task");
		try {
			viewScheduledTask.addCondition( "job", jobRow.getUniqueId());
			viewScheduledTask.query();
			while( viewScheduledTask.next()) {
				IRow viewRow = Query.querySingleRow( "as_view", viewScheduledTask.getValue( "view"));
				ViewProcessor.shareView( viewRow, viewRow.getValue( "purpose"));
			}
		} finally {
			viewScheduledTask.close();
		}
		
		// share dashboard scheduled tasks
		Query dashboardScheduledTask = new Query( "as_dashboard_scheduled_task");
		try {
			dashboardScheduledTask.addCondition( "job", jobRow.getUniqueId());
			dashboardScheduledTask.query();
			while( dashboardScheduledTask.next()) {
				IRow dashboardRow = Query.querySingleRow( "as_dashboard", dashboardScheduledTask.getValue( "dashboard"));
				new Dashboard( dashboardRow).share();
			}
		} catch( DataServerException e) {
			// Dashboard sharing can throw any DataServerException. It is rethrown as a
			// QueryException, wrapping it unless it already is one.
			if( e instanceof QueryException) throw (QueryException)e;
			else throw new QueryException( e);
		} finally {
			dashboardScheduledTask.close();
		}
	}
	
	/** Unshare a job and its dependencies */
	public static void unShareJob( IRow jobRow) throws DataServerException {
		// unshare job
		jobRow.setValue( "user", DataServer.getUserDsId());
		// Unsharing assigns the job to the current user, whoever owned it before.
		jobRow.update();
		
		// unshare view scheduled task
		Query viewScheduledTask = new Query( "as_view_scheduled_task");
		try {
			viewScheduledTask.addCondition( "job", jobRow.getUniqueId());
			viewScheduledTask.query();
			while( viewScheduledTask.next()) {
				IRow viewRow = Query.querySingleRow( "as_view", viewScheduledTask.getValue( "view"));
				ViewProcessor.unShareView( viewRow);
			}
		} finally {
			viewScheduledTask.close();
		}
		
		// unshare view track trend task
		viewScheduledTask = new Query( "as_view_track_trend_task");
		try {
			viewScheduledTask.addCondition( "job", jobRow.getUniqueId());
			viewScheduledTask.query();
			while( viewScheduledTask.next()) {
				IRow viewRow = Query.querySingleRow( "as_view", viewScheduledTask.getValue( "view"));
				ViewProcessor.unShareView( viewRow);
			}
		} finally {
			viewScheduledTask.close();
		}
		
		// unshare dashboard scheduled tasks
		Query dashboardScheduledTask = new Query( "as_dashboard_scheduled_task");
		try {
			dashboardScheduledTask.addCondition( "job", jobRow.getUniqueId());
			dashboardScheduledTask.query();
			while( dashboardScheduledTask.next()) {
				IRow dashboardRow = Query.querySingleRow( "as_dashboard", dashboardScheduledTask.getValue( "dashboard"));
				new Dashboard( dashboardRow).unshare();
			}
		} catch( DataServerException e) {
			if( e instanceof QueryException) throw (QueryException)e;
			else throw new QueryException( e);
		} finally {
			dashboardScheduledTask.close();
		}
	}
	
	/** Delete the view associated with a trend job.
	 * @param viewId the id of the view
	 */
	private static void deleteTrendTaskView( String viewId) throws QueryException {
		View inputView = new ViewFactory().getViewById( viewId);
		IRow viewRow = inputView.getViewRow();
		
		String purpose = viewRow.getValue( "purpose");
		// Views the task references that are not trend input views are left in place.
		if( purpose.equals( "trend_input_view")) View.deleteWithChildren( viewRow);
	}

	/** Create the ServiceNow demo visualizations for all users.
	 * @param dataSourceId the id of the ServiceNow data source
	 */
	public static void copyServiceNowDemoViewsToAllUsers( String dataSourceId) throws DataServerException {
		ServiceNowDemoView.copyServiceNowDemoViewsToAllUsers( dataSourceId);
	}
	
	/**
	 * Adds user-related flags to the JSON describing the current user.
	 */
	public static void addUserInfo( JSONObject jsonUser) throws JSONException, DataServerException {
		// Add an indicator telling whether published views have been granted to the current user
		jsonUser.put( "hasPublishedViewsGrantedToMe", View.currentUserHasPublishedViewsGrantedToThem());
	}
}
