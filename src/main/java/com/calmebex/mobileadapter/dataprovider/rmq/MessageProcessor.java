/*
 * Runs a background loop that reads unprocessed rows from the incoming database and then from the
 * outgoing one. Each row is rebuilt as a Message, and its headers are handed to every external
 * database by namespace. Results are grouped by status and written back with one setProcessStatus
 * call per status. When a pass processes nothing, the thread sleeps 5 seconds. check lets a caller
 * detect a stopped loop, or one that has not completed a pass for a minute.
 */
package com.calmebex.mobileadapter.dataprovider.rmq;

import com.calmebex.mobileadapter.dataprovider.db.IExtDB;
import com.calmebex.mobileadapter.dataprovider.db.IncomingDatabase;
import com.calmebex.mobileadapter.dataprovider.db.OutgoingDatabase;
import com.calmebex.mobileadapter.dataprovider.util.ServiceConfig;
import com.calmebex.util.Log;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MessageProcessor extends Thread {

    public static final String HDR_EXT_NAMESPACE = "namespace";

    private static final String TAG = "MessageProcessor";
    private static final long PROCESS_TIMEOUT = 60000; // timeout is 1 min for not processed messages

    /**
     * Status values written back to rows; a row whose result is 0 is left untouched by the pass.
     */
    public static final int STATUS_NOT_PROCESSED = 0;
    public static final int STATUS_PROCESSED = 1;
    public static final int STATUS_PROCESS_ERROR = 2;

    /**
     * When set, process does nothing and the loop only sleeps.
     */
    protected static boolean _stopForTests = false;

    private final IncomingDatabase indb;
    private final OutgoingDatabase outdb;
    private final Set<IExtDB> extdbs;

    /**
     * Starts at construction time, so check does not fail before the first pass.
     */
    long _lastProcess = System.currentTimeMillis();
    private volatile boolean _stop = false;

    public MessageProcessor(ServiceConfig config) {
        this.outdb = config.outdb;
        this.indb = config.indb;
        this.extdbs = config.extdb;
    }

    synchronized public void setStop() {
        _stop = true;
    }

    synchronized public boolean getStop() {
        return _stop;
    }

    @Override
    public void run() {
        Log.i(TAG, "Thread start");
        try {
            while (!getStop()) {
                if (!process()) {
                    Log.i(TAG, "Thread sleep");
                    sleep(5000); // 5 sec sleep
                }
            }
        } catch (Exception e) {
            // Any exception, including an interrupt during sleep, ends the loop; setStop below
            // then makes check report it.
            Log.exc(TAG, e);
        }
        setStop();
        Log.i(TAG, "Thread end");
    }

    public void check() {
        if (getStop()) throw new RuntimeException("MessageProcessor interrupted");
        // Every completed pass refreshes _lastProcess, so a minute without one means passes are
        // hanging or not completing.
        if (_lastProcess + PROCESS_TIMEOUT < System.currentTimeMillis()) {
            throw new RuntimeException("MessageProcessor process timeout");
        }
    }

    // return false if none messages processed
    public boolean process() throws Exception {
        if (_stopForTests) return false;
        return processInternal();
    }

    public boolean processInternal() throws Exception {
        int incoming = processMessages(indb.getMessagesToProcess(), true);
        int outgoing = processMessages(outdb.getMessagesToProcess(), false);
        System.gc();
        // Reached only when both database reads succeed; an exception from them ends the thread's
        // loop.
        _lastProcess = System.currentTimeMillis();
        // True when any row received a status, so the loop runs again without sleeping.
        return incoming > 0 || outgoing > 0;
    }


    private int processMessages(JsonNode messagesArray, boolean incoming) {
        int total = 0;
        Map<Integer, List<Long>> map = new HashMap<>();

        Log.i(TAG, "Process " + (incoming ? "incoming" : "outgoing") + ": " + messagesArray.size());

        //для всех из бд,
        for (int i = 0; i < messagesArray.size(); i++) {
            JsonNode rowData = messagesArray.get(i);
            if (rowData == null) {
                Log.e(TAG, "Can't read database row array");
                continue;
            }

            Message msg = Message.fromDBRow(rowData, incoming);

            // Rows that could not be parsed get the error status without being processed.
            int status = (msg == null || !msg.valid) ? STATUS_PROCESS_ERROR : processMessage(msg, incoming);

            if (status == STATUS_NOT_PROCESSED) continue;

            //тут мы запоминаем их новый статус.
            if (!map.containsKey(status)) {
                map.put(status, new ArrayList<>());
            }

            try {
                // When fromDBRow returned null, msg.rowId throws here and only a log entry
                // results, so that row gets no status and is not counted.
                map.get(status).add(msg.rowId);
            } catch (Exception e) {
                Log.exc(TAG, e);
            }
        }

        // One update runs per distinct status. For example, rows 7 and 8 processed and row 9
        // failed give the calls (1, [7, 8]) and (2, [9]) and a total of 3. Rows are counted even
        // when their update fails.
        for (Integer key : map.keySet()) {
            try {
                total += map.get(key).size();
                if (incoming)
                    indb.setProcessStatus(key, map.get(key));
                else outdb.setProcessStatus(key, map.get(key));
            } catch (Exception e) {
                Log.exc(TAG, e);
            }
        }
        return total;
    }

    // todo: add cancel if no incomings from status by namespace

    private void processHeaders(JsonNode headers, String message, long rowId, String type) throws Exception {
        // Messages without a namespace header still count as processed.
        if (!headers.has(HDR_EXT_NAMESPACE)) {
            Log.d(TAG, "No headers to process in message " + rowId);
            return;
        }
        String namespace = headers.get(HDR_EXT_NAMESPACE).asText();
        for (IExtDB extdb : extdbs) {
            try {
                // A failure in one external database is logged; it neither stops the others nor
                // marks the message as failed.
                extdb.processNamespace(namespace, headers, message, rowId);
            } catch (Exception e) {
                Log.e(TAG, "Process namespace " + namespace + " with db " + extdb.name() + " error: " + e);
            }
        }
    }

    private int processMessage(Message message, boolean incoming) {
        try {
            Log.d(TAG, "Process message " + message.rowId + " " + (incoming ? "incoming" : "outgoing"));
            processHeaders(message.headers, message.message, message.rowId, message.type);
            // The error status comes only from exceptions outside the per-database handling in
            // processHeaders.
            return STATUS_PROCESSED;
        } catch (Exception e) {
            Log.e(TAG, "ProcessHeadersError: " + e.toString());
            Log.printStackTrace(e);
            return STATUS_PROCESS_ERROR;
        }
    }
}
