/*
 * Turns the "%"-separated packet text into ciphertext and back with a fixed key, so every sender
 * and receiver must share the same key. A failure in encode throws IllegalStateException, while a
 * failure in decode yields an empty string.
 */
package hangzhou.kankun;

import java.nio.charset.Charset;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The packet cipher: AES-128/ECB/PKCS5 with this project's own key. Both the app and the plug
 * stand-in pack and unpack the "%"-separated UDP packets through it.
 */
public class WifiJniC {
	private static final byte[] KEY = "smartwifi-plug-1".getBytes(Charset.forName("UTF-8"));
	private static final Charset UTF8 = Charset.forName("UTF-8");

	public byte[] encode(String text, int length) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"));
			// length counts chars, not bytes. Padding rounds the output up to a multiple of 16
			// bytes, so the 28-byte scan query becomes 32.
			return cipher.doFinal(text.substring(0, length).getBytes(UTF8));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public String decode(byte[] data, int length) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"));
			return new String(cipher.doFinal(data, 0, length), UTF8);
		} catch (Exception e) {
			// Bad padding or a length that is not a multiple of 16 ends up here. Callers split the
			// "" into one empty field.
			return "";
		}
	}
}
