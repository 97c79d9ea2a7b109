/*
 * Encrypts data with TripleLayerCipher under a random key string and puts the signed bytes of that
 * string in front of the ciphertext. The key bytes are signed with one private key and then passed
 * through addSign with a second. decrypt reads the first 64 bytes as that signed part and verifies
 * them with two public keys to get the key bytes back. It then rebuilds the same key string and
 * decrypts the rest, so both methods must agree on the 64-byte split and on repeating the string
 * three times.
 */
package com.norreto.security.wsc;

import com.norreto.security.cipher.InvalidCipherException;
import com.norreto.security.ecc.DataUtils;
import com.norreto.security.util.TripleLayerCipher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;

public class Ecc256Cipher {
    /**
     * 使用ecc256对明文进行加密，加密方式为:<br/>
     * 1: 生成随机数XYZAbc;<br/>
     * 2: 使用XYZAbc和ecc256私钥privateKey1生成数字签名;<br/>
     * 3: 使用第二个ecc256私钥privateKey2对数字签名进行addSign得到signed;<br/>
     * 4: 使用XYZAbcXYZAbcXYZAbc作为加密密钥对明文进行加密;<br/>
     * 5: 将signed和加密后的数据拼接在一起构成signedCipher, 返回signedCipher.
     *
     * @param data 待加密的明文
     * @param privateKey1 ecc256私钥
     * @param privateKey2 第二个ecc256私钥
     * @return 签名后加密的密文
     */
    public static byte[] encrypt(byte[] data, String privateKey1, String privateKey2) throws InvalidCipherException, IOException, NoSuchAlgorithmException {
        CpoEcc256 ecc256 = new CpoEcc256();
        // hexStrToByteArray reads this string as hex below, and decrypt rebuilds it from those
        // bytes with byteArrayToHexStr, so both sides derive the key from the same bytes.
        String secureRandomString = ecc256.createRandomString(32);
        String key = secureRandomString + secureRandomString + secureRandomString;
        byte[] keyBytes = DataUtils.hexStrToByteArray(secureRandomString);
        byte[] cipher = TripleLayerCipher.encrypt(data, key);
        // Signed with privateKey1 first and then put through addSign with privateKey2; decrypt
        // verifies with publicKey1 and publicKey2 together.
        byte[] signed = ecc256.addSign(ecc256.sign(keyBytes, privateKey1), privateKey2);
        ByteArrayOutputStream bops = new ByteArrayOutputStream();
        bops.write(signed);
        bops.write(cipher);
        return bops.toByteArray();
    }

    /**
     * 使用ecc256解密前面<code>encrypt</code>对方法加密的数据，解密方式为：<br/>
     * 1: 从signedCipher中获取数字签名signed和密文cipher;<br/>
     * 2: 使用ecc256公钥publicKey1和publicKey2对signed进行验签得到XYZAbc;<br/>
     * 3: 使用XYZAbcXYZAbcXYZAbc作为密钥对cipher进行解密得到明文;<br/>
     * 4: 返回明文.
     */
    public static byte[] decrypt(byte[] signedCipher, String publicKey1, String publicKey2) {
        try {
            // Rejects input too short to hold the 64-byte signed part plus at least 32 bytes of
            // ciphertext.
            if (signedCipher.length < 96)
                throw new Exception("Invalid data length.");
            CpoEcc256 ecc256 = new CpoEcc256();
            byte[] signed = new byte[64];
            System.arraycopy(signedCipher, 0, signed, 0, signed.length);
            byte[] keyBytes = ecc256.verify(signed, publicKey1, publicKey2);
            String secureRandomString = DataUtils.byteArrayToHexStr(keyBytes);
            // Three copies, matching the key that encrypt builds.
            String key = secureRandomString + secureRandomString + secureRandomString;
            byte[] cipher = new byte[signedCipher.length - 64];
            System.arraycopy(signedCipher, 64, cipher, 0, cipher.length);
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
