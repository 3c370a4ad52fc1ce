/*
 * Frames each packet as a 16-byte header followed by a payload that is sent raw or compressed with
 * zlib or LZ4. The header holds four big-endian ints: magic, compressed size, flags and
 * uncompressed size. The low three bits of the instance flags choose compression for outgoing
 * packets, and the UTF16 bit chooses the string encoding. On receive, each header's own flags
 * choose how its payload is decoded. An instance whose flags are exactly FLAG_SERVER merges in the
 * flags of incoming headers until they change its value. Compressor objects are created on first
 * use and kept per instance.
 */
package com.calmebex.util.net;

import com.calmebex.util.Util;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class DPProtocol implements INetProtocol {
    /**
     * The three low bits hold the compression id; FLAG_UTF16 (0x08) and FLAG_SERVER (0x10) sit
     * above them so the fields never overlap.
     */
    public static final int COMP_MASK = 7;
    public static final int COMP_NONE = 0;
    public static final int COMP_ZLIB = 1;
    public static final int COMP_LZ4 = 2;
    public static final int FLAG_SERVER = 0x10;
    public static final int FLAG_UTF16 = 0x08;

    private final BufferedInputStream in;
    private final OutputStream out;

    /**
     * Not final because readHeader can merge a peer's flags into it.
     */
    private int flags;
    private final Map<Integer, ICompressor> compressors = new HashMap<>();

    public DPProtocol(OutputStream out, BufferedInputStream in, int flags) throws IOException {
        this.in = in;
        this.out = out;
        this.flags = flags;
    }

    public DPProtocol(Socket sock, int flags) throws IOException{
        this(sock.getOutputStream(), new BufferedInputStream(sock.getInputStream()), flags);
    }

    /**
     * Creates each compressor once per id and reuses it afterwards. Ids 3 to 7 throw a
     * RuntimeException, which aborts the send or receive in progress.
     */
    private ICompressor getCompressor(int comp) {
        if (!compressors.containsKey(comp)) {
            switch (comp) {
                case COMP_ZLIB:
                    compressors.put(COMP_ZLIB, new ZlibCompressor());
                    break;
                case COMP_LZ4:
                    compressors.put(COMP_LZ4, new LZ4Compressor());
                    break;
                default:
                    throw new RuntimeException("Unsupported compression");
            }
        }
        return compressors.get(comp);
    }

    /**
     * size is the compressed byte count and is 0 when the payload is streamed compressed; usize is
     * the payload length before compression.
     */
    public static final class Header {
        public static final int MAGIC = 0x544E5044;

        public int size;
        public int flags;
        public int usize;
    }

    /**
     * Writes straight through to out without flushing; sendPacket flushes, or the compressor
     * pushes the data out.
     */
    public void writeHeader(Header header) throws IOException {
        DataOutputStream dout = new DataOutputStream(out);
        dout.writeInt(Header.MAGIC);
        dout.writeInt(header.size);
        dout.writeInt(header.flags);
        dout.writeInt(header.usize);
    }

    public void sendPacket(byte[] data, int flags) throws Exception{
        Header header = new Header();
        header.usize = header.size = data.length;
        header.flags = flags;

        // Compression comes from the instance flags, not the per-packet flags argument.
        int comp = this.flags & COMP_MASK;
        if (comp == COMP_NONE) {
            writeHeader(header);
            out.write(data);
            out.flush();
        } else {
            ICompressor comp_obj = getCompressor(comp);
            // Adding the compression id to the packet flags lets the reader's readPacketData pick
            // the same decoder. size is 0 because the compressed length is not known before
            // streaming. For example, with instance flags COMP_LZ4 and UTF-8 text, the header
            // flags become 0 | 2 = 2.
            header.flags |= comp;
            header.size = 0;
            writeHeader(header);
            comp_obj.compress(out, data);
        }
    }

    @Override
    public void sendPacket(String data) throws Exception {
        // FLAG_UTF16 is also put in the packet flags so that receiveString on the other side
        // decodes with the same charset.
        if ((this.flags & FLAG_UTF16) != 0) {
            sendPacket(data.getBytes(StandardCharsets.UTF_16LE), FLAG_UTF16);
        } else {
            sendPacket(data.getBytes(StandardCharsets.UTF_8), 0);
        }
    }

    @Override
    public void sendPacket(byte[] data) throws Exception {
        sendPacket(data, 0);
    }

    public Header readHeader() throws Exception {
        DataInputStream din = new DataInputStream(in);
        int magic = din.readInt();
        if (Header.MAGIC != magic)
            throw new RuntimeException("Protocol receive error: wrong magic " + Integer.toHexString(magic));

        Header header = new Header();
        header.size = din.readInt();
        header.flags = din.readInt();
        header.usize = din.readInt();

        // Only an exact FLAG_SERVER value adopts the peer's settings. With a peer header carrying
        // flags 2, the value becomes 0x12 and later headers no longer change it. Header flags of 0
        // leave it at FLAG_SERVER.
        if (this.flags == FLAG_SERVER) {
            this.flags |= header.flags;
        }
        return header;
    }

    /**
     * Uncompressed payloads are read as exactly usize bytes; compressed ones get both header sizes
     * passed to the compressor.
     */
    public byte[] readPacketData(Header header) throws Exception {
        int comp = header.flags & COMP_MASK;
        return comp != COMP_NONE
                ? getCompressor(comp).decompress(in, header.size, header.usize)
                : Util.readStream(in, header.usize);
    }

    @Override
    public String receiveString() throws Exception {
        Header header = readHeader();
        byte[] data = readPacketData(header);
        // The charset comes from this packet's flags, so it matches whatever the sender chose.
        return (header.flags & FLAG_UTF16) != 0 ?
                new String(data, StandardCharsets.UTF_16LE) :
                new String(data, StandardCharsets.UTF_8);
    }

    @Override
    public byte[] receiveBytes() throws Exception {
        Header header = readHeader();
        return readPacketData(header);
    }
}
