/*
 * Encrypts and decrypts bytes with triple DES in CBC mode with PKCS5 padding, taking the key from
 * a passphrase string. Both methods build the same 24-byte key from the MD5 digest of the UTF-8
 * passphrase and use an all-zero 8-byte IV, so only the same passphrase reverses what encrypt
 * produced.
 */
package com.norreto.security.util;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DesEde3Cipher {

	public static byte[] encrypt(byte[] data, String cryptkey) throws UnsupportedEncodingException,
			InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException {
		byte[] digestKey = MessageDigest.getInstance("md5").digest(cryptkey.getBytes("utf-8"));
		// 获得3des key
		byte[] bytekey = Arrays.copyOf(digestKey, 24);
		// MD5 gives 16 bytes and copyOf zero-fills positions 16 to 23; this loop overwrites them
		// with bytes 0 to 7, so the third DES key equals the first.
		for (int i = 0, j = 16; i < 8; i++, j++)
			bytekey[j] = bytekey[i];
		SecretKeySpec spec = new SecretKeySpec(bytekey, "DESede");
		IvParameterSpec ivSpec = new IvParameterSpec(new byte[8]);
		Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, spec, ivSpec);
		return cipher.doFinal(data);
	}

	public static byte[] decrypt(byte[] data, String cryptkey) throws UnsupportedEncodingException,
			InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException {
		byte[] digestKey = MessageDigest.getInstance("md5").digest(cryptkey.getBytes("utf-8"));
		// 获得3des key
		byte[] bytekey = Arrays.copyOf(digestKey, 24);
		// This key expansion must stay identical to the one in encrypt, or decryption fails on
		// padding or returns wrong bytes.
		for (int i = 0, j = 16; i < 8; i++, j++)
			bytekey[j] = bytekey[i];
		SecretKeySpec spec = new SecretKeySpec(bytekey, "DESede");
		IvParameterSpec ivSpec = new IvParameterSpec(new byte[8]);
		Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, spec, ivSpec);
		return cipher.doFinal(data);
	}

}
