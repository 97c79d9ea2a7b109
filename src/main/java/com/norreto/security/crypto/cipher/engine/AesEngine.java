/*
 * Implements BlockCipher on the JDK's AES in ECB mode without padding, so each processBlock call
 * transforms one 16-byte block on its own. init must run first, because processBlock uses the
 * Cipher that init creates.
 */
package com.norreto.security.crypto.cipher.engine;

import com.norreto.security.cipher.BlockCipher;
import com.norreto.security.cipher.CipherParameters;
import com.norreto.security.cipher.InvalidCipherException;
import com.norreto.security.cipher.params.KeyParameter;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The AES block transform for 16-, 24- and 32-byte keys, done by the JDK's AES/ECB/NoPadding.
 */
public class AesEngine implements BlockCipher {
    private Cipher cipher;

    @Override
    public void init(boolean encrypting, CipherParameters params) throws InvalidCipherException {
        try {
            cipher = Cipher.getInstance("AES/ECB/NoPadding");
            // AES takes its key size from the KeyParameter's length. A length AES rejects throws a
            // GeneralSecurityException, which is rethrown with its message only.
            cipher.init(encrypting ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
                    new SecretKeySpec(((KeyParameter) params).getKey(), "AES"));
        } catch (GeneralSecurityException e) {
            throw new InvalidCipherException(e.getMessage());
        }
    }

    @Override
    public int getBlockSize() {
        return 16;
    }

    @Override
    public void processBlock(byte[] in, int inOff, byte[] out, int outOff) throws InvalidCipherException {
        try {
            // With ECB and no padding, 16 input bytes give exactly 16 output bytes at outOff. If
            // out has too little room, the JDK throws a ShortBufferException, which becomes an
            // InvalidCipherException.
            cipher.update(in, inOff, 16, out, outOff);
        } catch (GeneralSecurityException e) {
            throw new InvalidCipherException(e.getMessage());
        }
    }
}
