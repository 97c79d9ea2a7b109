package com.norreto.security.ecc;

import com.norreto.security.wsc.CpoEcc256;
import com.norreto.security.wsc.CpoEcc384;

import java.security.SecureRandom;

/**
 * <p><strong><em>CpoEcc</em></strong> 192-bit ECC base, over the native library Ecc192</p>
 *
 */
public abstract class CpoEcc implements EccCryptor {

	private static final SecureRandom random = new SecureRandom();

	private static boolean libraryLoaded = false;

	/**
	 * Loads Ecc192, Ecc256 and Ecc384 from libraryRoot/Java/jni/x64 or x32, or by name from
	 * java.library.path when libraryRoot is null. Must run before any key is created or used.
	 */
	public static void init(String libraryRoot) {
		if (!CpoEcc.libraryLoaded) {
			if (libraryRoot == null) {
				System.loadLibrary("Ecc192");
			} else {
				String subfolder = Platform.is64Bit() ? "x64" : "x32";
				String filename = Platform.isWindows() ? "Ecc192.dll" : "libEcc192.so";
				String prePath = libraryRoot + "/Java/jni/" + subfolder + "/" + filename;
				System.out.println("load library " + prePath);
				System.load(prePath);
			}
			CpoEcc.libraryLoaded = true;
		}
		CpoEcc256.initNative(libraryRoot);
		CpoEcc384.initNative(libraryRoot);
	}

	@Override
	public String createPrivateKey() {
		return createRandomString(24);
	}

	@Override
	public native String getPublicKey(String prikey);

	@Override
	public String createRandomString(int length) {
		byte[] buff = new byte[length];
		random.nextBytes(buff);
		return DataUtils.byteArrayToHexStr(buff);
	}

	/**
	 * Prints a fresh key pair; the subclasses' tests go on from here.
	 */
	public void test() {
		System.out.println("----------- Test Key Pair ------------");
		String pk = createPrivateKey();
		System.out.println("PrivateKey: " + pk);
		System.out.println("PublicKey: " + getPublicKey(pk));
	}
}
