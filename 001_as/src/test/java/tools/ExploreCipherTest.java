/*
 * Round-trips a small CSV through ExploreCipher's command line: encrypt writes a .enc file beside
 * it, and decrypt with the same password restores the original name and bytes.
 */
package tools;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExploreCipherTest {

    @TempDir
    File dir;

    @Test
    void encryptThenDecryptGivesTheFileBack() throws Exception {
        File plain = new File(dir, "report.csv");
        byte[] content = "id,name\n1,Ada\n2,Grace\n".getBytes(StandardCharsets.UTF_8);
        Files.write(plain.toPath(), content);

        // The arguments are the mode, the file path and the password.
        ExploreCipher.main(new String[] {"encrypt", plain.getPath(), "s3cret"});
        File encrypted = new File(dir, "report.csv.enc");
        assertFalse(Arrays.equals(content, Files.readAllBytes(encrypted.toPath())));

        // Deleting the plain file makes the final check read only what decrypt wrote.
        plain.delete();
        ExploreCipher.main(new String[] {"decrypt", encrypted.getPath(), "s3cret"});
        assertArrayEquals(content, Files.readAllBytes(plain.toPath()));
    }
}
