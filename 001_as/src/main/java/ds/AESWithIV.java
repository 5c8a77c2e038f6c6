/*
 * Encrypts text with AES in CBC mode with PKCS5 padding. It keeps the IV of the last encryption so
 * the caller can store it next to the ciphertext. Call encrypt first and then getIV; decrypt needs
 * both values. When decrypt gets no IV, it falls back to the plain AES class.
 */
package ds;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encryption and decryption with IV (Initialization Vector)
 */
public class AESWithIV implements IConstants {

	/**
	 * Base64 IV from the most recent successful encrypt on this instance. It is null before the
	 * first one, and each later encrypt overwrites it.
	 */
	private String fIV;

	public String encrypt(String s) throws DataServerException {
		return encrypt(s, DataServer.getAESKey());
	}

	public String encrypt(String s, String key) throws DataServerException {
		if (s == null)
			return null;
		try {
			byte[] raw = StringUtil.base64ToByte(key);
			SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
			// No IV is given to init, so in encrypt mode the cipher provider creates one. It is
			// read back after doFinal.
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
			byte[] encrypted = cipher.doFinal(s.getBytes("UTF-8"));
			fIV = StringUtil.byteToBase64(cipher.getIV());
			return StringUtil.byteToBase64(encrypted);
		} catch (Exception e) {
			throw new DataServerException(e);
		}

	}

	public String getIV() {
		return fIV;
	}

	/**
	 * iv is the value getIV returned when this text was encrypted.
	 */
	public String decrypt(String s, String iv) throws DataServerException {
		return decrypt(s, iv, DataServer.getAESKey());
	}

	public String decrypt(String s, String iv, String key)
			throws DataServerException {
		if (s == null)
			return null;
		// An empty IV means the text was encrypted by AES, so it is decrypted that way with the
		// same key.
		if (StringUtil.empty(iv))
			return new AES().decrypt(s, key);
		try {
			byte[] rawIv = StringUtil.base64ToByte(iv);
			SecretKeySpec skeySpec = new SecretKeySpec(
					StringUtil.base64ToByte(key), "AES");
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
			cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(
					rawIv));
			// The IV must match the one from encryption; a different IV garbles the first block or
			// fails the padding check.
			byte[] original = cipher.doFinal(StringUtil.base64ToByte(s));
			return new String(original, "UTF-8");
		} catch (Exception e) {
			throw new DataServerException(e);
		}
	}

}
