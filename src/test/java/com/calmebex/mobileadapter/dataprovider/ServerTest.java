/*
 * Tests the service's socket server, enabled by the server.port setting. It checks answers to
 * JsonNetProtocol and DPProtocol clients with each compression and UTF-16 flag, and serving eleven
 * clients at once. It also checks that the port closes on stop and on service destroy and opens
 * again on start. startWithServer takes a free port by briefly binding a ServerSocket, starts the
 * service with it and waits until listening() can connect.
 */
package com.calmebex.mobileadapter.dataprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calmebex.util.net.DPProtocol;
import com.calmebex.util.net.DPSockets;
import com.calmebex.util.net.JsonNetProtocol;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.Test;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class ServerTest extends AppTest {
    int port;

    void startWithServer() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            // The probe socket is closed before the service binds the same port.
            port = s.getLocalPort();
        }
        run("start", config("", ",\"server\":{\"port\":" + port + "}"));
        waitFor(this::listening);
    }

    boolean listening() {
        // Connecting is the whole probe; the socket closes at once.
        try (Socket s = new Socket("127.0.0.1", port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * args is put in as a string value, so the arguments travel as escaped JSON text and not as a
     * nested object.
     */
    static String request(String command, String args) {
        ObjectNode r = JsonNodeFactory.instance.objectNode();
        r.put("command", command);
        r.put("args", args);
        return r.toString();
    }

    @Test
    public void jsonProtocolRunsCommandsAndSurvivesBrokenJson() throws Exception {
        startWithServer();
        try (Socket s = new Socket("127.0.0.1", port)) {
            JsonNetProtocol p = new JsonNetProtocol(s);
            // ping echoes its data back, wrapped as {"result":true,"data":...}.
            p.sendPacket(request("ping", "{\"data\":\"x\"}"));
            assertEquals("{\"result\":true,\"data\":\"x\"}", p.receiveString());
            // Invalid JSON must get an error reply and leave the connection open for the next
            // request.
            p.sendPacket("{broken");
            assertTrue(p.receiveString().startsWith("{\"error\":"));
            p.sendPacket(request("query", "{\"database\":\"in\",\"query\":\"select 7\"}"));
            assertEquals("[[\"7\"]]", p.receiveString());
        }
    }

    @Test
    public void moreThanTenClientsAreServedAtOnce() throws Exception {
        startWithServer();
        List<Socket> clients = new ArrayList<>();
        try {
            // Every socket stays open while the next connects, so eleven connections are held at
            // once and each must be answered.
            for (int i = 0; i < 11; i++) {
                Socket s = new Socket("127.0.0.1", port);
                clients.add(s);
                // A server that never answers a client fails the read after 5 s instead of hanging
                // the test.
                s.setSoTimeout(5000);
                JsonNetProtocol p = new JsonNetProtocol(s);
                p.sendPacket(request("ping", "{\"data\":\"" + i + "\"}"));
                assertEquals("{\"result\":true,\"data\":\"" + i + "\"}", p.receiveString());
            }
        } finally {
            for (Socket s : clients)
                s.close();
        }
    }

    String viaDPSockets(String tag, int flags, String command, String args) throws Exception {
        // DPSockets groups connections by tag, and the factory builds each DPProtocol with the
        // given flags.
        return (String) DPSockets.getSocketsWithTag(tag, new InetSocketAddress("127.0.0.1", port), sock -> new DPProtocol(sock, flags))
                .runCommand(protocol -> {
                    protocol.sendPacket(request(command, args));
                    return protocol.receiveString();
                });
    }

    @Test
    public void dpProtocolRunsCommandsWithEachCompressionAndUtf16() throws Exception {
        startWithServer();
        // About 700000 characters, several UTF-8 bytes each, so the packet and the echoed reply
        // are large.
        String big = "данные ".repeat(100000);
        int[] flags = {DPProtocol.COMP_NONE, DPProtocol.COMP_ZLIB, DPProtocol.COMP_LZ4, DPProtocol.COMP_ZLIB | DPProtocol.FLAG_UTF16, DPProtocol.FLAG_UTF16};
        for (int f : flags) {
            // A tag per flag value keeps each flag set on its own sockets.
            assertEquals("[[\"7\"]]", viaDPSockets("t" + f, f, "query", "{\"database\":\"in\",\"query\":\"select 7\"}"));
            assertEquals("{\"result\":true,\"data\":\"" + big + "\"}", viaDPSockets("t" + f, f, "ping", "{\"data\":\"" + big + "\"}"));
        }
    }

    @Test
    public void stopAndServiceDestroyCloseThePortAndStartOpensIt() throws Exception {
        startWithServer();
        long stopping = System.currentTimeMillis();
        run("stop", "{}");
        // RabbitMQ's message processor may take its 5 s sleep to stop; the server stops at once
        assertTrue(System.currentTimeMillis() - stopping < 9000);
        // The port is closed as soon as stop returns.
        assertFalse(listening());
        run("start", config("", ",\"server\":{\"port\":" + port + "}"));
        waitFor(this::listening);
        // Destroying the service must close the port too.
        controller.destroy();
        assertFalse(listening());
    }
}
