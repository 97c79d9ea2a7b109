package com.norreto.security.util;

import java.util.Arrays;
import java.util.Base64;

/**
 * Flags: 1 leaves out the padding, 2 leaves out the line breaks, 4 ends lines with CR LF. Lines
 * break every 76 characters and after the last partial line.
 */
class Base64Encoder extends BaseCoder {
    public final boolean do_padding;
    public final boolean do_newline;
    public final boolean do_cr;

    public Base64Encoder(int flags, byte[] output) {
        this.output = output;
        do_padding = (flags & 1) == 0;
        do_newline = (flags & 2) == 0;
        do_cr = (flags & 4) != 0;
    }

    /**
     * Encodes the whole range into output from position on; finish is always true here, as no
     * state is kept between calls.
     */
    public boolean process(byte[] input, int offset, int len, boolean finish) {
        Base64.Encoder encoder = do_padding ? Base64.getEncoder() : Base64.getEncoder().withoutPadding();
        byte[] text = encoder.encode(Arrays.copyOfRange(input, offset, offset + len));
        for (int i = 0; i < text.length; i += 76) {
            int lineLength = Math.min(76, text.length - i);
            System.arraycopy(text, i, output, position, lineLength);
            position += lineLength;
            if (do_newline) {
                if (do_cr) output[position++] = '\r';
                output[position++] = '\n';
            }
        }
        return true;
    }
}
