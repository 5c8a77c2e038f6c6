/*
 * Answers s_action=get_user_info with JSON for the tutorial walkthrough that says which kinds of
 * data source the caller can see. Any other action, and any failure, ends in the error page.
 * processGetUserInfo scans the ds_data_source rows that have a tenant, with row-level role checks
 * on, and skips rows flagged explore. It sets has_servicenow or has_database from each row's type,
 * and admin is always false.
 */
package ts;

import ds.Operator;
import ds.PredicateCondition;
import ds.Processor;
import ds.Query;
import ds.QueryException;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Returns tutorial information about the current user.
 *
 */
public class WalkthroughProcessor extends Processor {
    private static final String ACTION_GET_USER_INFO	= "get_user_info";
    
    public WalkthroughProcessor( HttpServlet servlet, String servletPath) {
        super( servlet, servletPath );
    }
    

    public WalkthroughProcessor( Processor processor, String servletPath ) {
        super( processor, servletPath );
    }
    
    @Override
    public void process( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException {
        try {
            // A missing or different s_action is thrown as an exception so that the shared catch
            // builds the error page.
            if ( !checkParameter( request, "s_action", ACTION_GET_USER_INFO ) ) {
                throw new QueryException( "no valid action" );
            }
            processGetUserInfo( request, response );
        } catch ( Exception e ) {
            logExceptionAndReturnErrorPage( request, response, e, "Error in turorial action" );
        }
    }
    
    private void processGetUserInfo( HttpServletRequest request, HttpServletResponse response ) throws JSONException, IOException, QueryException {
        JSONObject json = new JSONObject();
        JSONObject tutorial = new JSONObject();
              
        boolean servicenow = false;
        boolean database = false;
         
      	Query query = new Query( "ds_data_source" );
		try {
			// Rows with no tenant are excluded, and row-level role checks limit the rows to those
			// the query lets the current user see.
			query.addCondition( new PredicateCondition( "ds_tenant", Operator.IS_NOT_NULL ) );
			query.setCheckRowLevelRoles( true );
			query.query();
			while ( query.next() ) {
				boolean explore = query.getBooleanValue( "explore" );
				if ( explore ) continue;
				String type = query.getValue( "type" );
				// Any type other than servicenow counts as a database, so one servicenow source
				// plus one other source sets both flags.
				if ( type.equals( "servicenow" ) ) {
					servicenow = true;
				} else {
					database = true;
				}
			}
		} finally {
			query.close();
		}



        tutorial.put( "has_servicenow", servicenow );
        tutorial.put( "has_database", database );
        tutorial.put( "admin", false );

        // Resulting shape: {"tutorial":{"has_servicenow":..,"has_database":..,"admin":false}}.
        json.put( "tutorial", tutorial );
        writeJSONOutput( response, json, true );
    }

}
