/*
 * Encrypts and decrypts UTF-8 text with AES and passes keys and ciphertext around as Base64
 * strings. It can also generate such keys. Each one-argument form uses the key from
 * DataServer.getAESKey(). Any failure inside a cipher call is rethrown as DataServerException.
 */
package ds;

import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encryption and decryption.
 *
 */
public class AES implements IConstants {

	/**
	 * Default key length in bits used by genKey().
	 */
	public static final int SERVER_KEY_SIZE = 256;

	public AES() {
	}

	public String genKey() throws DataServerException {
		return genKey(SERVER_KEY_SIZE);
	}

	/**
	 * keySize is passed straight to KeyGenerator.init, so a length the provider does not support
	 * fails there. Only a missing AES algorithm is turned into DataServerException. The raw key
	 * bytes are returned Base64 encoded, in the form encrypt and decrypt expect.
	 */
	public String genKey(int keySize) throws DataServerException {
		KeyGenerator kgen = null;
		try {
			kgen = KeyGenerator.getInstance("AES");
		} catch (NoSuchAlgorithmException e) {
			throw new DataServerException(e);
		}
		kgen.init(keySize);
		SecretKey skey = kgen.generateKey();
		byte[] raw = skey.getEncoded();
		return StringUtil.byteToBase64(raw);

	}

	public String encrypt(String s) throws DataServerException {
		return encrypt(s, DataServer.getAESKey());
	}

	public String encrypt(String s, String key) throws DataServerException {
		// A null plaintext gives null rather than an error, so optional values can pass through
		// unchanged.
		if (s == null)
			return null;
		try {
			byte[] raw = StringUtil.base64ToByte(key);
			SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
			Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
			// The text is encoded as UTF-8, so decrypt must decode with the same charset to get it
			// back.
			byte[] encrypted = cipher.doFinal(s.getBytes("UTF-8"));
			return StringUtil.byteToBase64(encrypted);
		} catch (Exception e) {
			// Bad Base64, a wrong key length or any cipher error all come out as one
			// DataServerException.
			throw new DataServerException(e);
		}

	}

	public String decrypt(String s) throws DataServerException {
		return decrypt(s, DataServer.getAESKey());
	}

	/**
	 * The reverse of encrypt: the key and the ciphertext are both Base64 decoded, and the result
	 * is read as UTF-8.
	 */
	public String decrypt(String s, String key) throws DataServerException {
		if (s == null)
			return null;
		try {
			SecretKeySpec skeySpec = new SecretKeySpec(
					StringUtil.base64ToByte(key), "AES");
			Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.DECRYPT_MODE, skeySpec);
			byte[] original = cipher.doFinal(StringUtil.base64ToByte(s));
			return new String(original, "UTF-8");
		} catch (Exception e) {
			throw new DataServerException(e);
		}
	}

}
