package ds;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Collections;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.Enforcement;

/**
 * Processes requests associated with roles
 */
public class RoleProcessor extends Processor
{
	private static final String ACTION_GET_USER_ROLES = "get_user_roles";
	private static final String ACTION_UPDATE_USER_ROLES = "update_user_roles";

	/**
	 * Constructor
	 * 
	 * @param servlet
	 * @param name
	 */
	public RoleProcessor( HttpServlet servlet, String name)
	{
		super( servlet, name);
	}

	/**
	 * @param parent
	 */
	public RoleProcessor( Processor parent, String name)
	{
		super( parent, name);
	}

	@Override
	public void process( HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		if( checkParameter( request, "s_action", "pick_list"))
		{
			// Return a list of valid roles for the user
			// The pick list depends upon if the user is an admin or not.
			// If an admin, they can add roles from their tenancy.
			// If a non-admin, they can add roles from any tenancy
			//
			// Valid roles are any roles that are already in the system.
			//
			try
			{
				boolean success;
				JSONObject json = new JSONObject();
				String userDsId = this.getParameter( request, "ds_id");
				IRow user = new User().getUser( userDsId);
				if( user == null)
				{
					// User not found
					//
					success = false;
					json.put( "message", "Error: user record was not found");
				}
				else
				{
					String tenantDsId = user.getValue( "ds_tenant");

					// Check the current user may modify this user
					//
					if( new User().canWrite( user))
					{
						success = true;
						StringArray choices = generatePickList( tenantDsId);
						boolean truncated = false;
						if( choices.size() == 5001)
						{
							truncated = true;
							choices.remove( 5000);
						}
						json.put( "truncated", truncated);
						json.put( "choices", new JSONArray(  choices));
					}
					else
					{
						success = false;
						json.put( "message", "You do not have the necessary role to perform this action");
					}
				}
				writeJSONOutput( response, json, success);
			}
			catch( Exception e)
			{
				logExceptionAndReturnErrorPage( request, response, e, "error processing role pick list request");
			}
		}
		else if( checkParameter( request, "s_action", ACTION_GET_USER_ROLES))
		{
			try
			{
				String userDsId = this.getParameter( request, "ds_id");
				IRow user = new User().getUser( userDsId);

				boolean success;
				JSONObject json = new JSONObject();
				if( new User().canWrite( user))
				{
					success = true;
					json.put( "roles", new JSONArray( this.getUserRoles( userDsId)));
				}
				else
				{
					success = false;
					json.put( "message", "Cannot obtain the user's roles. You do not have the necessary role to perform this action.");
				}
				writeJSONOutput( response, json, success);
			}
			catch( Exception e)
			{
				logExceptionAndReturnErrorPage( request, response, e, "error processing role pick list request");
			}
		}
		else if( checkParameter( request, "s_action", ACTION_UPDATE_USER_ROLES))
		{
			try
			{
				String userDsId = this.getParameter( request, "ds_id");
				IRow user = new User().getUser( userDsId);
				String rolesCSV = this.getParameter( request, "roles");
				JSONObject json = new JSONObject();
				boolean success;
				if( new User().canWrite( user))
				{
					String[] roles = StringUtil.splitCSV( rolesCSV, true /* allow quotes */);
					if( userDsId.equals( DataServer.getUserDsId()))
					{
						// A system admin cannot change their own roles.
						// A tenant admin cannot remove the tenant_admin role from themselves.
						//
						if( DataServer.isSystemAdmin())
						{
							throw new QueryException( "System admin cannot change their own roles", null);
						}
						
						// See if the tenant_admin role is in the roles.
						//
						StringArray rolesArray = new StringArray( roles);
						if( ! rolesArray.contains( "tenant_admin"))
						{
							throw new QueryException( "You cannot remove the tenant_admin role from your own user", null);
						}
					}
					updateUserRoles( user, roles);
					success = true;
				}
				else
				{
					success = false;
					json.put( "message", "You do not have the necessary role to perform this action");
				}
				writeJSONOutput( response, json, success);
			}
			catch( Exception e)
			{
				logExceptionAndReturnErrorPage( request, response, e, "error processing update roles request");
			}
		}
	}

	/**
	 * @param user
	 * @param roles
	 * @throws DataServerException 
	 * @throws JSONException 
	 */
	private void updateUserRoles( IRow user, String[] roles) throws DataServerException, JSONException
	{
		// Collect the roles not in the list; they are revoked only once the rest are granted
		//
		StringArray grantRoles = new StringArray( roles);
		StringArray revokeRoles = new StringArray();
		Query query = new Query( "ds_user_has_role");
		try
		{
			query.addCondition( "user", user.getUniqueId());
			query.query();
			while( query.next())
			{
				String role = query.getValue( "role");
				if( grantRoles.contains( role))
				{
					// Remove from grant list
					//
					grantRoles.remove( role);
				}
				else
				{
					revokeRoles.add( role);
				}
			}
			
			// Grant the rest, then revoke
			//
			grantUserRoles( user, grantRoles);
			for( String role: revokeRoles)
			{
				DataServer.revokeUserRole( user, role);
			}
		}
		finally
		{
			query.close();
		}
	}
	
