/*
 * Frames each packet as a 0xfe byte, the payload, then a 0xff byte, with strings sent as UTF-8.
 * Receiving skips input up to the next 0xfe and then collects bytes until 0xff. UTF-8 text never
 * contains the bytes 0xfe or 0xff, so string payloads cannot be mistaken for markers.
 */
package com.calmebex.util.net;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class JsonNetProtocol implements INetProtocol {
    private final BufferedInputStream in;
    private final OutputStream out;

    public JsonNetProtocol(OutputStream out, BufferedInputStream in) throws IOException {
        this.in = in;
        this.out = out;
    }

    public JsonNetProtocol(Socket sock) throws IOException{
        this(sock.getOutputStream(), new BufferedInputStream(sock.getInputStream()));
    }

    @Override
    public void sendPacket(byte[] data) throws IOException {
        // One array holds marker, payload and marker so that a single write sends the whole frame;
        // a 3-byte payload becomes 5 bytes.
        byte[] header = new byte[data.length + 2];
        header[0] = (byte)0xfe;
        System.arraycopy(data, 0, header, 1, data.length);
        header[data.length + 1] = (byte)0xff;
        out.write(header);
        out.flush();
    }

    @Override
    public void sendPacket(String data) throws IOException {
        sendPacket(data.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Returns the bytes before chr and consumes chr itself. End of stream throws SocketException
     * "Connection reset", which SocketThreads.process retries on a new socket.
     */
    private byte[] readUntil(int chr) throws Exception {
        List<byte[]> lst = new ArrayList<>();
        byte buff[] = new byte[1024];
        int i = 0;
        while (true) {
            int b = in.read();
            if (b == -1)
                throw new SocketException("Connection reset");
            if (b == chr) {
                // Full chunks times 1024 plus the partial fill. For a 1500-byte packet there is
                // one full chunk and i is 476, giving 1500.
                byte[] res = new byte[lst.size() * 1024 + i];
                int k = 0;
                for (byte[] it : lst) {
                    System.arraycopy(it, 0, res, k, buff.length);
                    k += buff.length;
                }
                System.arraycopy(buff, 0, res, k, i);
                return res;
            }
            buff[i++] = (byte) b;
            // A full chunk is stored as is, and a fresh array replaces it.
            if (i == buff.length) {
                lst.add(buff);
                buff = new byte[1024];
                i = 0;
            }
        }
    }

    @Override
    public byte[] receiveBytes() throws Exception {
        // Discards anything that arrives before the start marker.
        readUntil(0xfe);
        return readUntil(0xff);
    }

    /**
     * Decodes with the platform's default charset.
     */
    public String receiveString() throws Exception {
        return new String(receiveBytes());
    }
}
