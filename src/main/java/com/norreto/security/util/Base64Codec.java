package com.norreto.security.util;

public class Base64Codec {

    private Base64Codec() {}

    public static byte[] decode(byte[] input, int flags) {
        return decodeRange(input, 0, input.length, flags);
    }

    public static byte[] decodeRange(byte[] input, int offset, int len, int flags) {
        // len*3/4 is an upper bound. For example, 8 characters decode to at most 6 bytes. Padding
        // and skipped characters make the result shorter, which is why it is trimmed below.
        Base64Decoder decoder = new Base64Decoder(flags, new byte[len*3/4]);
        // The last argument marks this as the final chunk, so incomplete or invalid input fails
        // here.
        if (!decoder.process(input, offset, len, true)) {
            throw new IllegalArgumentException("bad base-64");
        }
        // Maybe we got lucky and allocated exactly enough output space.
        if (decoder.position == decoder.output.length) {
            return decoder.output;
        }
        // Need to shorten the array, so allocate a new one of the
        // right size and copy.
        byte[] temp = new byte[decoder.position];
        System.arraycopy(decoder.output, 0, temp, 0, decoder.position);
        return temp;
    }

    public static byte[] encode(byte[] input, int flags) {
        return encodeRange(input, 0, input.length, flags);
    }

    /**
     * Base64-encode the given data and return a newly allocated
     * byte array with the result.
     *
     * @param input   the data to encode
     * @param offset  the position within the input array at which to start
     * @param len     the number of bytes of input to encode
     * @param flags   controls certain features of the encoded output.
     */
    public static byte[] encodeRange(byte[] input, int offset, int len, int flags) {
        Base64Encoder encoder = new Base64Encoder(flags, null);

        // Compute the exact length of the array we will produce.
        int output_len = len / 3 * 4;

        // Account for the tail of the data and the padding bytes, if any.
        if (encoder.do_padding) {
            if (len % 3 > 0) {
                output_len += 4;
            }
        } else {
            switch (len % 3) {
                case 0: break;
                case 1: output_len += 2; break;
                case 2: output_len += 3; break;
                default:break;
            }
        }

        // Account for the newlines, if any.
        if (encoder.do_newline && len > 0) {
            // One line break is counted per 57 input bytes (76 output characters), including the
            // last partial line. For example, len 58 gives 2 breaks, each 2 bytes when CR is on.
            output_len += (((len-1) / 57) + 1) * 
                (encoder.do_cr ? 2 : 1);
        }

        encoder.output = new byte[output_len];
            
        encoder.process(input, offset, len, true);

        // This checks that the precomputed length matched exactly. The array is not trimmed.
        assert encoder.position == output_len;
        
        return encoder.output;
    }
}
