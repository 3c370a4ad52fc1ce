/*
 * Implements ICompressor with zlib-format deflate from java.util.zip. The array compress returns
 * null for inputs under 128 bytes, or for output larger than the input, unless forced. The stream
 * methods wrap the socket stream directly.
 */
package com.calmebex.util.net;

import com.calmebex.util.Util;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public class ZlibCompressor implements ICompressor {
    private static final int MIN_COMPRESS_LENGTH = 128;

    @Override
    public byte[] compress(byte[] data, boolean force) throws Exception {
        if (data.length < MIN_COMPRESS_LENGTH && !force)
            return null;
        Deflater deflater = new Deflater();
        deflater.setInput(data);
        deflater.finish();
        // The output buffer has headroom over the input; a 1000-byte input gets 1212 bytes, and a
        // single deflate call fills it.
        byte[] compressed = new byte[(int)(data.length * 1.2) + 12];
        int compressedLength = deflater.deflate(compressed);
        deflater.end();

        // Output equal in length to the input is still accepted.
        if (compressedLength <= data.length || force)
            return Arrays.copyOfRange(compressed, 0, compressedLength);
        else
            return null;
    }

    @Override
    public void compress(OutputStream out, byte[] data) throws Exception {
        Deflater deflater = new Deflater();
        DeflaterOutputStream dout = new DeflaterOutputStream(out, deflater);
        dout.write(data);
        // finish writes the remaining data and the zlib trailer without closing the socket stream,
        // and end frees the deflater's native memory.
        dout.finish();
        dout.flush();
        deflater.end();
    }

    @Override
    public byte[] decompress(byte data[], int offset, int length, int uncompressed_size) throws Exception {
        Inflater decompresser = new Inflater();
        decompresser.setInput(data, offset, length);
        byte[] restored = new byte[uncompressed_size];
        // A single inflate call fills a buffer of exactly uncompressed_size bytes.
        decompresser.inflate(restored);
        decompresser.end();
        return restored;
    }

    @Override
    public byte[] decompress(InputStream in, int compressed_size, int uncompressed_size) throws Exception {
        // Reads exactly uncompressed_size inflated bytes; compressed_size is not used.
        return Util.readStream(new InflaterInputStream(in), uncompressed_size);
    }
}
