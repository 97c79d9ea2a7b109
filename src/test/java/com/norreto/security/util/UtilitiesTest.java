/*
 * Checks the utility classes against standard results: a SHA-256 known answer, Base64 line
 * wrapping compared with the JDK's MIME encoder, and AES-CBC compared with the JDK's
 * AES/CBC/NoPadding. It also checks round trips of the DESede and triple-layer ciphers, and that
 * bad or partial input is refused.
 */
package com.norreto.security.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.norreto.security.cipher.InvalidCipherException;
import com.norreto.security.ecc.DataUtils;

import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class UtilitiesTest {

    @Test
    void utilitiesGiveStandardResultsAndRoundTrip() throws Exception {
        // This is the well-known SHA-256 test vector for "abc", compared as upper-case hex from
        // DataUtils.
        assertEquals("BA7816BF8F01CFEA414140DE5DAE2223B00361A396177A9CB410FF61F20015AD",
                DataUtils.byteArrayToHexStr(Digest.digest("abc".getBytes(), "SHA-256")));
        // Flag 2 leaves out the line breaks, so the four characters come with no trailing newline.
        assertEquals("YWJj", new String(Base64Codec.encode("abc".getBytes(), 2)));
        // Decoding must skip the trailing newline.
        assertArrayEquals("abc".getBytes(), Base64Codec.decode("YWJj\n".getBytes(), 0));
        // The data is 40 bytes, a multiple of neither 8 nor 16, so the round trips need the
        // ciphers to handle a partial last block.
        byte[] data = "some data over one block of thirty bytes".getBytes();
        assertArrayEquals(data, DesEde3Cipher.decrypt(DesEde3Cipher.encrypt(data, "key"), "key"));
        // Reuses the 192-character key from DataCoderTest, which is visible here because both
        // tests share a package.
        String key = DataCoderTest.KEY;
        assertArrayEquals(data, TripleLayerCipher.decrypt(TripleLayerCipher.encrypt(data, key), key));
        assertArrayEquals(data, TripleLayerCipherAlt.decrypt(TripleLayerCipherAlt.encrypt(data, key), key));
    }

    @Test
    void aesCbcEqualsTheJdksForEachKeySize() throws Exception {
        // 48 bytes make three AES blocks, so the JDK's NoPadding cipher accepts them, and chaining
        // is exercised across block boundaries.
        byte[] data = new byte[48];
        byte[] iv = new byte[16];
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 7);
        for (int i = 0; i < iv.length; i++) iv[i] = (byte) (i + 100);
        // Only the first key byte is non-zero, and it is set to the key length, so the 16- and
        // 32-byte keys differ.
        for (int keyLength : new int[] {16, 32}) {
            byte[] key = new byte[keyLength];
            key[0] = (byte) keyLength;
            Cipher jdk = Cipher.getInstance("AES/CBC/NoPadding");
            jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            byte[] encrypted = CipherBlocks.encryptAes(data, key, iv);
            assertArrayEquals(jdk.doFinal(data), encrypted);
            assertArrayEquals(data, CipherBlocks.decryptAes(encrypted, key, iv));
        }
    }

    @Test
    void cipherBlocksRefuseAPartialBlock() {
        // 15 bytes is one short of a 16-byte AES block.
        assertThrows(InvalidCipherException.class, () -> CipherBlocks.encryptAes(new byte[15], new byte[32], new byte[16]));
    }

    @Test
    void base64WrapsLinesOf76WithOrWithoutCrAndPadding() {
        // 58 bytes encode to 80 characters, ending in two '=' signs. That makes one 76-character
        // line and one 4-character line.
        byte[] data = new byte[58];
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 13);
        // The JDK's MIME encoder wraps at 76 characters with CR LF but adds no break after the
        // last line. Base64Encoder does add one, so the test appends it.
        String mime = Base64.getMimeEncoder().encodeToString(data) + "\r\n";
        assertEquals(mime, new String(Base64Codec.encode(data, 4)));
        assertEquals(mime.replace("\r\n", "\n"), new String(Base64Codec.encode(data, 0)));
        // Flags 1|4 drop the padding but keep the CR LF lines, so only the two '=' signs
        // disappear.
        assertEquals(mime.replace("=", ""), new String(Base64Codec.encode(data, 1 | 4)));
        assertEquals(Base64.getEncoder().encodeToString(data), new String(Base64Codec.encode(data, 2)));
        // Decoding must accept unpadded input that is wrapped with CR LF.
        assertArrayEquals(data, Base64Codec.decode(Base64Codec.encode(data, 1 | 4), 0));
        // 57 bytes give exactly 76 characters, one full line plus one '\n', with no extra empty
        // line.
        assertEquals(76 + 1, Base64Codec.encode(new byte[57], 0).length);
    }

    @Test
    void base64RefusesBadOrIncompleteInput() {
        // '*' is outside the Base64 alphabet, and the exact message is checked.
        assertEquals("bad base-64", assertThrows(IllegalArgumentException.class,
                () -> Base64Codec.decode("YW*j".getBytes(), 0)).getMessage());
        // Five characters leave one character over, which is too few to make a byte.
        assertThrows(IllegalArgumentException.class, () -> Base64Codec.decode("YWJjZ".getBytes(), 0));
    }
}
