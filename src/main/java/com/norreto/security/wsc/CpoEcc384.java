/*
 * Wraps native signing, verification and key routines from the Ecc384 library, passing data, keys
 * and results as hex strings. The library must be loaded through initNative before any native
 * method runs, and a static flag stops a second load. A lazily created static SecureRandom, shared
 * by every instance, supplies the random hex that each signing call hands to native code.
 * packSignedData and unpackAndVerify frame a signature and data in one array; sign, addSign and
 * verify work on fixed sizes.
 */
package com.norreto.security.wsc;

import com.norreto.security.ecc.DataUtils;
import com.norreto.security.ecc.EccCryptor;
import com.norreto.security.ecc.Platform;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.SecureRandom;

public class CpoEcc384 implements EccCryptor {
	
	private static SecureRandom random;
	
	private static boolean libraryLoaded = false;
	
	/**
	 * Creates an instance by reflection and returns null instead of throwing if that fails.
	 */
	public static CpoEcc384 create() {
		try {
			Class clazz = Class.forName("com.norreto.security.wsc.CpoEcc384");
			return (CpoEcc384) clazz.newInstance();
		} catch (Exception e) {			
			return null;
		}
	}
	
	private native String addSignToHex(String plainHex, String privkey);

	/**
	 * The first call creates the shared generator and draws 48 bytes it then discards; later calls
	 * return the same object.
	 */
	private SecureRandom getRandom() {
		if (random == null) {
			random = new SecureRandom();
			byte[] buff = new byte[48];
			random.nextBytes(buff);
		}
		return random;
	}
	
	/**
	 * Returns false only when create fails; an error thrown by the load itself propagates.
	 */
	public static boolean initNative(String libraryRoot) {
		CpoEcc384 ecc = CpoEcc384.create();
		if (ecc == null) return false;
		ecc.loadNativeLibrary(libraryRoot);
		return true;
	}
	
	private native String signSha384EcdsaToAsn1Hex(String plainHex, String privateKey, String randHex);

	private native String signToHex(String plainHex, String privateKey, String randHex);
	
	private native String verify2ToHex(String sigdataHex, String publicKey1, String publicKey2);

	private native int verifySha384EcdsaAsn1ToHex(String signatureHex, String publicKeyx, String publicKeyy,
			String plainHex);

	private native String verifyToHex(String sigdataHex, String publicKey);

	/**
	 * With a null path the JVM searches java.library.path for Ecc384. Otherwise the file is
	 * libPath/Java/jni/x64 or x32, followed by Ecc384.dll on Windows or libEcc384.so elsewhere.
	 * The flag is set only after a load returns, so a failed load can be retried.
	 */
	protected void loadNativeLibrary(String libPath) {

		if (CpoEcc384.libraryLoaded) {
			return;
		}
		
		if (libPath == null) {
			System.loadLibrary("Ecc384");
		} else {
			String subfolder = Platform.is64Bit() ? "x64" : "x32";
			String filename = Platform.isWindows() ? "Ecc384.dll" : "libEcc384.so";
			String prePath = libPath + "/Java/jni/" + subfolder + "/" + filename; 
			System.out.println("load library " + prePath);
			System.load(prePath);
		}

		CpoEcc384.libraryLoaded = true;

	}
	
	public boolean verifySignature(byte[] signature, byte[] plaindata, String publicKeyX, String publicKeyY) {
		String plainHex = DataUtils.byteArrayToHexStr(plaindata);
		// The native routine signals a valid signature with 0; any other value counts as failure.
		int result = verifySha384EcdsaAsn1ToHex(DataUtils.byteArrayToHexStr(signature), publicKeyX, publicKeyY, plainHex);
		return (result == 0);
	}

	public byte[] signEcdsa(byte[] data, String pk) {
		// Each call sends 48 fresh random bytes, as hex, to the native signer.
		return DataUtils.hexStrToByteArray(
				signSha384EcdsaToAsn1Hex(DataUtils.byteArrayToHexStr(data), pk, createRandomString(48)));
	}
	
	/**
	 * @see com.norreto.security.ecc.EccCryptor#addSign(byte[], java.lang.String)
	 */
	@Override
	public byte[] addSign(byte[] data, String pk) {
		if (data == null || data.length != 96) 
			throw sneakyThrow(new Exception("invalid data length. the length must be great than 96 and divided by 96."));
		
		String shex = DataUtils.byteArrayToHexStr(data);
		
		String sig = addSignToHex(shex, pk);
		return DataUtils.hexStrToByteArray(sig);
	}
	
