package com.norreto.security.cipher;

/**
 * Marks what a BlockCipher is initialised with.
 */
public interface CipherParameters {
}
