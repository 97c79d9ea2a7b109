/*
 * Checked exception that the cipher classes throw. It carries only a message.
 */
package com.norreto.security.cipher;

public class InvalidCipherException extends Exception {

    public InvalidCipherException(String message) {
        super(message);
    }
}
