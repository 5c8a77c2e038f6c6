/*
 * Fetches the registration form from the shared embedded server, then posts it with an invalid
 * email and checks that the page shows the error and writes each field back into its input,
 * HTML-escaped.
 */
package rs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ds.EmbeddedServer;

import org.junit.jupiter.api.Test;

class RegistrationPageTest {

    @Test
    void registrationFormReadsBackItsFieldsWhenTheEmailIsNotValid() throws Exception {
        EmbeddedServer.Client browser = EmbeddedServer.get().client();

        EmbeddedServer.Response form = browser.get("/registration");
        assertEquals(200, form.status);
        assertTrue(form.body.contains("<form id=\"registration\" method=\"post\" action=\"/registration\">"), form.body);

        // The last name and company hold an apostrophe, angle brackets and an ampersand, so the
        // echoed values show whether escaping happens.
        EmbeddedServer.Response page = browser.post("/registration", "email", "not-an-email", "first_name", "Ann",
            "last_name", "O'Neil <Lee>", "company", "Smith & Sons", "password", "secret123");
        assertEquals(200, page.status);
        assertTrue(page.body.contains("The email address is not valid. Please supply a valid email address"), page.body);
        assertTrue(page.body.contains("name=\"email\" value=\"not-an-email\""), page.body);
        assertTrue(page.body.contains("name=\"first_name\" value=\"Ann\""), page.body);
        // Escaping traced: ' becomes &#39;, < becomes &lt; and > becomes &gt;, all inside the
        // double-quoted value attribute.
        assertTrue(page.body.contains("name=\"last_name\" value=\"O&#39;Neil &lt;Lee&gt;\""), page.body);
        assertTrue(page.body.contains("name=\"company\" value=\"Smith &amp; Sons\""), page.body);
        assertTrue(page.body.contains("name=\"password\" value=\"secret123\""), page.body);
    }
}
