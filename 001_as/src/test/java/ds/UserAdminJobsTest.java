/*
 * Drives user administration over HTTP through EmbeddedServer and checks the results directly in
 * the database with row and query. Tenant administrators create users and change their roles,
 * regular users are refused admin-only actions without side effects, the system administrator
 * impersonates a user and stops, and a first login from a new address leads to the security mail.
 * Each test registers its own admin under its own mail domain, so the tests share one server but
 * no tenant or user. mail() and userInfo() are the lookups the tests reuse.
 */
package ds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * User administration: a tenant administrator creates a user at /user (activation mail) and
 * changes that user's rights at /role update_user_roles; the system administrator impersonates a
 * user at /user and stops at the page's /user/stop_impersonating link; and the security mail
 * (ds.LoginFromNewAddress) that a system-tenant user gets on a login from an address (the
 * request's remote address, as UserSession.logSuccessfulLogin keeps them in ds_ip_history) not
 * seen before for that user. Mails are read from ds_email_queue UNION ALL ds_email_log.
 */
class UserAdminJobsTest {

    /**
     * The order matters: the user is created, its tenant and activation mail are checked, the user
     * logs in and is refused, and only after tenant_admin is granted does the same get_user_roles
     * call succeed.
     */
    @Test
    void tenantAdminCreatesAUserWhoMayReadRolesOnlyOnceGrantedTenantAdmin() throws Exception {
        EmbeddedServer server = EmbeddedServer.get();
        EmbeddedServer.Client admin = server.registerAndLogIn("ada@useradmin.test", "Ada", "Admin");
        String email = "una@useradmin.test";
        admin.post("/user", "s_ajax", "yes", "s_action", "create", "user_id", email, "email", email,
            "first_name", "Una", "last_name", "User", "type", "regular").succeeded();

        // in the admin's tenant, with the activation mail copied to the admin
        Map<String, String> user = server.row("SELECT u.ds_id, u.ds_tenant = a.ds_tenant same_tenant FROM ds_user u, ds_user a "
            + "WHERE u.email = ? AND a.email = 'ada@useradmin.test'", email);
        // same_tenant is the SQL comparison u.ds_tenant = a.ds_tenant, which the database answers
        // as 1 when the two tenants match, read back as the string "1".
        assertEquals("1", user.get("same_tenant"));
        // The % signs are LIKE wildcards, so any content holding an activation link matches.
        Map<String, String> mail = mail(email, "%/registration/activate?code=%");
        assertNotNull(mail, "no activation mail");
        // The activation mail is copied to the creating admin, with cc formatted as name followed
        // by the address in angle brackets.
        assertEquals("Ada Admin <ada@useradmin.test>", mail.get("cc"));
        assertTrue(mail.get("content").contains("An account has been set for you"), mail.get("content"));

        // a regular user may not read roles; with tenant_admin added the same call answers them
        EmbeddedServer.Client una = EmbeddedServer.get().logInAfterReset(admin, user.get("ds_id"), email);
        EmbeddedServer.Response refused = una.post("/role", "s_ajax", "yes", "s_action", "get_user_roles", "ds_id", user.get("ds_id"));
        assertFalse(new JSONObject(refused.body).getBoolean("success"), refused.body);
        admin.post("/role", "s_ajax", "yes", "s_action", "update_user_roles", "ds_id", user.get("ds_id"),
            "roles", "explorer,app_builder,publisher,scheduler,uploader,tenant_admin").succeeded();
        // Both sides are compared as sets, so the order in which the roles array lists them does
        // not matter.
        assertEquals(new HashSet<>(Arrays.asList("explorer", "app_builder", "publisher", "scheduler", "uploader", "tenant_admin")),
            new HashSet<>(una.post("/role", "s_ajax", "yes", "s_action", "get_user_roles", "ds_id", user.get("ds_id")).succeeded()
                .getJSONArray("roles").toList()));
    }

    @Test
    void aLimitedUserRefusedExplorerForLackOfFullUsersKeepsTheRolesItHad() throws Exception {
        EmbeddedServer server = EmbeddedServer.get();
        EmbeddedServer.Client admin = server.registerAndLogIn("lee@limited.test", "Lee", "Admin");
        // one full user (the admin) allowed and used, room for limited users
        server.update("UPDATE rs_subscription SET user_quota = 1, user_quota_grace = 0, limited_user_quota = 5 "
            + "WHERE ds_tenant = (SELECT ds_tenant FROM ds_user WHERE email = 'lee@limited.test')");
        String email = "lou@limited.test";
        admin.post("/user", "s_ajax", "yes", "s_action", "create", "user_id", email, "email", email,
            "first_name", "Lou", "last_name", "Limited", "type", "readonly").succeeded();
        String lou = server.row("SELECT ds_id FROM ds_user WHERE email = ?", email).get("ds_id");
        // Granting report_reader first gives the refused update below a role that must survive.
        admin.post("/role", "s_ajax", "yes", "s_action", "update_user_roles", "ds_id", lou, "roles", "report_reader").succeeded();

        EmbeddedServer.Response refused = admin.post("/role", "s_ajax", "yes", "s_action", "update_user_roles", "ds_id", lou,
            "roles", "explorer");
        JSONObject json = new JSONObject(refused.body);
        assertFalse(json.getBoolean("success"), refused.body);
        assertTrue(json.getString("message").startsWith("Turning this user into a full user would exceed"), refused.body);
        // query maps each role to the user's limited flag. A single entry report_reader=true shows
        // that the refused update neither replaced the roles nor turned the user into a full user.
        assertEquals(Collections.singletonMap("report_reader", "true"),
            server.query("SELECT u.role, l.limited FROM ds_user_has_role u JOIN ds_user l ON u.`user` = l.ds_id WHERE l.ds_id = ?", lou));
    }

    @Test
    void aRegularUserMayNotDeactivateAnotherUser() throws Exception {
        EmbeddedServer server = EmbeddedServer.get();
        EmbeddedServer.Client admin = server.registerAndLogIn("dee@deactivate.test", "Dee", "Admin");
        String email = "rex@deactivate.test";
        admin.post("/user", "s_ajax", "yes", "s_action", "create", "user_id", email, "email", email,
            "first_name", "Rex", "last_name", "Regular", "type", "regular").succeeded();
        String rex = server.row("SELECT ds_id FROM ds_user WHERE email = ?", email).get("ds_id");
        // Dee, the admin, is the target of the refused deactivation, and the last assertion reads
        // her active flag again.
        String dee = server.row("SELECT ds_id FROM ds_user WHERE email = 'dee@deactivate.test'").get("ds_id");

        EmbeddedServer.Client regular = EmbeddedServer.get().logInAfterReset(admin, rex, email);
        EmbeddedServer.Response refused = regular.post("/user", "s_ajax", "yes", "s_action", "deactivate", "ds_id", dee);
        assertFalse(new JSONObject(refused.body).getBoolean("success"), refused.body);
        assertEquals("true", server.row("SELECT active FROM ds_user WHERE ds_id = ?", dee).get("active"));
    }

    @Test
    void aRegularUserMayNotGetTheAgentSettingsByTheAgentsId() throws Exception {
        EmbeddedServer server = EmbeddedServer.get();
        EmbeddedServer.Client admin = server.registerAndLogIn("ava@agentconfig.test", "Ava", "Admin");
        // the first download makes the tenant's service account
        admin.get("/user?s_action=get_agent_config");
        // Picks the service account of Ava's tenant and records its password, so the test can show
        // afterwards that the refused call left the password unchanged.
        Map<String, String> agent = server.row("SELECT a.ds_id, a.password FROM ds_user a, ds_user u "
            + "WHERE a.service = 'true' AND a.ds_tenant = u.ds_tenant AND u.email = 'ava@agentconfig.test'");
        String email = "rob@agentconfig.test";
        admin.post("/user", "s_ajax", "yes", "s_action", "create", "user_id", email, "email", email,
            "first_name", "Rob", "last_name", "Regular", "type", "regular").succeeded();
        String rob = server.row("SELECT ds_id FROM ds_user WHERE email = ?", email).get("ds_id");

        EmbeddedServer.Client regular = EmbeddedServer.get().logInAfterReset(admin, rob, email);
        // The regular user names the agent explicitly by agent_id instead of relying on their own
        // tenant's default.
        EmbeddedServer.Response refused = regular.post("/user", "s_ajax", "yes", "s_action", "get_agent_config",
            "agent_id", agent.get("ds_id"));
        assertFalse(new JSONObject(refused.body).getBoolean("success"), refused.body);
        assertEquals(agent.get("password"), server.row("SELECT password FROM ds_user WHERE ds_id = ?", agent.get("ds_id")).get("password"));
    }

    @Test
    void systemAdministratorActsAsTheImpersonatedUserUntilStopping() throws Exception {
        EmbeddedServer server = EmbeddedServer.get();
        String email = "ivy@impersonate.test";
        // Registers Ivy without a company name; this test only needs her ds_id.
        server.register(email, "Ivy", "Impersonated", null);
        String ivy = server.row("SELECT ds_id FROM ds_user WHERE email = ?", email).get("ds_id");
        EmbeddedServer.Client admin = server.client();
        // A successful login answers with a 302 redirect.
        assertEquals(302, admin.loginAsSystemAdmin().status);

        admin.post("/user", "s_ajax", "yes", "s_action", "impersonate", "userDsId", ivy).succeeded();
        JSONObject info = userInfo(admin);
        // Joining the four values into one string compares them in a single assertion: Ivy's
        // userId and ds_id, impersonating true, and the impersonator flag true. optBoolean reads a
        // missing flag as false.
        assertEquals(email + " " + ivy + " true true", info.getString("userId") + " " + info.getString("ds_id") + " "
            + info.getBoolean("impersonating") + " " + info.optBoolean("impersonatingUserIsSystemAdmin"));

        EmbeddedServer.Response stop = admin.get("/user/stop_impersonating");
        assertEquals(302, stop.status, stop.body);
        info = userInfo(admin);
        // After stopping, the session is the system user's again and impersonating is false.
        assertEquals(EmbeddedServer.SYSTEM_USER + " false", info.getString("userId") + " " + info.getBoolean("impersonating"));
    }

    @Test
    void firstLoginOfASystemTenantUserFromAnAddressQueuesTheSecurityMail() throws Exception {
        EmbeddedServer server = EmbeddedServer.get();
        String email = "sam@newaddress.test";
        EmbeddedServer.Client admin = server.client();
        assertEquals(302, admin.loginAsSystemAdmin().status);
        // tenant "system" creates Sam in the system tenant, and the lookup below filters on
        // SYSTEM_TENANT_DS_ID to find that row.
        admin.post("/user", "s_ajax", "yes", "s_action", "create", "tenant", "system", "user_id", email, "email", email,
            "first_name", "Sam", "last_name", "System", "type", "readonly").succeeded();
        String sam = server.row("SELECT ds_id FROM ds_user WHERE email = ? AND ds_tenant = ?", email, IConstants.SYSTEM_TENANT_DS_ID).get("ds_id");

        // this client connects from 127.0.0.1, an address the new user never logged in from
        EmbeddedServer.get().logInAfterReset(admin, sam, email);

        // The login was recorded in ds_ip_history for Sam with the client's address 127.0.0.1.
        assertEquals(sam, server.row("SELECT `user` FROM ds_ip_history WHERE ip_address = '127.0.0.1' AND `user` = ?", sam).get("user"));
        String security = "Security: " + email + " logged in from a new Address 127.0.0.1. Server 127.0.0.1";
        // The lookup is passed to EmbeddedServer.await as a lambda, so await can run the query
        // again instead of reading it once.
        EmbeddedServer.await(() -> mail(email, security));
    }

    /** A mail to the address whose content is like the pattern, or null. */
    private static Map<String, String> mail(String email, String like) throws Exception {
        // Each half of the UNION ALL takes its own address and pattern, so the four arguments
        // repeat in order: email, like, email, like.
        return EmbeddedServer.get().row("SELECT cc, content FROM ds_email_queue WHERE `to` = ? AND content LIKE ? "
            + "UNION ALL SELECT cc, content FROM ds_email_log WHERE `to` = ? AND content LIKE ?", email, like, email, like);
    }

    private static JSONObject userInfo(EmbeddedServer.Client browser) throws Exception {
        // The get_info answer is checked with succeeded(), and only its userInfo object is
        // returned.
        return browser.post("/user", "s_ajax", "yes", "s_action", "get_info").succeeded().getJSONObject("userInfo");
    }
}
