/*
 * Signs and recovers data through each DataCoder signing step, using two fresh key pairs per step.
 * The tests also check that a wrong key or a changed byte is refused, and compare text printed by
 * the demo and self-tests. The native libraries are loaded once before all tests. A null system
 * property makes CpoEcc.init load them by name from java.library.path. Helper methods build the
 * data, run signEncode and verifyDecode, and capture System.out.
 */
package com.norreto.security.wsc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norreto.security.ecc.CpoEcc;
import com.norreto.security.ecc.EccCryptor;
import com.norreto.security.kgh.CpoEccBlock;
import com.norreto.security.util.DataCoder;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class EccStepsTest {

    @BeforeAll
    static void loadLibraries() {
        CpoEcc.init(System.getProperty("cpo.sdk.root"));
    }

    static EccCryptor cryptor(String tag) {
        // A tag containing "192" picks CpoEccMultiBlocks and one containing "256" picks CpoEcc256.
        // Anything else, SHA384WITHECDSA included, falls to CpoEcc384.
        return tag.contains("192") ? new CpoEccMultiBlocks() : tag.contains("256") ? new CpoEcc256() : new CpoEcc384();
    }

    /** what the step takes: one block of the curve's size for CPOEC, else data over one block */
    static byte[] data(String tag) {
        // "CPOEC-256" gives substring "256", which is 32 bytes, and "CPOEC-192" gives 24 bytes. A
        // tag such as "CPOECM-192" does not start with "CPOEC-", so it gets 100 bytes.
        byte[] data = new byte[tag.startsWith("CPOEC-") ? Integer.parseInt(tag.substring(6)) / 8 : 100];
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 31 + 1);
        return data;
    }

    /** signs data with two fresh key pairs, then hands the signed bytes and the public keys on */
    static Object[] signed(String tag, byte[] data) throws Exception {
        EccCryptor ecc = cryptor(tag);
        // Both private keys come from the same cryptor, so they belong to the tag's curve size.
        // pk2 signs as the second signer.
        String pk1 = ecc.createPrivateKey(), pk2 = ecc.createPrivateKey();
        byte[] sed = DataCoder.signEncode(data, tag, pk1, pk2, null);
        // The layout is signed bytes first, then the public keys in signing order. verified reads
        // the same indices, and other tests swap entries to break verification.
        return new Object[] {sed, ecc.getPublicKey(pk1), ecc.getPublicKey(pk2)};
    }

    static byte[] verified(String tag, Object[] signed) throws Exception {
        return DataCoder.verifyDecode((byte[]) signed[0], tag, (String) signed[1], (String) signed[2], null);
    }

    static String output(Runnable run) {
        // System.out is replaced with an auto-flushing buffer. The finally block restores it even
        // when run throws, so later tests print normally.
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            run.run();
        } finally {
            System.setOut(out);
        }
        // toString decodes the buffer with the platform default charset.
        return buffer.toString();
    }

    @ParameterizedTest
    @ValueSource(strings = {"CPOEC-192", "CPOECM-192", "CPOECM2-192",
            "SHA256WITHECDSA", "CPOEC-256", "CPOECA-256", "CPOECA2-256", "CPOECAH2-256", "CPOECM-256", "CPOECM2-256",
            "SHA384WITHECDSA", "CPOEC-384", "CPOECA-384", "CPOECA2-384", "CPOECAH2-384", "CPOECM-384", "CPOECM2-384"})
    void eachStepGivesTheDataBack(String tag) throws Exception {
        byte[] data = data(tag);
        assertArrayEquals(data, verified(tag, signed(tag, data)));
    }

    @Test
    void demoPrintsKeyPairsSignedTextAndTheDigitsBack() {
        String[] lines = output(() -> {
            try {
                // Runnable cannot throw checked exceptions, so any failure from main is wrapped
                // unchecked.
                DataCoder.main(new String[0]);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }).split("\n");
        // The third line from the end must carry the second public key; the last line must be the
        // recovered digits.
        assertTrue(lines[lines.length - 3].startsWith("PublicKey 2: "));
        assertEquals("123456789012345678901234567890", lines[lines.length - 1]);
    }

    @Test
    void selfTestsRecoverTheDataAndBothSidesOfTheExchangeAgree() {
        assertTrue(output(() -> new CpoEccBlock().test()).contains("A Decript data:123456789012345678901234\n"));
        String multi = output(() -> new CpoEccMultiBlocks().test());
        // The text after "abP: " up to the line end is compared with the text after "baP: ", so
        // both sides of the exchange must print the same value.
        String abP = multi.split("abP: ")[1].split("\n")[0];
        assertEquals(abP, multi.split("baP: ")[1].split("\n")[0]);
        assertTrue(multi.contains("Verify with two key: 1234567890123456789012\n"));
    }

    @Test
    void blockStepsFailOnAWrongKeyOrAChangedByte() throws Exception {
        for (String tag : new String[] {"CPOECM-192", "CPOECM-256", "CPOECM2-384"}) {
            Object[] signed = signed(tag, data(tag));
            EccCryptor ecc = cryptor(tag);
            // A fresh, unrelated key replaces only the first public key. The second stays correct,
            // so the failure comes from the first signer alone.
            Object[] wrongKey = {signed[0], ecc.getPublicKey(ecc.createPrivateKey()), signed[2]};
            assertThrows(Exception.class, () -> verified(tag, wrongKey), tag);
        }
        Object[] signed = signed("CPOECM-192", data("CPOECM-192"));
        ((byte[]) signed[0])[50] ^= 1;
        assertEquals("verify failed.", assertThrows(Exception.class, () -> verified("CPOECM-192", signed)).getMessage());
    }

    @Test
    void ecdsaRefusesAChangedByteOrAnotherKeyAndTakesLongData() throws Exception {
        Object[] changed = signed("SHA256WITHECDSA", data("SHA256WITHECDSA"));
        byte[] sed = (byte[]) changed[0];
        // Flipping the last byte's lowest bit must make verification fail with "invalid
        // signature".
        sed[sed.length - 1] ^= 1;
        assertEquals("invalid signature", assertThrows(Exception.class, () -> verified("SHA256WITHECDSA", changed)).getMessage());
        Object[] otherKey = signed("SHA384WITHECDSA", data("SHA384WITHECDSA"));
        // The second signer's public key is put in place of the first, so the key is valid but
        // does not match the signature.
        otherKey[1] = otherKey[2];
        assertEquals("invalid signature", assertThrows(Exception.class, () -> verified("SHA384WITHECDSA", otherKey)).getMessage());
        byte[] data = new byte[200];
        Arrays.fill(data, (byte) 0xA5);
        assertArrayEquals(data, verified("SHA384WITHECDSA", signed("SHA384WITHECDSA", data)));
        // copyOf pads with zeros, so bytes 200 to 299 are 0 after the 200 bytes of 0xA5.
        byte[] longData = Arrays.copyOf(data, 300);
        for (String tag : new String[] {"SHA256WITHECDSA", "SHA384WITHECDSA"})
            assertArrayEquals(longData, verified(tag, signed(tag, longData)), tag);
    }

    @Test
    void hashEnvelopeThrowsOnAChangedCipherText() throws Exception {
        Object[] signed = signed("CPOECAH2-256", data("CPOECAH2-256"));
        byte[] sed = (byte[]) signed[0];
        // Flipping the byte 40 positions from the end must make the step throw. Any exception type
        // passes.
        sed[sed.length - 40] ^= 1;
        assertThrows(Exception.class, () -> verified("CPOECAH2-256", signed));
    }

    @Test
    void singleBlockStepsRefuseAWrongLength() {
        for (String tag : new String[] {"CPOEC-192", "CPOEC-256"}) {
            // 25 bytes is neither the 24 that CPOEC-192 takes nor the 32 that CPOEC-256 takes.
            Exception e = assertThrows(Exception.class, () -> signed(tag, new byte[25]), tag);
            assertTrue(e.getMessage().startsWith("invalid byte data length"), tag);
        }
    }

    @Test
    void anAffinePublicKeyVerifiesLikeTheProjectiveOne() throws Exception {
        byte[] data = data("CPOECM2-256");
        Object[] signed = signed("CPOECM2-256", data);
        CpoEcc256 ecc = new CpoEcc256();
        // Only the first public key is converted; the second stays as getPublicKey returned it.
        Object[] affine = {signed[0], ecc.prjPointToCurvePoint((String) signed[1]), signed[2]};
        // 128 hex characters are 64 bytes.
        assertEquals(128, ((String) affine[1]).length());
        assertArrayEquals(data, verified("CPOECM2-256", affine));
    }
}
