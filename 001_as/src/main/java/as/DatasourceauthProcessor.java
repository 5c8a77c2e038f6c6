/*
 * Handles the return leg of two single sign-on flows, chosen by path item 1: "now" checks a
 * ServiceNow auth code through a data-source call, and "sso" checks a code or token with the
 * ea_json protocol. Both flows find the data source from a request key, check the code, find or
 * create a local user in the data source's tenant, and refuse inactive users. They then put the
 * user into the HTTP session and forward to the redirect stored for that key. Only for a newly
 * created user are roles granted from the provider's role list, and a "user added" event is
 * registered when explorer was granted. User creation and attribute writes are serialized on the
 * class lock, and fUserWasCreated carries the creation result back to the caller, so an instance
 * should serve one request at a time. Failures end in an error page rather than propagating.
 */
package as;

import ds.Auth;
import ds.Call;
import ds.CompanySeparation;
import ds.DataServer;
import ds.DataServerException;
import ds.DataSourceAuth;
import ds.DataSourceDescriptor;
import ds.DataSourceSSOAuth;
import ds.Email;
import ds.IRow;
import ds.Processor;
import ds.Query;
import ds.QueryException;
import ds.ServiceNowAuth;
import ds.StringSet;
import ds.StringUtil;
import ds.SystemEvent;
import ds.User;
import ds.UserAttribute;
import ds.UserAuthenticator;
import ds.UserSession;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

import rs.Enforcement;

