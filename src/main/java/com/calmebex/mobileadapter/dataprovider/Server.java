/*
 * TCP command server. start launches a thread that binds a ServerSocket on the configured port and
 * accepts clients until stop is called. When binding or accepting fails, the thread logs the
 * error, waits ten seconds and binds again. Each accepted socket is handed to a Worker on a thread
 * pool. The worker detects the wire protocol, then loops reading JSON requests with command and
 * args, passing them to CommandFactory and sending back its reply or an error object. serverSocket
 * is shared by the accept thread and stop, so creating and closing it are synchronized.
 */
package com.calmebex.mobileadapter.dataprovider;

import com.calmebex.mobileadapter.dataprovider.command.CommandFactory;
import com.calmebex.util.Log;
import com.calmebex.util.net.INetProtocol;
import com.calmebex.util.net.ProtocolFactory;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class Server {
    private static final String TAG = "Server";
    private Thread thread = null;
    private ServerSocket serverSocket = null;
    private volatile boolean _stop = false;

    public synchronized void start(JsonNode config) throws Exception {
        // Without a port entry nothing starts and no thread is created. A non-numeric port reads
        // as 0 through asInt, which makes bind take any free port.
        if (config == null || !config.has("port")) {
            return;
        }
        int port = config.get("port").asInt();
        Log.i(TAG, "Start server on port " + port);
        _stop = false;
        thread = new Thread(() -> {
            // After stop sets the flag and closes the socket, the blocked accept throws and the
            // loop exits on its next check.
            while (!_stop) {
                try {
                    createSocket(port);
                    runServerSocket();
                }
                catch (Exception ex) {
                    Log.e(TAG, "Server thread error: " + ex);
                    try {
                        Thread.sleep(10000);
                    } catch (Exception ignored) { }
                }
                finally {
                    closeSocket();
                }
            }
        });
        thread.start();
    }

    public void stop() {
        Log.i(TAG, "Stop server");
        _stop = true;
        // Closing the socket first makes a blocked accept throw, so the server thread can see
        // _stop instead of waiting for a new client.
        closeSocket();
        if (thread != null) {
            thread.interrupt(); // ends the wait after a socket error
            try { thread.join(); } catch (Exception ignored) { }
            thread = null;
        }
        Log.i(TAG, "Server stopped");
    }


    private synchronized void createSocket(int port) throws Exception {
        serverSocket = new ServerSocket();
        // Must be set before bind, so a rebind after an error can succeed while earlier
        // connections on the port are still lingering.
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(port));
    }

    private synchronized void closeSocket() {
        try {
            if (serverSocket != null) {
                serverSocket.close();
                serverSocket = null;
            }
        }
        catch (Exception ignored) {

        }
    }


    private void runServerSocket() throws Exception {
        int corePoolSize = 10;
        int maximumPoolSize = Integer.MAX_VALUE; // a worker serves its client until it disconnects
        int keepAliveTime = 0;
        TimeUnit unit = TimeUnit.SECONDS;
        // A SynchronousQueue holds no tasks, so with an unbounded maximum each connection either
        // goes to an idle thread or gets a new one. Ten core threads stay alive, and extra threads
        // end as soon as they are idle because keepAliveTime is 0.
        BlockingQueue<Runnable> workQueue = new SynchronousQueue<Runnable>();
        ThreadPoolExecutor threadPool = new ThreadPoolExecutor(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
        try {
            while (!_stop) {
                Socket soc = serverSocket.accept();
                try {
                    Worker worker = new Worker(soc);
                    threadPool.execute(worker);
                } catch (SocketException ex) {
                    Log.exc(TAG, ex);
                    soc.close();
                }
            }
        }
        finally {
            // shutdown stops new tasks but lets workers already serving clients run on.
            threadPool.shutdown();
        }
    }

    static final class Worker implements Runnable {
        private final Socket socket;

        public Worker(Socket soc) throws SocketException {
            Log.i(TAG, "Client connected " + soc.getRemoteSocketAddress());
            socket = soc;
            soc.setTcpNoDelay(true);
            soc.setKeepAlive(true);
        }

        /**
         * The request must be a JSON object with command and args, and args is read with asText.
         * Any failure, including a missing field, is turned into an error reply, so the client
         * always gets an answer. If parsing fails before the command is read, the log shows the
         * placeholder name.
         */
        private String runCommand(String data) throws Exception {
            String command = "<not readed>";
            try {
                ObjectMapper om = new ObjectMapper();
                JsonNode root = om.readTree(data);
                command = root.get("command").asText();
                String args = root.get("args").asText();
                Log.d(TAG, "Command " + command + " from client " + socket.getInetAddress().toString());
                return CommandFactory.runCommand(command, args);
            }
            catch (Exception ex) {
                Log.e(TAG, "Command " + command + " error " + ex.toString());
                Log.printStackTrace(ex);
                return JsonNodeFactory.instance.objectNode().put("error", ex.toString()).toString();
            }
        }

        @Override
        public void run() {
            try {
                INetProtocol protocol = ProtocolFactory.detectProtocol(socket);
                // The loop only ends through an exception, for example when the client
                // disconnects. The finally block then closes the socket.
                while (true) {
                    String data = protocol.receiveString();
                    String result = runCommand(data);
                    protocol.sendPacket(result);
                }
            }
            catch (SocketException ex) {
                // A connection reset is treated as a normal disconnect and isn't logged.
                if (!ex.getMessage().equals("Connection reset")) {
                    Log.exc(TAG, ex);
                }
            }
            catch (Exception ex) {
                Log.exc(TAG, ex);
            } finally {
                try {
                    Log.i(TAG, "Client disconnected " + socket.getRemoteSocketAddress());
                    socket.close();
                }
                catch (Exception ignored) { }
            }
        }
    }

}
