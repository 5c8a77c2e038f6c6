package ds;

import java.text.MessageFormat;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CompanySeparation implements IConstants
{
  private static final String JS_COMPANY_SEPARATION = "company_separation";
  private static final String JS_COMPANY_TABLE_DATA_SOURCE = "company_table_data_source";
  private static final String JS_COMPANY_TABLE_NAME = "company_table_name";
  private static final String PARAM_APPLY_TO_DATA_SOURCE= "apply_to_data_source";
  
  public static final String COMPANY_ROLE_PREFIX = "company ";
  private static final String COMPANY_DATA_SOURCE = "company_table.data_source";
  private static final String COMPANY_TABLE_NAME = "company_table.name";

  /**
   * Add company separation info to an informational object we are getting ready to send to the client.
   * @param info is the object to add the company separation info to
   * @throws QueryException 
   * @throws JSONException 
   */
  public static void addInfo(JSONObject info) throws QueryException, JSONException
  {
    IRow row = getCompanySeparation();
    if (row == null)
      return;
    // The joined data source and table name are added explicitly alongside the row's own fields.
    JSONObject separation = JSONUtil.rowToJSON(row, true);
    separation.put(JS_COMPANY_TABLE_DATA_SOURCE, row.getValue(COMPANY_DATA_SOURCE));
    separation.put(JS_COMPANY_TABLE_NAME, row.getValue(COMPANY_TABLE_NAME));
    info.put(JS_COMPANY_SEPARATION, separation);
  }

  /**
   * Company separation is in effect if the ds_company_separation table contains a single row
   * @return the single row, otherwise null
   * @throws QueryException 
   */
  public static IRow getCompanySeparation() throws QueryException
  {
    // Only the first row is used, and no rows means separation is off.
    Query query = new Query("ds_company_separation");
    try {
      query.addField(COMPANY_DATA_SOURCE);
      query.addField(COMPANY_TABLE_NAME);
      query.query();
      if (!query.next()) 
        return null;
      return query.getRow();
    } finally {
      query.close();
    }
  }

  /**
   * Set or eliminate company separation
   * @param request contains parameters describing how company separation is to be set.
   * @param response not used.
   * @throws DataServerException indicates some serious problem
   */
  public static void setCompanySeparation(HttpServletRequest request, HttpServletResponse response) throws DataServerException
  {
    String companySeparation = request.getParameter(JS_COMPANY_SEPARATION);
    // Without this parameter nothing changes. Any value not read as true removes separation
    // entirely.
    if (companySeparation == null)
      return;

    // See if the user wants to turn company separation on
    if (!StringUtil.checkTrue(companySeparation)) {
      // User wants to turn company separation off
      removeCompanySeparation();
      return;
    }

    String dataSourceId = request.getParameter(JS_COMPANY_TABLE_DATA_SOURCE);
    String tableName = request.getParameter("company_table");
    TableDescriptor td = null;
    // The table must exist, must not be in the demo data source and must belong to the current
    // tenant. A missing table and a table of another tenant yield the same not-found error.
    if (!StringUtil.empty(dataSourceId) && !StringUtil.empty(tableName)) {
      try {
        td = DataServer.getTableDescriptor(dataSourceId, tableName);
        if (td.getDataSourceDescriptor().isDemo())
          throw  new QueryException("You cannot use the demo data source for company separation.", null);
        if (!td.getTenant().equals(DataServer.getTenant())) 
          td = null;
      } catch (TableNotFoundException e) {
        td = null;
      }
    }

    if (td == null)
      throw new QueryException(MessageFormat.format("The table \"{0}\" does not exists", tableName), null);

    String companyField = request.getParameter("company_field");
    String displayField = request.getParameter("display_field");
    boolean viewSeparation = StringUtil.checkTrue(request.getParameter("view_separation"));
    boolean applyToDataSource = StringUtil.checkTrue(request.getParameter(PARAM_APPLY_TO_DATA_SOURCE));

    if (StringUtil.empty(companyField))
      throw  new QueryException("Company field name is missing from request", null);

    // The display field defaults to the company field.
    if (StringUtil.empty(displayField))
      displayField = companyField;

    String companyTable = td.getId();

    // If already company separation in effect see if we can avoid any updates
    boolean update = true;
    boolean dataSourceNeedsUpdate = false;
    boolean viewSeparationWasFlippedOn = false;
    IRow row = getCompanySeparation();
    // With no existing row a new one is inserted, and roles are granted below when view
    // separation is requested.
    if (row == null) {
      update = false;
      viewSeparationWasFlippedOn = viewSeparation;
      row = new Query("ds_company_separation");
    } else {
      // Check to see if company field was changed
      String oldCompanyField = row.getValue("company_field");
      // A changed company field is first cleared from every data source, except the one about to
      // receive it when applying to it.
      if (!oldCompanyField.equals(companyField)) {
        // Remove the previous company field from the data sources
        removeCompanySeparationFromAllDataSources(applyToDataSource ? dataSourceId : null);
        dataSourceNeedsUpdate = true;
      } 

      // Check to see if the table containing the company list was changed
      String oldCompanyTable = row.getValue("company_table");
      dataSourceNeedsUpdate |= !oldCompanyTable.equals(companyTable);

      // Check to see if company separation was just turned on
      if (viewSeparation && !row.getBooleanValue("view_separation"))
        viewSeparationWasFlippedOn = true;
    }

    row.setValue("company_table", companyTable);
    row.setValue("company_field", companyField);
    row.setValue("display_field", displayField);
    row.setBooleanValue("view_separation", viewSeparation);

    if (update)
      row.update();
    else
      row.insert();

    // If user wants company field put in the data source then see if this is necessary
    if (applyToDataSource && (!update || dataSourceNeedsUpdate)) {
      // Update the company field in the data source definition
      IRow dataSourceRow = Query.querySingleRow("ds_data_source", dataSourceId);
      dataSourceRow.setValue("company_field", companyField);
      dataSourceRow.update();
      // Flush data source info from cache
      DataServer.invalidateDataSource(dataSourceId);
    }

    // Roles are granted to all users only when view separation goes from off to on.
    if (viewSeparationWasFlippedOn)
      grantUserCompanyRole(row);
  }

  private static void removeCompanySeparation() throws DataServerException
  {
    Query query = new Query("ds_company_separation");
    // Only the current tenant's rows are deleted, but the company field is cleared from every data
    // source that has one.
    query.addCondition("ds_tenant", DataServer.getTenant());
    query.deleteAll();
    removeCompanySeparationFromAllDataSources(null);
  }

  /**
   * Remove company separation from a data source definition
   * @param excludeDataSourceId avoids updating this data source.  
   *                            This is used when preparing to setup a new company separation
   *                            in order to avoid unnecessarily updating the data source
   *                            that is going to be company field after the update.
   * @throws DataServerException
   */
  private static void removeCompanySeparationFromAllDataSources(String excludeDataSourceId) throws DataServerException
  {
    Query dataSourceQuery = new Query("ds_data_source");
    try {
      dataSourceQuery.addCondition(new PredicateCondition("company_field", Operator.IS_NOT_NULL)); 
      // The excluded data source keeps its company field.
      if (excludeDataSourceId != null)
        dataSourceQuery.addCondition(new PredicateCondition("ds_id", Operator.NOT_EQ, excludeDataSourceId));
      dataSourceQuery.query();
      while (dataSourceQuery.next()) {
        dataSourceQuery.setValue("company_field", null);
        dataSourceQuery.update();
        // Flush any cached data source info
        DataServer.invalidateDataSource(dataSourceQuery.getUniqueId());
      }
    } finally {
      dataSourceQuery.close();
    }
  }

  /**
   * Get the display value for this company id
   * @param companyId the company id to display
   * @return the display value
   * @throws DataServerException 
   */
  public static String getCompanyDisplayValue(String companyId) throws DataServerException
  {
    IRow companySeparation = getCompanySeparation();
    if (companySeparation == null)
      return "";
    return getCompanyDisplayValue(companySeparation, companyId);
  }

  public static String getCompanyDisplayValue(IRow companySeparation, String companyId) throws DataServerException
  {   
    // Returns an empty string when the company table no longer exists or no row has this company
    // id.
    TableDescriptor td = getTableDescriptor(companySeparation);
    if (td == null)
      return "";
    String companyField = companySeparation.getValue("company_field");
    String displayField = companySeparation.getValue("display_field");
    Query query = new Query(td);
    try {
      query.addCondition(companyField, companyId);
      query.query();
      if (!query.next())
        return "";
      return query.getValue(displayField);
    } finally {
      query.close();
    }
   }

  private static TableDescriptor getTableDescriptor(IRow companySeparation) throws QueryException, DataServerException
  {
    String dataSourceId = companySeparation.getValue(COMPANY_DATA_SOURCE);
    String tableName = companySeparation.getValue(COMPANY_TABLE_NAME);
    // A missing table yields null rather than an exception.
    try {
      return DataServer.getTableDescriptor(dataSourceId, tableName);
    } catch (TableNotFoundException e) {
      return null;
    }
  }
  
  /**
   * Create a list of auto-complete choices containing possible company values
   * @param text the text the user has entered so far
   * @return a JSONArray of "value" and "label" pairs
   * @throws JSONException
   * @throws DataServerException
   */
  public static JSONArray companyAutocomplete(String text) throws JSONException, DataServerException
  {
    JSONArray choices = new JSONArray();

    IRow companySeparation = getCompanySeparation();
    if (companySeparation == null) 
      return choices;

    TableDescriptor td = getTableDescriptor(companySeparation);
    if (td == null) 
      return choices;

    String companyField = companySeparation.getValue("company_field");
    String displayField = companySeparation.getValue("display_field");

    Query query = new Query(td);
    try {
      // "*" lists every company. Any other text must not be null and is matched by containment
      // against the display field or the company field.
      if (!text.equals("*"))
        query.addCondition(new LogicalCondition(new PredicateCondition(displayField, Operator.CONTAINS, text), Operator.OR,
                                                new PredicateCondition(companyField, Operator.CONTAINS, text) ));
      // At most 5001 choices are returned, ordered by display value.
      query.setLimit(5001);
      query.addOrderBy(displayField);
      query.query();
      while (query.next()) {
        String companyId = query.getValue(companyField);
        String companyDisplay = query.getValue(displayField);
        JSONObject choice = StringUtil.valueAndLabel(companyId, companyDisplay);
        choices.put(choice);
      }
    } finally {
      query.close();
    }

    return choices;
   }

  public static void AssignUserCompany(IRow user, String company) throws DataServerException
  {
    // Save user's company in user attributes
    UserAttribute ua = new UserAttribute(user.getUniqueId());
    // The company is stored before checking view separation, so grantUserCompanyRole can later
    // assign roles from these attributes.
    String previousCompany = ua.get("company", "");
    ua.set("company", company);

    // If view separation is not in effect then we do not have to set any roles
    IRow companySeparation = getCompanySeparation();
    boolean viewSeparation = companySeparation != null && companySeparation.getBooleanValue("view_separation");
    if (!viewSeparation)
      return;

    // If user not assigned a company before then we don't need to remove old role
    if (!StringUtil.empty(previousCompany)) {
      String previousCompanyDisplay = getCompanyDisplayValue(companySeparation, previousCompany);
      // The old role name is rebuilt from the current display value, so it matches the granted
      // role only if that value is unchanged.
      String role = COMPANY_ROLE_PREFIX + previousCompanyDisplay;
      DataServer.revokeUserRole(user, role);
    }

    // Add role that represents the new company in user info
    String newRole = COMPANY_ROLE_PREFIX + getCompanyDisplayValue(companySeparation, company);
    // A role name is the prefix plus the display value, e.g. "company " + "A" gives "company A".
    // An unknown company id gives just "company ".
    DataServer.grantUserRole(user, newRole);
  }

  /**
   * Grant company role to all users
   * @param companySeparation
   * @throws DataServerException
   */
  private static void grantUserCompanyRole(IRow companySeparation) throws DataServerException
  {
    Query query = new Query("ds_user_attribute");
    try {
      query.addCondition("name", "company");
      query.addCondition(new PredicateCondition("user", Operator.IS_NOT_NULL));
      query.query();
      while (query.next()) {
        // Each user with a company attribute gets the role for that company's current display
        // value.
        String company = query.getValue("value");
        String display = getCompanyDisplayValue(companySeparation, company);
        String userId = query.getValue("user");
        IRow user = Query.querySingleRow("ds_user", userId);
        DataServer.grantUserRole(user, COMPANY_ROLE_PREFIX + display);
      }
    } finally {
      query.close();
    }
  }


}
