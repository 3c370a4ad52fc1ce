/*
 * Frames compressed data behind a 6-byte header: a marker byte chosen by algorithm, 0xFF, then the
 * original length as a 32-bit little-endian value. decompress picks the algorithm from the first
 * byte and the length from the header and returns UTF-8 text, and the B64 variants wrap both
 * directions in Base64.
 */
package com.calmebex.util;

import android.util.Base64;

import com.calmebex.util.net.ICompressor;
import com.calmebex.util.net.LZ4Compressor;
import com.calmebex.util.net.ZlibCompressor;

import java.nio.charset.StandardCharsets;

public class Compressor {
    static final public int COMP_ZLIB = 1;
    static final public int COMP_LZ4 = 2;
    static final private int defaultCompression = COMP_ZLIB;

    static final private ZlibCompressor zlib = new ZlibCompressor();
    static final private LZ4Compressor lz4 = new LZ4Compressor();

    static public byte[] compress(byte[] data, int mode) throws Exception {
        // Any mode other than COMP_ZLIB selects LZ4 and the 0xFD marker.
        ICompressor comp = mode == COMP_ZLIB ? zlib : lz4;
        byte[] compressed =  comp.compress(data, true);
        byte[] block = new byte[compressed.length + 6];

        long origSize = data.length;
        block[0] = (byte)(mode == COMP_ZLIB ? 0xFE : 0xFD);
        block[1] = (byte)0xFF;
        // For example, a length of 70000 (0x00011170) is written as 0x70, 0x11, 0x01, 0x00.
        block[2] = (byte)(origSize & 0xFF);
        block[3] = (byte)((origSize >> 8) & 0xFF);
        block[4] = (byte)((origSize >> 16) & 0xFF);
        block[5] = (byte)((origSize >> 24) & 0xFF);
        System.arraycopy(compressed, 0, block, 6, compressed.length);

        return block;
    }

    static public byte[] compress(byte[] data) throws Exception {
        return compress(data, defaultCompression);
    }

    static public byte[] compress(String s) throws Exception {
        return compress(s.getBytes(StandardCharsets.UTF_8), defaultCompression);
    }

    static public String compressB64(byte[] data) throws Exception {
        byte[] compressed = compress(data);
        return Base64.encodeToString(compressed, Base64.NO_WRAP);
    }

    static public String compressB64(String s) throws Exception {
        return compressB64(s.getBytes(StandardCharsets.UTF_8));
    }

    static public boolean isCompressed(byte[] block) {
        // As signed Java bytes, 0xFE is -2, 0xFD is -3 and 0xFF is -1.
        return block.length > 2 && (block[0] == -2	|| block[0] == -3) && block[1]==-1;
    }

    static public String decompress(byte[] block) throws Exception {
        // The marker is not validated here: any first byte other than 0xFE selects LZ4, which is
        // why isCompressed is kept separate.
        ICompressor comp = block[0] == -2 ? zlib : lz4;
        // Masking with 0xFF stops sign extension before the little-endian bytes are shifted back
        // into place.
        int origSize = block[2]&0xFF | ((block[3]&0xFF) << 8) | ((block[4]&0xFF) << 16) | ((block[5]&0xFF) << 24);

        byte[] decompressed = comp.decompress(block, 6, block.length - 6, origSize);
        return new String(decompressed, StandardCharsets.UTF_8);
    }

    static public String decompressB64(String s) throws Exception {
        // DEFAULT decoding also accepts the unwrapped NO_WRAP output produced by compressB64.
        byte[] block = Base64.decode(s, Base64.DEFAULT);
        return decompress(block);
    }
}
