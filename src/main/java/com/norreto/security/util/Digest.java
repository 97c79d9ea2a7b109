/*
 * Hashes the whole array in one call, using a fresh MessageDigest for the named algorithm; unknown
 * names throw.
 */
package com.norreto.security.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * <p>기초 디제스트</p>
 *
 */
public class Digest {
	public static byte[] digest(byte[] data, String algorithm) throws NoSuchAlgorithmException {
	    MessageDigest md = MessageDigest.getInstance(algorithm);
	    md.update(data);
	    return md.digest();
	}
}
