package ds;

public class Preference implements IConstants{
	private static final boolean SYSTEM_PREFERENCE = true;
	private static final boolean USER_PREFERENCE = false;

	public Preference() {
	}

	/**
	 * Retrieves a user preference for the given name
	 */
	public String getUserPreference(String name, String defaultValue) throws DataServerException{
		// With no table and no object id, only rows whose object_table and object_id are both
		// empty will match.
		return getUserPreference(null, null, name, defaultValue);
	}

	/**
	 * Retrieves a user preference for the given name and relation. Uses the cached value stored
	 * in the session. If not found in the cache, tries to retrieve from the ds_preference
	 * table and put the result in the session cache.
	 * <p>
	 * If not found, looks for the same information in the system preferences.
	 * If found there, returns the system preference, otherwise returns the provided default value
	 * */
	public String getUserPreference(String tableName, String objectId, String name, String defaultValue) throws DataServerException{
		String value = null;
		// A cached null counts as a hit, so a name that was missing before returns the default
		// without querying the table again.
		if (isInUserCache(tableName, objectId, name)){
			value = getFromUserCache(tableName, objectId, name);
			if (value != null){
				return value;
			} else{
				return defaultValue;
			}
		} else{
			IRow pref = getPreferenceRow(tableName, objectId, name, USER_PREFERENCE);
			if (pref == null){
				// A user row wins over the system row with the same table, object id and name. The
				// system row is only a fallback.
				pref = getPreferenceRow(tableName, objectId, name, SYSTEM_PREFERENCE);
			}
			if (pref != null){
				value = pref.getValue("value");
			}
			// The result is cached even when it is null or came from the system row. Later reads
			// in this session then skip both queries.
			putInUserCache(tableName, objectId, name, value);
			if (value == null){
				return defaultValue;
			} else{
				return value;
			}
		}
	}

	public String getSystemPreference(String name, String defaultValue) throws DataServerException{
		return getSystemPreference(null, null, name, defaultValue);
	}

	public String getSystemPreference(String tableName, String objectId, String name, String defaultValue) throws DataServerException{
		IRow pref = getPreferenceRow(tableName, objectId, name, SYSTEM_PREFERENCE);
		String value = null;
		if (pref != null){
			value = pref.getValue("value");
		}
		return value != null ? value : defaultValue;
	}
	
	/**
	 * Sets the user preference in the table without specifying a relation pair
	 */
	public void setUserPreference(String name, String value) throws DataServerException{
		setUserPreference(null, null, name, value);
	}

	/**
	 * Sets the user preference in the table. If the row does not exist, inserts a 
	 * new one. 
	 */
	public void setUserPreference(String tableName, String objectId, String name, String value) throws DataServerException{
		IRow pref = getPreferenceRow(tableName, objectId, name, USER_PREFERENCE);
		if (pref != null){
			pref.setValue("value", value);
			pref.update();
		} else{
			Query q = new Query("ds_preference");
			// Only the user variant makes this call. Rows written by setSystemPreference leave
			// user empty, and removePreferenceById treats an empty user as a system row.
			q.setUserValue();
			if (tableName != null){
				q.setValue("object_table", DataServer.getSystemTableId(tableName));
			}
			if (objectId != null){
				q.setValue("object_id", objectId);
			}
			q.setValue("name", name);
			q.setValue("value", value); 
			try{
				q.insert();
			} finally{
				q.close();
			}
		}
		// This updates the cache after the write, so the same session reads the new value at once.
		putInUserCache(tableName, objectId, name, value);
	}

	public void setSystemPreference(String name, String value) throws DataServerException{
		setSystemPreference(null, null, name, value);
	}

	public void setSystemPreference(String tableName, String objectId, String name, String value) throws DataServerException{
		IRow pref = getPreferenceRow(tableName, objectId, name, SYSTEM_PREFERENCE);
		if (pref != null){
			pref.setValue("value", value);
			pref.update();
		} else{
			Query q = new Query("ds_preference");
			if (tableName != null){
				q.setValue("object_table", DataServer.getSystemTableId(tableName));
			}
			if (objectId != null){
				q.setValue("object_id", objectId);
			}
			q.setValue("name", name);
			q.setValue("value", value);
			try{
				q.insert();
			} finally{
				q.close();
			}
		}
		// This drops the cached entry instead of storing the value. A user row, if one exists,
		// keeps precedence on the next read.
		removeFromUserCache(tableName, objectId, name);
	}

	/**
	 * Removes the user preference for the given name
	 */
	public void removeUserPreference(String name) throws DataServerException{
		removeUserPreference(null, null, name);
	}

