package ds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * /file/<id> hands out stored files but not uploaded data: a CSV file uploaded for loading into a
 * table is stored as a data file, which /file refuses, while an uploaded image is served as stored.
 */
class FileDownloadTest {

    @Test
    void anUploadedCsvFileIsRefusedAndAnUploadedImageIsServed() throws Exception {
        EmbeddedServer.Client browser = EmbeddedServer.get().client();
        assertEquals(302, browser.loginAsSystemAdmin().status);

        String csv = uploaded(browser.postFile("/csvupload/file", "prices.csv", "item,price\napple,1.20\n".getBytes(StandardCharsets.UTF_8)));
        EmbeddedServer.Response refused = browser.get("/file/" + csv);
        assertTrue(refused.body.contains("You do not have the necessary role to perform this action"), refused.body);

        // the answer is read as text: an image of ASCII bytes comes back unchanged
        String image = "GIF89a;";
        String imageId = uploaded(browser.postFile("/csvupload/file?image=true", "dot.gif", image.getBytes(StandardCharsets.US_ASCII)));
        EmbeddedServer.Response served = browser.get("/file/" + imageId);
        assertEquals(200, served.status, served.body);
        assertEquals(image, served.body);
    }

    /** The file id of the upload's answer, a one-element array. */
    private static String uploaded(EmbeddedServer.Response answer) {
        assertEquals(200, answer.status, answer.body);
        JSONObject file = new JSONArray(answer.body).getJSONObject(0);
        assertFalse(file.has("error"), answer.body);
        return file.getString("fileId");
    }
}
