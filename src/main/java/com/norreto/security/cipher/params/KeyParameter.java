/*
 * Holds a private copy of the key bytes. getKey returns that copy itself.
 */
package com.norreto.security.cipher.params;

import com.norreto.security.cipher.CipherParameters;

public class KeyParameter implements CipherParameters {
    private final byte[] key;

    public KeyParameter(byte[] key) {
        this.key = key.clone();
    }

    public byte[] getKey() {
        return key;
    }
}
