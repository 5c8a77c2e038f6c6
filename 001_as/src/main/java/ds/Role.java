package ds;

import java.util.HashMap;

public class Role implements IConstants
{
	/*
	 * Map of parent role to its child roles
	 */
	public static final HashMap<String, StringSet> fCache = new HashMap<String, StringSet>();
	public static boolean fCacheLoaded;
	
	private static final int MAX_ROLE_HAS_ROLE_DEPTH = 100;

	public Role()
	{
	}
	
	public void loadCache() throws QueryException
	{
		Query query = new Query( "ds_role_has_role");
		try
		{
			query.query();
			while( query.next())
			{
				String parentRole = query.getValue( "parent_role");
				String childRole = query.getValue( "child_role");
				StringSet children = fCache.get( parentRole);
				if( children == null)
				{
					children = new StringSet();
					fCache.put( parentRole, children);
				}
				children.add( childRole);
			}
		}
		finally
		{
			query.close();
		}
		
		// Merge in all role hierarchies
		//
		for( String parentRole: fCache.keySet())
		{
			StringSet children = fCache.get( parentRole);
			merge( children, children, 1);
		}
	}
	
	/**
	 * Clears the role cache so it is reloaded on next use
	 * 
	 * @throws QueryException 
	 */
	protected void clearCache() throws QueryException
	{
		// Don't recreate it, so we keep the pointer the same
		//
		fCache.clear();
		fCacheLoaded = false;
	}
	
	/**
	 * merge in roles and their children
	 */
	private void merge( StringSet roles, StringSet children, int depth)
	{
		if( children == null)
		{
			return;
		}
		
		if( depth == MAX_ROLE_HAS_ROLE_DEPTH)
		{
			// stop
			return;
		}

		for( String role: children.toArray())
		{
			roles.add( role);
			merge( roles, fCache.get( role), depth+1);
		}
	}
	
	/**
	 * Add the child roles of all roles in the set to the set
	 */
	public void addChildRoles( StringSet roles) throws QueryException
	{
		// Preload the role hierarchy cache
		//
		synchronized( fCache)
		{
			if( ! fCacheLoaded)
			{
				loadCache();
				fCacheLoaded = true;
			}
		}

		for( String role: roles.toArray())
		{
			StringSet children = fCache.get( role);
			if( children != null)
			{
				for( String child: children.toArray())
				{
					roles.add( child);
				}
			}
		}
	}
	
	/**
	 * @param userDsId
	 * @return all the roles of a user, including inherited roles
	 * @throws QueryException 
	 */
	public StringSet getUserRoles( String userDsId) throws QueryException
	{
		StringSet roles = new StringSet();
		
		Query query = new Query( "ds_user_has_role");
		try
		{
			query.addCondition( "user", userDsId);
			query.query();
			while( query.next())
			{
				String role = query.getValue( "role");
				roles.add( role);
			}
		}
		finally
		{
			query.close();
		}

		query = new Query( "ds_group_member");
		try
		{
			query.addCondition( "user", userDsId);
			query.query();
			while( query.next())
			{
				String groupDsId = query.getValue( "group");
				Query query2 = new Query( "ds_group_has_role");
				try
				{
					query2.addCondition( "group", groupDsId);
					query2.query();
					while( query2.next())
					{
						String role = query2.getValue( "role");
						roles.add( role);
					}
				}
				finally
				{
					query2.close();
				}
			}
		}
		finally
		{
			query.close();
		}

		this.addChildRoles( roles);
		
		return roles;
	}
}
