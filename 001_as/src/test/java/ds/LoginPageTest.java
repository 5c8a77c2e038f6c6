/*
 * Drives the shared embedded server through a client that keeps its session from one request to
 * the next: it fetches the login form, posts the system administrator's credentials and opens
 * home, posts a wrong password, and requests an unknown path after logging in.
 */
package ds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class LoginPageTest {

    @Test
    void loginFormLogsTheSystemAdministratorInAndLandsOnHome() throws Exception {
        EmbeddedServer.Client browser = EmbeddedServer.get().client();

        EmbeddedServer.Response form = browser.get("/login");
        assertEquals(200, form.status);
        // Only the start of the action is matched, up to the colon before the port.
        assertTrue(form.body.contains("<form id=\"login\" method=\"post\" action=\"http://127.0.0.1:"), form.body);
        assertTrue(form.body.contains("name=\"username\"") && form.body.contains("name=\"password\""), form.body);
        assertTrue(form.body.contains("name=\"remember_me\" value=\"yes\""), form.body);

        EmbeddedServer.Response login = browser.post("/login", "username", EmbeddedServer.SYSTEM_USER,
            "password", EmbeddedServer.SYSTEM_PASSWORD, "remember_me", "yes");
        // A good login answers a redirect whose Location ends in the root path "/".
        assertEquals(302, login.status, login.body);
        assertTrue(login.location.endsWith("/"), login.location);

        EmbeddedServer.Response home = browser.get("/");
        assertEquals(200, home.status, home.body);
        assertTrue(home.body.contains("<h1 id=\"view_label\">Home</h1>"), home.body);
        // &amp; is the HTML-escaped ampersand in the list's ajax data URL.
        assertTrue(home.body.contains("data-url=\"/list/as_my_views?s_ajax=yes&amp;s_action=get_data\""), home.body);
        assertTrue(home.body.contains("<script src=\"/js/explore_view.js\"></script>"), home.body);
    }

    @Test
    void wrongPasswordShowsTheLoginFormAgainWithTheMessage() throws Exception {
        EmbeddedServer.Client browser = EmbeddedServer.get().client();

        EmbeddedServer.Response page = browser.post("/login", "username", EmbeddedServer.SYSTEM_USER, "password", "not the password");
        // A failed login answers 200 with the form again rather than a redirect.
        assertEquals(200, page.status);
        assertTrue(page.body.contains("<p id=\"message\" class=\"message\">The user or the password did not match our records</p>"), page.body);
        assertTrue(page.body.contains("<form id=\"login\""), page.body);

        // still logged out: the home page sends the browser back to the login form
        assertEquals("/login", browser.get("/home").location);
    }

    @Test
    void unknownPageAnswersTheNotFoundPage() throws Exception {
        EmbeddedServer.Client browser = EmbeddedServer.get().client();
        // Logging in first makes the 404 come from the unknown path, since logged-out requests to
        // /home are sent to /login instead.
        browser.loginAsSystemAdmin();

        EmbeddedServer.Response page = browser.get("/no_such_page");
        assertEquals(404, page.status);
        assertTrue(page.body.contains("<h1>Page not found</h1>"), page.body);
    }
}
