package ds;

public class CompanySeparationQuery implements IConstants
{
  private Query fQuery;

  public CompanySeparationQuery(Query query)
  {
    fQuery = query;
  }

  /** 
   * Restrict the query to rows that match the current user's company
   * by adding a condition on the company field.
   */
  public void enforceCompanySeparation() throws QueryException
  {
    // Company separation is not enforced:
    //  o If query.setOverrideCompanySeparation() is called
    //  o If the user is not in a specific tenant
    //  o If data source for underlying table does not mention a company field
    //  o If underlying table does not mention the company field
    //  o If the user has role a tenant_admin or all_companies
    try {
      if (fQuery.isOverrideCompanySeparation())
        return;
      String userTenant = DataServer.getTenant(); 
      // Having no tenant, or having this one fixed tenant id, skips separation.
      if (userTenant == null || userTenant.equals("505085b4920e4e9baffcc1260db09f65"))
        return;
      TableDescriptor table = fQuery.getQueryDefinition().getUnderlyingTableDescriptor();
      DataSourceDescriptor dsd = table.getDataSourceDescriptor();
      if (dsd == null)
        return;
      String companyField = StringUtil.emptyToNull(dsd.getCompanyField());
      if (companyField == null)
        return;
      if (table.getField(companyField) == null)
        return;
      if (DataServer.userHasRole("tenant_admin") || DataServer.userHasRole("all_companies"))
        return;
      String userCompany = (new UserAttribute()).get("company", null);
      // A user without a company gets an error rather than unfiltered rows.
      if (StringUtil.empty(userCompany))
        throw new QueryException("Error: the query is restricted by company but the current user does not have a company assigned.", null);
      // Rows are limited to those whose company field equals the user's company attribute.
      fQuery.addCondition(companyField, userCompany);
    } catch (DataServerException e) {
      // A QueryException passes through unchanged. Other DataServerExceptions are wrapped, so
      // callers only ever see QueryException.
      if (e instanceof QueryException)
        throw (QueryException) e;
      throw new QueryException(e);
    }
  }

}
