package xs;

import as.ContentBlockPublishingOptions;
import as.Dashboard;
import as.DashboardPublishingOptions;
import as.View;
import as.ViewPublishingOptions;

import ds.DataServerException;
import ds.IRow;
import ds.QueryException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class shields rest of analytical server classes with API for use in App 
 * and other contributing classes.
 * 
 */
public class AnalyticalServer {

	/**
	 * Adds whether the current user has apps
	 * 
	 * @param jsonResponse the JSON response to add to
	 * @throws JSONException
	 * @throws DataServerException
	 */
	public static void addUserInfo( JSONObject jsonResponse ) throws JSONException, DataServerException {
		jsonResponse.put( "hasApps", (new App()).userHasApps() );
	}

	/**
	 * Check if the provided ID identifies an App view
	 * 
	 * @param uniqueId unique ID to check if it is an app view
	 * @return true if it is an app view, false otherwise
	 * @throws QueryException
	 */
	public static boolean isViewAppView( String uniqueId ) throws QueryException {
	 	return (new App()).isViewAppView( uniqueId );
	}

	/**
	 * Check if the provided ID identifies an App dashboard
	 * 
	 * @param uniqueId unique ID to check if it is an app dashboard
	 * @return true if it is an app dashboard, false otherwise
	 * @throws QueryException
	 */
	public static boolean isDashboardAppDashboard( String uniqueId ) throws QueryException { 
	 	return (new App()).isDashboardAppDashboard( uniqueId );
	}

	/**
	 * Deletes identifier of the view from all app records 
	 * 
	 * @param id identifier of the deleted view
	 * @throws DataServerException 
	 */
	public static void onViewDeleted( String id ) throws DataServerException {
		(new App()).removeViewFromApp( id );
	}

	/**
	 * Deletes identifier of the dashboard from all app records 
	 * 
	 * @param id identifier of the deleted dashboard
	 * @throws DataServerException 
	 */
	public static void onDashboardDeleted( String id ) throws DataServerException { 
		(new App()).removeDashboardFromApp( id );
	}

	/**
	 * When user removed removes it from app records
	 * 
	 * @param userId ID of the deleted user
	 * @throws QueryException
	 */
	public static void onUserDeleted( String userId ) throws QueryException {
		(new App()).onUserDeleted( userId );
	}

	/**
	 * When job deleted removes it from app records
	 * 
	 * @param jobId ID of the deleted job
	 * @throws QueryException
	 */
	public static void onJobDeleted( String jobId ) throws QueryException {
		(new App()).onJobDeleted( jobId );
	}

	/**
	 * Called after abstract view modified to update the view
	 * inside app as necessary
	 * @param view abstract mashup view inside an app
	 * @throws DataServerException
	 */
	public static void onAbstractMashupInputViewModified( View view ) throws DataServerException {
		(new App()).onAbstractMashupInputViewModified( view );
	}

	/**
	 * When dashboard is modified updates it
	 *  
	 * @param dashboard
	 * @throws DataServerException 
	 */
	public static void onDashboardModified( Dashboard dashboard ) throws DataServerException {
		(new App()).onDashboardModified( dashboard );
	}

	/**
	 * Gets job IDs associated with application (system and user)
	 * 
	 * @param appId identifier of the app to get jobs for
	 * @throws QueryException
	 */
	public static String[] getJobIdsForApp( String appId ) throws QueryException {
		return (new App()).getJobIdsForApp( appId );
	}

	/**
	 * Saves parsed view publishing options into the repository
	 * 
	 * @param viewRow the app view row
	 * @param newName name of the publishing options
	 * @param newLabel label of the publishing options
	 * @param subtitle subtitle of the publishing options
	 * @param type type of the publishing options
	 * @param requireLogin whether this options is to require login
	 * @param publishingOptions the parsed publishing options
	 * @param contentBlockOptions content block items, if any
	 * @throws DataServerException
	 */
	public static void saveViewPublishingOptions( IRow viewRow, String newName, String newLabel, String subtitle, String type, String requireLogin, ViewPublishingOptions publishingOptions,
			ContentBlockPublishingOptions contentBlockOptions ) throws DataServerException {
		(new App()).saveViewPublishingOptions( viewRow, newName, newLabel, subtitle, type, requireLogin, publishingOptions, contentBlockOptions );
	}

	/**
	 * Saves dashboard publishing options into the repository
	 * 
	 * @param dashboardRow the app dashboard row
	 * @param newName name of the publishing options
	 * @param newLabel label of the publishing options
	 * @param subtitle subtitle of the publishing options
	 * @param type type of the publishing options
	 * @param requireLogin whether this options is to require login
	 * @param publishingOptions the parsed publishing options
	 * @param contentBlockOptions content block items, if any
	 * @throws DataServerException
	 */
	public static void saveDashboardPublishingOptions( IRow dashboardRow, String newName, String newLabel, String subtitle, String type, String requireLogin, DashboardPublishingOptions publishingOptions,
			ContentBlockPublishingOptions contentBlockOptions ) throws DataServerException {
		(new App()).saveDashboardPublishingOptions( dashboardRow, newName, newLabel, subtitle, type, requireLogin, publishingOptions, contentBlockOptions );
	}

}
