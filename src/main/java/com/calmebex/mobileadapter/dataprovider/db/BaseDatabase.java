/*
 * Common SQLite layer for the provider's databases. The file path comes from a URI, and open
 * builds an OpenHelper of the subclass's type; execute, replace, query and queryOne all reach
 * SQLite through that helper. open must run before these methods, because they use _helper
 * directly. Writes lock on the SQLiteDatabase returned by getWritable, while reads take no lock.
 * Query results become JSON arrays of row arrays, with blobs sent either decompressed or as base64
 * objects; the base64 objects have the same shape that replace accepts.
 */
package com.calmebex.mobileadapter.dataprovider.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import com.calmebex.mobileadapter.dataprovider.util.Helper;
import com.calmebex.util.Compressor;
import com.calmebex.util.Log;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.Closeable;
import java.io.File;
import java.net.URI;
import java.util.Iterator;

public abstract class BaseDatabase implements Closeable, IQueryDB {
    private static final String TAG = "BaseDB";
    protected final String filename;
    protected OpenHelper _helper = null;

    class DBError extends Exception {
        public DBError(String message) {
            super(message);
        }
    }
    public BaseDatabase(URI uri) throws Exception {
        String name = uri.getHost() == null ?  "" : uri.getHost();
        name += uri.getPath();

        boolean isAbsolute = name.startsWith("/");

        filename = isAbsolute ? name : Helper.externalDir().getAbsolutePath() + '/' + name;
    }

    @Override
    public void start(JsonNode params) throws Exception {
    }

    @Override
    public void stop() throws Exception {
    }

    /**
     * Closing first means a repeated open replaces the current helper instead of leaving the old
     * one open. getType lets each subclass choose the helper's kind.
     */
    @Override
    public void open() throws Exception {
        close();
        Log.i(TAG, "Open database " + filename);

        _helper = new OpenHelper(filename, getType());
    }

    @Override
    public synchronized void close() {
        if (_helper != null) {
            Log.i(TAG, "Close database " + filename);
            _helper.close();
            _helper = null;
        }
    }

    /**
     * Trims whitespace and one trailing semicolon: " SELECT 1; " becomes "SELECT 1". Only a single
     * final semicolon is removed.
     */
    private String trimQuery(String query) {
        query = query.trim();

        if (query.endsWith(";"))
            query = query.substring(0, query.length() - 1);

        return query;
    }

    public void execute(String query, Object[] fields) throws SQLException {
        SQLiteDatabase db = _helper.getWritable();
        // Locking on the database object serializes writes made through this class from different
        // threads.
        synchronized (db) {
            db.execSQL(trimQuery(query), fields);
        }
    }

    public void execute(String query) throws SQLException {
        SQLiteDatabase db = _helper.getWritable();
        synchronized (db) {
            db.execSQL(trimQuery(query));
        }
    }

    /**
     * Each key of the fields object becomes a column. A value of the form
     * {"format":"base64","data":...} is stored as a blob, and any other value is stored as its
     * asText string, so 5 is written as "5". A conflicting row is replaced whole.
     */
    public void replace(String table, JsonNode fields) throws Exception {
        SQLiteDatabase db = _helper.getWritable();
        synchronized (db) {
            ContentValues values = new ContentValues();
            Iterator<String> iter = fields.fieldNames();
            while (iter.hasNext()) {
                String fieldName = iter.next();
                JsonNode field = fields.get(fieldName);
                if (field.isObject()) {
                    // Any format other than base64 throws before the insert, so nothing of that
                    // row is written.
                    if (!field.get("format").asText().equals("base64"))
                        throw new Exception("Field format not supported: " + field.get("format").asText());

                    byte[] values_blob = Base64.decode(field.get("data").asText(), Base64.DEFAULT);
                    values.put(fieldName, values_blob);
                }
                else {
                    values.put(fieldName, field.asText());
                }
            }

            db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    /**
     * Returns one inner array per row, with columns in cursor order. Blobs become decompressed
     * values or {"format":"base64","data":...} objects. All other column types are read as
     * strings, so a row with 1 and 'a' gives ["1","a"].
     */
    public JsonNode query(String query, String[] args, boolean decompress) throws Exception {
        SQLiteDatabase db = _helper.getReadable();
        Cursor c = db.rawQuery(trimQuery(query), args);
        JsonNodeFactory fact = JsonNodeFactory.instance;

        try {
            ArrayNode res = fact.arrayNode();
            // A query with no rows returns an empty array, which queryString prints as "[]".
            if (!c.moveToFirst()) return res;

            do {
                ArrayNode row = fact.arrayNode();
                for (int i = 0; i < c.getColumnCount(); ++i) {
                    if (c.getType(i) == Cursor.FIELD_TYPE_BLOB) {
                        if (decompress) {
                            row.add(Compressor.decompress(c.getBlob(i)));
                        }
                        else {
                            ObjectNode field = fact.objectNode();
                            field.put("format", "base64");
                            // NO_WRAP keeps the base64 text on one line, and replace's DEFAULT
                            // decoding reads that form back.
                            field.put("data", Base64.encodeToString(c.getBlob(i), Base64.NO_WRAP));

                            row.add(field);
                        }
                    }
                    else
                        row.add(c.getString(i));
                }

                res.add(row);
            } while (c.moveToNext());
            return res;
        }
        finally {
            // The cursor is closed even when reading a column or decompressing throws.
            c.close();
        }
    }

    public JsonNode query(String query, String[] args) throws Exception {
        return query(query, args, false);
    }

    public JsonNode query(String query) throws Exception {
        return query(query, null, false);
    }

    /**
     * Runs without bind arguments, so every value must already be written into the SQL text.
     */
    public String queryString(String query, boolean decompress) throws Exception {
        return query(query, null, decompress).toString();
    }

    /**
     * Returns column 0 of the first row as a string, or null when no row matches. Any further rows
     * are ignored.
     */
    public String queryOne(String query, String[] args) {
        SQLiteDatabase db = _helper.getReadable();
        Cursor c = db.rawQuery(trimQuery(query), args);

        try {
            if (!c.moveToFirst()) return null;
            return c.getString(0);
        }
        finally {
            c.close();
        }
    }

    public abstract void clear() throws Exception;

    /**
     * Deletes the database file and its -shm, -wal and -journal companions, skipping any that do
     * not exist.
     */
    protected void removeDatabase(String filename) {
        String[] files = {filename, filename+"-shm", filename+"-wal", filename+"-journal" };
        for (String fn : files) {
            File f = new File(fn);
            if (f.exists())
                f.delete();
        }
    }
}
