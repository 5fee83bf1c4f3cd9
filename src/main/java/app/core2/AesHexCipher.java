/*
 * Encrypts and decrypts text with AES in ECB mode with PKCS7 padding, carrying the ciphertext as
 * lowercase hex. encryptAes runs the cipher and passes the bytes to toHex; decryptAes turns the
 * hex back into bytes with hexToBytes before decrypting.
 */
package app.core2;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class AesHexCipher {

	public static String toHex(byte[] bytes) {

		StringBuffer hex = new StringBuffer();

		for (int i = 0; i < bytes.length; i++) {

			String s = Integer.toHexString(bytes[i] & 0xFF);

			// Pads single-digit values, so the byte 0x0A becomes "0a" rather than "a".
			if (s.length() == 1) {
				s = "0" + s;
			}

			hex.append(s);
		}

		return hex.toString();
	}

	public static String decryptAes(String key, String hexText) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException {

		String transformation = "AES/ECB/PKCS7Padding";
		// The key string's bytes in the default charset are used as is, so their count must be a
		// valid AES key length (16, 24 or 32), or init throws InvalidKeyException.
		Key secretKey = buildKey(key.getBytes());
		Cipher cipher = Cipher.getInstance(transformation);
		cipher.init(Cipher.DECRYPT_MODE, secretKey);
		byte[] bytes = cipher.doFinal(hexToBytes(hexText));
		return new String(bytes);
	}

	public static String encryptAes(String key, String text) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException,
			BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

		String name, provider;
		name = "AES/ECB/PKCS7Padding";
		provider = "BC";

		Key secretKey = buildKey(key.getBytes());
		// Encryption asks for the "BC" provider by name and throws NoSuchProviderException if it
		// is not registered, while decryptAes uses whichever provider the platform picks.
		Cipher cipher = Cipher.getInstance(name, provider);
		cipher.init(Cipher.ENCRYPT_MODE, secretKey);
		return toHex(cipher.doFinal(text.getBytes()));
	}

	public static byte[] hexToBytes(String input) {
		
		byte[] output = new byte[input.length() / 2];
		
		// Reads two hex digits per byte and drops an odd trailing digit; "ff" parses to 255, which
		// the cast stores as -1.
		for (int i=0; i < output.length; i++) {
			String digits = input.substring(i*2, i*2+2);
			int value = Integer.valueOf(digits,16);
			output[i] = (byte)value;
		}
		
		return output;
	}
	
	private static Key buildKey(byte[] keyBytes) {
		return new SecretKeySpec(keyBytes, "AES");
	}

}
