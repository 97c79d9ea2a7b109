/*
 * Holds the output buffer and write position shared by coder subclasses.
 */
package com.norreto.security.util;

abstract class BaseCoder {
    public int position;
    public byte[] output;
}
