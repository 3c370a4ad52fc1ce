/*
 * Picks a server-side protocol from a connection's first byte: 0xfe means JsonNetProtocol,
 * anything else DPProtocol in server mode.
 */
package com.calmebex.util.net;

import java.io.BufferedInputStream;
import java.net.Socket;

public class ProtocolFactory {
    public static INetProtocol detectProtocol(Socket sock) throws Exception {
        BufferedInputStream in = new BufferedInputStream(sock.getInputStream());
        // mark/reset keeps the peeked byte buffered, and handing this same stream on lets the
        // protocol read it again.
        in.mark(1);
        int b = in.read();
        in.reset();
        if (b == -1)
            throw new RuntimeException("Connection closed");
        return (b == 0xfe) ?
                new JsonNetProtocol(sock.getOutputStream(), in) :
                new DPProtocol(sock.getOutputStream(), in, DPProtocol.FLAG_SERVER);
    }
}
