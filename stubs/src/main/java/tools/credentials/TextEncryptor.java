// Stand-in for the outside library's class tools.credentials.TextEncryptor.
package tools.credentials;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts short texts (passwords) with AES/GCM/NoPadding. The 128-bit key is derived once with
 * PBKDF2WithHmacSHA256 from a built-in passphrase and salt, so it only obfuscates: anyone with
 * this class can decrypt. Each call uses a random 12-byte IV; the output is
 * Base64(IV followed by ciphertext and tag). null maps to null in both directions.
 */
public final class TextEncryptor {

	private static final String TRANSFORMATION = "AES/GCM/NoPadding";
	private static final char[] PASSPHRASE = "site-admin credentials store passphrase".toCharArray();
	private static final byte[] SALT = "site-admin.salt.v1".getBytes(StandardCharsets.UTF_8);
	private static final int ITERATIONS = 65536;
	private static final int KEY_BITS = 128;
	private static final int IV_BYTES = 12;
	private static final int TAG_BITS = 128;

	private static final TextEncryptor instance = new TextEncryptor();

	private final SecretKey key;
	private final SecureRandom random = new SecureRandom();

	private TextEncryptor() {
		try {
			SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
			byte[] keyBytes = factory.generateSecret(new PBEKeySpec(PASSPHRASE, SALT, ITERATIONS, KEY_BITS)).getEncoded();
			key = new SecretKeySpec(keyBytes, "AES");
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("Could not derive the encryption key", e);
		}
	}

	public static TextEncryptor getInstance() {
		return instance;
	}

	public String EncryptText(String plain) throws CouldNotEncryptTextException {
		if (plain == null) {
			return null;
		}
		try {
			byte[] iv = new byte[IV_BYTES];
			random.nextBytes(iv);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
			byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
			byte[] out = new byte[iv.length + encrypted.length];
			System.arraycopy(iv, 0, out, 0, iv.length);
			System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
			return Base64.getEncoder().encodeToString(out);
		} catch (GeneralSecurityException e) {
			throw new CouldNotEncryptTextException("Could not encrypt text", e);
		}
	}

	public String DecryptText(String cipherText) throws CouldNotDecryptTextException {
		if (cipherText == null) {
			return null;
		}
		try {
			byte[] in = Base64.getDecoder().decode(cipherText);
			if (in.length < IV_BYTES) {
				throw new IllegalArgumentException("Text is too short to be encrypted");
			}
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, in, 0, IV_BYTES));
			byte[] plain = cipher.doFinal(in, IV_BYTES, in.length - IV_BYTES);
			return new String(plain, StandardCharsets.UTF_8);
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			throw new CouldNotDecryptTextException("Could not decrypt text", e);
		}
	}
}
