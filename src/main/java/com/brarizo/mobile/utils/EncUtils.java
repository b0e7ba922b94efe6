/*
 * Hashing and symmetric encryption helpers: md5 gives a hex digest, and the two DES methods share
 * one helper that differs only in cipher mode.
 */
package com.brarizo.mobile.utils;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * MD5摘要与DES加解密（缓存文件和设备ID文件）
 */
public class EncUtils {

	/**
	 * 32位小写十六进制MD5，失败时返回null
	 */
	public static String md5(String str) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// Masking and %02x keep leading zeros, e.g. byte 0x0A becomes "0a" and -1 becomes
				// "ff", so the result is always 32 characters.
				hex.append(String.format("%02x", b & 0xFF));
			}
			return hex.toString();
		} catch (Exception e) {
			return null;
		}
	}

	public static byte[] desEncCrypto(byte[] data, String key) throws Exception {
		return des(Cipher.ENCRYPT_MODE, data, key);
	}

	public static byte[] desDecCrypto(byte[] data, String key) throws Exception {
		return des(Cipher.DECRYPT_MODE, data, key);
	}

	private static byte[] des(int mode, byte[] data, String key) throws Exception {
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		// DESKeySpec uses the first 8 key bytes and throws when there are fewer.
		cipher.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key.getBytes("UTF-8"))));
		return cipher.doFinal(data);
	}
}
