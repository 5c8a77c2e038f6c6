package ds;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

/**
 * Reads and writes ds_user records: creation with a user type, the user type itself (held as
 * roles), activation, deletion and the rights of the current user over another user.
 */
public class User implements IConstants
{
  /**
   * User types. An admin holds tenant_admin, a regular (full) user holds explorer, a readonly
   * (limited) user holds neither.
   */
  private static final String TYPE_ADMIN = "admin";
  private static final String TYPE_REGULAR = "regular";
  private static final String TYPE_READONLY = "readonly";

  /**
   * Roles granted to admin and regular users, and revoked when a user becomes readonly.
   */
  private static final String[] FULL_USER_ROLES = { EXPLORER, APP_BUILDER, PUBLISHER, SCHEDULER, UPLOADER };

  /**
   * Tables whose rows belong to one user through their "user" column.
   */
  private static final String[] USER_CHILD_TABLES = { "ds_user_has_role", "ds_group_member", "ds_user_attribute",
    "ds_user_security_question", "ds_user_external_auth", "ds_security_token", "ds_preference", "ds_ip_history" };

  /**
   * Returns the user row by ds_id under normal tenant separation, or null.
   */
  public IRow getUser(String userDsId) throws QueryException
  {
    return Query.querySingleRow("ds_user", userDsId);
  }

  /**
   * A user id is unique on the whole server, so every tenant is searched.
   */
  public boolean exists(String userId) throws QueryException
  {
    return existsWith("user_id", userId);
  }

  /**
   * Like exists, for the email address.
   */
  public boolean emailExists(String email) throws QueryException
  {
    return existsWith("email", email);
  }

  private boolean existsWith(String fieldName, String value) throws QueryException
  {
    Query query = new Query("ds_user");
    try
    {
      query.setOverrideTenantSeparation(true);
      query.addCondition(fieldName, value);
      query.query();
      return query.next();
    }
    finally
    {
      query.close();
    }
  }

  /**
   * Inserts an active user in the given tenant with the password stored as salt and digest, and
   * grants the roles of the type. The status is "awaiting activation" until the user activates
   * the account or gets a password. A null type (service accounts) grants no role.
   */
  public IRow create(String tenantId, String userId, String password, String firstName, String lastName,
    String email, String service, String type) throws DataServerException, NoSuchAlgorithmException
  {
    UserAuthenticator.SaltAndDigest sad;
    try
    {
      sad = new UserAuthenticator().new SaltAndDigest(password);
    }
    catch (UnsupportedEncodingException e)
    {
      throw new QueryException(e);
    }
    Query insert = new Query("ds_user");
    // The tenant is given explicitly, e.g. a system admin creating a user of another tenant.
    insert.setOverrideTenantSeparation(true);
    insert.setValue("ds_tenant", tenantId);
    insert.setValue("user_id", userId);
    insert.setValue("first_name", firstName);
    insert.setValue("last_name", lastName);
    insert.setValue("email", email);
    insert.setValue("password", sad.sDigest);
    insert.setValue("salt", sad.sSalt);
    insert.setValue("service", service);
    insert.setValue("active", "true");
    insert.setValue("limited", TYPE_READONLY.equals(type) ? "true" : "false");
    insert.setValue("status", USER_STATUS_AWAITING_ACTIVATION);
    insert.insert();
    grantTypeRoles(insert, type);
    return insert;
  }

  private void grantTypeRoles(IRow user, String type) throws DataServerException
  {
    if (TYPE_ADMIN.equals(type))
      DataServer.grantUserRole(user, TENANT_ADMIN);
    if (TYPE_ADMIN.equals(type) || TYPE_REGULAR.equals(type))
    {
      for (String role : FULL_USER_ROLES)
        DataServer.grantUserRole(user, role);
    }
  }

