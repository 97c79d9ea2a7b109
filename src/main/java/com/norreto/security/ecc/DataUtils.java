package com.norreto.security.ecc;

/**
 * Hex strings as the ECC classes and their native libraries pass them: upper case is written,
 * either case is read.
 */
public class DataUtils {

    public static String byteArrayToHexStr(byte[] data) {
        StringBuilder hex = new StringBuilder(data.length * 2);
        for (byte b : data) {
            hex.append(String.format("%02X", b & 0xFF));
        }
        return hex.toString();
    }

    public static byte[] hexStrToByteArray(String hex) {
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return data;
    }
}
