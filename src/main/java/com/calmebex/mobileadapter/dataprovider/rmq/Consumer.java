/*
 * Subscribes with manual acknowledgement to the queue named by consumeQueue in the config, and
 * stores each delivery in the incoming database through Message. Broker callbacks arrive through
 * InternalConsumer. A delivery is acked only after it is saved, and it refreshes _lastExchange,
 * which check compares against the timeout. A broker cancel or a channel shutdown closes the whole
 * client, while check recreates a closed channel and resubscribes through channelCreated.
 */
package com.calmebex.mobileadapter.dataprovider.rmq;

import com.calmebex.mobileadapter.dataprovider.db.IncomingDatabase;
import com.calmebex.util.Log;
import com.fasterxml.jackson.databind.JsonNode;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;
import com.rabbitmq.client.ShutdownSignalException;

import java.io.IOException;

public class Consumer extends AMQPClient {
    private static final String TAG = "AMQPConsumer";
    public static final String CONSUME_QUEUE = "consumeQueue";

    /**
     * Forwards broker callbacks to the outer Consumer and passes along the channel that delivered,
     * so deliveries from stale channels can be detected.
     */
    class InternalConsumer extends DefaultConsumer {
        private final Consumer consumer;

        public InternalConsumer(Consumer consumer) {
            super(consumer.channel);
            this.consumer = consumer;
        }

        public void handleCancel(String consumerTag) throws IOException {
            consumer.cancel(consumerTag);
        }

        public void handleShutdownSignal(String consumerTag, ShutdownSignalException sig) {
            consumer.shutdown(consumerTag, sig);
        }

        public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) {
            consumer.handleDelivery(consumerTag, envelope, properties, body, getChannel());
        }
    }

    /**
     * Queue name read once from the config and reused whenever the channel is recreated.
     */
    private String queue = null;
    private String tag = null;
    /**
     * Time after which old records may be cleared again; 0 means they have not been cleared yet.
     */
    private long nextClearOld = 0;

    protected final IncomingDatabase javadb;

    public Consumer(JsonNode config, IncomingDatabase javadb) throws Exception {
        super(config);
        this.javadb = javadb;
        try {
            // The superclass constructor already called channelCreated while javadb was still
            // unset, and that call returned early, so the subscription is made here.
            channelCreated(); // consumes only now that deliveries have a database
        } catch (Exception e) {
            close();
            throw e;
        }
        Log.d(TAG, "Consumer created");
    }

    public void cancel(String consumerTag) {
        Log.e(TAG, "Consumer cancelled");
        close();
    }

    public void shutdown(String consumerTag, ShutdownSignalException sig) {
        Log.e(TAG, "Consumer shutdown with signal: " + sig.toString());
        close();
    }

    @Override
    protected void channelCreated() throws Exception {
        if (javadb == null) return; // the constructor is still running
        try {
            if (queue == null) {
                if (config == null) return;
                queue = config.get(CONSUME_QUEUE).asText();
            }
            Log.i(TAG, "Consume queue " + queue);
            // autoAck is false, so the broker keeps each message until basicAck. The tag is stored
            // so close can cancel the subscription.
            tag = channel.basicConsume(queue, false, new InternalConsumer(this));
        } catch (IOException e) {
            // todo: check if error still was happen
            if (channel != null && !channel.isOpen()) throw channel.getCloseReason();
            throw e;
        }
    }

    @Override
    public void check() throws Exception {
        // Recreating a closed channel also resubscribes, and this happens before the exchange
        // timeout is tested.
        checkChannel();
        super.check();
    }

    public void close() {
        Log.d(TAG, "Consumer close");
        try {
            if (tag != null) {
                // Cancelling the subscription first stops deliveries before the channel and
                // connection are closed.
                channel.basicCancel(tag);
                tag = null;
            }
        } catch (Exception e) {
            Log.e(TAG, "BasicCancel Error:" + e.toString());
        }
        super.close();
    }

    public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body, Channel ch) {
        try {
            // Set before any check, so even a failed delivery counts as traffic for check.
            _lastExchange = System.currentTimeMillis();
            // A delivery from a channel other than the current one, such as one left over after
            // recreation, has that channel cancelled and closed without an ack and is reported as
            // an error.
            if (ch != channel || channel == null) {
                ch.basicCancel(consumerTag);
                ch.close();
                throw new Exception("Wrong delivery channel " + ch.toString() + " " + String.valueOf(channel));
            }
            Message.fromAMQPMessage(body, envelope.getRoutingKey(), properties).save(javadb);
            // The ack follows the save, so a message whose save throws stays unacknowledged.
            channel.basicAck(envelope.getDeliveryTag(), false);
            setError(null);
        } catch (Exception e) {
            Log.e(TAG, "HandleDeliveryError: " + e.toString());
            setError(e.toString());
            Log.printStackTrace(e);
        } finally {
            clearOldRecords();
        }
    }

    private void clearOldRecords() {
        long curTime = System.currentTimeMillis();
        // Example: while nextClearOld is 0, the first delivery clears old records. After that, a
        // clear runs only once the current time reaches the stored deadline. A failed clear leaves
        // the deadline unchanged, so the next delivery retries it.
        if (curTime < nextClearOld && nextClearOld > 0) return;
        try {
            javadb.clearOldRecords();
            nextClearOld = System.currentTimeMillis() + IncomingDatabase.CLEAR_TIMEOUT;
        } catch (Exception e) {
            Log.e(TAG, "ClearOldRecords Error: " + e.toString());
        }
    }
}
