package rs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import ds.EmbeddedServer;

/**
 * The account jobs of /registration: a sign-up (its tenant, evaluation, admin role and activation
 * mail), its activation at /registration/securityquestions and the first login; and a forgotten
 * password, reset at /registration/forgotpassword and forgotpassword2 with the security answers
 * and then at the mailed /registration/passwordreset link. Mails are read from ds_email_queue
 * UNION ALL ds_email_log.
 */
class RegistrationJobsTest {

    @Test
    void signUpMakesTheAdminOfANewTenantWhoLogsInOnceActivated() throws Exception {
        EmbeddedServer server = EmbeddedServer.get();
        String email = "ann@signup.test";
        server.register(email, "Ann", "Signup", "Signup Works");

        // a tenant of the company's name with a 30-day evaluation, and its admin, awaiting activation
        Map<String, String> user = server.row("SELECT u.status, t.name tenant, s.type, DATEDIFF(s.`end`, s.`begin`) days, r.role "
            + "FROM ds_user u JOIN ds_tenant t ON t.ds_id = u.ds_tenant JOIN rs_subscription s ON s.`user` = u.ds_id AND s.ds_tenant = t.ds_id "
            + "LEFT JOIN ds_user_has_role r ON r.`user` = u.ds_id AND r.role = 'tenant_admin' WHERE u.email = ?", email);
        assertEquals("awaiting activation Signup Works evaluation 30 tenant_admin", String.join(" ", user.get("status"),
            user.get("tenant"), user.get("type"), user.get("days"), user.get("role")));
        EmbeddedServer.Client browser = server.client();
        assertTrue(browser.post("/login", "username", email, "password", "secret123").body
            .contains("Before you can log in, please look for an email with an activation link"));

        String code = EmbeddedServer.get().mailedCode(email, "activate");
        assertTrue(browser.get("/registration/activate?code=" + code).body.contains("<form id=\"activate\""));
        EmbeddedServer.Response done = browser.post("/registration/securityquestions", "code", URLDecoder.decode(code, "UTF-8"),
            "question1", "q1", "answer1", "a1", "question2", "q2", "answer2", "a2", "question3", "q3", "answer3", "a3");
        assertTrue(done.body.contains("Your registration is now complete"), done.body);
        assertEquals("active 3", server.row("SELECT CONCAT(u.status, ' ', COUNT(*)) s FROM ds_user u "
            + "JOIN ds_user_security_question q ON q.`user` = u.ds_id WHERE u.email = ? GROUP BY u.status", email).get("s"));

        EmbeddedServer.Response login = browser.post("/login", "username", email, "password", "secret123");
        assertEquals(302, login.status, login.body);
        assertTrue(login.location.endsWith("/"), login.location);
        assertTrue(browser.get("/").body.contains("<h1 id=\"view_label\">Home</h1>"));
    }

    @Test
    void forgottenPasswordIsResetWithTheSecurityAnswersAndTheMailedLink() throws Exception {
        EmbeddedServer server = EmbeddedServer.get();
        String email = "bob@forgot.test";
        server.registerAndLogIn(email, "Bob", "Forgot"); // password secret123, answers a1 a2 a3 to q1 q2 q3
        EmbeddedServer.Client browser = server.client();

        // the page asks the stored questions; each is answered in the field beside it
        EmbeddedServer.Response questions = browser.post("/registration/forgotpassword", "email", email, "last_name", "Forgot");
        List<String> form = new ArrayList<>();
        Matcher field = Pattern.compile("name=\"userDsId\" value=\"(\\w+)\"|<label>q(\\d) <input type=\"text\" name=\"(answer\\d)\"")
            .matcher(questions.body);
        while (field.find()) {
            form.addAll(field.group(1) != null ? Arrays.asList("userDsId", field.group(1)) : Arrays.asList(field.group(3), "a" + field.group(2)));
        }
        assertEquals(8, form.size(), questions.body);
        EmbeddedServer.Response sent = browser.post("/registration/forgotpassword2", form.toArray(new String[0]));
        assertTrue(sent.body.contains("Please check your email for a password-reset message"), sent.body);
        EmbeddedServer.Response reset = browser.post("/registration/passwordreset",
            "code", URLDecoder.decode(EmbeddedServer.get().mailedCode(email, "passwordreset"), "UTF-8"), "password", "newpass456");
        assertTrue(reset.body.contains("Your new password is now active"), reset.body);

        assertEquals(302, server.client().post("/login", "username", email, "password", "newpass456").status);
        assertTrue(server.client().post("/login", "username", email, "password", "secret123").body
            .contains("The user or the password did not match our records"));
    }
}
