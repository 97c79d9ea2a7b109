/*
 * Prepends or removes a fixed two-byte header around payloads of at most 120 bytes, rethrowing its
 * checked errors unchecked.
 */
package com.norreto.security.util;

/**
 * <p><strong><em>HeaderPadding</em></strong> bytes of internal processing code header </p>
 *
 */
class HeaderPadding {
    public static byte[] addHeader(byte[] data) {
        try {
            // Null is treated as empty, giving just the two header bytes.
            if(data==null) data = new byte[0];
            // 0x78 is 120, so 120 bytes still pass and 121 bytes fail.
            if(data.length>0x78) throw new Exception("자료길이가 120바이트를 초과하였습니다.");

            byte[] ret = new byte[data.length+2];
            ret[0] = 0x00;
            ret[1] = 0x0D;
            System.arraycopy(data, 0, ret, 2, data.length);
            return ret;
        } catch(Exception e) {
        	throw sneakyThrow(e);
        }
    }

    public static byte[] stripHeader(byte[] data) {
        try {
            // The first two bytes are dropped without checking their values; 5 bytes in gives 3
            // bytes out.
            if(data==null || data.length<2) throw new Exception("자료길이가 2바이트이상이여야 합니다.");
            byte[] ret = new byte[data.length-2];
            System.arraycopy(data, 2, ret, 0, ret.length);
            return ret;
        } catch(Exception e) {
        	throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
