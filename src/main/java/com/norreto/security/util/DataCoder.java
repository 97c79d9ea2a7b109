/*
 * Applies a chain of byte transformations named in a slash-separated string. encode and signEncode
 * walk the names left to right, feeding each step's output into the next. decode and verifyDecode
 * walk the same names right to left, so the steps are undone in reverse order. The plain pair
 * handles Base64, the two cipher helpers, gzip, hex text and the two-byte header; the signing pair
 * adds ECC signature and cipher steps that take one or two keys. A name that matches no branch is
 * skipped silently, leaving the data unchanged at that step.
 */
package com.norreto.security.util;

import com.norreto.security.cipher.InvalidCipherException;
import com.norreto.security.ecc.CpoEcc;
import com.norreto.security.ecc.DataUtils;
import com.norreto.security.ecc.EccCryptor;
import com.norreto.security.kgh.CpoEccBlock;
import com.norreto.security.wsc.CpoEcc256;
import com.norreto.security.wsc.CpoEcc384;
import com.norreto.security.wsc.CpoEccMultiBlocks;
import com.norreto.security.wsc.Ecc256BlockCodec;
import com.norreto.security.wsc.Ecc256Cipher;
import com.norreto.security.wsc.Ecc256HashCipher;
import com.norreto.security.wsc.Ecc384BlockCodec;
import com.norreto.security.wsc.Ecc384Cipher;
import com.norreto.security.wsc.Ecc384HashCipher;
import com.norreto.security.wsc.Ecc384SignedCipher;
import com.norreto.security.wsc.EnvelopeCipher;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * <p><strong><em>DataCoder</em></strong> chain encoder, decoder</p>
 *
 */
public class DataCoder {
    /**
     * Inverse of encode for the same codings string; for example, "GZIP/BASE64" first decodes
     * Base64 and then gunzips.
     */
    public static byte[] decode(byte[] data, String codings, String key) throws InvalidCipherException, IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // The escaped slash matches a plain "/". An empty codings string yields one empty name,
        // which matches nothing, so the input comes back unchanged.
        String[] algorithms = codings.split("\\/");
        byte[] buffer = data;
        for(int i=algorithms.length-1;i>=0;i--) {
            String algorithm = algorithms[i];
            if(algorithm.equals("BASE64")) {
                // The flag value 2 must match the value encode uses for the text to round-trip.
                buffer = Base64Codec.decode(buffer, 2);
            } else if(algorithm.equals("AESede")) {
                // AESede and DESede both take the same key argument, so encode must have been
                // given that key for decoding to succeed.
                buffer = TripleLayerCipher.decrypt(buffer, key);
            } else if(algorithm.equals("DESede")) {
                buffer = DesEde3Cipher.decrypt(buffer, key);
            } else if(algorithm.equals("GZIP")) {
                buffer = GzipCodec.decompress(buffer);
            } else if(algorithm.equals("HEX")) {
                // Hex steps pass through UTF-8 text, so the buffer here must hold the characters
                // that encode produced.
                buffer = DataUtils.hexStrToByteArray(new String(buffer, "UTF-8"));
            } else if(algorithm.equals("DSMS")) {
                    buffer = HeaderPadding.stripHeader(buffer);
            }
        }

