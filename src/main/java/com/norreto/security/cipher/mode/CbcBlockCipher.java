/*
 * Wraps a block cipher in CBC chaining. When encrypting, each plaintext block is XORed with the
 * previous ciphertext block (the IV for the first) before the wrapped cipher runs; when
 * decrypting, the XOR comes after. The chain field carries that previous block from one
 * processBlock call to the next, so blocks must go through in order after init.
 */
package com.norreto.security.cipher.mode;

import com.norreto.security.cipher.BlockCipher;
import com.norreto.security.cipher.CipherParameters;
import com.norreto.security.cipher.InvalidCipherException;
import com.norreto.security.cipher.params.ParametersWithIV;

/**
 * Cipher block chaining over the cipher it wraps. Each init restarts the chain from the IV of its
 * ParametersWithIV.
 */
public class CbcBlockCipher implements BlockCipher {
    private final BlockCipher cipher;
    private boolean encrypting;
    private byte[] chain;

    public CbcBlockCipher(BlockCipher cipher) {
        this.cipher = cipher;
    }

    @Override
    public void init(boolean encrypting, CipherParameters params) throws InvalidCipherException {
        ParametersWithIV ivParams = (ParametersWithIV) params;
        this.encrypting = encrypting;
        // The IV is cloned because getIV returns the parameters' own array, and the encrypt branch
        // writes each new ciphertext block into chain.
        this.chain = ivParams.getIV().clone();
        cipher.init(encrypting, ivParams.getParameters());
    }

    @Override
    public int getBlockSize() {
        return cipher.getBlockSize();
    }

    @Override
    public void processBlock(byte[] in, int inOff, byte[] out, int outOff) throws InvalidCipherException {
        // The IV length sets how many bytes are chained, so it has to equal the wrapped cipher's
        // block size, which is 16 for AesEngine.
        int blockSize = chain.length;
        if (encrypting) {
            byte[] block = new byte[blockSize];
            for (int i = 0; i < blockSize; i++) {
                block[i] = (byte) (in[inOff + i] ^ chain[i]);
            }
            cipher.processBlock(block, 0, out, outOff);
            System.arraycopy(out, outOff, chain, 0, blockSize);
        } else {
            byte[] previous = new byte[blockSize];
            // The ciphertext block is saved before decrypting because in and out may be the same
            // array, and the decrypt would overwrite it before it becomes the next chain value.
            System.arraycopy(in, inOff, previous, 0, blockSize);
            cipher.processBlock(in, inOff, out, outOff);
            for (int i = 0; i < blockSize; i++) {
                out[outOff + i] ^= chain[i];
            }
            chain = previous;
        }
    }
}
