/*
 * Encrypts data with TripleLayerCipher under a random key string and puts the bytes of that
 * string, signed once with a single private key, in front of the ciphertext. decrypt takes the
 * first 96 bytes as that signature and verifies them with the matching public key to get the key
 * bytes back. It then rebuilds the key as two copies of their hex string and decrypts the rest.
 * Unlike the two-key classes in this package, there is no addSign step.
 */
package com.norreto.security.wsc;

import com.norreto.security.cipher.InvalidCipherException;
import com.norreto.security.ecc.DataUtils;
import com.norreto.security.util.TripleLayerCipher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;

public class Ecc384Cipher {
    /**
     * 使用ecc384对明文进行加密，加密方式为:<br/>
     * 1: 生成随机数XYZAbc;<br/>
     * 2: 使用XYZAbc和ecc384私钥privateKey生成数字签名signed;<br/>
     * 3: 使用XYZAbcXYZAbc作为密钥对明文加密;<br/>
     * 4: 将signed和加密后的数据拼接在一起构成signedCipher, 返回signedCipher.
     *
     * @param data 待加密的明文
     * @param privateKey ecc384私钥
     * @return 签名后加密的密文
     */
    public static byte[] encrypt(byte[] data, String privateKey) throws InvalidCipherException, IOException, NoSuchAlgorithmException {
        CpoEcc384 ecc384 = new CpoEcc384();
        // hexStrToByteArray reads this string as hex, and decrypt rebuilds it from those bytes, so
        // both sides derive the key from the same bytes.
        String secureRandomString = ecc384.createRandomString(48);
        String key = secureRandomString + secureRandomString;
        byte[] keyBytes = DataUtils.hexStrToByteArray(secureRandomString);
        byte[] cipher = TripleLayerCipher.encrypt(data, key);
        byte[] signed = ecc384.sign(keyBytes, privateKey);
        ByteArrayOutputStream bops = new ByteArrayOutputStream();
        bops.write(signed);
        bops.write(cipher);
        return bops.toByteArray();
    }

    /**
     * 使用ecc384解密前面<code>encrypt</code>对方法加密的数据，解密方式为：<br/>
     * 1: 从signedCipher中获取数字签名signed和密文cipher;<br/>
     * 2: 使用ecc384公钥publicKey对signed进行验签得到XYZAbc;<br/>
     * 3: 使用XYZAbcXYZAbc作为密钥对cipher进行解密得到明文;<br/>
     * 4: 返回明文.
     */
    public static byte[] decrypt(byte[] signedCipher, String publicKey) {
        try {
            // Needs the 96-byte signature plus at least 32 bytes of ciphertext.
            if (signedCipher.length < 128)
                throw new Exception("Invalid data length.");
            CpoEcc384 ecc384 = new CpoEcc384();
            byte[] signed = new byte[96];
            System.arraycopy(signedCipher, 0, signed, 0, signed.length);
            byte[] keyBytes = ecc384.verify(signed, publicKey);
            String secureRandomString = DataUtils.byteArrayToHexStr(keyBytes);
            // Two copies, matching the key that encrypt builds.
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
