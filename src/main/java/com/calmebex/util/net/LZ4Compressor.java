/*
 * Implements ICompressor with LZ4. The array methods use the raw block format, while the stream
 * methods, which DPProtocol uses, use the LZ4 frame format. The array compress returns null for
 * inputs under 128 bytes, or for output larger than the input, unless forced.
 */
package com.calmebex.util.net;

import com.calmebex.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import net.jpountz.lz4.LZ4Factory;
import net.jpountz.lz4.LZ4FastDecompressor;
import net.jpountz.lz4.LZ4FrameInputStream;
import net.jpountz.lz4.LZ4FrameOutputStream;

public class LZ4Compressor implements ICompressor {
    /**
     * fastestInstance picks the quickest LZ4 implementation available on the platform.
     */
    private final LZ4Factory factory = LZ4Factory.fastestInstance();

    private static final int MIN_COMPRESS_LENGTH = 128;

    @Override
    public byte[] compress(byte[] data, boolean force) throws Exception {
        // For example, a 100-byte input with force false returns null, leaving the caller to send
        // it uncompressed.
        if (data.length < MIN_COMPRESS_LENGTH && !force)
            return null;
        net.jpountz.lz4.LZ4Compressor compressor = factory.fastCompressor();
        int maxCompressedLength = compressor.maxCompressedLength(data.length);
        byte[] compressed = new byte[maxCompressedLength];
        int compressedLength = compressor.compress(data, 0, data.length, compressed, 0, maxCompressedLength);
        // Output equal to the input length is still accepted.
        if (compressedLength <= data.length || force)
            return Arrays.copyOfRange(compressed, 0, compressedLength);
        else
        return null;
    }

    @Override
    public void compress(OutputStream out, byte[] data) throws IOException {
        // The frame is flushed but not closed, because closing would also close the socket stream
        // needed for later packets.
        LZ4FrameOutputStream lz4Out = new LZ4FrameOutputStream(out, LZ4FrameOutputStream.BLOCKSIZE.SIZE_64KB);
        lz4Out.write(data);
        lz4Out.flush();
    }

    @Override
    public byte[] decompress(byte data[], int offset, int length, int uncompressed_size) throws Exception {
        LZ4FastDecompressor decompresser = factory.fastDecompressor();
        byte[] restored = new byte[uncompressed_size];
        decompresser.decompress(data, offset, restored, 0, uncompressed_size);
        return restored;
    }

    @Override
    public byte[] decompress(InputStream in, int compressed_size, int uncompressed_size) throws Exception {
        LZ4FrameInputStream lz4In = new LZ4FrameInputStream(in, true);
        // A positive size reads exactly that many bytes; otherwise reading continues to the end of
        // the frame. compressed_size is not consulted, so DPProtocol's size of 0 does no harm.
        return uncompressed_size > 0 ? Util.readStream(lz4In, uncompressed_size) : Util.readStream(lz4In);
    }
}
