/*
 * Pairs inner parameters with an IV that is copied when the object is built. getIV returns the
 * stored array, so a caller that changes it must copy it first, as CbcBlockCipher does.
 */
package com.norreto.security.cipher.params;

import com.norreto.security.cipher.CipherParameters;

public class ParametersWithIV implements CipherParameters {
    private final CipherParameters parameters;
    private final byte[] iv;

    public ParametersWithIV(CipherParameters parameters, byte[] iv) {
        this.parameters = parameters;
        this.iv = iv.clone();
    }

    public CipherParameters getParameters() {
        return parameters;
    }

    public byte[] getIV() {
        return iv;
    }
}
