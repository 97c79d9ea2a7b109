/*
 * Uses the same layout as Ecc384Cipher: a random key string encrypts the data with
 * TripleLayerCipher, and the signed key bytes sit in the first 96 bytes. Here the key bytes are
 * signed with privateKey1 and then put through addSign with privateKey2. decryptVerified checks
 * them with both public keys before it rebuilds the two-copy key and decrypts the rest.
 */
package com.norreto.security.wsc;

import com.norreto.security.cipher.InvalidCipherException;
import com.norreto.security.ecc.DataUtils;
import com.norreto.security.util.TripleLayerCipher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;

public class Ecc384SignedCipher {
    public static byte[] encryptSigned(byte[] data, String privateKey1, String privateKey2) throws InvalidCipherException, IOException, NoSuchAlgorithmException {
        CpoEcc384 ecc384 = new CpoEcc384();
        String secureRandomString = ecc384.createRandomString(48);
        String key = secureRandomString + secureRandomString;
        byte[] keyBytes = DataUtils.hexStrToByteArray(secureRandomString);
        byte[] cipher = TripleLayerCipher.encrypt(data, key);
        // decryptVerified must verify with the public keys in the order that matches these two
        // steps.
        byte[] signed = ecc384.addSign(ecc384.sign(keyBytes, privateKey1), privateKey2);
        ByteArrayOutputStream bops = new ByteArrayOutputStream();
        bops.write(signed);
        bops.write(cipher);
        return bops.toByteArray();
    }

    public static byte[] decryptVerified(byte[] signedCipher, String publicKey1, String publicKey2) {
        try {
            // Needs the 96-byte signed part plus at least 32 bytes of ciphertext.
            if (signedCipher.length < 128)
                throw new Exception("Invalid data length.");
            CpoEcc384 ecc384 = new CpoEcc384();
            byte[] signed = new byte[96];
            System.arraycopy(signedCipher, 0, signed, 0, signed.length);
            byte[] keyBytes = ecc384.verify(signed, publicKey1, publicKey2);
            String secureRandomString = DataUtils.byteArrayToHexStr(keyBytes);
            // Two copies of the hex string, matching the key built in encryptSigned.
            String key = secureRandomString + secureRandomString;
            byte[] cipher = new byte[signedCipher.length - 96];
            System.arraycopy(signedCipher, 96, cipher, 0, cipher.length);
            return TripleLayerCipher.decrypt(cipher, key);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows any throwable, checked ones included, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