  /**
   * Returns "admin" for a tenant_admin, "regular" for an explorer, else "readonly". Inherited
   * roles count.
   */
  public String getUserType(String userDsId) throws DataServerException
  {
    StringSet roles = DataServer.getUserRoles(userDsId);
    if (roles.contains(TENANT_ADMIN))
      return TYPE_ADMIN;
    if (roles.contains(EXPLORER))
      return TYPE_REGULAR;
    return TYPE_READONLY;
  }

  /**
   * Changes the roles only when the type changes, so other roles an admin granted or revoked stay
   * as they are. An empty type (service accounts) changes nothing.
   */
  public void setUserType(IRow user, String type) throws DataServerException
  {
    if (StringUtil.empty(type) || type.equals(getUserType(user.getUniqueId())))
      return;
    if (!TYPE_ADMIN.equals(type))
      DataServer.revokeUserRole(user, TENANT_ADMIN);
    if (TYPE_READONLY.equals(type))
    {
      for (String role : FULL_USER_ROLES)
        DataServer.revokeUserRole(user, role);
    }
    else
      grantTypeRoles(user, type);
  }

  /**
   * A system admin may change any user; a tenant admin only the users of the own tenant.
   */
  public boolean canWrite(IRow user) throws DataServerException
  {
    if (user == null)
      return false;
    if (DataServer.isSystemAdmin())
      return true;
    if (!DataServer.userHasRole(TENANT_ADMIN))
      return false;
    String tenant = DataServer.getTenant();
    return tenant != null && tenant.equals(user.getValue("ds_tenant"));
  }

  /**
   * A system admin may impersonate users of the other tenants, and users of the system tenant
   * only with the system_impersonate_anyone role. A tenant admin may impersonate the users of the
   * own tenant.
   */
  public boolean canImpersonate(IRow user) throws DataServerException
  {
    if (DataServer.isSystemAdmin())
      return !DataServer.isSystemTenantUser(user) || DataServer.getUserRoles().contains(SYSTEM_IMPERSONATE_ANYONE);
    return canWrite(user);
  }

  public boolean canUpload() throws DataServerException
  {
    return DataServer.userHasRole(UPLOADER);
  }

  public void deactivate(String userDsId) throws QueryException
  {
    setActive(userDsId, "false");
  }

  public void reactivate(String userDsId) throws QueryException
  {
    setActive(userDsId, "true");
  }

  public void reactivate(IRow user) throws QueryException
  {
    user.setValue("active", "true");
    user.update();
  }

  private void setActive(String userDsId, String active) throws QueryException
  {
    IRow user = getUser(userDsId);
    if (user == null)
      throw new QueryException("User does not exist");
    user.setValue("active", active);
    user.update();
  }

  /**
   * Deletes the rows that belong to the user (roles, group membership, attributes, security
   * questions and tokens, external logins, preferences, IP history), then the user.
   */
  public void deleteUserWithChildren(String userDsId) throws QueryException
  {
    IRow user = getUser(userDsId);
    if (user == null)
      throw new QueryException("User does not exist");
    for (String table : USER_CHILD_TABLES)
      Query.deleteChildRecords(table, "user", userDsId);
    user.delete();
    DataServer.flushUserRolesCache(userDsId);
  }

  /**
   * Returns the server part of agent.properties for a service account. The password is stored
   * only as a digest, so a new one is set here; user id and password are AES-encrypted with the
   * server key, which the server uses to decrypt them when credentials_encrypted is sent.
   */
  public String getServiceAccountConfig(IRow agent, String baseURL) throws DataServerException, NoSuchAlgorithmException
  {
    if (!agent.getBooleanValue("service"))
      throw new QueryException("The user is not a service account", null);
    UserAuthenticator auth = new UserAuthenticator();
    String userId = agent.getValue("user_id");
    String password = auth.getRandomToken();
    auth.resetUserPassword(userId, password);
    AES aes = new AES();
    return "ds.url=" + baseURL + "\n"
      + "ds.username=" + aes.encrypt(userId) + "\n"
      + "ds.password=" + aes.encrypt(password) + "\n"
      + "ds.credentials_encrypted=true\n";
  }
}
