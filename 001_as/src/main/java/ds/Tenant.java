/*
 * Looks up and creates tenant records in ds_tenant and finds a tenant's administrators among its
 * ds_user rows. Admin lookups bypass tenant separation and filter on the tenant id and active
 * flag. They then fetch each user's roles one by one and test for "tenant_admin".
 * getTenantAdminsJSON turns the RowSet from getTenantAdmins into value/label pairs. Every query is
 * closed in a finally block.
 */
package ds;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Tenant implements IConstants
{
  /**
   * System admins may read anything. Other users may read only when the given id equals the
   * current tenant, and a null id is refused.
   */
  public boolean canRead(String tenantDsId) throws DataServerException
  {
    if (DataServer.isSystemAdmin())
      return true;
    if (tenantDsId == null)
      return false;
    return DataServer.getTenant().equals(tenantDsId);
  }

  /**
   * Returns the ds_id of the first tenant with exactly this name, or null when none matches.
   * Tenant separation is not overridden here.
   */
  public String getTenantId(String tenant) throws DataServerException
  {
    Query query = new Query("ds_tenant");
    try
    {
      query.addCondition("name", tenant);
      query.query();
      if (!query.next())
        return null;
      return query.getUniqueId();
    }
    finally
    {
      query.close();
    }
  }

  /**
   * Returns the first active user holding tenant_admin, with no filter on service or limited
   * accounts. A role-lookup failure is rethrown as a QueryException.
   */
  public IRow getTenantAdmin(String tenantId) throws QueryException
  {
    Query query = new Query("ds_user");
    try
    {
      query.setOverrideTenantSeparation(true);
      query.addCondition("ds_tenant", tenantId);
      query.addCondition("active", "true");
      query.query();
      while (query.next())
      {
        StringSet userRoles = DataServer.getUserRoles(query.getUniqueId());
        if (userRoles.contains("tenant_admin"))
          return query.getRow();
      }
      return null;
    }
    catch (DataServerException e)
    {
      throw new QueryException(e);
    }
    finally
    {
      query.close();
    }
  }

  public JSONArray getTenantAdminsJSON(String tenantId) throws DataServerException, JSONException
  {
    RowSet adminUsers = getTenantAdmins(tenantId);
    JSONArray list = new JSONArray();
    for (IRow user : adminUsers)
    {
      JSONObject u = new JSONObject();
      u.put("value", user.getUniqueId());
      u.put("label", Query.getActorName(user));
      list.put(u);
    }
    return list;
  }

  /**
   * Unlike getTenantAdmin, this skips service and limited users and collects every match into a
   * RowSet shaped by the ds_user system descriptor. The set is empty when there are none.
   */
  public RowSet getTenantAdmins(String tenantId) throws DataServerException
  {
    RowSet rows = new RowSet(DataServer.getSystemTableDescriptor("ds_user"));
    Query query = new Query("ds_user");
    try
    {
      query.setOverrideTenantSeparation(true);
      query.addCondition("ds_tenant", tenantId);
      query.addCondition("active", "true");
      query.addCondition("service", "false");
      query.addCondition("limited", "false");
      query.query();
      while (query.next())
      {
        StringSet userRoles = DataServer.getUserRoles(query.getUniqueId());
        if (userRoles.contains("tenant_admin"))
          rows.add(query.getRow());
      }
      return rows;
    }
    finally
    {
      query.close();
    }
  }

  public String createTenant(String tenant) throws QueryException
  {
    Query insert = new Query("ds_tenant");
    insert.setValue("name", tenant);
    insert.insert();
    return insert.getUniqueId();
  }

  /**
   * An empty id maps to "system" and an unknown id to an empty string; otherwise the tenant's
   * stored name is returned.
   */
  public String getTenantName(String tenant) throws QueryException
  {
    if (StringUtil.empty(tenant))
      return "system";
    Query query = new Query("ds_tenant");
    try
    {
      query.setOverrideTenantSeparation(true);
      query.addCondition("ds_id", tenant);
      query.query();
      if (!query.next())
        return "";
      return query.getValue("name");
    }
    finally
    {
      query.close();
    }
  }
}
