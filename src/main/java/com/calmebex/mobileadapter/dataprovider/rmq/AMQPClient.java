/*
 * Opens a RabbitMQ connection from a JSON config and keeps one channel on it. It recreates that
 * channel on demand and offers exchange and queue management driven by JSON commands. The
 * constructor connects, then checkChannel creates the channel and calls the channelCreated hook,
 * which subclasses use to start work on each new channel. Automatic recovery goes through the
 * triggering condition and getDelay, which share continueRecovery so that recovery is given up
 * after a few attempts. check and lastExchangeTime report liveness from _lastExchange, which
 * subclasses must refresh on traffic.
 */
package com.calmebex.mobileadapter.dataprovider.rmq;

import com.calmebex.util.Log;
import com.fasterxml.jackson.databind.JsonNode;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.MissedHeartbeatException;
import com.rabbitmq.client.RecoveryDelayHandler;

import java.io.Closeable;
import java.io.IOException;
import java.util.Map;

import javax.net.ssl.SSLContext;

public class AMQPClient implements Closeable, RecoveryDelayHandler, IRMQClient {
    private static final String TAG = "AMQPClient";
    private static final long EXCHANGE_TIMEOUT = 60000; // timeout is 1 minute for not exchanged messages

    protected final Connection connection;
    protected Channel channel = null;
    /**
     * Last error text, read and written through synchronized accessors; null means no error.
     */
    protected String _error = null;
    protected JsonNode config;
    /**
     * getDelay clears this once it sees attempt 5 and nothing sets it back, so from then on the
     * recovery condition rejects every shutdown.
     */
    private boolean continueRecovery = true;

    /**
     * Millisecond time of the last message exchange. It is set here only at construction, so
     * subclasses must update it or check will start failing a minute later.
     */
    long _lastExchange = 0;

    public AMQPClient(JsonNode config) throws Exception {
        this.config = config;
        connection = connect(config);
        Log.i(TAG, "connected");
        try {
            checkChannel(); // get channel
        } catch (Exception e) {
            // The caller receives no object when the constructor throws, so the opened connection
            // is closed here before the failure propagates.
            close();
            throw e;
        }
        _lastExchange = System.currentTimeMillis();
    }

    @Override
    synchronized public String error() {
        // An absent error is reported as an empty string, never as null.
        return _error == null ? "" : _error;
    }

    synchronized protected void setError(String error) {
        _error = error;
    }

    @Override
    public void check() throws Exception {
        // Example: with the last exchange at 1,000,000 ms, check passes up to 1,060,000 and throws
        // from 1,060,001 on.
        if (_lastExchange + EXCHANGE_TIMEOUT < System.currentTimeMillis()) {
            throw new RuntimeException("Exchange timeout");
        }

    }

    @Override
    public void close() {
        Log.i(TAG, "connection close");

        try {
            if (channel != null && channel.isOpen()) channel.close();
        } catch (Exception e) {
            Log.e(TAG, "CloseChannel Error: " + e.toString());
        } finally {
            // The reference is dropped even when closing failed, so checkChannel opens a fresh
            // channel next time.
            channel = null;
        }
        try {
            // Errors are logged, not thrown, so close can run more than once; the connection field
            // is final and stays set after closing.
            if (connection != null) connection.close();
        } catch (Exception e) {
            Log.e(TAG, "Disconnect Error: " + e.toString());
        }
    }

    protected Connection connect(JsonNode config) throws Exception {
        ConnectionFactory factory = new ConnectionFactory();
        String host = config.get("host").asText();
        int port = config.get("port").asInt();
        factory.setHost(host);
        factory.setPort(port);
        factory.setUsername(config.get("login").asText());
        factory.setPassword(config.get("password").asText());
        factory.setVirtualHost(config.get("vhost").asText());
        factory.setRequestedHeartbeat(0);
        // Recovery starts only while continueRecovery is true and the shutdown either came from
        // the broker or network, or was an application close caused by a missed heartbeat.
        factory.setConnectionRecoveryTriggeringCondition(e -> continueRecovery && (!e.isInitiatedByApplication() || e.getCause() instanceof MissedHeartbeatException));
        factory.setRecoveryDelayHandler(this);

        // With ssl set, the JVM's default SSL context is used and the server host name is checked
        // against its certificate.
        if (config.get("ssl").asBoolean()) {
            factory.useSslProtocol(SSLContext.getDefault());
            factory.enableHostnameVerification();
        }
        Log.i(TAG, "Connecting to " + host + ":" + port);
        return factory.newConnection();
    }

