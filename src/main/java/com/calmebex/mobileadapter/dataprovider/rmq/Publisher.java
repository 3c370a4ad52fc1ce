/*
 * Publishes queued rows from the outgoing database to RabbitMQ with publisher confirms, then marks
 * each row acked or nacked when the broker confirms it. sendMessages drains the outgoing table in
 * batches through basicPublish. Before publishing, basicPublish stores each channel sequence
 * number against its row id in seqRows. The broker's confirm callbacks, handleAck and handleNack,
 * take the matching row ids out of seqRows under the object lock and pass them to the database.
 * After each send pass, old records are purged at most once per CLEAR_TIMEOUT.
 */
package com.calmebex.mobileadapter.dataprovider.rmq;

import com.calmebex.mobileadapter.dataprovider.db.OutgoingDatabase;
import com.calmebex.mobileadapter.dataprovider.db.OutgoingFields;
import com.calmebex.util.Log;
import com.fasterxml.jackson.databind.JsonNode;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.ConfirmListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Publisher extends AMQPClient implements ConfirmListener {

    private final static String TAG = "AMQPPublisher";
    protected final OutgoingDatabase javadb;

    /**
     * Pending confirms, keyed by publish sequence number with the outgoing row id as value. It is
     * guarded by this object's lock because confirm callbacks can arrive on a different thread
     * from the one publishing.
     */
    protected Map<Long, Long> seqRows = new HashMap<Long, Long>();
    /**
     * Earliest time in milliseconds for the next purge; 0 means the next call purges at once.
     */
    private long nextClearOld = 0;

    public Publisher(JsonNode conf, OutgoingDatabase db) throws Exception {
        super(conf);
        javadb = db;
    }

    @Override
    protected void channelCreated() throws Exception {
        Log.i(TAG, "channel created");
        // Confirms are switched on when the channel is created, so every later publish gets an ack
        // or nack routed to handleAck or handleNack.
        channel.confirmSelect();
        channel.addConfirmListener(this);
    }

    /**
     * Returns false when nothing was queued or a publish failed, and true once outgoingCount
     * reports zero; the publisher loop sleeps only on false.
     */
    public boolean sendMessages() throws Exception {
        checkChannel();
        try {
            int count = javadb.outgoingCount();
            Log.i(TAG, "Messages to publish: " + count);
            if (count == 0) return false;

            // Keeps fetching batches until the count reaches zero, so rows queued during the pass
            // are sent in the same call.
            while (count > 0) {
                // Get outgoing messages and send them to RMQ
                JsonNode outgoing = javadb.getOutgoing();

                for (int i = 0; i < outgoing.size(); i++) {
                    basicPublish(new OutgoingFields(outgoing.get(i)));
                }
                System.gc();
                count = javadb.outgoingCount();
            }
            setError(null);
        } catch (Exception e) {
            Log.printStackTrace(e);
            setError(e.toString());
            return false;
        } finally {
            // Runs on every exit, including the empty-queue return and the error path.
            clearOldRecords();
        }
        return true;
    }

    protected long basicPublish(OutgoingFields fields) throws Exception {
        checkChannel();

        AMQP.BasicProperties.Builder ab = (new Message()).saveHeaders(fields.getHeaders());
        ab.messageId(fields.getMessageId());
        ab.contentType(fields.getContentType());
        ab.type(fields.getType());

        // The sequence number is read before publishing so it matches the delivery tag the broker
        // will confirm.
        long nextSeqNo = channel.getNextPublishSeqNo();

        // The mapping is stored before basicPublish so that a confirm arriving right after the
        // publish still finds its row.
        synchronized (this) {
            seqRows.put(nextSeqNo, fields.getRowId());
        }

        channel.basicPublish(fields.getExchange(), fields.getRoutingKey(), ab.build(), fields.getBody().getBytes());
        javadb.setPublished(fields.getRowId());

        _lastExchange = System.currentTimeMillis();

        Log.i(TAG, "Message published: " + fields.getMessageId());

        return nextSeqNo;
    }

    /**
     * Must be called while holding the lock. Collects and removes every pending tag up to
     * deliveryTag. For example, with {3:10, 4:11, 6:13} and tag 4 it returns rows 10 and 11 (in
     * hash order) and leaves {6:13}.
     */
    private List<Long> getRowids(long deliveryTag) {
        List<Long> keys = new ArrayList<Long>();
        List<Long> vals = new ArrayList<Long>();

        for (Long tag : seqRows.keySet()) {
            if (tag <= deliveryTag) {
                vals.add(seqRows.get(tag));
                keys.add(tag);
            }
        }
        for (Long tag: keys) {
            seqRows.remove(tag);
        }
        return vals;
    }

    @Override
    public void handleAck(long deliveryTag, boolean multiple) throws IOException {
        List<Long> rowids;

        synchronized (this) {
            if (multiple) {
                rowids = getRowids(deliveryTag);
            } else {
                rowids = new ArrayList<Long>();
                rowids.add(seqRows.get(deliveryTag));
                seqRows.remove(deliveryTag);
                // A single confirm for a tag with no pending row ends here without logging.
                if (rowids.get(0) == null) {
                    return;
                }
            }
        }
        Log.d(TAG, "ACK " + rowids);

        // Reached for a multiple confirm when no pending tag is at or below deliveryTag.
        if (rowids.isEmpty()) {
            Log.e(TAG, "Rowid not found in ack: " +deliveryTag + " " +multiple);
            return;
        }

        // Database errors are rethrown as IOException to fit the ConfirmListener signature.
        try {
            javadb.setAcked(rowids);
        } catch (Exception e) {
            throw new IOException(e.getMessage());
        }
    }

    @Override
    public void handleNack(long deliveryTag, boolean multiple) throws IOException {
        List<Long> rowids;
        synchronized (this) {
            if (multiple) {
                rowids = getRowids(deliveryTag);
            } else {
                rowids = new ArrayList<Long>();
                rowids.add(seqRows.get(deliveryTag));
                seqRows.remove(deliveryTag);
                if (rowids.get(0) == null) {
                    return;
                }
            }
        }

        Log.d(TAG, "NACK " + rowids);

        if (rowids.isEmpty()) {
            Log.e(TAG, "Rowid not found in nack: " +deliveryTag + " " +multiple);
            return;
        }

        try {
            javadb.setNacked(rowids);
        } catch (Exception e) {
            throw new IOException(e.getMessage());
        }
    }

    private void clearOldRecords() {
        // Skips the purge until the deadline passes. A failed purge leaves the deadline unchanged,
        // so it is retried on the next pass.
        if  ((System.currentTimeMillis() < nextClearOld) && (nextClearOld > 0)) return;
        try {
            javadb.clearOldRecords();
            nextClearOld = System.currentTimeMillis() + OutgoingDatabase.CLEAR_TIMEOUT;
        } catch (Exception e) {
            Log.e(TAG, "ClearOldRecords Error: " + e.toString());
        }
    }
}
