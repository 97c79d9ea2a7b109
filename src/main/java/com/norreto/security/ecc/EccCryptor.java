package com.norreto.security.ecc;

/**
 * Keys and signing with message recovery over one elliptic curve. Keys are hex strings.
 */
public interface EccCryptor {

    String createPrivateKey();

    String getPublicKey(String privateKey);

    /** length random bytes as hex. */
    String createRandomString(int length);

    /** Signs data so that verify with the matching public key gives it back. */
    byte[] sign(byte[] data, String privateKey);

    /** Adds a second signer to what sign returned; verify then takes both public keys. */
    byte[] addSign(byte[] data, String privateKey);

    byte[] verify(byte[] data, String... publicKeys);
}