        return buffer;
    }

    /**
     * Runs each named step left to right; for example, "GZIP/BASE64" gzips the data and then
     * Base64-encodes the compressed bytes.
     */
    public static byte[] encode(byte[] data, String codings, String key) throws InvalidCipherException, IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        String[] algorithms = codings.split("\\/");
        byte[] buffer = data;
        for(int i=0;i<algorithms.length;i++) {
            String algorithm = algorithms[i];
            if(algorithm.equals("BASE64")) {
                buffer = Base64Codec.encode(buffer, 2);
            } else if(algorithm.equals("AESede")) {
                buffer = TripleLayerCipher.encrypt(buffer, key);
            } else if(algorithm.equals("DESede")) {
                buffer = DesEde3Cipher.encrypt(buffer, key);
            } else if(algorithm.equals("GZIP")) {
                buffer = GzipCodec.compress(buffer);
            } else if(algorithm.equals("HEX")) {
                // The hex text is stored as UTF-8 bytes, so later steps keep working on byte
                // arrays.
                buffer = DataUtils.byteArrayToHexStr(buffer).getBytes("UTF-8");
            } else if(algorithm.equals("DSMS")) {
                // DSMS succeeds only while the buffer is at most 120 bytes long at this point in
                // the chain.
                buffer = HeaderPadding.addHeader(buffer);                              
            }
        }

        return buffer;
    }

    /**
     * Demonstrates a round trip: two key pairs are made with CpoEcc384, and the data is signed
     * with SHA384WITHECDSA and Base64-encoded, then decoded and verified.
     */
    public static void main(String[] args) throws InvalidCipherException, IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        // The native layer is initialised first, before any key is created, from the cpo.sdk.root
        // system property or its default.
        CpoEcc.init(System.getProperty("cpo.sdk.root", "c:/opt/cpo/Sdk/server"));

        EccCryptor ecc = new CpoEcc384();
        String pk1 = ecc.createPrivateKey();
        String pub1= ecc.getPublicKey(pk1);
        String pk2 = ecc.createPrivateKey();
        String pub2= ecc.getPublicKey(pk2);

        System.out.println("PrivateKey 1: " + pk1);
        System.out.println("PublicKey 1: " + pub1);
        System.out.println("PrivateKey 2: " + pk2);
        System.out.println("PublicKey 2: " + pub2);

        byte[] data = "123456789012345678901234567890".getBytes();
        // Only the first key is used by this chain; pk2 and the null cipher key are carried along
        // unused.
        byte[] encoded = signEncode(data, "SHA384WITHECDSA/BASE64", pk1, pk2, null);
        System.out.println(new String(encoded));
        // Verification uses pub1, the public key of the pair that signed.
        byte[] decoded = verifyDecode(encoded, "SHA384WITHECDSA/BASE64", pub1, pub2, null);
        System.out.println(new String(decoded));
    }

    /**
     * Like encode, but also offers signing and ECC cipher steps. signKey1 feeds every keyed ECC
     * step, signKey2 is used only by the names with a 2 in their prefix, and cipherKey goes to the
     * AESede and DESede steps.
     */
    public static byte[] signEncode(byte[] data, String signs, String signKey1, String signKey2, String cipherKey) throws InvalidCipherException, IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        String[] algorithms = signs.split("\\/");
        byte[] buffer = data;
        for(int i=0;i<algorithms.length;i++) {
            String algorithm = algorithms[i];
            if(algorithm.equals("BASE64")) {
                buffer = Base64Codec.encode(buffer, 2);
            } else if(algorithm.equals("AESede")) {
                buffer = TripleLayerCipher.encrypt(buffer, cipherKey);
            } else if(algorithm.equals("DESede")) {
                buffer = DesEde3Cipher.encrypt(buffer, cipherKey);
            } else if(algorithm.equals("GZIP")) {
                buffer = GzipCodec.compress(buffer);
            } else if(algorithm.equals("HEX")) {
                buffer = DataUtils.byteArrayToHexStr(buffer).getBytes("UTF-8");
            } else if(algorithm.equals("CPOEC-192")) {
                // CPOEC-192 goes through CpoEccBlock, which accepts only 24-byte input, so the
                // buffer must be exactly that long here.
                buffer = new CpoEccBlock().sign(buffer, signKey1);
            } else if(algorithm.equals("CPOECM-192")) {
                buffer = new CpoEccMultiBlocks().sign(buffer, signKey1);
            } else if(algorithm.equals("CPOECM2-192")) {
                // Two-key multi-block names sign with the first key and then pass that result to
                // addSign with the second key.
                CpoEccMultiBlocks ecc = new CpoEccMultiBlocks();
                buffer = ecc.addSign(ecc.sign(buffer, signKey1), signKey2);
            } else if(algorithm.equals("SHA256WITHECDSA")) {
                buffer = new CpoEcc256().packSignedData(buffer, signKey1);
            } else if(algorithm.equals("CPOEC-256")) {
                buffer = new CpoEcc256().sign(buffer, signKey1);
            } else if(algorithm.equals("CPOECA-256")) {
                buffer = new EnvelopeCipher().encrypt(buffer, signKey1);
            } else if(algorithm.equals("CPOECA2-256")) {
                buffer = new Ecc256Cipher().encrypt(buffer, signKey1, signKey2);
            } else if(algorithm.equals("CPOECAH2-256")) {
                buffer = new Ecc256HashCipher().encryptHashed(buffer, signKey1, signKey2);
            } else if(algorithm.equals("CPOECM-256")) {
                buffer = new Ecc256BlockCodec().sign(buffer, signKey1);
            } else if(algorithm.equals("CPOECM2-256")) {
                Ecc256BlockCodec ecc = new Ecc256BlockCodec();
                buffer = ecc.addSign(ecc.sign(buffer, signKey1), signKey2);
            } else if(algorithm.equals("SHA384WITHECDSA")) {
                buffer = new CpoEcc384().packSignedData(buffer, signKey1);
            } else if(algorithm.equals("CPOEC-384")) {
                buffer = new CpoEcc384().sign(buffer, signKey1);
            } else if(algorithm.equals("CPOECA-384")) {
                buffer = new Ecc384Cipher().encrypt(buffer, signKey1);
            } else if(algorithm.equals("CPOECA2-384")) {
                buffer = new Ecc384SignedCipher().encryptSigned(buffer, signKey1, signKey2);
            } else if(algorithm.equals("CPOECAH2-384")) {
                buffer = new Ecc384HashCipher().encryptHashed(buffer, signKey1, signKey2);
            } else if(algorithm.equals("CPOECM-384")) {
                buffer = new Ecc384BlockCodec().sign(buffer, signKey1);
            } else if(algorithm.equals("CPOECM2-384")) {
                Ecc384BlockCodec ecc = new Ecc384BlockCodec();
                buffer = ecc.addSign(ecc.sign(buffer, signKey1), signKey2);
            } else if(algorithm.equals("DSMS")) {
                buffer = HeaderPadding.addHeader(buffer);                              
            }
        }

        return buffer;
    }

    /**
     * Undoes signEncode for the same string, right to left. verifyKey1 and verifyKey2 take the
     * keys that undo the steps done with signKey1 and signKey2, and cipherKey must be the same key
     * used when encoding.
     */
    public static byte[] verifyDecode(byte[] data, String signs, String verifyKey1, String verifyKey2, String cipherKey) throws InvalidCipherException, IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        String[] algorithms = signs.split("\\/");
        byte[] buffer = data;
        for(int i=algorithms.length-1;i>=0;i--) {
            String algorithm = algorithms[i];
            if(algorithm.equals("BASE64")) {
                buffer = Base64Codec.decode(buffer, 2);
            } else if(algorithm.equals("AESede")) {
                buffer = TripleLayerCipher.decrypt(buffer, cipherKey);
            } else if(algorithm.equals("DESede")) {
                buffer = DesEde3Cipher.decrypt(buffer, cipherKey);
            } else if(algorithm.equals("GZIP")) {
                buffer = GzipCodec.decompress(buffer);
            } else if(algorithm.equals("HEX")) {
                buffer = DataUtils.hexStrToByteArray(new String(buffer, "UTF-8"));
            } else if(algorithm.equals("CPOEC-192")) {
                // CpoEccBlock.verify requires a 48-byte buffer and exactly one key.
                buffer = new CpoEccBlock().verify(buffer, verifyKey1);
            } else if(algorithm.equals("CPOECM-192")) {
                buffer = new CpoEccMultiBlocks().verify(buffer, verifyKey1);
            } else if(algorithm.equals("CPOECM2-192")) {
                // Two-key names pass both keys to a single verify call, which undoes the
                // sign-then-addSign pair in one step.
                buffer = new CpoEccMultiBlocks().verify(buffer, verifyKey1, verifyKey2);
            } else if(algorithm.equals("SHA256WITHECDSA")) {
                buffer = new CpoEcc256().unpackAndVerify(buffer, verifyKey1);
            } else if(algorithm.equals("CPOEC-256")) {
                buffer = new CpoEcc256().verify(buffer, verifyKey1);
            } else if(algorithm.equals("CPOECA-256")) {
                buffer = new EnvelopeCipher().decrypt(buffer, verifyKey1);
            } else if(algorithm.equals("CPOECA2-256")) {
                buffer = new Ecc256Cipher().decrypt(buffer, verifyKey1, verifyKey2);
            } else if(algorithm.equals("CPOECAH2-256")) {
                buffer = new Ecc256HashCipher().decryptVerified(buffer, verifyKey1, verifyKey2);
            } else if(algorithm.equals("CPOECM-256")) {
                buffer = new Ecc256BlockCodec().verify(buffer, verifyKey1);
            } else if(algorithm.equals("CPOECM2-256")) {
                buffer = new Ecc256BlockCodec().verify(buffer, verifyKey1, verifyKey2);
            } else if(algorithm.equals("SHA384WITHECDSA")) {
                buffer = new CpoEcc384().unpackAndVerify(buffer, verifyKey1);
            } else if(algorithm.equals("CPOEC-384")) {
                buffer = new CpoEcc384().verify(buffer, verifyKey1);
            } else if(algorithm.equals("CPOECA-384")) {
                buffer = new Ecc384Cipher().decrypt(buffer, verifyKey1);
            } else if(algorithm.equals("CPOECA2-384")) {
                buffer = new Ecc384SignedCipher().decryptVerified(buffer, verifyKey1, verifyKey2);
            } else if(algorithm.equals("CPOECAH2-384")) {
                buffer = new Ecc384HashCipher().decryptVerified(buffer, verifyKey1, verifyKey2);
            } else if(algorithm.equals("CPOECM-384")) {
                buffer = new Ecc384BlockCodec().verify(buffer, verifyKey1);
            } else if(algorithm.equals("CPOECM2-384")) {
                buffer = new Ecc384BlockCodec().verify(buffer, verifyKey1, verifyKey2);
            } else if(algorithm.equals("DSMS")) {
                // stripHeader only drops the two leading bytes, so it needs at least two bytes
                // here.
                buffer = HeaderPadding.stripHeader(buffer);                              
            }
        }

        return buffer;
    }
}
