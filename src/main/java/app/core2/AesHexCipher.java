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

	public static String toHex(byte[] paramArrayOfByte) {

		StringBuffer localStringBuffer = new StringBuffer();

		for (int i = 0; i < paramArrayOfByte.length; i++) {

			String s = Integer.toHexString(paramArrayOfByte[i] & 0xFF);

			if (s.length() == 1) {
				s = "0" + s;
			}

			localStringBuffer.append(s);
		}

		return localStringBuffer.toString();
	}

	public static String decryptAes(String paramString1, String paramString2) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException {

		String pcName = "AES/ECB/PKCS7Padding";
		Key localKey = buildKey(paramString1.getBytes());
		Cipher localCipher = Cipher.getInstance(pcName);
		localCipher.init(2, localKey);
		byte[] bytes = localCipher.doFinal(hexToBytes(paramString2));
		return new String(bytes);
	}

	public static String encryptAes(String paramString1, String paramString2) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException,
			BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

		String name, provider;
		name = "AES/ECB/PKCS7Padding";
		provider = "BC";

		Key localKey = buildKey(paramString1.getBytes());
		Cipher localCipher = Cipher.getInstance(name, provider);
		localCipher.init(1, localKey);
		return toHex(localCipher.doFinal(paramString2.getBytes()));
	}

	public static byte[] hexToBytes(String input) {
		
		byte[] output = new byte[input.length() / 2];
		
		for (int i=0; i < output.length; i++) {
			String toHex = input.substring(i*2, i*2+2);
			int toInt = Integer.valueOf(toHex,16);
			output[i] = (byte)toInt;
		}
		
		return output;
	}
	
	private static Key buildKey(byte[] paramArrayOfByte) {
		return new SecretKeySpec(paramArrayOfByte, "AES");
	}

}
