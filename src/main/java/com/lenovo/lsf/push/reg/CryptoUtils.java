/*
 * Encrypts text with an RSA public key given as URL-safe, unpadded base64 X.509 bytes. It returns
 * the concatenated ciphertext chunks in that same base64 form.
 */
package com.lenovo.lsf.push.reg;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA加密: X.509公钥与结果均为URL安全的base64
 * 
 */
public final class CryptoUtils {

	private static final int FLAGS = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;

	/**
	 * 按PKCS#1填充分块加密, 每块不超过密钥长度减11字节
	 */
	public static String encrypt(String publicKey, String text) throws Exception {
		RSAPublicKey key = (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(
				new X509EncodedKeySpec(Base64.decode(publicKey, FLAGS)));
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, key);
		// The modulus length in bytes minus 11 for PKCS#1 v1.5 padding; a 1024-bit key gives 128 -
		// 11 = 117 plaintext bytes per chunk, and each chunk becomes 128 ciphertext bytes.
		int blockSize = (key.getModulus().bitLength() + 7) / 8 - 11;
		byte[] data = text.getBytes("UTF-8");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Empty text skips the loop and returns the encoding of an empty array.
		for (int i = 0; i < data.length; i += blockSize) {
			out.write(cipher.doFinal(data, i, Math.min(blockSize, data.length - i)));
		}
		return Base64.encodeToString(out.toByteArray(), FLAGS);
	}
}
