package com.norreto.security.cipher;

/**
 * A block transform: init selects direction and key, then each processBlock call turns one block
 * of getBlockSize() bytes of in into out.
 */
public interface BlockCipher {
    void init(boolean encrypting, CipherParameters params) throws InvalidCipherException;

    int getBlockSize();

    void processBlock(byte[] in, int inOff, byte[] out, int outOff) throws InvalidCipherException;
}
