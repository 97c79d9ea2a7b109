/*
 * Builds and opens an envelope in which a random 32-byte key encrypts the data through the
 * three-pass AES cipher, and a signature over that key goes in front of the ciphertext. Decrypt
 * recovers the key by verifying the first 64 bytes with the public key, then decrypts the rest.
 * The Ecc256 native library must already be loaded.
 */
package com.norreto.security.wsc;

import com.norreto.security.cipher.InvalidCipherException;
import com.norreto.security.ecc.DataUtils;
import com.norreto.security.util.TripleLayerCipher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;

public class EnvelopeCipher {

	/**
	 * 使用Ecc局部固定加密机制+对称加密算法生成数字信封的方式
	 * @throws InvalidCipherException
	 * @throws NoSuchAlgorithmException 
	 * @throws IOException 
	 */
	public static byte[] encrypt(byte[] data, String privateKey) throws InvalidCipherException, IOException, NoSuchAlgorithmException {
		CpoEcc256 cpoecc = new CpoEcc256();
		String cryptKey = cpoecc.createRandomString(32);
		// Tripling the hex key makes the three-way split give the same key to every pass.
		String skey = cryptKey + cryptKey + cryptKey;
		byte[] src = DataUtils.hexStrToByteArray(cryptKey);
		byte[] encData = TripleLayerCipher.encrypt(data, skey);
		byte[] encSign = cpoecc.sign(src, privateKey);
		ByteArrayOutputStream outs = new ByteArrayOutputStream();
		outs.write(encSign);
		outs.write(encData);
		return outs.toByteArray();	
	}
	
	public static byte[] decrypt(byte[] data, String publicKey) {
		try {
			// The first 64 bytes are the signature; the rest is ciphertext.
			if (data.length < 96) throw new Exception("Invalid data length.");
			
			CpoEcc256 cpoecc = new CpoEcc256();
			byte[] encSign = new byte[64];
			System.arraycopy(data, 0, encSign, 0, encSign.length);
			byte[] decSign = cpoecc.verify(encSign, publicKey);
			String key = DataUtils.byteArrayToHexStr(decSign);
			byte[] encData = new byte[data.length - 64];
			System.arraycopy(data, 64, encData, 0, encData.length);		
			return TripleLayerCipher.decrypt(encData, key + key + key);
		} catch (Throwable t) {
			// Any failure, checked or not, is rethrown unchanged without a throws clause.
			throw sneakyThrow(t);
		}
	}

	// Throws a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
	
}
