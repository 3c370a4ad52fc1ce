/*
 * Keeps one pool front end per address and tag, and opens the sockets that SocketThreads pools.
 * Callers obtain an instance, optionally call setSSL and onConnect, then call runCommand.
 * runCommand hands the callback to the executor keyed by this instance, which reuses a pooled
 * DPSocket or calls createSocket. Each new DPSocket connects, builds its protocol through the
 * factory and runs the connect callback once. Every command sets the read timeout and refreshes
 * the idle timer.
 */
package com.calmebex.util.net;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;

import com.calmebex.util.Cert;
import com.calmebex.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public class DPSockets implements SocketThreads.IThreadSocketFactory {
    private static final String TAG = "DPSocket";

    /**
     * Both timeouts are in seconds; SOCKET_IDLE_TIME is in milliseconds (45000).
     */
    private static final int DEFAULT_TIMEOUT = 15;
    private static final int UNLIMITED_TIMEOUT = 10 * 60;
    private static final int SOCKET_IDLE_TIME = 3 * 15 * 1000;

    /**
     * The same address under different tags gets separate instances and therefore separate pools.
     * A repeat call with an existing key returns the stored instance, and the factory passed in is
     * then unused.
     */
    private static final Map<Pair<InetSocketAddress, String>, DPSockets> sockets = new HashMap<>();
    public interface ProtocolFactory { INetProtocol createProtocol(Socket socket) throws Exception; }

    private final InetSocketAddress address;
    private final ProtocolFactory protocolFactory;
    private SSLContext sslContext = null;
    private SocketThreads.IProtocolCallback connectCallback = null;

    public static synchronized DPSockets getSockets(InetSocketAddress address, ProtocolFactory protocolFactory) {
        return getSocketsWithTag("", address, protocolFactory);
    }

    public static synchronized DPSockets getSocketsWithTag(String tag, InetSocketAddress address, ProtocolFactory protocolFactory) {
        Pair<InetSocketAddress, String> key = new Pair<>(address, tag);
        if (!sockets.containsKey(key))
            sockets.put(key, new DPSockets(address, protocolFactory));
        return sockets.get(key);
    }

    private DPSockets(InetSocketAddress address, ProtocolFactory protocolFactory) {
        this.address = address;
        this.protocolFactory = protocolFactory;
    }

    /**
     * Drops every registered instance and shuts down every executor, so later lookups build fresh
     * ones.
     */
    public static void close() {
        sockets.clear();
        SocketThreads.close();
    }

    /**
     * The setting is read only when a socket is created; sockets already pooled keep the mode they
     * were opened with. If setup fails, sslContext keeps its previous value.
     */
    public DPSockets setSSL(boolean enabled, String keystore) {
        if (!enabled)
            sslContext = null;
        else {
            try {
                SSLContext ctx = SSLContext.getInstance("TLSv1.2");
                // A null keystore means no client key managers are offered during the handshake.
                KeyManager[] kmf = (keystore != null) ? Cert.createKeyFactory(keystore).getKeyManagers() : null;
                TrustManager[] tmf = Cert.trustManagers();
                ctx.init(kmf, tmf, null);
                sslContext = ctx;
            } catch (Exception ex) {
                Log.printStackTrace(ex);
                throw new IllegalStateException("SSL setup failed: " + ex, ex); // no fall back to plain text
            }
        }
        return this;
    }

    /**
     * The callback runs on every new connection before that connection's first command.
     */
    public DPSockets onConnect(SocketThreads.IProtocolCallback protocolCallback) {
        connectCallback = protocolCallback;
        return this;
    }

    public Object runCommand(SocketThreads.IProtocolCallback callback) throws Exception {
        return runCommand(callback, -1);
    }

    /**
     * -1 selects the default 15 s, 0 selects 600 s, and a positive value is seconds.
     */
    public Object runCommand(SocketThreads.IProtocolCallback callback, int timeout) throws Exception {
        return SocketThreads.getSocketExecutor(this).sendReceive(callback, timeout);
    }

    static class DPSocket implements SocketThreads.IThreadSocket {
        private final Socket sock;
        private final INetProtocol protocol;
        private long lastActivity;

        public DPSocket(@NonNull InetSocketAddress address, @NonNull ProtocolFactory protocolFactory, @Nullable SSLContext sslContext, SocketThreads.IProtocolCallback callback) throws Exception {
            Log.i(TAG, "Open socket " + address);
            if (sslContext != null)
                sock = sslContext.getSocketFactory().createSocket();
            else
                sock = new Socket();
            try {
                // Connect waits at most 2000 ms.
                sock.connect(address, 2000);
                sock.setKeepAlive(true);
                sock.setTcpNoDelay(true);
                protocol = protocolFactory.createProtocol(sock);
                lastActivity = System.currentTimeMillis();
                if (callback != null)
                    callback.sendReceive(protocol);
            } catch (Exception ex) {
                sock.close();
                throw ex;
            }
        }

        public void close() throws IOException {
            Log.i(TAG, "Socket close");
            sock.close();
        }

        /**
         * A socket idle for more than 45 s counts as disconnected, so the pool closes it instead
         * of reusing it.
         */
        public boolean connected() {
            if (System.currentTimeMillis() - lastActivity > SOCKET_IDLE_TIME)
                return false;
            return sock.isConnected() && !sock.isClosed() && !sock.isOutputShutdown() && !sock.isInputShutdown();
        }

        public Object sendReceive(SocketThreads.IProtocolCallback callback, int timeout) throws Exception {
            // For example, -1 becomes 15 and the read timeout is 15000 ms; 0 becomes 600 and
            // 600000 ms; 5 stays 5 and 5000 ms.
            timeout = timeout < 0 ? DEFAULT_TIMEOUT : (timeout == 0 ? UNLIMITED_TIMEOUT : timeout);
            sock.setSoTimeout(timeout * 1000);
            lastActivity = System.currentTimeMillis();
            return callback.sendReceive(protocol);
        }
    }

    /**
     * Captures the SSL context and connect callback current at the moment of creation.
     */
    @Override
    public SocketThreads.IThreadSocket createSocket() throws Exception {
        return new DPSocket(address, protocolFactory, sslContext, connectCallback);
    }
}
