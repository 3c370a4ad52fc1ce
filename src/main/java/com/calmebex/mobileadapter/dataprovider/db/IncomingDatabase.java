/*
 * Stores messages received by the app in the Incoming table and hands them out in batches for
 * processing. addIncoming compresses the body and inserts one row. getMessagesToProcess reads rows
 * with Status 0 in Id order, and setProcessStatus marks them afterwards so clearOldRecords can
 * delete them. A per-install app id is kept in the Settings table of the same file and cached in
 * memory until close or clear.
 */
package com.calmebex.mobileadapter.dataprovider.db;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.calmebex.mobileadapter.dataprovider.util.Helper;
import com.calmebex.util.Compressor;
import com.fasterxml.jackson.databind.JsonNode;

import java.net.URI;
import java.util.List;

public class IncomingDatabase extends BaseDatabase {
    public final static String MESSAGE_GROUP = "message";
    public final static String CONFIG_APP_ID = "app_id";
    public final static int CLEAR_TIMEOUT = 3600000; /* 1 hour */
    private final static String TABLE_INCOMING = "Incoming";
    private final static String FIELD_ROUTING_KEY = "RoutingKey";
    private final static String FIELD_HEADERS = "Headers";
    private final static String FIELD_BODY = "Body";
    private final static String FIELD_MESSAGE_ID = "MessageId";
    private final static String FIELD_TYPE = "Type";
    private final static String FIELD_CONTENT_TYPE = "ContentType";
    private final static String FIELD_OFFSET = "Offset";
    /**
     * Batch size for getMessagesToProcess; it is halved after each failed read and restored to the
     * full chunk after a successful one.
     */
    private int processChunk = Queries.PROCESS_CHUNK;
    private String _appId = null;

    public IncomingDatabase(URI uri) throws Exception {
        super(uri);
    }

    @Override
    public int getType() {
        return OpenHelper.TYPE_INCOMING;
    }

    @Override
    public synchronized void close() {
        super.close();
        // Dropping the cached id makes the next getAppId read it from the database again.
        _appId = null;
    }

    @Override
    public void clear() throws Exception {
        removeDatabase(filename);
        _appId = null;
    }

    public void clearOldRecords() {
        // Deletes every row with Status 1, and rows with Status 2 whose Time is more than one day
        // old.
        execute(Queries.DELETE_PROCESSED_INCOMING);
        execute(Queries.CLEAR_INCOMING);
    }

    public long addIncoming(String routingKey, String headers, String body, byte[] bodyBytes, String messageId, String type, String contentType, long offset) throws Exception {

        SQLiteDatabase db = _helper.getWritable();
        // Locks the shared writable handle so that concurrent inserts through this helper run one
        // at a time.
        synchronized (db) {
            ContentValues insert = new ContentValues();

            insert.put(FIELD_ROUTING_KEY, routingKey);
            insert.put(FIELD_HEADERS, headers);

            if (bodyBytes != null) {
                insert.put(FIELD_BODY, Compressor.compress(bodyBytes));
            }

            // When both are given, the string body is put second and replaces the compressed
            // bytes. Body is NOT NULL in the schema, so a row needs one of the two.
            if (body != null) {
                insert.put(FIELD_BODY, Compressor.compress(body));
            }

            insert.put(FIELD_MESSAGE_ID, messageId);
            insert.put(FIELD_TYPE, type);
            insert.put(FIELD_CONTENT_TYPE, contentType);
            insert.put(FIELD_OFFSET, offset);

            // Returns the new row id, or -1 when the insert is ignored under the conflict rule.
            return db.insertWithOnConflict(TABLE_INCOMING, null, insert, SQLiteDatabase.CONFLICT_IGNORE);
        }
    }

    public void saveSetting(String grp, String name, String value) {
        execute(Queries.SAVE_SETTING, new String[]{grp, name, value});
    }

    public String getSetting(String grp, String name) {
        return queryOne(Queries.GET_SETTING, new String[]{grp, name});
    }

    public JsonNode getMessagesToProcess() throws Exception {
        try {
            JsonNode res = query(Queries.INCOMING_TO_PROCESS, new String[]{String.valueOf(processChunk)});
            processChunk = Queries.PROCESS_CHUNK;
            return res;
        } catch (Exception e) {
            // After repeated failures the size goes from 128 to 64, 32 and so on down to 1, never
            // 0, so the LIMIT stays positive.
            processChunk = Math.max(1, processChunk / 2);
            throw e;
        }
    }

    public void setProcessStatus(Integer status, List<Long> ids) {
        // The parameters are the status followed by the ids. For status 1 and ids 5 and 7, the
        // statement ends in IN (?, ?) and is bound to 1, 5, 7.
        Object[] params = new Object[ids.size() + 1];
        params[0] = status;
        System.arraycopy(ids.toArray(), 0, params, 1, ids.size());
        execute(Queries.buildProcessedQuery(Queries.INCOMING_PROCESSED, params), params);
    }

    public JsonNode getLastIncomingHeaders(long offset, long count) throws Exception {
        // Count goes first because it binds LIMIT and offset binds OFFSET; rows come newest first.
        return query(Queries.LAST_INCOMING_HEADERS, new String[]{String.valueOf(count), String.valueOf(offset)});
    }

    public String getAppId() throws Exception {
        if (_appId == null) {
            String appId = getSetting(MESSAGE_GROUP, CONFIG_APP_ID);
            if (appId == null) {
                // A new id joins the device id and the current time in milliseconds. It is saved
                // so that later runs reuse it.
                appId = Helper.deviceId() + "_" + System.currentTimeMillis();
                saveSetting(MESSAGE_GROUP, CONFIG_APP_ID, appId);
            }
            _appId = appId;
        }
        return _appId;
    }
}
