/*
 * Tests TLS for DPSockets and for the service's RabbitMQ clients against TLS servers built from
 * JSON keystores under src/test/resources/tls. tlsSocket builds a server with the server key that
 * trusts only the client certificate, and serve answers one DPProtocol packet on a thread while
 * recording the client certificate's subject in clientName. trustServer puts the server
 * certificate into the JVM trust store via system properties, and closeServer clears them. Each
 * test must set server, since closeServer closes it unconditionally.
 */
package com.calmebex.mobileadapter.dataprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.calmebex.util.Cert;
import com.calmebex.util.net.DPProtocol;
import com.calmebex.util.net.DPSockets;
import com.fasterxml.jackson.databind.JsonNode;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

// DPSockets over TLS against the test's own peer: a TLS server asking for the client's certificate
public class TlsTest extends AppTest {
    /**
     * The last server opened; closed after each test, so a test that opens two closes the first
     * itself.
     */
    ServerSocket server;
    /**
     * Written by the server thread before it sends its reply, so it is set once the client has
     * read "pong".
     */
    volatile String clientName;

    static String keystore(String name) throws Exception {
        return Files.readString(Paths.get("src/test/resources/tls/" + name + ".json"));
    }

    // answers each DPProtocol packet with "pong <packet>", recording the client certificate's subject
    int serve(ServerSocket socket) {
        server = socket;
        new Thread(() -> {
            // Accepts exactly one connection, then the thread ends.
            try (Socket s = socket.accept()) {
                if (s instanceof SSLSocket) {
                    ((SSLSocket) s).startHandshake();
                    try {
                        Certificate[] peer = ((SSLSocket) s).getSession().getPeerCertificates();
                        clientName = ((X509Certificate) peer[0]).getSubjectX500Principal().getName();
                    } catch (SSLPeerUnverifiedException none) {
                        clientName = "none";
                    }
                }
                DPProtocol p = new DPProtocol(s, DPProtocol.FLAG_SERVER);
                p.sendPacket("pong " + p.receiveString());
            } catch (Exception e) {
                // Failures go into clientName so a failing assertion shows the exception.
                clientName = e.toString();
            }
        }).start();
        return socket.getLocalPort();
    }

    SSLServerSocket tlsSocket(boolean needClientAuth) throws Exception {
        JsonNode client = JSON.readTree(keystore("client"));
        // An in-memory store holding only the client certificate, so only that client verifies.
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("client", Cert.readCert(client.get("cert").asText()));
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        SSLContext ctx = SSLContext.getInstance("TLSv1.2");
        ctx.init(Cert.createKeyFactory(keystore("server")).getKeyManagers(), tmf.getTrustManagers(), null);
        SSLServerSocket socket = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket(0);
        // Needed auth fails the handshake without a client certificate; wanted auth lets it
        // continue.
        if (needClientAuth)
            socket.setNeedClientAuth(true);
        else
            socket.setWantClientAuth(true);
        return socket;
    }

    int tlsServer(boolean needClientAuth) throws Exception {
        return serve(tlsSocket(needClientAuth));
    }

    // the platform's trust store holds the test server's certificate
    void trustServer() throws Exception {
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("server", Cert.readCert(JSON.readTree(keystore("server")).get("cert").asText()));
        // The file is written under dir and loaded from there through the system properties below.
        File file = new File(dir, "trusted.p12");
        try (FileOutputStream out = new FileOutputStream(file)) {
            trusted.store(out, "trusted".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", file.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", "trusted");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    @After
    public void closeServer() throws Exception {
        server.close();
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
        System.clearProperty("javax.net.ssl.trustStoreType");
    }

    static String exchange(String tag, int port, boolean ssl, String keystore) throws Exception {
        // A null keystore means no client certificate is presented, as the nocert case expects.
        return (String) DPSockets.getSocketsWithTag(tag, new InetSocketAddress("127.0.0.1", port), sock -> new DPProtocol(sock, DPProtocol.COMP_ZLIB))
                .setSSL(ssl, keystore)
                .runCommand(p -> {
                    p.sendPacket("hello");
                    return p.receiveString();
                });
    }

    @Test
    public void exchangeWithAClientCertificateAndWithout() throws Exception {
        trustServer();
        assertEquals("pong hello", exchange("cert", tlsServer(true), true, keystore("client")));
        assertEquals("CN=dp-test-client", clientName);
        assertEquals("CN=dp-test-client", clientName);
        // Closes the first server before a second replaces it in server.
        server.close();

        int port = tlsServer(false);
        assertEquals("pong hello", exchange("nocert", port, true, null));
        assertEquals("none", clientName);
    }

    @Test
    public void serverWhoseCertificateIsNotTrustedIsRefused() throws Exception {
        // Without trustServer the default trust store lacks the server certificate, so the
        // handshake must fail.
        int port = tlsServer(false);
        assertThrows(SSLHandshakeException.class, () -> exchange("untrusted", port, true, null));
    }

    @Test
    public void keystoreWhoseKeyDoesNotParseGivesNoPlainTextConnection() throws Exception {
        // Altering the first "MII" in the client keystore text keeps the key from parsing.
        String broken = keystore("client").replaceFirst("MII", "xxx");
        int port = serve(new ServerSocket(0));
        // The failure must throw instead of falling back to a plain connection to this plain
        // server, and the cause is logged under the DP tag.
        assertThrows(IllegalStateException.class, () -> exchange("broken", port, true, broken));
        assertTrue(ShadowLog.getLogsForTag("DP").stream().anyMatch(l -> l.msg.contains("InvalidKeySpecException")));
    }

    @Test
    public void rabbitMQOverTlsRefusesABrokerWhoseCertificateIsNotTrusted() throws Exception {
        // trustServer is not called, so the service's clients must reject this server's
        // certificate.
        SSLServerSocket socket = tlsSocket(false);
        server = socket;
        List<String> handshakes = new CopyOnWriteArrayList<>();
        // Accepts until the socket is closed, recording each handshake's outcome.
        new Thread(() -> {
            while (!socket.isClosed()) {
                try (SSLSocket s = (SSLSocket) socket.accept()) {
                    s.startHandshake();
                    handshakes.add("trusted");
                } catch (Exception e) {
                    handshakes.add(e.toString());
                }
            }
        }).start();
        String port = String.valueOf(socket.getLocalPort());
        // the publisher over AMQP, the consumer over the stream protocol
        run("start", consuming(config("", ""), "dp.test.s", ",\"streamPort\":" + port).replace("5672", port).replace("\"ssl\":false", "\"ssl\":true"));
        waitFor(() -> handshakes.size() >= 2);
        // Allows for retries so a late successful handshake would still be recorded.
        Thread.sleep(2000);
        assertFalse(handshakes.toString(), handshakes.contains("trusted"));
    }
}
