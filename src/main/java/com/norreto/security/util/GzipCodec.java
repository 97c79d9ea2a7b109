/*
 * Compresses and decompresses whole byte arrays in memory with the gzip streams from
 * java.util.zip.
 */
package com.norreto.security.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

final class GzipCodec {
    public static byte[] compress(byte[] data) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try (GZIPOutputStream gzipOutputStream = new GZIPOutputStream(byteArrayOutputStream)) {
            gzipOutputStream.write(data);
        }
        // The gzip trailer is only written once the stream is closed.
        return byteArrayOutputStream.toByteArray();
    }
    
    public static byte[] decompress(byte[] data) throws IOException {
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // The constructor reads the gzip header, so input that is not gzip fails here with an
        // IOException.
        try (GZIPInputStream gzipInputStream = new GZIPInputStream(byteArrayInputStream)) {

		    byte[] buffer = new byte[1024];
		    int len;
		    // Chunks of up to 1024 bytes are copied until read returns -1 at the end of the
		    // stream.
		    while((len = gzipInputStream.read(buffer)) > 0) {
		    	byteArrayOutputStream.write(buffer, 0, len );
		    }
        }
        return byteArrayOutputStream.toByteArray();
    }
}
