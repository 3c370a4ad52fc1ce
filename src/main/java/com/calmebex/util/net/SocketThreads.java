/*
 * Runs protocol callbacks on pooled worker threads, with one executor per socket factory, each
 * holding its own reusable sockets. sendReceive submits a task and blocks for its result. The task
 * takes a live ready socket or creates one, runs the callback, then returns the socket to the pool
 * or closes it. SocketExceptions with certain messages are retried on another socket, using a
 * retry budget shared by all tasks of an executor and restored after each success. close stops
 * every executor and closes all its sockets.
 */
package com.calmebex.util.net;

import com.calmebex.util.Log;

import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class SocketThreads {
    private static final String TAG = "SocketThreads";
    private static final int MAX_RETRIES = 3;

    /**
     * Keyed by factory; since DPSockets defines no equals, each DPSockets instance gets its own
     * executor.
     */
    private static Map<IThreadSocketFactory, SocketThreadExecutor> pools = new HashMap<>();

    public interface IThreadSocket {
        void close() throws Exception;
        boolean connected();
        Object sendReceive(IProtocolCallback callback, int timeout) throws Exception;
    }

    public interface IThreadSocketFactory {
        IThreadSocket createSocket() throws Exception;
    }

    public interface IProtocolCallback {
        Object sendReceive(INetProtocol protocol) throws Exception;
    }

    public interface ISocketThreadExecutor {
        Object sendReceive(IProtocolCallback callback, int timeout) throws Exception;
    }

    public static synchronized ISocketThreadExecutor getSocketExecutor(IThreadSocketFactory factory) {
        if (!pools.containsKey(factory)) {
            pools.put(factory, new SocketThreadExecutor(factory));
        }
        return pools.get(factory);
    }

    public static synchronized void close() {
        for (SocketThreadExecutor exec: pools.values()) {
            exec.shutdown();
            exec.shutdownNow();
            exec.close();
        }
        pools.clear();
    }

    static final class SocketThreadExecutor extends ThreadPoolExecutor implements ISocketThreadExecutor {
        private final IThreadSocketFactory factory;
        private final List<IThreadSocket> busy = new ArrayList<>();
        private final List<IThreadSocket> ready = new ArrayList<>();
        /**
         * Shared by every task of this executor, so failures in one thread use up retries for the
         * others.
         */
        private final AtomicInteger retries = new AtomicInteger(MAX_RETRIES);

        public SocketThreadExecutor(IThreadSocketFactory factory) {
            // With an unbounded queue, ThreadPoolExecutor never grows beyond its 5 core threads,
            // so at most 5 callbacks run at once.
            super(5, 10, Long.MAX_VALUE, TimeUnit.NANOSECONDS, new LinkedBlockingQueue<>());
            this.factory = factory;
        }

        void closeSocket(IThreadSocket socket) {
            try { socket.close(); } catch (Exception ignore) {}
        }

        /**
         * Takes the oldest ready socket and closes stale ones along the way. When none remain it
         * creates a new socket, and connect errors propagate. Every socket returned is recorded in
         * busy.
         */
        private synchronized IThreadSocket getSocket() throws Exception {
            while (!ready.isEmpty()) {
                IThreadSocket sock = ready.get(0);
                ready.remove(sock);
                if (sock.connected()) {
                    busy.add(sock);
                    return sock;
                } else {
                    closeSocket(sock);
                }
            }
            IThreadSocket sock = factory.createSocket();
            busy.add(sock);
            return sock;
        }

        /**
         * Keeps at most one idle socket: if one is already waiting, or this one is dead or close
         * is set, the socket is closed and null is returned. For example, when two tasks finish
         * together, the first socket is kept and the second is closed.
         */
        private synchronized IThreadSocket freeSocket(IThreadSocket sock, boolean close) throws Exception {
            if (sock == null)
                return null;
            busy.remove(sock);
            if (!ready.isEmpty() || !sock.connected() || close) {
                sock.close();
                return null;
            } else {
                ready.add(sock);
                return sock;
            }
        }

        /**
         * Inside a catch, sock is reassigned to null, so the finally's freeSocket does nothing
         * there. On success the finally returns the socket to the pool.
         */
        Object process(IProtocolCallback callback, int timeout) throws Exception {
            while (true) {
                IThreadSocket sock = null;
                try {
                    sock = getSocket();
                    Object res = sock.sendReceive(callback, timeout);
                    retries.set(MAX_RETRIES);
                    return res;
                } catch (SocketException ex) {
                    /* Socket error, try another connection */
                    sock = freeSocket(sock, true);
                    // Starting from 3, the values 3, 2 and 1 allow a retry and 0 throws. The
                    // counter then keeps falling until a success resets it.
                    if (retries.getAndDecrement() > 0) {
                        Log.e(TAG, "Socket connect error: " + ex);
                        String msg = String.valueOf(ex.getMessage());
                        // Only these three messages are retried; any other SocketException is
                        // rethrown at once.
                        if (msg.equals("Broken pipe") || msg.equals("Software caused connection abort") || msg.equals("Connection reset")) {
                            Thread.sleep(10);
                            continue;
                        }
                    }
                    throw ex;
                } catch (Exception ex) {
                    sock = freeSocket(sock, true);
                    throw ex;
                } finally {
                    freeSocket(sock, false);
                }
            }
        }

        /**
         * Closes both idle and in-use sockets and forgets them.
         */
        public synchronized void close() {
            for (IThreadSocket sock: ready)
                closeSocket(sock);
            for (IThreadSocket sock: busy)
                closeSocket(sock);
            ready.clear();
            busy.clear();
        }

        @Override
        public Object sendReceive(IProtocolCallback callback, int timeout) throws Exception {
            // The calling thread waits while a worker thread runs process.
            Future<Object> fut = submit(() -> process(callback, timeout));
            try {
                return fut.get();
            } catch (ExecutionException ex) {
                // Unwraps the ExecutionException so the caller sees the exception thrown inside
                // process.
                throw (Exception)ex.getCause();
            }
        }
    }
}
