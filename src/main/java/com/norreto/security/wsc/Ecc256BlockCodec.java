/*
 * Wraps the single-block operations of CpoEcc256 so they work on data of any length. sign cuts the
 * message into 30-byte chunks, frames each one as a 32-byte block with a length byte and a
 * checksum byte, and signs it through the parent. verify undoes sign: it passes each 64-byte block
 * to the parent's verify, checks the frame and collects the payloads. addSign passes each 64-byte
 * block of its input to the parent's addSign and joins the results, and every method rethrows its
 * failures unchanged.
 */
package com.norreto.security.wsc;

import java.io.ByteArrayOutputStream;

public class Ecc256BlockCodec extends CpoEcc256 {
    @Override
    public byte[] addSign(byte[] message, String priKey) {
        try {
            if (message == null
                    || message.length < 64
                    || (message.length % 64) != 0)
                throw new Exception("invalid data length. the length " +
                        "must be great than 64 and divided by 64.");

            // (length - 1) / 64 is one less than the block count, and the loop makes up for it
            // with blockNum + 1; for 128 bytes this gives 1, so the loop runs twice.
            int blockNum = (message.length - 1) / 64;
            ByteArrayOutputStream bops = new ByteArrayOutputStream();
            for (int i = 0; i < blockNum + 1; i ++){
                byte[] eachBlock = new byte[64];
                System.arraycopy(message, i * 64, eachBlock, 0, 64);
                byte[] signed = super.addSign(eachBlock, priKey);
                bops.write(signed);
            }
            return bops.toByteArray();
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public byte[] sign(byte[] message, String priKey) {
        try {
            int length = message.length;
            // This is the ceiling of length / 30, so a 70-byte message gives (69 / 30) + 1 = 3
            // blocks; an empty message still gives one block, because -1 / 30 truncates to 0.
            int blockNum = ((length - 1) / 30) + 1;
            ByteArrayOutputStream bops = new ByteArrayOutputStream();
            for (int i = 0; i < blockNum; i ++) {
                byte[] eachBlock = new byte[32];

                // Every block but the last carries 30 bytes, and the last carries the remainder
                // from 1 to 30, so 70 bytes split into 30, 30 and 10; an empty message gives 0
                // here.
                int sl = (i < blockNum - 1) ? 30 : (((length - 1) % 30) + 1);

                // In the block, byte 0 holds the payload length, bytes 1 to 30 hold the payload
                // (zero past sl) and byte 31 holds the checksum.
                eachBlock[0] = (byte) sl;
                System.arraycopy(message, i * 30, eachBlock, 1, sl);
                int sum = 0;
                for (int j = 0; j < eachBlock.length - 1; j ++) {
                    sum += eachBlock[j];
                }
                // The checksum is the low 8 bits of the sum of the first 31 bytes, each taken as a
                // signed value.
                eachBlock[eachBlock.length - 1] = (byte) sum;
                byte[] signed = super.sign(eachBlock, priKey);
                bops.write(signed);
            }
            return bops.toByteArray();
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public byte[] verify(byte[] signedData, String ...pubKey) {
        try {
            if (signedData == null
                    || ((signedData.length % 64) != 0))
                throw new Exception("invalid data length. the length " +
                        "must be 96.");
            int blockNum = signedData.length / 64;
            ByteArrayOutputStream bops = new ByteArrayOutputStream();
            for (int i = 0; i < blockNum; i ++) {
                byte[] eachBlock = new byte[64];
                System.arraycopy(signedData, i * 64, eachBlock, 0, eachBlock.length);
                byte[] message = super.verify(eachBlock, pubKey);
                byte length = message[0];
                if (length > 32) throw new Exception("verify failed.");
                // Bytes between the payload and the checksum must be zero, as sign leaves them.
                for (int j = length + 1; j < message.length - 1; j ++) {
                    if (message[j] != 0) throw new Exception("decrypt failed");
                }
                // Summing into a byte wraps modulo 256, so the result equals the int sum that sign
                // cut down to a byte.
                byte sSum = 0;
                for (int j = 0; j < message.length - 1; j ++) {
                    sSum += message[j];
                }
                if (message[message.length - 1] != sSum) throw new Exception("decrypt failed");
                // Only the payload is appended, without its length and checksum bytes.
                bops.write(message, 1, length);
            }
            return bops.toByteArray();
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows any throwable, checked ones included, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
