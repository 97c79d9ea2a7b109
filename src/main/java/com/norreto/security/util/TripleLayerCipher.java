/*
 * Encrypts bytes by packing them into length-prefixed 32-byte blocks, then running three AES
 * passes, each keyed by one third of a hex key string, all with an IV taken from the MD5 of the
 * whole string. Decrypt undoes the passes in reverse key order and copies out each block's data by
 * its length byte, so both sides need the same key string.
 */
package com.norreto.security.util;

import com.norreto.security.cipher.InvalidCipherException;
import com.norreto.security.ecc.DataUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

public class TripleLayerCipher {

	public static byte[] encrypt(byte[] data, String skey)
			throws InvalidCipherException, IOException, NoSuchAlgorithmException {
		byte[][] hexByteCipherKeys = splitKeyHex(skey);
		MessageDigest md5 = MessageDigest.getInstance("md5");
		byte[] iv = Arrays.copyOf(md5.digest(skey.getBytes("utf-8")), 16);

		int nlen = data.length;
		// Each block carries up to 30 data bytes. For 65 bytes, nln = 64/30+1 = 3 and the last
		// block holds 64%30+1 = 5 bytes; empty data still gives one block with length 0.
		int nln = (nlen - 1) / 30 + 1;
		ByteArrayOutputStream outs = new ByteArrayOutputStream();
		int l = 0;
		for (int i = 0; i < nln; i++) {
			byte[] blk = new byte[32];

			if (i < (nln - 1))
				l = 30;
			else
				l = (nlen - 1) % 30 + 1;

			blk[0] = (byte) l;
			System.arraycopy(data, i * 30, blk, 1, l);
			outs.write(blk);
		}
		return CipherBlocks.encryptAes(
				CipherBlocks.encryptAes(
						CipherBlocks.encryptAes(outs.toByteArray(), hexByteCipherKeys[0], iv),
						hexByteCipherKeys[1], iv),
				hexByteCipherKeys[2], iv);
	}

	private static byte[][] splitKeyHex(String skey) {	
		// Characters past 3*fragSize are dropped, so a 100-character key uses only its first 99.
		int fragSize = skey.length() / 3;		
		String skey1 = skey.substring(0, fragSize);		
		String skey2 = skey.substring(fragSize, 2 * fragSize);		
		String skey3 = skey.substring(2 * fragSize, 3 * fragSize);
		return new byte[][]{DataUtils.hexStrToByteArray(skey1), DataUtils.hexStrToByteArray(skey2), DataUtils.hexStrToByteArray(skey3)};
	}

	public static byte[] decrypt(byte[] data, String skey)
			throws InvalidCipherException, UnsupportedEncodingException, NoSuchAlgorithmException {
		byte[][] hexByteCipherKeys = splitKeyHex(skey);
		MessageDigest md5 = MessageDigest.getInstance("md5");
		byte[] iv = Arrays.copyOf(md5.digest(skey.getBytes("utf-8")), 16);
		byte[] raw = CipherBlocks.decryptAes(
				CipherBlocks.decryptAes(
						CipherBlocks.decryptAes(data, hexByteCipherKeys[2], iv),
						hexByteCipherKeys[1], iv),
				hexByteCipherKeys[0], iv);

		int nln = (data.length - 1) / 32;
		ByteArrayOutputStream outs = new ByteArrayOutputStream();
		for (int i = 0; i < nln + 1; i++) {
			outs.write(raw, i * 32 + 1, raw[i * 32]);
		}
		return outs.toByteArray();
	}
}
