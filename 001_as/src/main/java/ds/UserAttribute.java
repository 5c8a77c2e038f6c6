package ds;

/**
 * Name/value settings stored per user. With no user id given, the session's current user is
 * used.
 */
public class UserAttribute implements IConstants
{
  private String fUserDsId;

  public UserAttribute()
  {
  }

  public UserAttribute(String userDsId)
  {
    fUserDsId = userDsId;
  }

  private String getUserDsId() throws QueryException
  {
    return fUserDsId != null ? fUserDsId : DataServer.getUserDsId();
  }

  public String get(String name, String defaultValue) throws QueryException
  {
    // Without either user id there is no row to look up, so the default is returned.
    if (getUserDsId() == null)
      return defaultValue;
    IRow row = getRow(name);
    return row == null ? defaultValue : row.getValue("value");
  }

  /**
   * Filters on the user, whose id is unique across tenants, so tenant separation is not applied.
   */
  private IRow getRow(String name) throws QueryException
  {
    Query query = new Query("ds_user_attribute");
    try
    {
      query.setOverrideTenantSeparation(true);
      query.addCondition("user", getUserDsId());
      query.addCondition("name", name);
      query.query();
      if (query.next())
        return query.getRow();
      return null;
    }
    finally
    {
      query.close();
    }
  }

  public void set(String name, String value) throws QueryException
  {
    // Returns silently when no user is known, so nothing is stored.
    String userDsId = getUserDsId();
    if (userDsId == null)
      return;
    IRow row = getRow(name);
    // Updates an existing attribute in place; otherwise a new row is inserted.
    if (row != null)
    {
      row.setValue("value", value);
      row.update();
    }
    else
    {
      Query insert = new Query("ds_user_attribute");
      try
      {
        // For an explicit user the row gets that user's tenant; otherwise the current user's.
        if (fUserDsId != null)
        {
          IRow user = Query.querySingleRow("ds_user", fUserDsId);
          insert.setOverrideTenantSeparation(true);
          insert.setValue("ds_tenant", user == null ? null : user.getValue("ds_tenant"));
        }
        insert.setValue("user", userDsId);
        insert.setValue("name", name);
        insert.setValue("value", value);
        insert.insert();
      }
      finally
      {
        insert.close();
      }
    }
  }
}
