/*
 * Reads and writes named string values in ds_tenant_attribute for one tenant. That tenant is the
 * id given to the constructor or, when none was given, the current tenant. get returns its default
 * and set returns early when neither is known. set updates an existing row or inserts a new one.
 */
package ds;

public class TenantAttribute implements IConstants
{
  /**
   * When null, every lookup falls back to DataServer.getTenant().
   */
  private String fTenantId;

  public TenantAttribute()
  {
  }

  public TenantAttribute(String tenantId)
  {
    fTenantId = tenantId;
  }

  /**
   * Returns defaultValue both when no tenant is known and when no row has this name.
   */
  public String get(String name, String defaultValue) throws QueryException
  {
    if (fTenantId == null && DataServer.getTenant() == null)
      return defaultValue;
    IRow row = getRow(name);
    return row == null ? defaultValue : row.getValue("value");
  }

  /**
   * Bypasses tenant separation and filters explicitly on the chosen tenant, selecting only the
   * ds_id and value columns. A descriptor failure is rethrown as a QueryException.
   */
  private IRow getRow(String name) throws QueryException
  {
    Query query = new Query(getTenantAttributeTable());
    try
    {
      query.setOverrideTenantSeparation(true);
      if (fTenantId != null)
        query.addCondition("ds_tenant", fTenantId);
      else
        query.addCondition("ds_tenant", DataServer.getTenant());
      query.addCondition("name", name);
      query.clearSelectList();
      query.addField("ds_id");
      query.addField("value");
      query.query();
      if (query.next())
        return query;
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

  private TableDescriptor getTenantAttributeTable() throws QueryException
  {
    try
    {
      return DataServer.getSystemTableDescriptor("ds_tenant_attribute");
    }
    catch (DataServerException e)
    {
      throw new QueryException(e);
    }
  }

  public void set(String name, String value) throws QueryException
  {
    if (fTenantId == null && DataServer.getTenant() == null)
      return;
    IRow row = getRow(name);
    if (row != null)
    {
      row.setValue("value", value);
      row.update();
    }
    else
    {
      Query insert = new Query("ds_tenant_attribute");
      try
      {
        // For an explicit tenant the id is written and separation is overridden; otherwise
        // ds_tenant is not set here.
        if (fTenantId != null)
        {
          insert.setOverrideTenantSeparation(true);
          insert.setValue("ds_tenant", fTenantId);
        }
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

  /**
   * Unlike get and set, there is no early return when no tenant is known. Nothing happens if no
   * row has this name.
   */
  public void remove(String name) throws QueryException
  {
    IRow row = getRow(name);
    if (row != null)
      row.delete();
  }
}
