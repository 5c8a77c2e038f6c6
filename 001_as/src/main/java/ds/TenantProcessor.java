/*
 * Handles HTTP requests about tenants, choosing a handler from the s_action parameter and
 * answering with JSON through the inherited write helpers. Handlers cover tenant autocomplete and
 * rename, listing a tenant's admins, saving and deleting rs_tenant_contact rows, and reading or
 * assigning a user's company. Every handler except autocomplete first calls checkAdmin and stops
 * if it returns false; autocomplete checks for a system admin itself. Any exception thrown by a
 * handler, including a missing user or company, ends in logExceptionAndReturnErrorPage.
 */
package ds;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.IRegConstants;

@SuppressWarnings("nls")
public class TenantProcessor extends Processor implements IRegConstants
{
  // s_action values
  private static final String ACTION_GET_TENANT_ADMINS = "get_tenant_admins";
  private static final String ACTION_EDIT_CONTACT      = "edit_contact";
  private static final String ACTION_DELETE_CONTACT    = "delete_contact";
  private static final String ACTION_GET_USER_COMPANY  = "get_user_company";
  private static final String ACTION_COMPANY_AUTOCOMPLETE = "company_autocomplete";
  private static final String ACTION_ASSIGN_USER_COMPANY  = "assign_user_company";

  public TenantProcessor(HttpServlet servlet, String servletPath)
  {
    super(servlet, servletPath);
  }

  public TenantProcessor(Processor processor, String servletPath)
  {
    super(processor, servletPath);
  }