//----------------------------------------------------------------------------------------------------------------------------
public class DatasourceauthProcessor extends AbstractViewProcessor
	{
	/**
	 * MessageFormat fills {0} with the user id that could not be created; the result is mailed to
	 * the tenant's admins.
	 */
	private static final String USER_LIMIT_REACHED_ADMIN_MESSAGE =
		"Dear Acme Insights admin,\n\n" +
		"A user record for \"{0}\" could not be created because the limited-user limit for your subscription has been reached.\n\n" +
		"Acme Insights Support\n" + 
		"service@acmeinsights.example";
	private static final String USER_LIMIT_REACHED_USER_MESSAGE =
		"Login failure. A user record could not be created because the user limit for your subscription has been reached.";
	private static final String USER_LIMIT_REACHED_EMAIL_SUBJECT = "Error: subscription limit reached";
	private static final String SERVICENOW_SSO_FAILURE_MESSAGE = "Error in Single Sign-On while requesting authorization from ServiceNow";
	private static final String SSO_FAILURE_MESSAGE = "Error in Single Sign-On while requesting or validating authorization";
	private static final String ERROR_REQUEST_ID_MISSING = "SSO Failed: request_id is missing in validation response";

	public static final String PARAM_CODE = "code";
	public static final String PARAM_TOKEN = "token";

	/**
	 * Reason strings for the UserSession login log, so successful and failed attempts record why
	 * they passed or failed.
	 */
	private static final String USING_AUTH_CODE = "auth code";
	private static final String BAD_AUTH_CODE = "bad auth code";
	private static final String BAD_TENANT = "bad tenant";
	private static final String BAD_TENANT_SYSTEM = "system tenant";
	/**
	 * When the provider's role list contains this role, createUserRoles adds the app_builder,
	 * scheduler and explorer roles under the unscoped prefix.
	 */
	private static final String SERVICENOW_ADMIN_ROLE = "admin"; // This is a ServiceNow role
	/**
	 * Only roles with one of these prefixes are mapped; the prefix is stripped to get the local
	 * role, so "ealyt_scheduler" becomes "scheduler".
	 */
	private static final String SERVICENOW_EALYT_PREFIX = "ealyt_"; // This is a ServiceNow role prefix
	private static final String SERVICENOW_SCOPED_EALYT_PREFIX = "x_9214_ea.ealyt_"; // This is a ServiceNow role prefix for instances using scoped roles

	/**
	 * Reset before each user lookup and set only by synchronizedCreateUser; it decides whether
	 * roles are granted and the quota notice is sent.
	 */
	private boolean fUserWasCreated;

	//--------------------------------------------------------------------------------------------------------------------------
	public DatasourceauthProcessor( HttpServlet servlet, String requestServletPath)
		{
		super( servlet, requestServletPath);
		}

	//--------------------------------------------------------------------------------------------------------------------------
	public DatasourceauthProcessor( Processor processor, String requestServletPath)
		{
		super( processor, requestServletPath);
		}

	//--------------------------------------------------------------------------------------------------------------------------
	@Override
	public void process( HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
		{
		fRequest = request;
		fResponse = response;

		// Any path item other than "now" or "sso" falls through, and the method returns without
		// writing a response.
		if ( checkPathItem( 1, "now"))
			{
			processServiceNowRequest( request, response);
			return;
			}
		if ( checkPathItem( 1, "sso"))
			{
			processDataSourceSSORequest( request, response);
			return;
			}
		}

	//--------------------------------------------------------------------------------------------------------------------------
	/**
	 * The request parameters include "code" and possibly also "token", which takes precedence.
	 */
	private void processDataSourceSSORequest( HttpServletRequest request, HttpServletResponse response) throws IOException
		{
		// An "error" parameter from the provider ends the flow before any lookup.
		if ( ! checkErrorParameter( request, response))
			{
			return;
			}

		DataSourceDescriptor dsd = null;
		try
			{
			String requestKey = getParameter( request, "request_id");
			// request_id is the key for both the data source and the redirect after login, so
			// without it neither can be found.
			if ( StringUtil.empty( requestKey))
				{
				throw new DataServerException( ERROR_REQUEST_ID_MISSING);
				}
			String code = getParameter( request, PARAM_CODE);
			String token = getParameter( request, PARAM_TOKEN);
			// A non-empty token replaces the code for validation.
			if ( ! StringUtil.empty( token))
				{
				code = token;
				}

			// Here the auth object is only used for keyed lookups: the data source id now, the
			// redirect at the end, both by requestKey.
			Auth newAuth = new DataSourceSSOAuth( null, null);
			dsd = getDataSource( request, response, newAuth, requestKey);
			// getDataSource has already written the error page when it returns null.
			if ( dsd == null)
				{
				return;
				}

			IRow sso = DataSourceAuth.getDataSourceSSO( dsd);

			String protocol = sso.getValue( "protocol");
			// Only the ea_json protocol is accepted; any other value fails the login through the
			// outer catch.
			if ( ! protocol.equals( "ea_json"))
				{
				throw new QueryException( "Bad SSO protocol");
				}
			SSOJSONProtocol jsonProtocol = new SSOJSONProtocol( sso);

			try
				{
				// A validation exception is logged as a failed login with its own message, then
				// rethrown to the outer catch, which shows the SSO failure page.
				jsonProtocol.validate( code);
				}
			catch ( DataServerException e)
				{
				UserSession.logFailedLogin( request, e.getMessage());
				throw e;
				}

			// Validation can finish without an exception and still not succeed; that case is
			// logged with the bad-auth-code reason.
			if ( ! jsonProtocol.success())
				{
				UserSession.logFailedLogin( request, BAD_AUTH_CODE);
				errorPage( request, response,
						   "User authorization failed. Please try again and notify an administrator if the problem persists");
				return;
				}

			String userId = jsonProtocol.getUserId();
			String email = jsonProtocol.getEmail();
			String companyId = jsonProtocol.getCompanyId();
			String firstName = jsonProtocol.getFirstName();
			String lastName = jsonProtocol.getLastName();
			String roles = jsonProtocol.getRoles();
			String tenant = dsd.getTenant();
			// Rejects an empty tenant or the fixed system tenant before any user lookup or
			// creation.
			validateTenant( request, tenant);

			if ( StringUtil.empty( email) && StringUtil.empty( userId))
				{
				throw new DataServerException( "User ID and email are empty in ServiceNow auth response");
				}
			// The local user id is the email when there is one, otherwise tenant + "_" + provider
			// id: tenant "t1" and user "jdoe" give "t1_jdoe".
			String exploreUserId = StringUtil.empty( email) ? tenant + "_" + userId : email; // Use email whenever possible
			IRow user = lookForUser( tenant, exploreUserId);
			// Reset here because the field outlives calls on the same instance.
			fUserWasCreated = false;
			boolean createViews = false;

			if ( user == null)
				{
				// Creation re-checks under the class lock, so two first logins at the same moment
				// cannot both create the user.
				user = synchronizedCreateUser( tenant, exploreUserId, userId, email, firstName, lastName);
				}

			// Existing and new users alike must be active; on failure the error page is written
			// and the session is left without a user.
			if ( ! checkThatTheUserIsActive( user, request, response))
				{
				return;
				}

			// The session user is set before company assignment and role grants.
			logTheUserIn( request, user);

			if ( ! StringUtil.empty( companyId))
				{
				// Uses the same class lock as user creation, so company assignment is serialized
				// with it.
				synchronized ( DatasourceauthProcessor.class)
					{
					CompanySeparation.AssignUserCompany( user, companyId);
					}
				}

			// Roles and the quota notice apply only on the first login; later logins do not change
			// roles, even when the provider's roles change.
			if ( fUserWasCreated)
				{
				createViews = createUserRoles( user, roles);
				new Enforcement().notifyAdminsIfApproachingLimitedUserQuota( exploreUserId);
				}

			// createViews is true only when createUserRoles granted explorer.
			if ( createViews)
				{
				createAddUserEvent( email, firstName, lastName, tenant, user);
				}

			redirectAfterLogin( request, response, requestKey, newAuth);
			}
		catch ( Exception e)
			{
			// Every exception ends here; the data source id is passed when known and an empty
			// string otherwise.
			logExceptionAndReturnErrorPage( request, response, e, SSO_FAILURE_MESSAGE, dsd == null ? "" : dsd.getId());
			}
		}

	//--------------------------------------------------------------------------------------------------------------------------
	private void createAddUserEvent( String email, String firstName, String lastName, String tenantId, IRow user) throws QueryException, JSONException
		{
		// Falls back to the tenant id as the company name when no tenant row exists.
		String company = getTenantName( tenantId);
		JSONObject parameters = new JSONObject();
		parameters.put( "ds_id", user.getUniqueId());
		parameters.put( "email", email);
		parameters.put( "first_name", firstName);
		parameters.put( "last_name", lastName);
		parameters.put( "company", company);
		// Marks the event as one that should create demo views, which createUserRoles allowed by
		// granting explorer.
		parameters.put( "create_demo_views", "true");
		new SystemEvent().registerEvent( "user added", parameters);
		}
	
	//--------------------------------------------------------------------------------------------------------------------------
	private void processServiceNowRequest( HttpServletRequest request, HttpServletResponse response) throws IOException
		{
		if ( ! checkErrorParameter( request, response))
			{
			return;
			}

		DataSourceDescriptor dsd = null;
		try
			{
			// In this flow the request key comes from path item 2 instead of a request_id
			// parameter, and there is no token override.
			String requestKey = getPathItem( 2);
			String code = getParameter( request, PARAM_CODE);
	
			Auth newAuth = new ServiceNowAuth( null);
			dsd = getDataSource( request, response, newAuth, requestKey);
			if ( dsd == null)
				{
				return;
				}

			// The data source's validate_auth_code call returns the user's fields as output
			// parameters; it is closed in finally on every path.
			Call call = new Call( "validate_auth_code", dsd);
			try
				{
				call.addParameter( PARAM_CODE, code);
				call.addOutputParameter( "user_name");
				call.addOutputParameter( "id");
				call.addOutputParameter( "first_name");
				call.addOutputParameter( "last_name");
				call.addOutputParameter( "email");
				call.addOutputParameter( "roles");
				try
					{
					call.execute();
					}
				catch ( QueryException e)
					{
					String message = e.getMessage();
					// An "@snc" error gets a not-authorized page with no failed-login entry; other
					// call failures are logged and rethrown.
					if ( message != null && message.contains( "@snc"))
						{
						errorPage( request, response, "You are not authorized to view this content (@snc)");
						return;
						}
					UserSession.logFailedLogin( request, e.getMessage());
					throw e;
					}
	
				// No result row means the provider did not accept the code.
				if ( ! call.next())
					{
					UserSession.logFailedLogin( request, BAD_AUTH_CODE);
					errorPage( request, response,
							   "User authorization failed. Please try again and notify an administrator if the problem persists");
					return;
					}
				String userId = call.getValue( "user_name");
				String email = call.getValue( "email");
				String sncSysId = call.getValue( "id");
				String firstName = call.getValue( "first_name");
				String lastName = call.getValue( "last_name");
				String roles = call.getValue( "roles");
				String tenant = dsd.getTenant();
				validateTenant( request, tenant);
	
				String exploreUserId = StringUtil.empty( email) ? tenant + "_" + userId : email; // Use email whenever possible
				if ( StringUtil.empty( email) && StringUtil.empty( userId))
					{
					throw new DataServerException( "User ID and email are empty in ServiceNow auth response");
					}
				IRow user = lookForUser( tenant, exploreUserId);
				fUserWasCreated = false;
				boolean createViews = false;
	
				if ( user == null)
					{
					user = synchronizedCreateUser( tenant, exploreUserId, userId, email, firstName, lastName);
					}
	
				if ( ! checkThatTheUserIsActive( user, request, response))
					{
					return;
					}
	
				logTheUserIn( request, user);
	
				// Runs on every login, not just the first, so the stored sys id follows the latest
				// value returned by the call.
				synchronizedSetUserAttribute( "service_now_user_sys_id", sncSysId);
	
				if ( fUserWasCreated)
					{
					createViews = createUserRoles( user, roles);
					new Enforcement().notifyAdminsIfApproachingLimitedUserQuota( exploreUserId);
					}
	
				if ( createViews)
					{
					createAddUserEvent( email, firstName, lastName, tenant, user);
					}
	
				redirectAfterLogin( request, response, requestKey, newAuth);
				}
			finally
				{
				call.close();
				}
			}
		catch ( Exception e)
			{
			logExceptionAndReturnErrorPage( request, response, e, SERVICENOW_SSO_FAILURE_MESSAGE, dsd == null ? "" : dsd.getId());
			}
		}

	//--------------------------------------------------------------------------------------------------------------------------
	private DataSourceDescriptor getDataSource( HttpServletRequest request, HttpServletResponse response, Auth newAuth, String requestKey)
			throws DataServerException, IOException
		{
		// An unknown key logs a warning with the key, writes the SSO failure page and returns null
		// to tell the caller to stop.
		String dataSourceId = newAuth.getDataSourceId( requestKey);
		if ( dataSourceId == null)
			{
			DataServer.logEvent( "warning", "Request-key information not found in cache", "key=" + requestKey);
			errorPage( request, response, SSO_FAILURE_MESSAGE);
			return null;
			}

		return new DataSourceDescriptor( dataSourceId);
		}

	//--------------------------------------------------------------------------------------------------------------------------
	private boolean checkErrorParameter( HttpServletRequest request, HttpServletResponse response) throws IOException
		{
		// Any non-empty error value counts as a provider error, and its text is logged and shown
		// to the user.
		String error = request.getParameter( "error");
		if ( ! StringUtil.empty( error))
			{
			String message = "An error was returned by the ServiceNow authorization request: " + error;
			DataServer.logEvent( "error", message, null);
			errorPage( request, response, message);
			return false;
			}
		return true;
		}
	
	//--------------------------------------------------------------------------------------------------------------------------
	private IRow synchronizedCreateUser( String tenant, String exploreUserId, String userId, String email, String firstName, String lastName)
		throws NoSuchAlgorithmException, DataServerException
		{
		IRow user = null;
		// The lookup is repeated inside the lock because another request may have created the user
		// since the caller's unlocked check; only the thread that creates the user sets
		// fUserWasCreated.
		synchronized ( DatasourceauthProcessor.class)
			{
			user = lookForUser( tenant, exploreUserId);
			if ( user == null)
				{
				user = createUser( tenant, exploreUserId, userId, email, firstName, lastName);
				fUserWasCreated = true;
				}
			}
		return user;
		}

	//--------------------------------------------------------------------------------------------------------------------------
	private void synchronizedSetUserAttribute( String attribute, String sncSysId) throws QueryException
		{
		synchronized ( DatasourceauthProcessor.class)
			{
			new UserAttribute().set( attribute, sncSysId);
			}
		}

	//--------------------------------------------------------------------------------------------------------------------------
	private void validateTenant( HttpServletRequest request, String tenant) throws DataServerException
		{
		if ( StringUtil.empty( tenant))
			{
			UserSession.logFailedLogin( request, BAD_TENANT);
			throw new DataServerException( "Tenant is empty in data source SSO");
			}

		// Fixed tenant id refused with the system-tenant reason; DashboardSecurity.canCopy
		// compares against the same value.
		if ( tenant.equals( "505085b4920e4e9baffcc1260db09f65"))
			{
			UserSession.logFailedLogin( request, BAD_TENANT_SYSTEM);
			throw new DataServerException( "Tenant is system in data source SSO");
			}
		}

	//--------------------------------------------------------------------------------------------------------------------------
	private boolean checkThatTheUserIsActive( IRow user, HttpServletRequest request, HttpServletResponse response)
		throws IOException, QueryException
		{
		// Any value that is not true, including a missing one, counts as inactive.
		if ( ! StringUtil.checkTrue( user.getValue( "active")))
			{
			errorPage( request, response,
					   "Your Acme Insights account has been deactivated. Please contact your Acme Insights administrator if you feel you've received this message in error.");
			return false;
			}
		return true;
		}

	//--------------------------------------------------------------------------------------------------------------------------
	private void logTheUserIn( HttpServletRequest request, IRow user) throws DataServerException
		{
		UserSession session = new UserSession( request.getSession());
		session.setUser( user);
		// Both flows log success with the same auth-code reason.
		UserSession.logSuccessfulLogin( user, request, USING_AUTH_CODE);
		}

	//--------------------------------------------------------------------------------------------------------------------------
	private void redirectAfterLogin( HttpServletRequest request, HttpServletResponse response, String requestKey, Auth newAuth)
		throws ServletException, IOException
		{
		String redirect = newAuth.getRedirectAfterLogin( requestKey);
		if ( redirect != null)
			{
			// A server-side forward inside the servlet context, not a client redirect, so the
			// stored value must be a context-relative path.
			RequestDispatcher dispatcher = getServletContext().getRequestDispatcher( redirect);
			dispatcher.forward( request, response);
			}
		else
			{
			errorPage( request, response,
					   "User authorization redirect failed. Please try again and notify an administrator if the problem persists");
			}
		}

	//--------------------------------------------------------------------------------------------------------------------------
	private String getTenantName( String tenantId) throws QueryException
		{
		IRow row = Query.querySingleRow( "ds_tenant", tenantId);
		if ( row == null)
			{
			return tenantId;
			}
		return row.getValue( "name");
		}

	//--------------------------------------------------------------------------------------------------------------------------
	private IRow createUser(
		String tenant, String exploreUserId, String sncUserId, String email, String firstName, String lastName)
			throws DataServerException, NoSuchAlgorithmException
		{
		User user = new User();
		// The error text says a hit belongs to another tenant because lookForUser found no row for
		// this id in this tenant.
		if ( user.exists( exploreUserId))
			{
			throw new DataServerException(
				"Could not create a new user for \"" + exploreUserId +
				"\". A user with this id already exists and belongs to another tenant.", null);
			}
		if ( ! StringUtil.empty( email))
			{
			if ( user.emailExists( email))
				{
				throw new DataServerException(
					"Could not create a new user for \"" + email +
					"\". A user with this email already exists and belongs to another tenant.", null);
				}
			}

		Enforcement enforce = new Enforcement();
		// The quota is checked for a readonly user; when it would be exceeded, tenant admins are
		// mailed and the user sees the limit message.
		if ( enforce.addingUserWillExceedUserQuota( tenant, "readonly"))
			{
			notifyTenantAdminsUserLimitReached( tenant, exploreUserId);
			throw new DataServerException( USER_LIMIT_REACHED_USER_MESSAGE, null);
			}

		UserAuthenticator auth = new UserAuthenticator();
		// The random password is never returned; this user signs in through SSO.
		String password = auth.getRandomToken();
		// Created with user type readonly, the same type the quota check above used.
		return user.create( tenant, exploreUserId, password, firstName, lastName, email, "false", "readonly");
		}

	//--------------------------------------------------------------------------------------------------------------------------
	private void notifyTenantAdminsUserLimitReached( String tenant, String exploreUserId) throws QueryException, DataServerException
		{
		String subject = USER_LIMIT_REACHED_EMAIL_SUBJECT;
		String message = MessageFormat.format( USER_LIMIT_REACHED_ADMIN_MESSAGE, exploreUserId);

		Email mailer = new Email();
		mailer.queueMail( Enforcement.getAdminEmailList( tenant), null, null, null, subject, message);
		}

	//--------------------------------------------------------------------------------------------------------------------------
	/**
	 * @return True if the user should have demo views created for it.
	 */
	private boolean createUserRoles( IRow ur, String roles) throws DataServerException
		{
		boolean explorer = false;
		if ( roles == null)
			{
			// A null role list defaults to the admin role, so the user is given app_builder,
			// scheduler and explorer.
			roles = SERVICENOW_ADMIN_ROLE; //default role
			}
		StringSet roleList = new StringSet( StringUtil.splitCSV( roles));
		if ( roleList.contains( SERVICENOW_ADMIN_ROLE))
			{
			roleList.add( SERVICENOW_EALYT_PREFIX + "app_builder");
			roleList.add( SERVICENOW_EALYT_PREFIX + "scheduler");
			roleList.add( SERVICENOW_EALYT_PREFIX + "explorer");
			}

		for ( String role : roleList)
			{
			// Roles without either prefix are ignored.
			if ( ! role.startsWith( SERVICENOW_EALYT_PREFIX) && ! role.startsWith( SERVICENOW_SCOPED_EALYT_PREFIX))
				{
				continue;
				}

			String eaRole;
			// A scoped role does not start with the unscoped prefix, so it takes the else branch;
			// both branches yield the same local name, such as "scheduler".
			if ( role.startsWith( SERVICENOW_EALYT_PREFIX))
				{
				eaRole = role.substring( SERVICENOW_EALYT_PREFIX.length());
				}
			else
				{
				eaRole = role.substring( SERVICENOW_SCOPED_EALYT_PREFIX.length());
				}
			// tenant_admin is never granted through SSO, even when the provider sends it.
			if ( eaRole.equals( "tenant_admin"))
				{
				continue;
				}

			if ( eaRole.equals( "explorer"))
				{
				Enforcement enforce = new Enforcement();
				// Explorer is skipped when adding a regular user would pass the quota; in that
				// case the method returns false unless explorer is granted later in the loop.
				if ( enforce.addingUserWillExceedUserQuota( "regular"))
					{
					continue;
					}
				explorer = true;
				}

			DataServer.grantUserRole( ur, eaRole);
			}
		return explorer;
		}

	//--------------------------------------------------------------------------------------------------------------------------
	private IRow lookForUser( String tenant, String exploreUserId) throws QueryException
		{
		// Matches on tenant and user_id and returns the first row, or null when there is none; the
		// query is always closed.
		Query query = new Query( "ds_user");
		try
			{
			query.addCondition( "ds_tenant", tenant);
			query.addCondition( "user_id", exploreUserId);
			query.query();
			if ( ! query.next())
				{
				return null;
				}
			return query.getRow();
			}
		finally
			{
			query.close();
			}
		}
	}