	public byte[] packSignedData(byte[] data, String pk) throws IOException {
		byte[] sig = this.signEcdsa(data, pk);
		
		ByteArrayOutputStream outs = new ByteArrayOutputStream();
		// Packet layout is signature length byte, signature, data length byte, data. Each length
		// keeps only its low 8 bits, so a 300-byte payload records 44.
		outs.write(sig.length & 0xFF);
		outs.write(sig);
		outs.write(data.length & 0xFF);
		outs.write(data);
		return outs.toByteArray();
	}
	
	public byte[] unpackAndVerify(byte[] data, String publicKey) {	
		// A 288-character key is first converted by native code; the result is then split into
		// equal x and y halves.
		if(publicKey.length() == 288) {
			publicKey = this.prjPointToCurvePoint(publicKey);
		}
		String qx = publicKey.substring(0, publicKey.length() / 2);
		String qy = publicKey.substring(publicKey.length() / 2);
		
		int l = data[0] & 0xFF;
		byte[] sig = new byte[l];
		System.arraycopy(data, 1, sig, 0, l);

		// The length byte holds only the low 8 bits of the data length, so the data runs to the packet's end.
		int dataLen = data.length - l - 2;
		// Example: a 104-byte signature and 10 bytes of data make a 116-byte packet; l = 104 and
		// dataLen = 116 - 104 - 2 = 10, copied from index 106.
		byte[] ret = new byte[dataLen];
		System.arraycopy(data, l + 2, ret, 0, dataLen);
		
		if(this.verifySignature(sig, ret, qx, qy)) 
			return ret;
		else
			throw sneakyThrow(new Exception("invalid signature"));
	}
	
	/**
	 * @see com.norreto.security.ecc.EccCryptor#createPrivateKey()
	 */
	@Override
	public String createPrivateKey() {
		return createRandomString(48);
	}

	/**
	 * @see com.norreto.security.ecc.EccCryptor#getPublicKey(java.lang.String)
	 */
	@Override
	public native String getPublicKey(String prikey);
	
	public native String prjPointToCurvePoint(String projectivePublicKey);

	/* (non-Javadoc)
	 * @see com.norreto.security.ecc.EccCryptor#sign(byte[], java.lang.String)
	 */
	@Override
	public byte[] sign(byte[] data, String privKey) {
		
		// Only exactly 48 bytes are signed, with 48 fresh random bytes as hex passed alongside.
		if (data == null || data.length != 48) 
			throw sneakyThrow(new Exception("invalid byte data length. the data length must be 48."));
		
		String shex = DataUtils.byteArrayToHexStr(data);
		
		String sig = signToHex(shex, privKey, createRandomString(48));
		return DataUtils.hexStrToByteArray(sig);
	}

	/* (non-Javadoc)
	 * @see com.norreto.security.ecc.EccCryptor#verify(byte[], java.lang.String...)
	 */
	@Override
	public byte[] verify(byte[] sign, String... publicKey) {
		
		if (sign == null || sign.length != 96) 
			throw sneakyThrow(new Exception("invalid data length. the length must be 96."));
		String hex = DataUtils.byteArrayToHexStr(sign);
		String datahex;
		// One key goes to the single-key native verifier and two keys to the two-key one; any
		// other count throws.
		switch(publicKey.length) {
			case 1:
				datahex = verifyToHex(hex, publicKey[0]);
				break;
			case 2:
				datahex = verify2ToHex(hex, publicKey[0], publicKey[1]);
				break;
			default:
				throw new UnsupportedOperationException("Invalid Key Counts");
		}
				
		return DataUtils.hexStrToByteArray(datahex);
	}

	/* (non-Javadoc)
	 * @see com.norreto.security.ecc.EccCryptor#createRandomString(int)
	 */
	@Override
	public String createRandomString(int length) {
		byte[] buff = new byte[length];
		getRandom().nextBytes(buff);
		return DataUtils.byteArrayToHexStr(buff);
	}

	// Throws a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// T is inferred as RuntimeException at each call, so callers need no throws clause, and
		// the return type lets them write throw sneakyThrow(...) to end the path.
		throw (T) thrown;
	}

}
