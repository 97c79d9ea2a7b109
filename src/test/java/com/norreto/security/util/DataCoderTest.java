/*
 * Tests DataCoder's encode and decode over slash-separated chains of coding names. The tests cover
 * round trips of a seven-name chain at several lengths, fixed expected outputs, and the limits
 * DSMS puts on input length.
 */
package com.norreto.security.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class DataCoderTest {
    // three 32-byte AES keys as AESede takes them; DESede hashes the same string
    static final String KEY = "00112233445566778899AABBCCDDEEFF".repeat(6);

    @Test
    void chainOfAllCodingsRoundTrips() throws Exception {
        String codings = "DSMS/GZIP/DESede/UNKNOWN/AESede/HEX/BASE64";
        // The lengths run from empty input up to 120 bytes, the largest that DSMS accepts (121 is
        // refused below). The fill value length+7 gives each length different content.
        for (int length : new int[] {0, 1, 31, 120}) {
            byte[] data = new byte[length];
            Arrays.fill(data, (byte) (length + 7));
            byte[] encoded = DataCoder.encode(data, codings, KEY);
            assertArrayEquals(data, DataCoder.decode(encoded, codings, KEY));
        }
    }

    @Test
    void knownAnswerOfHexThenBase64() throws Exception {
        // Fixed expected bytes pin the exact output of the chain, so any change to the format
        // fails here.
        assertEquals("Njg2NTZDNkM2Rg==", new String(DataCoder.encode("hello".getBytes(), "HEX/BASE64", null)));
        // For the one-byte input, DSMS is expected to put two bytes in front of the data
        // unchanged.
        assertArrayEquals(new byte[] {0x00, 0x0D, 'a'}, DataCoder.encode("a".getBytes(), "DSMS", null));
    }

    @Test
    void dsmsRefusesOver120BytesAndStripsAtLeastTwo() {
        Exception tooLong = assertThrows(Exception.class, () -> DataCoder.encode(new byte[121], "DSMS", null));
        assertEquals("자료길이가 120바이트를 초과하였습니다.", tooLong.getMessage());
        // A single byte is shorter than the two leading bytes DSMS adds, so decoding it must
        // throw.
        assertThrows(Exception.class, () -> DataCoder.decode(new byte[1], "DSMS", null));
    }
}