	public void removeUserPreference(String tableName, String objectId, String name) throws DataServerException{
		IRow pref = getPreferenceRow(tableName, objectId, name, USER_PREFERENCE);
		if (pref != null){
			pref.delete();
		}
		removeFromUserCache(tableName, objectId, name);
	}
	
	public void removeSystemPreference(String tableName, String objectId, String name) throws DataServerException{
		IRow pref = getPreferenceRow(tableName, objectId, name, SYSTEM_PREFERENCE);
		if (pref != null){
			pref.delete();
			// The cache is touched only when a system row was actually deleted.
			removeFromUserCache(tableName, objectId, name);
		}
	}

	/**
	 * Attempts to remove a preference by id. Returns true when the id of the preference
	 *   does not exist in the table.
	 *   <p> Returns false if the preference is not owned by the current user and the user
	 *   		performing the operation is not a tenant administrator.
	 *   <p> Otherwise removes it from the table and, for own or system preferences, from the cache.
	 */
	public boolean removePreferenceById(String dsId) throws DataServerException{
		IRow pref = Query.querySingleRow("ds_preference", dsId);
		if (pref == null){
			return true; // does not exist anymore
		}
		// An empty user column marks a system preference.
		boolean system = pref.getValue("user") == null;
		boolean admin = DataServer.userHasRole("tenant_admin");
		boolean own = !system && pref.getValue("user").equals(DataServer.getUserDsId());
		if (!own && !admin){
			return false;
		} else{
			pref.delete();
			// Cache keys hold no user. When an admin deletes another user's row, this session's
			// entry is kept, because it belongs to the admin's own view.
			if (own || system){
				// object_table.name gives back the table name, so this key matches the one built
				// from tableName in the other methods.
				removeFromUserCache(pref.getValue("object_table.name"), pref.getValue("object_id"), pref.getValue("name"));
			}
			return true;
		}
	}
	
	/**
	 * Attempts to retrieve a single row in the table ds_preference for the
	 *  current user (or the system), the input relation and the input name.  Returns null if nothing is found.
	 */
	private IRow getPreferenceRow(String tableName, String objectId, String name, boolean sysPreference) throws DataServerException{
		Query q = new Query("ds_preference");
		if (sysPreference){
			q.addCondition(new PredicateCondition("user", Operator.IS_NULL)); // create a is null operation
		} else{
			q.addUserCondition();
		}
		// a system admin is restricted to a fixed tenant
		if (DataServer.isSystemAdmin()){
			// Queries from a system administrator are limited to this one fixed tenant id.
			q.addCondition("ds_tenant", "505085b4920e4e9baffcc1260db09f65");
		}
		if (tableName != null){
			q.addCondition("object_table", DataServer.getSystemTableId(tableName));
		} else{
			// A null table or object id matches only rows where that column is null. Unrelated
			// preferences therefore never pick up related rows with the same name.
			q.addCondition(new PredicateCondition("object_table", Operator.IS_NULL));
		}
		if (objectId != null){
			q.addCondition("object_id", objectId);
		} else{
			q.addCondition(new PredicateCondition("object_id", Operator.IS_NULL));
		}
		q.addCondition("name", name);
		try{
			q.query();
			if (q.next()){
				return q;
			} else{
				return null;
			}
		} finally{
			q.close();
		}
	}
	
	private boolean isInUserCache(String tableName, String objectId, String name){
		UserSession session = DataServer.getUserSession();
		if (session == null){
			// user is not logged in
			return false;
		}
		// containsKey separates a stored null from a key that was never cached.
		return session.containsKey(combinedKey(tableName, objectId, name));
	}

	private String getFromUserCache(String tableName, String objectId, String name){
		// This is reached only after isInUserCache found the key, so a session exists here.
		return DataServer.getUserSession().get(combinedKey(tableName, objectId, name));
	}
	
	private void removeFromUserCache(String tableName, String objectId, String name){
		DataServer.getUserSession().remove(combinedKey(tableName, objectId, name));
	}
	
	private void putInUserCache(String tableName, String objectId, String name, String value){
		UserSession userSession = DataServer.getUserSession();
		if (userSession != null){
			userSession.put(combinedKey(tableName, objectId, name), value);
		}
	}

	private String combinedKey(String tableName, String objectId, String name){
		// Example: ("orders", null, "color") gives "orders||color". A null part and an empty part
		// give the same key.
		return StringUtil.nullToBlank(tableName) + "|" + StringUtil.nullToBlank(objectId) + "|" + StringUtil.nullToBlank(name); 
	}
}
