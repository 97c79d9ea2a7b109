/*
 * Runs a block cipher over whole blocks with no padding. crypt initialises the cipher for the
 * chosen direction, checks that the length is a multiple of the block size, and processes each
 * block in order into a same-sized output array. encrypt and decrypt only fix the direction. The
 * Aes helpers build an AesEngine wrapped in CbcBlockCipher, using the given key and IV.
 */
package com.norreto.security.util;

import com.norreto.security.cipher.BlockCipher;
import com.norreto.security.cipher.CipherParameters;
import com.norreto.security.cipher.InvalidCipherException;
import com.norreto.security.crypto.cipher.engine.AesEngine;
import com.norreto.security.cipher.mode.CbcBlockCipher;
import com.norreto.security.cipher.params.KeyParameter;
import com.norreto.security.cipher.params.ParametersWithIV;

class CipherBlocks {

    public static byte[] encrypt(byte[] data, BlockCipher cipher, CipherParameters params) throws InvalidCipherException {
        return crypt(data, cipher, params, true);
    }

    public static byte[] crypt(byte[] data, BlockCipher cipher, CipherParameters params, boolean encrypting) throws InvalidCipherException {

        cipher.init(encrypting, params);

        final int dataSize = data.length;
        byte[] output = new byte[dataSize];

        final int blockSize = cipher.getBlockSize();
        // With a 16-byte block size, 32 bytes give two blocks, while 20 bytes throw here.
        if(dataSize % blockSize != 0) {
            throw new InvalidCipherException("Invalid Data Length");
        }
        for (int i = 0; i < dataSize / blockSize; i++) {
            cipher.processBlock(data, i * blockSize, output, i * blockSize);
        }

        return output;
    }

    public static byte[] encryptAes(byte[] data, byte[] key, byte[] iv) throws InvalidCipherException {
        // The 32-byte key check only runs when assertions are enabled.
        assert key.length == 32;

        ParametersWithIV params = new ParametersWithIV(new KeyParameter(key), iv);
        return encrypt(data, new CbcBlockCipher(new AesEngine()), params);
    }

    public static byte[] decrypt(byte[] data, BlockCipher cipher, CipherParameters params) throws InvalidCipherException {
        return crypt(data, cipher, params, false);
    }

    public static byte[] decryptAes(byte[] data, byte[] key, byte[] iv) throws InvalidCipherException {
        assert key.length == 32;

        ParametersWithIV params = new ParametersWithIV(new KeyParameter(key), iv);
        return decrypt(data, new CbcBlockCipher(new AesEngine()), params);
    }
}
