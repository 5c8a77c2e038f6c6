package as;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ds.EmbeddedServer;
import ds.StringUtil;
import ds.WebServiceStandIns;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Single sign-on for a customer's data source (auth on, ea_json protocol): the web app sends the
 * browser to the customer's identity provider (the SSO stand-in, over https) and validates the code
 * it brings back.
 */
class DataSourceSsoLoginTest {

    @Test
    void loginCreatesTheUserWithTheRolesTheIdentityProviderSentAndACodeWorksOnce() throws Exception {
        EmbeddedServer server = EmbeddedServer.get();
        String sso = WebServiceStandIns.sso().getUrl();
        server.register("owner@sso-customer.test", "Olu", "Owner", "SSO Customer");
        String tenant = server.row("SELECT ds_tenant FROM ds_user WHERE email = ?", "owner@sso-customer.test").get("ds_tenant");
        String dataSource = WebServiceStandIns.insertDataSource(server, tenant, "sso_sales", "php",
            WebServiceStandIns.php().getUrl(), "php_user", WebServiceStandIns.PHP_DB);
        server.update("UPDATE ds_data_source SET auth = 'true' WHERE ds_id = ?", dataSource);
        server.update("INSERT INTO ds_data_source_sso (ds_id, ds_created, ds_updated, ds_tenant, data_source,"
            + " protocol, authorization_uri, validate_token_uri, client_password) VALUES (?, NOW(), NOW(), ?, ?, 'ea_json', ?, ?, '')",
            StringUtil.genUUID(), tenant, dataSource, sso + "/authorize", sso + "/validate");

        EmbeddedServer.Client browser = server.client();
        String authorize = browser.get("/servicenow/" + dataSource).location;
        assertTrue(authorize.startsWith(sso + "/authorize?request_id="), authorize);
        String callback = WebServiceStandIns.signIn(authorize, "user_id", "mlopez", "password", "mlopez-pass", "action", "allow");
        assertTrue(callback.startsWith("/datasourceauth/sso?request_id="), callback);
        assertEquals("/", browser.get(callback).location);
        assertEquals(200, browser.get("/home").status);

        Map<String, String> user = server.row(
            "SELECT ds_id, user_id, first_name, last_name, ds_tenant FROM ds_user WHERE email = ?", "maria.lopez@example.com");
        assertEquals("maria.lopez@example.com", user.get("user_id"));
        assertEquals("Maria", user.get("first_name"));
        assertEquals(tenant, user.get("ds_tenant"));
        // of ealyt_explorer, ealyt_scheduler and crm_agent only the scheduler role is granted: crm_agent is
        // not one of the app's roles, and an explorer would be a second full user of the tenant's evaluation
        Map<String, String> roles = server.row(
            "SELECT GROUP_CONCAT(role ORDER BY role) AS roles FROM ds_user_has_role WHERE user = ?", user.get("ds_id"));
        assertEquals("scheduler", roles.get("roles"));

        EmbeddedServer.Response again = server.client().get(callback);
        assertTrue(again.body.contains("User authorization failed."), again.body);
    }
}