    protected void checkChannel() throws Exception {
        Log.i(TAG, "check channel");

        // A channel the broker has closed is discarded after its reason is logged, so it is
        // replaced below rather than reused.
        if (channel != null && !channel.isOpen()) {
            Log.w(TAG, "AMQP channel was closed: " + channel.getCloseReason().toString());
            channel = null;
        }
        if (channel != null) return;
        if (connection == null) throw new Exception("AMQP connection closed");
        try {
            Log.i(TAG, "Create new channel");
            channel = connection.createChannel();
            channelCreated();
        } catch (IOException e) {
            // channel is non-null here only when channelCreated failed after the assignment, so
            // that channel's shutdown reason is thrown in place of the IOException.
            if (channel != null) throw channel.getCloseReason();
            throw e;
        }
    }

    /**
     * Hook called after each new channel is created, both from the constructor and from
     * checkChannel; it does nothing here.
     */
    protected void channelCreated() throws Exception {

    }

    // ------------------- AMQP Base Methods ----------------------

    protected void declareExchange(String name, String type, String properties) throws Exception {
        Log.i(TAG, "Declare exchange " + name);
        // The exchange is declared durable and not auto-deleted, with its arguments parsed from
        // the JSON properties string.
        channel.exchangeDeclare(name, type, true, false, Message.jsonProperties(properties));
    }

    protected void deleteExchange(String name, boolean ifUnused) throws IOException {
        Log.i(TAG, "Delete exchange " + name);
        channel.exchangeDelete(name, ifUnused);
    }

    protected void declareQueue(String name, boolean persistent, boolean exclusive, boolean autodelete, int maxPriority, String properties) throws Exception {
        Log.i(TAG, "Declare queue " + name);
        Map<String, Object> headers = Message.jsonProperties(properties);
        // A maxPriority of 0 leaves the queue without priorities; for example, 10 adds
        // x-max-priority=10 to the arguments.
        if (maxPriority != 0) headers.put("x-max-priority", maxPriority);
        channel.queueDeclare(name, persistent, exclusive, autodelete, headers);
    }

    protected void deleteQueue(String name, boolean ifunused, boolean onlyIfEmpty) throws Exception {
        Log.i(TAG, "Delete queue " + name);
        channel.queueDelete(name, ifunused, onlyIfEmpty);
    }

    protected void bindQueue(String queue, String exchange, String routingKey, String properties) throws Exception {
        Log.i(TAG, "Bind queue " + queue);
        channel.queueBind(queue, exchange, routingKey, Message.jsonProperties(properties));
    }

    protected void unbindQueue(String queue, String exchange, String routingKey) throws Exception {
        Log.i(TAG, "Unbind queue " + queue);
        channel.queueUnbind(queue, exchange, routingKey);
    }

    /**
     * Runs one management command named by the method field of config, after making sure an open
     * channel exists; the other fields supply that command's arguments.
     */
    public void AMQPCall(JsonNode config) throws Exception {
        checkChannel();
        try {
            switch (config.get("method").asText()) {
                case "declareExchange":
                    declareExchange(config.get("name").asText(), config.get("type").asText(), config.get("properties").asText());
                    break;
                case "deleteExchange":
                    deleteExchange(config.get("name").asText(), config.get("ifunused").asBoolean());
                    break;
                case "declareQueue":
                    declareQueue(config.get("name").asText(), config.get("persistent").asBoolean(), config.get("exclusive").asBoolean(), config.get("autodelete").asBoolean(), config.get("maxPriority").asInt(), config.get("properties").asText());
                    break;
                case "deleteQueue":
                    deleteQueue(config.get("name").asText(), config.get("ifunused").asBoolean(), config.get("onlyIfEmpty").asBoolean());
                    break;
                case "bindQueue":
                    bindQueue(config.get("queue").asText(), config.get("exchange").asText(), config.get("routingKey").asText(), config.get("properties").asText());
                    break;
                case "unbindQueue":
                    unbindQueue(config.get("queue").asText(), config.get("exchange").asText(), config.get("routingKey").asText());
                    break;
                default:
                    throw new Exception("Unsupported AMQP call " + config.get("method").asText());
            }
        } catch (IOException e) {
            // Broker errors close the channel and arrive wrapped in an IOException; rethrowing the
            // channel's close reason surfaces the broker's reply instead.
            if (channel != null) throw channel.getCloseReason();
            throw e;
        }
    }

    @Override
    public long getDelay(int recoveryAttempts) {
        // if it's time to stop recovery
        continueRecovery = recoveryAttempts < 5;
        return 5000; // recovery time 5 sec
    }

    @Override
    public long lastExchangeTime() {
        return _lastExchange;
    }
}
