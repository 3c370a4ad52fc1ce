package com.calmebex.mobileadapter.dataprovider.rmq;

import com.calmebex.mobileadapter.dataprovider.db.IncomingDatabase;
import com.calmebex.util.Log;
import com.fasterxml.jackson.databind.JsonNode;
import com.rabbitmq.stream.Environment;
import com.rabbitmq.stream.EnvironmentBuilder;
import com.rabbitmq.stream.OffsetSpecification;
import com.rabbitmq.stream.Resource;

import java.util.Collections;
import java.util.Map;

/*
 * Consumes the stream named by "consumeQueue" over the stream protocol ("streamPort") into Incoming.
 * The offset of the last stored message is kept in Incoming's settings, so that a restart
 * goes on after it and no message is stored twice. A message that fails to be stored ends this
 * consumer (check), and the next one starts again at it.
 */
public class StreamConsumer implements IRMQClient {
    /**
     * Tag for Log calls and the key the tests look up in the captured logs.
     */
    private static final String TAG = "StreamConsumer";
    private static final long EXCHANGE_TIMEOUT = 60000; // timeout is 1 minute for not exchanged messages
    private static final String OFFSET_SETTING = "streamOffset_";

    private final IncomingDatabase indb;
    private final String stream;
    private final Environment environment;
    private final com.rabbitmq.stream.Consumer consumer;
    private volatile Resource.State state = Resource.State.OPENING;
    private volatile String _error = null;
    private volatile long _lastExchange;
    /**
     * Offset of the last stored message; -1 means none is stored yet. After the constructor it is
     * changed only inside the synchronized handleMessage.
     */
    private long lastOffset;

    public StreamConsumer(JsonNode config, IncomingDatabase indb) throws Exception {
        this.indb = indb;
        stream = config.get(Consumer.CONSUME_QUEUE).asText();
        String saved = indb.getSetting(IncomingDatabase.MESSAGE_GROUP, OFFSET_SETTING + stream);
        // With no saved setting, reading starts from the first message. A setting that is not a
        // number makes Long.parseLong throw, and the consumer is not created.
        lastOffset = saved == null ? -1 : Long.parseLong(saved);

        EnvironmentBuilder builder = Environment.builder()
                .host(config.get("host").asText())
                .port(config.get("streamPort").asInt())
                .username(config.get("login").asText())
                .password(config.get("password").asText())
                .virtualHost(config.get("vhost").asText());
        if (config.get("ssl").asBoolean())
            builder.tls();
        Log.i(TAG, "Consume stream " + stream + " after offset " + lastOffset);
        environment = builder.build();
        try {
            // Resumes one past the stored offset: a saved 1 starts reading at offset 2.
            consumer = environment.consumerBuilder()
                    .stream(stream)
                    .offset(lastOffset < 0 ? OffsetSpecification.first() : OffsetSpecification.offset(lastOffset + 1))
                    .listeners(context -> state = context.currentState())
                    .messageHandler((context, message) -> handleMessage(context.offset(), message))
                    .build();
        } catch (Exception e) {
            // Without this the built environment would keep its connections open after a failed
            // consumer build.
            environment.close();
            throw e;
        }
        // The exchange timeout counts from here, so a new consumer has 60 s to receive its first
        // message.
        _lastExchange = System.currentTimeMillis();
    }

    private synchronized void handleMessage(long offset, com.rabbitmq.stream.Message message) {
        try {
            _lastExchange = System.currentTimeMillis();
            // after a failed message nothing is stored, so that the next consumer resumes at it
            if (offset <= lastOffset || _error != null)
                return;
            Map<String, Object> headers = message.getApplicationProperties();
            Map<String, Object> annotations = message.getMessageAnnotations();
            Message.fromStreamMessage(message.getBodyAsBinary(), message.getProperties(),
                    headers == null ? Collections.emptyMap() : headers,
                    annotations == null ? Collections.emptyMap() : annotations, offset).save(indb);
            // The offset is written only after the message is saved, so a failed save leaves the
            // old offset for the next consumer.
            indb.saveSetting(IncomingDatabase.MESSAGE_GROUP, OFFSET_SETTING + stream, String.valueOf(offset));
            lastOffset = offset;
            _error = null;
        } catch (Exception e) {
            Log.e(TAG, "HandleMessageError: " + e);
            _error = e.toString();
        }
    }

    @Override
    public void check() throws Exception {
        // RECOVERING, CLOSING or CLOSED: the connection is gone
        if (state.compareTo(Resource.State.OPEN) > 0)
            throw new Exception("Stream consumer " + state);
        if (_error != null)
            throw new Exception(_error);
        // An idle stream counts too: with no delivery for 60 s since the last one or since
        // construction, check fails.
        if (_lastExchange + EXCHANGE_TIMEOUT < System.currentTimeMillis())
            throw new RuntimeException("Exchange timeout");
    }

    @Override
    public long lastExchangeTime() {
        return _lastExchange;
    }

    @Override
    public void close() {
        Log.i(TAG, "Stream consumer close");
        try {
            // A failing consumer close is only logged, so the environment is still closed.
            consumer.close();
        } catch (Exception e) {
            Log.e(TAG, "Consumer close error: " + e);
        }
        environment.close();
    }

    @Override
    public String error() {
        return _error == null ? "" : _error;
    }
}
