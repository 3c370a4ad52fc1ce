/*
 * Stores namespace messages in an existing SQLite file, using per-namespace data schemas read from
 * that same file. processNamespace loads and caches the schema, which names a table and a list of
 * fields. It then splits the JSON message into rows and maps each row into columns. version_date
 * gets a strictly increasing timestamp, body gets the compressed row text, and every other field
 * is read from the row by index or by key. open must run first, and a row that fails is logged and
 * skipped, so the rest of the message is still stored.
 */
package com.calmebex.mobileadapter.dataprovider.db;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.calmebex.mobileadapter.dataprovider.util.JSONObjectOrArray;
import com.calmebex.util.Compressor;
import com.calmebex.util.Log;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExtDatabase extends BaseDatabase implements IExtDB {
    private static final String TAG = "ExtDB";
    protected final String _name;

    public static final String HDR_EXT_CHECKUPDATES = "service_checkupdates";

    public static final String SCHEMA_TABLE = "table";
    public static final String SCHEMA_FIELDS = "fields";
    public static final String SCHEMA_NAME = "name";
    public static final String SCHEMA_SOURCE = "source";

    public static final String FIELDS_REQISITES = "Реквизиты";
    public static final String FIELDS_FILTER = "Отбор";

    public static final String FIELD_VDATE = "version_date";
    public static final String FIELD_BODY = "body";

    public static final String SOURCE_ID = "Идентификатор";
    public static final String SOURCE_LINK = "Ссылка";

    /**
     * Schema cache keyed by namespace. A null value records that the namespace has no schema, so
     * it is not queried again until clear empties the map.
     */
    private Map<String, Namespace> namespaces = new HashMap<>();
    private SimpleDateFormat timeFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    /**
     * Static, so a single increasing sequence is shared by all ExtDatabase instances.
     */
    private static long lastTime = 0;
    private final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Throws when the file is missing, so this class only opens a database file that already
     * exists.
     */
    public ExtDatabase(String dbname, URI uri) throws Exception {
        super(uri);
        if (!new File(filename).exists())
            throw new RuntimeException("File not found " + filename);

        _name = dbname;
    }

    @Override
    public String name() {
        return _name;
    }

    @Override
    public synchronized void open() throws Exception {
        super.open();

        // Applies the two settings from Queries on every open; the second is issued through query
        // rather than execute.
        execute(Queries.SET_SYNCHRONOUS_OFF);
        query(Queries.WAL_AUTOCHECKPOINT);
    }

    /**
     * Makes processNamespace fail with a DBError when called before open or after close.
     */
    private void checkDB() throws DBError {
        if (_helper == null)
            throw new DBError("ExtDatabase not set " + name());
    }

    // Returns a timestamp that is strictly greater than the previously returned one
    private synchronized Date increasingTime() {
        // When the clock has not advanced, each call adds one millisecond to the last value. Three
        // calls at millisecond 1000 return 1000, 1001 and 1002, so version_date values never
        // repeat.
        long now = System.currentTimeMillis();
        Calendar cal = Calendar.getInstance();

        if (now > lastTime) {
            lastTime = now;

            cal.setTimeInMillis(now);
        } else {
            lastTime = lastTime + 1;
            cal.setTimeInMillis(lastTime);
        }

        return cal.getTime();
    }

    /**
     * Expects schema JSON of the form {"table":..., "fields":[...]} and caches the parsed
     * Namespace. The field entries stay as raw JSON nodes, and fillRowValues later reads their
     * name and source from them.
     */
    private Namespace loadNamespace(String name) throws JsonProcessingException {
        if (namespaces.containsKey(name))
            return namespaces.get(name);

        String ds_str = null;
        try {
            ds_str = queryOne(Queries.NAMESPACE_DATASCHEMA, new String[]{ name });
        } catch (SQLiteException se) {
            Log.e(TAG, "Namespace request error at " + name() + ": " + se);
            return null; // not cached: the next message asks again
        }

        // A missing schema is cached as null, so later messages for that namespace are skipped
        // without querying again.
        if (ds_str == null) {
            Log.w(TAG, "Dataschema for namespace " + name + " not found in " + name());
            namespaces.put(name, null);
            return null;
        }

        Log.i(TAG, "Dataschema for namespace " + name + " found in " + name());

        JsonNode dataschema = objectMapper.readTree(ds_str);

        Namespace ns = new Namespace(name);
        ns.table = dataschema.get(SCHEMA_TABLE).asText();
        JsonNode fields = dataschema.get(SCHEMA_FIELDS);

        for (int i = 0; i < fields.size(); i++)
            ns.fields.add(fields.get(i));

        namespaces.put(ns.name, ns);
        return ns;
    }

    /**
     * Turns one message into rows. An array is returned unchanged. When both the filter and
     * requisites keys are present, requisite rows are copied and each i-th filter row's keys are
     * merged over the i-th requisite row, stopping at the shorter list. When only one of those
     * keys is present, its value is returned as is, and any other object is a single row.
     */
    private JsonNode splitMessage(String msg) throws JsonProcessingException {
        JsonNode msg_node = objectMapper.readTree(msg);

        if (msg_node.isArray())
            return msg_node;

        if (msg_node.has(FIELDS_FILTER)) {
            // split subtables from filter by requisites
            JsonNode filters = msg_node.get(FIELDS_FILTER);
            if (msg_node.has(FIELDS_REQISITES)) {
                JsonNode requisites = msg_node.get(FIELDS_REQISITES);
                JsonNode result = requisites.deepCopy();
                // Example: requisites [{a:1},{a:2}] and filters [{b:3}] give [{a:1,b:3},{a:2}]. On
                // a shared key, setAll makes the filter's value win.
                for (int i = 0; i < result.size() && i < filters.size(); i++) {
                    ObjectNode row = (ObjectNode)result.get(i);
                    ObjectNode filterRow = (ObjectNode)filters.get(i);
                    row.setAll(filterRow);
                }
                return result;
            }
            return filters;
        }

        if (msg_node.has(FIELDS_REQISITES))
            return msg_node.get(FIELDS_REQISITES);

        //object without subtables
        return msg_node;
    }

    /**
     * Builds one column map per schema field, and version_date and body are generated rather than
     * read from the row. For an array row the field's source is an index, and for an object row it
     * is a key.
     */
    private ContentValues fillRowValues(Namespace ns, JSONObjectOrArray msg) throws Exception {
        ContentValues values = new ContentValues();

        for (JsonNode field : ns.fields) {
            String fieldName = field.get(SCHEMA_NAME).asText();

            if (fieldName.equals(FIELD_VDATE)) {
                values.put(FIELD_VDATE, timeFormatter.format(increasingTime()));
                continue;
            }

            if (fieldName.equals(FIELD_BODY)) {
                // The compressed text is that of this single row, not of the whole message.
                values.put(FIELD_BODY, Compressor.compress(msg.toString()));
                continue;
            }

            if (msg.isArray()) {
                try {
                    // Source 2 reads the third element of the array row. Any lookup failure is
                    // rethrown with the schema and field names.
                    int i = field.get(SCHEMA_SOURCE).asInt();
                    values.put(fieldName, msg.getStringValue(i));
                } catch (Exception e) {
                    throw new RuntimeException("Dataschema " + ns.name + ", field " + fieldName + ", array record error: " + e.toString());
                }
            } else {
                try {
                    String source = field.get(SCHEMA_SOURCE).asText();
                    // A field whose source is the link key is filled from the identifier key
                    // instead.
                    if (source.equals(SOURCE_LINK))
                        source = SOURCE_ID;

                    values.put(fieldName, msg.getStringValue(source));
                } catch (Exception e) {
                    throw new RuntimeException("Dataschema " + ns.name + ", field " + fieldName + ", object record error: " + e.toString());
                }
            }
        }

        return values;
    }

    /**
     * Exceptions from converting or inserting a row are logged together with the row text and then
     * swallowed, so the remaining rows of the message are still inserted.
     */
    private void insertNamespaceRow(SQLiteDatabase db, Namespace ns, JsonNode jsonRow) throws Exception {
        try {
            JSONObjectOrArray row = new JSONObjectOrArray(jsonRow);

            ContentValues values = fillRowValues(ns, row);

            // Locks on the database object, as BaseDatabase's write methods do.
            synchronized (db) {
                db.insertWithOnConflict(ns.table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
        }
        catch (Exception e) {
            Log.e(TAG, "Insert namespace row error: " + e.toString() + "\n" + jsonRow.toString() + " in " + name());
        }
    }

    @Override
    public void processNamespace(String namespace, JsonNode headers, String message, long offset) throws Exception {
        checkDB();

        Namespace ns = loadNamespace(namespace);
        // Namespaces without a schema, or whose schema lookup failed, are ignored without an
        // error.
        if (ns == null)
            return;

        // Only this one namespace is logged at info level with its full message text; every other
        // namespace is logged at debug level without the body.
        if (namespace.equals("https://bit-erp.ru/adapter/Dokument.ZadanieNaOtgruzku/JSONMobile")) {
            Log.i(TAG, "Process msg " + namespace + " in " + name() + ":" + message);
        }
        else {
            Log.d(TAG, "Process msg " + namespace + " in " + name());
        }

        SQLiteDatabase db = _helper.getWritable();

        JsonNode rows = splitMessage(message);
        // splitMessage returns either one object, inserted as a single row, or an array, whose
        // elements are inserted one by one; an empty array inserts nothing.
        if (rows.isObject())
            insertNamespaceRow(db, ns, rows);
        else {
            for (int i = 0; i < rows.size(); ++i)
                insertNamespaceRow(db, ns, rows.get(i));
        }
    }

    @Override
    public void clear() throws Exception {
        removeDatabase(filename);
        namespaces.clear();
    }

    @Override
    public int getType() {
        return TYPE_EXT;
    }

    /**
     * Parsed schema: the target table and the raw field descriptors, each holding a name and a
     * source.
     */
    class Namespace {
        public String name;
        public String table;
        public List<JsonNode> fields = new ArrayList<>();

        public Namespace(String name) {
            this.name = name;
        }
    }
}
