/*
 * Command-line tool that encrypts a file into <name>.enc, or decrypts a .enc file, with an AES key
 * derived from the password. main checks the arguments, opens the input and an output named by
 * openOutputFile, and derives the key with PBKDF2. It then streams the input through the cipher in
 * 1024-byte chunks and writes the last block from doFinal.
 */
package tools;

import ds.StringUtil;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * TEST: to encrypt and decrypt a file with a given password.
 */
public class ExploreCipher {

	/**
	 * Both modes use this same fixed salt, so one password always yields the same key for
	 * encrypting and decrypting.
	 */
	private static final byte[] SALT = new byte[] {0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00 };

	/**
	 * To encrypt a file: java explore_cypher encrypt file password, where file
	 * is the file name and password is the passwrod to encrypt the file.
	 * 
	 * To decrypt the file: java explore_cypher decrypt file password, where
	 * file must have ".enc" suffix.
	 */
	public static void main(String[] args) {
		// Exactly three arguments are required (mode, file name, password); any other count or
		// mode word prints usage and stops.
		if (args.length != 3
				|| (!args[0].equals("encrypt") && !args[0].equals("decrypt"))) {
			System.out
					.println("Usage: explore_cypher encrypt/decrypt file password\n");
			return;
		}

		boolean encrypt = args[0].equals("encrypt");
		// Decryption names its output by stripping the extension, so a name without .enc is
		// rejected before any file is opened.
		if (!encrypt && !args[1].endsWith(".enc")) {
			System.out
					.println("Error: a file with .enc suffix is expected.");
			return;
		}

		// The output file is created or truncated as soon as the try starts, before the key is
		// derived.
		try (FileInputStream inputFile = new FileInputStream(args[1]);
				FileOutputStream outputFile = openOutputFile(args, encrypt)) {

			String password = args[2];
			byte[] salt = SALT;

			SecretKeyFactory factory = SecretKeyFactory
					.getInstance("PBKDF2WithHmacSHA1");
			// 65536 PBKDF2 iterations give a 256-bit key; the raw bytes are rewrapped below as an
			// AES key for the cipher.
			KeySpec keySpec = new PBEKeySpec(password.toCharArray(), salt,
					65536, 256);

			SecretKey secretKey = factory.generateSecret(keySpec);
			SecretKey secret = new SecretKeySpec(secretKey.getEncoded(), "AES");

			// Both directions use the same transformation string, so mode and padding match
			// between encrypting and decrypting.
			Cipher cipher = Cipher.getInstance("AES");
			cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
					secret);

			byte[] input = new byte[1024];
			int bytesRead;
			byte[] output;

			// update can return null while it is still buffering a partial block, so only non-null
			// output is written.
			while ((bytesRead = inputFile.read(input)) != -1) {
				output = cipher.update(input, 0, bytesRead);
				if (output != null) {
					outputFile.write(output);
				}
			}

			// doFinal writes the last buffered bytes; in decrypt mode a wrong password usually
			// raises an exception here, which the catch below reports.
			output = cipher.doFinal();
			if (output != null) {
				outputFile.write(output);
			}

			inputFile.close();
			outputFile.flush();
			outputFile.close();

			System.out.println(encrypt ? "File Encrypted." : "File Decrypted.");
		} catch (Exception e) {
			// Only decryption prints the hint about the key; both modes print the stack trace.
			if (!encrypt) {
				System.out
						.println("Decryption failed. Perhaps the key is incorrect.");
			}
			e.printStackTrace();
		}
	}

	/**
	 * Encrypting appends .enc, so data.txt becomes data.txt.enc; decrypting uses the name returned
	 * by StringUtil.stripFileNameExtension.
	 */
	private static FileOutputStream openOutputFile(String[] args,
			boolean encrypt) throws FileNotFoundException {
		String outputFileName;
		if (encrypt) {
			outputFileName = args[1] + ".enc";
		} else {
			outputFileName = StringUtil.stripFileNameExtension(args[1]);
		}
		return new FileOutputStream(outputFileName);
	}

}
