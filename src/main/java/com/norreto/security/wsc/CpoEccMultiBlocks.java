/*
 * Extends the base elliptic-curve class with its own native signing, added-signature and
 * verification routines that take data in multiples of 48 bytes, plus a native key-exchange
 * routine. sign accepts any non-empty input. addSign takes an existing signature and a second
 * private key. verify checks with one or two public keys and raises an error when native code
 * returns null. test runs the base test, then prints a key-exchange, single-sign and two-signer
 * round trip.
 */
package com.norreto.security.wsc;

import com.norreto.security.ecc.CpoEcc;
import com.norreto.security.ecc.DataUtils;
import com.norreto.security.ecc.EccCryptor;

public class CpoEccMultiBlocks extends CpoEcc implements EccCryptor {

	@Override
	public byte[] addSign(byte[] data, String pk) {
		
		// Accepts 48, 96, 144 and so on; 50 bytes fail because 50 % 48 = 2.
		if (data == null || data.length < 48 || data.length % 48 > 0) 
			throw sneakyThrow(new Exception("invalid data length. the length must be great than 48 and divided by 48."));
		
		String shex = DataUtils.byteArrayToHexStr(data);
		
		String sig = addSignToHex(shex, pk);
		return DataUtils.hexStrToByteArray(sig);
		
	}	

	native public String calcExchangeKey(String privateKey, String publicKey);
	
	@Override
	public byte[] sign(byte[] data, String privKey) {
		
		if (data == null || data.length == 0 ) 
			throw sneakyThrow(new Exception("invalid byte data."));
		
		String shex = DataUtils.byteArrayToHexStr(data);
		
		// Each signing call sends 24 fresh random bytes, as hex, alongside the data.
		String sig = signToHex(shex, privKey, createRandomString(24));
		return DataUtils.hexStrToByteArray(sig);
	}
	
	@Override
	public void test() {
		
		super.test();
		
		System.out.println("----------- Test Exchange Key ------------");
		String pk_a = createPrivateKey();
		System.out.println("A PrivateKey: " + pk_a);
		String public_a = getPublicKey(pk_a);
		System.out.println("A PublicKey: " + public_a);
		
		String pk_b = createPrivateKey();
		System.out.println("B PrivateKey: " + pk_b);
		String public_b = getPublicKey(pk_b);		
		System.out.println("B PublicKey: " + public_b );		
		
		String randA = createRandomString(24);
		// Each side applies its own random value to the other's public key, then its private key
		// to that. abP and baP then add the remaining random value on top, and the two printed
		// lines are compared by eye.
		String aP = calcExchangeKey(pk_a, calcExchangeKey(randA, public_b));
		String randB = createRandomString(24);
		String bP = calcExchangeKey(pk_b, calcExchangeKey(randB, public_a));
		
		// 共享密钥: A私钥 x（B私钥 x G）需等于 B私钥 x（A私钥 x G）
		String abP = calcExchangeKey(randB, aP);
		String baP = calcExchangeKey(randA, bP);
		System.out.println("abP: " + abP);
		System.out.println("baP: " + baP);
		
		System.out.println("----------- Test Single Sign & Verify ------------");
		byte[] sign = sign ("1234567890123456789012".getBytes(), pk_a);
		byte[] verify = verify(sign , public_a);
		System.out.println("A Decript data:" +  new String(verify));
		
		System.out.println("----------- Test Multiple Sign ------------");
		byte[] sign1 = sign ("1234567890123456789012".getBytes(), pk_a);
		// sign1 is fed straight into addSign, so it must come back as a multiple of 48 bytes.
		byte[] sign2 = addSign(sign1, pk_b);
		byte[] versign2 = verify(sign2, public_a, public_b);
		
		System.out.println("Sign 1: " + DataUtils.byteArrayToHexStr(sign1));
		System.out.println("Sign 2: " + DataUtils.byteArrayToHexStr(sign2));
		System.out.println("Verify with two key: " +  new String(versign2));
			
	}	
	
	@Override
	public byte[] verify(byte[] sign, String... publicKey) {
		
		if (sign == null || sign.length < 48 || sign.length % 48 > 0) 
			throw sneakyThrow(new Exception("invalid data length. the length must be great than 48 and divided by 48."));
		String datahex;
		String hex = DataUtils.byteArrayToHexStr(sign);	
		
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

		// A null result from native code means the signature did not verify under the given keys.
		if (datahex == null)			 
			throw sneakyThrow(new Exception("verify failed."));

		return DataUtils.hexStrToByteArray(datahex);
	}	

	
	/**
	 * These private natives bind to JNI symbols named after this class, not the base class.
	 */
	private native String signToHex(String plainHex, String privateKey, String randHex);
	
	private native String verifyToHex(String sigdataHex, String publicKey);

	private native String verify2ToHex(String sigdataHex, String publicKey1, String publicKey2);

	private native String addSignToHex(String plainHex, String privkey);

	// Throws a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
