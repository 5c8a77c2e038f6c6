/*
 * Serves the tutorial entry request by making sure the caller ends up logged in as a guest of the
 * Demo tenant and is then redirected to /. A visitor with no session gets a new guest user with a
 * random token as password. A logged-in real user is logged out and forwarded to /tutorial, so
 * that request comes back in as a new visitor. A caller already marked as a guest is only
 * redirected. When the tutorial property is off the page answers 404, and process turns any
 * failure into a logged error page.
 */
package ts;

import ds.DataServer;
import ds.DataServerException;
import ds.IRow;
import ds.Processor;
import ds.Query;
import ds.QueryException;
import ds.Servlet;
import ds.StringUtil;
import ds.User;
import ds.UserAttribute;
import ds.UserAuthenticator;
import ds.UserSession;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 
 * Sent to login in guest tutorial user.
 *
 */
public class TutorialProcessor extends Processor {
    /**
     * Read once, when the class is loaded, with false as the default; it is not read again on each
     * request.
     */
    private static final boolean TUTORIAL_ENABLED			=  DataServer.getBooleanProperty(ITSConstants.TS_ENABLE_TUTORIAL, false);
    private static final String USER_ATTRIBUTE_TUTORIAL_GUEST	= "tutorial_guest";
    /**
     * The number part starts at a random 16-bit value; see getUniqueGuestUserId.
     */
    private static final String GUEST_USER_PREFIX			= "guest";		// new user will be guest_<number>
    private static final String TUTORIAL_TENANT_NAME		= "Demo";
    private static final String GUEST_REGISTRATION			= "guest registration";
    
    public TutorialProcessor( HttpServlet servlet, String servletPath) {
        super( servlet, servletPath );
    }
    

    public TutorialProcessor( Processor processor, String servletPath ) {
        super( processor, servletPath );
    }
    
    @Override
	public void process( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException {
		try {
            loginAsGuestUser( request, response );            
        } catch ( Exception e ) {
        	logExceptionAndReturnErrorPage( request, response, e, "Error in turorial" );
        }
    }
    

    private void loginAsGuestUser( HttpServletRequest request, HttpServletResponse response ) 
    	throws NoSuchAlgorithmException, DataServerException, IOException, QueryException, ServletException {
    		
        // With the tutorial off, the endpoint answers as if it did not exist.
        if ( !TUTORIAL_ENABLED ) {
            Servlet.show404Page( getServletContext(), response );
            return;
        }
        
        UserSession session = new UserSession( request.getSession() );
        if ( session.isLoggedIn( request, response ) ) {
            if ( isGuest() ) {
                // user is already logged in as guest, do nothing
            } else {
                // user is logged in as real user
                session.logout( request, response );							// log him out
                // forward to the tutorial page with the new session
                RequestDispatcher dispatcher = getServletContext().getRequestDispatcher( "/tutorial" );
                dispatcher.forward( request, response );					// it will complete response
                return;														// all done
            }
        } else {
            // The new guest is now held in the session, so the redirect below covers both this
            // case and the existing-guest case.
            createGuestUser( request, response );
        }
        
        // user is logged in as guest - redirect to /
        response.sendRedirect( "/" );
    }


    /**
     * Creates an active guest in the Demo tenant with a random token as password and without the
     * scheduler role. It puts the user in the session, sets the tutorial_guest attribute that
     * isGuest reads later, records the login and sets a permanent cookie.
     */
    private void createGuestUser( HttpServletRequest request, HttpServletResponse response ) throws NoSuchAlgorithmException, DataServerException {
        // create user
        UserAuthenticator auth = new UserAuthenticator();
        String password = auth.getRandomToken();
        String tenantId = getTutorialTenant();

        String userId = getUniqueGuestUserId();
        IRow user = new User().create( tenantId, userId, password, "Guest", "User", "", "false", "regular"  );
        DataServer.revokeUserRole( user, "scheduler" );		// no jobs
        user.setValue( "status", "active" );
        user.update();
        UserSession session = new UserSession( request.getSession() );
        session.setUser( user );

        UserAttribute userAttribute = new UserAttribute();
        // isGuest reads this same key to tell guests from real users on a later visit.
        userAttribute.set( USER_ATTRIBUTE_TUTORIAL_GUEST, "true" );

        UserSession.logSuccessfulLogin( user, request, GUEST_REGISTRATION ); 	// login reported here
        session.permanentCookie( response );
    }

        
	/**
	 * Finds the Demo tenant by name and returns the unique id of the first match. If there is none
	 * it throws QueryException, which process turns into an error page. The query is closed in
	 * every case.
	 */
	private String getTutorialTenant() throws QueryException {
		Query query = new Query( "ds_tenant" );
		try {
			query.addCondition( "name", TUTORIAL_TENANT_NAME );
			query.query();
			if ( !query.next() ) {
				throw new QueryException( "Tutorial tenant \"" + TUTORIAL_TENANT_NAME + "\" is not found." );
			}
			return query.getUniqueId();
		} finally {
			query.close();
		}
	}

	
    private String getUniqueGuestUserId() throws QueryException, NoSuchAlgorithmException {
    	User user = new User();
        // Starts at a random number and counts up until user.exists returns false; for example, if
        // guest_41000 is taken the next try is guest_41001.
        int num = StringUtil.random16bit();
        for (;;) {
        	String userId = GUEST_USER_PREFIX + "_" + num;
        	if ( !user.exists( userId ) ) { 
        		return userId;
        	}
        	num++;
        }
	}
    
    
	/**
	 * True only when StringUtil.checkTrue accepts the stored tutorial_guest value; null is passed
	 * as the default for a missing attribute.
	 */
	private boolean isGuest() throws QueryException {
        return StringUtil.checkTrue( new UserAttribute().get( USER_ATTRIBUTE_TUTORIAL_GUEST, null ) );
    }



}
