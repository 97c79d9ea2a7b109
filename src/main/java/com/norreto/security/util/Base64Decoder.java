package com.norreto.security.util;

import java.util.Arrays;
import java.util.Base64;

/**
 * Decodes standard Base64, with or without padding, skipping whitespace. The flags take no part
 * in decoding.
 */
class Base64Decoder extends BaseCoder {

    public Base64Decoder(int flags, byte[] output) {
        this.output = output;
    }

    /**
     * Decodes the whole range into output from position on; returns false on invalid or
     * incomplete input. finish is always true here, as no state is kept between calls.
     */
    public boolean process(byte[] input, int offset, int len, boolean finish) {
        byte[] text = new byte[len];
        int textLength = 0;
        for (int i = offset; i < offset + len; i++) {
            if (!Character.isWhitespace(input[i])) text[textLength++] = input[i];
        }
        try {
            byte[] data = Base64.getDecoder().decode(Arrays.copyOf(text, textLength));
            System.arraycopy(data, 0, output, position, data.length);
            position += data.length;
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
