/*
 * Declares a codec over whole byte arrays or over streams; DPProtocol uses the stream forms and
 * passes the header sizes to decompress.
 */
package com.calmebex.util.net;

import java.io.InputStream;
import java.io.OutputStream;

public interface ICompressor {
    byte[] compress(byte[] data, boolean force) throws Exception;
    void compress(OutputStream out, byte[] data) throws Exception;

    byte[] decompress(byte data[], int offset, int length, int uncompressed_size) throws Exception;
    byte[] decompress(InputStream in, int compressed_size, int uncompressed_size) throws Exception;
}
