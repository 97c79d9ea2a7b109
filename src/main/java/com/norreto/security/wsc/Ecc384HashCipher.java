/*
 * Encrypts data with TripleLayerCipherAlt under a key derived from its SHA-384 digest and puts
 * that digest in front of the ciphertext. The digest is signed with one private key and then put
 * through addSign with a second. decryptVerified verifies the first 96 bytes with two public keys,
 * derives the same key from the recovered digest and decrypts the rest. It then hashes the
 * plaintext again and throws unless the two digests match.
 */
package com.norreto.security.wsc;

import com.norreto.security.cipher.InvalidCipherException;
import com.norreto.security.ecc.DataUtils;
import com.norreto.security.util.Digest;
import com.norreto.security.util.TripleLayerCipherAlt;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;

public class Ecc384HashCipher {
    public static byte[] encryptHashed(byte[] data, String privateKey1, String privateKey2) throws InvalidCipherException, IOException, NoSuchAlgorithmException {
        CpoEcc384 ecc384 = new CpoEcc384();
        byte[] keyBytes = Digest.digest(data, "SHA-384");
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Only the 48-byte digest is written, so the key is its hex encoding alone, with no
        // repeated part as in the 256-bit version.
        bos.write(keyBytes);
        byte[] cipher = TripleLayerCipherAlt.encrypt(data, DataUtils.byteArrayToHexStr(bos.toByteArray()));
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
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bos.write(keyBytes);
            String key = DataUtils.byteArrayToHexStr(bos.toByteArray());
            byte[] cipher = new byte[signedCipher.length - 96];
            System.arraycopy(signedCipher, 96, cipher, 0, cipher.length);
            byte[] data =  TripleLayerCipherAlt.decrypt(cipher, key);
            byte[] checkKeyBytes = Digest.digest(data, "SHA-384");
            // Rejects the result unless the digest of the decrypted data matches the digest
            // recovered from the signature.
            for (int i = 0; i < checkKeyBytes.length; i ++) {
                if (checkKeyBytes[i] != keyBytes[i]) {
                    throw new Exception("Invalid signature.");
                }
            }
            return data;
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