	/**
	 * Grant roles to the user. Look out for the situation of changing a limited user to a full user and make sure that the 
	 * total number of full users will not be exceeded.
	 * 
	 * @param user
	 * @param roles
	 * @throws DataServerException
	 * @throws JSONException
	 */
	private void grantUserRoles( IRow user, StringArray roles) throws DataServerException, JSONException
	{
		for( String role: roles)
		{
			if( StringUtil.empty( role))
			{
				continue;
			}

			// If the user is being granted the explorer role or a like role, and the user is a limited user, there can be an
			// extra check in on quota and an exception thrown if the quota would be exceeded.
			//
			if( StringUtil.checkTrue( user.getValue( "limited")) && rolesContainExplorer( roles))
			{
				Enforcement enforce = new Enforcement();
				if( enforce.grantingExplorerRoleWillExceedUserQuota())
				{
					throw new DataServerException( MessageFormat.format( "Turning this user into a full user would exceed the number of full users in your subscription. Your subscription allows for {0} full users and you already have {1} full users. To add additional users you will need to deactivate some users or upgrade your subscription.",
																									enforce.getUserQuota(),
																									enforce.getUserQuotaUsed()), null);
				}
			}
			DataServer.grantUserRole( user, role);
		}
	}
	
	/**
	 * Determine if the roles contain the explorer role
	 * 
	 * @param roles
	 * @return true if the roles, including child roles, contain the explorer role
	 * @throws QueryException 
	 */
	private boolean rolesContainExplorer( StringArray roles) throws QueryException
	{
		StringSet roleSet = new StringSet( roles.toArray());
		new Role().addChildRoles( roleSet);
		return roleSet.contains( "explorer");
	}

	/**
	 * @param userDsId
	 * @return returns an array of roles granted to the user
	 * @throws QueryException 
	 */
	private String[] getUserRoles( String userDsId) throws QueryException
	{
		StringArray roles = new StringArray();
		Query query = new Query( "ds_user_has_role");
		try
		{
			query.addCondition( "user", userDsId);
			query.query();
			while( query.next())
			{
				roles.add( query.getValue( "role"));
			}
		}
		finally
		{
			query.close();
		}
		return roles.toArray();
	}

	/**
	 * Generates a pick list of tenant roles
	 * 
	 * For system admin, we only generate a pick list of roles in the tenancy
	 * For tenant admin, we generate a pick list of roles from all tenancies
	 * 
	 * @param tenantDsId
	 * @return sorted pick list of roles
	 * @throws DataServerException
	 */
	public StringArray generatePickList( String tenantDsId) throws DataServerException
	{
		boolean systemAdmin = DataServer.isSystemAdmin();
		
		StringSet pickList = new StringSet();

		// Generate list of roles
		//
		Query query = new Query( "ds_user_has_role");
		try
		{
			if( systemAdmin)
			{
				query.addCondition( "ds_tenant", tenantDsId);
			}
			else
			{
				// Roles assigned in any tenancy
				// 
				query.addCondition( new PredicateCondition( "ds_tenant", Operator.IS_NOT_NULL));
			}
			query.addGroupBy( "role", "Role");
			query.setLimit( 5001);
			query.query();
			while( query.next())
			{
				String role = query.getValue( "role");
				
				pickList.add( role);
			}
		}
		finally
		{
			query.close();
		}
		query = new Query( "ds_group_has_role");
		try
		{
			if( systemAdmin)
			{
				query.addCondition( "ds_tenant", tenantDsId);
			}
			else
			{
				// Group roles assigned in any tenancy
				// 
				query.addCondition( new PredicateCondition( "ds_tenant", Operator.IS_NOT_NULL));
			}
			query.addGroupBy( "role", "Role");
			query.setLimit( 5001);
			query.query();
			while( query.next())
			{
				String role = query.getValue( "role");
				
				pickList.add( role);
			}
		}
		finally
		{
			query.close();
		}

		// Add the tenant_admin role to the pick list, but only for system admins.
		//
		if( systemAdmin)
		{
			pickList.add( "tenant_admin");
		}
		
		// Add all children of roles in the pick list
		//
		new Role().addChildRoles( pickList);
		
		StringArray arr = new StringArray( pickList);
		Collections.sort( arr);
		return arr;
	}
}