  @Override
  public void process(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
  {
    try
    {
      // A missing or unrecognised s_action matches no branch, and nothing is written to the
      // response.
      if (checkParameter(request, "s_action", "autocomplete"))
        processAutocomplete(request, response);
      else if (checkParameter(request, "s_action", "rename"))
        processRename(request, response);
      else if (checkParameter(request, "s_action", ACTION_GET_TENANT_ADMINS))
        processGetTenantAdmins(request, response);
      else if (checkParameter(request, "s_action", ACTION_EDIT_CONTACT))
        processEditContact(request, response);
      else if (checkParameter(request, "s_action", ACTION_DELETE_CONTACT))
        processDeleteContact(request, response);
      else if (checkParameter(request, "s_action", ACTION_GET_USER_COMPANY))
        processGetUserCompany(request, response);
      else if (checkParameter(request, "s_action", ACTION_COMPANY_AUTOCOMPLETE))
        processCompanyAutocomplete(request, response);
      else if (checkParameter(request, "s_action", ACTION_ASSIGN_USER_COMPANY))
        processAssignUserCompany(request, response);
    }
    catch (Exception e)
    {
      logExceptionAndReturnErrorPage(request, response, e, "error processing tenant request");
    }
  }

  /**
   * Deletes the contact named by ds_id. A JSON user error is written instead when no such row
   * exists.
   */
  private void processDeleteContact(HttpServletRequest request, HttpServletResponse response) throws JSONException, IOException, DataServerException
  {
    if (!checkAdmin(response, false))
      return;
    String dsId = getParameter(request, "ds_id");
    IRow row = Query.querySingleRow("rs_tenant_contact", dsId);
    if (row == null)
    {
      writeJSONUserError(response, "Contact not found in database");
      return;
    }
    row.delete();
    writeJSONOutput(response, null, true);
  }

  /**
   * One handler both creates and updates contacts. With update set, the row is loaded by ds_id;
   * otherwise a blank row built from the rs_tenant_contact descriptor is inserted.
   */
  private void processEditContact(HttpServletRequest request, HttpServletResponse response) throws JSONException, IOException, DataServerException
  {
    if (!checkAdmin(response, false))
      return;
    boolean update = getBooleanParameter(request, "update");
    String dsId = getParameter(request, "ds_id");
    String type = getParameter(request, "type");
    String firstName = getParameter(request, "first_name");
    String lastName = getParameter(request, "last_name");
    String email = getParameter(request, "email");
    // Type must be a valid choice for the field, both names must be non-empty, and the email must
    // be well-formed. Any failure writes one generic message and changes nothing.
    if (!validateChoiceField("rs_tenant_contact", "type", type) || StringUtil.empty(firstName) || StringUtil.empty(lastName) || StringUtil.empty(email) || !StringUtil.isValidEmail(email))
    {
      writeJSONUserError(response, "A required parameter is missing or invalid");
      return;
    }
    IRow row = update ? Query.querySingleRow("rs_tenant_contact", dsId) : new Row(DataServer.getSystemTableDescriptor("rs_tenant_contact"));
    // Only the update path can reach this with null, because a newly built Row is never null.
    if (row == null)
    {
      writeJSONUserError(response, "Contact not found in database");
      return;
    }
    row.setValue("type", type);
    row.setValue("first_name", firstName);
    row.setValue("last_name", lastName);
    row.setValue("email", email);
    if (update)
      row.update();
    else
      row.insert();
    writeJSONOutput(response, null, true);
  }

  /**
   * Looks the tenant up by name, not by id. An unknown name gives success false with a message;
   * otherwise adminUsers holds the value/label list.
   */
  private void processGetTenantAdmins(HttpServletRequest request, HttpServletResponse response) throws JSONException, IOException, DataServerException
  {
    JSONObject json = new JSONObject();
    if (!checkAdmin(response, true))
      return;
    boolean success = true;
    String tenantName = getParameter(request, "name");
    String tenantId = new Tenant().getTenantId(tenantName);
    if (tenantId == null)
    {
      success = false;
      json.put("message", "The selected tenant does not exist");
    }
    else
    {
      json.put("adminUsers", new Tenant().getTenantAdminsJSON(tenantId));
    }
    writeJSONOutput(response, json, success);
  }

  /**
   * Renames only if the tenant row exists and no tenant already has the new name. Either failure
   * returns success false with a message and leaves the row untouched. Renaming a tenant to its
   * current name also fails, since that name is found.
   */
  private void processRename(HttpServletRequest request, HttpServletResponse response) throws JSONException, IOException, DataServerException, QueryException
  {
    JSONObject json = new JSONObject();
    if (!checkAdmin(response, true))
      return;
    boolean success = true;
    String tenantId = getParameter(request, "ds_tenant");
    String newName = getParameter(request, "name");
    IRow tenant = Query.querySingleRow("ds_tenant", tenantId);
    if (tenant == null)
    {
      success = false;
      json.put("message", "The tenant being renamed does not exist");
    }
    else
    {
      if (tenantNameExists(newName))
      {
        success = false;
        json.put("message", "The tenant was not renamed. The name \"" + newName + "\" already exists in the system.");
      }
      else
      {
        tenant.setValue("name", newName);
        tenant.update();
      }
    }
    writeJSONOutput(response, json, success);
  }

  /**
   * Reads the user's "company" attribute, which is empty when unset. Returns it as companyId
   * together with its display value.
   */
  private void processGetUserCompany(HttpServletRequest request, HttpServletResponse response) throws JSONException, IOException, DataServerException
  {
    if (!checkAdmin(response, false))
      return;
    IRow user = getUser(request);
    JSONObject json = new JSONObject();
    String companyId = new UserAttribute(user.getUniqueId()).get("company", "");
    json.put("companyId", companyId);
    json.put("companyDisplay", CompanySeparation.getCompanyDisplayValue(companyId));
    writeJSONOutput(response, json, true);
  }

  private void processCompanyAutocomplete(HttpServletRequest request, HttpServletResponse response) throws JSONException, IOException, DataServerException
  {
    if (!checkAdmin(response, false))
      return;
    // The search term is passed through unchanged, and the matches are returned under "choices".
    String term = getParameter(request, "term");
    JSONObject json = new JSONObject();
    json.put("choices", CompanySeparation.companyAutocomplete(term));
    writeJSONOutput(response, json, true);
  }

  private void processAssignUserCompany(HttpServletRequest request, HttpServletResponse response) throws JSONException, IOException, DataServerException
  {
    if (!checkAdmin(response, false))
      return;
    IRow user = getUser(request);
    String company = getParameter(request, "company");
    // A missing company throws, so the client gets the error page from process rather than a JSON
    // user error.
    if (StringUtil.empty(company))
      throw new QueryException("Company is missing in assign user company request", null);
    CompanySeparation.AssignUserCompany(user, company);
    writeJSONOutput(response, null, true);
  }

  /**
   * Resolves userDsId to a ds_user row. It throws when no row is found, which process turns into
   * an error page.
   */
  private IRow getUser(HttpServletRequest request) throws QueryException
  {
    String userDsId = getParameter(request, "userDsId");
    IRow user = Query.querySingleRow("ds_user", userDsId);
    if (user == null)
      throw new QueryException("User does not exist");
    return user;
  }

  private void processAutocomplete(HttpServletRequest request, HttpServletResponse response) throws DataServerException, JSONException, QueryException, IOException
  {
    JSONObject json = new JSONObject();
    boolean success;
    String term = getParameter(request, "term");
    // Only system admins get choices; anyone else receives success false with a message, not an
    // error page.
    if (DataServer.isSystemAdmin())
    {
      success = true;
      json.put("choices", new JSONArray(getAutocompleteList(term)));
    }
    else
    {
      success = false;
      json.put("message", "You do not have the necessary role to perform this action");
    }
    writeJSONOutput(response, json, success);
  }

  /**
   * True when at least one ds_tenant row has exactly this name.
   */
  private boolean tenantNameExists(String name) throws QueryException
  {
    Query query = new Query("ds_tenant");
    try
    {
      query.addCondition("name", name);
      query.query();
      if (!query.next())
        return false;
      return true;
    }
    finally
    {
      query.close();
    }
  }

  /**
   * Collects tenant names containing term, sorted by name, into a plain array for the JSON
   * "choices" field.
   */
  private String[] getAutocompleteList(String term) throws QueryException
  {
    StringArray choices = new StringArray();
    Query query = new Query("ds_tenant");
    try
    {
      query.addCondition(new PredicateCondition("name", Operator.CONTAINS, term));
      query.addOrderBy("name");
      query.query();
      while (query.next())
         choices.add(query.getValue("name"));
    }
    finally
    {
      query.close();
    }
    return choices.toArray();
  }
}
