/*
 * Opens the SQLite files for the incoming, outgoing and user databases and caches one reader and
 * one writer handle per file. The type picks the version and the schema scripts. User files use
 * version 1 and get no schema work. The other two follow Queries.DB_VERSION with their create and
 * migration scripts.
 */
package com.calmebex.mobileadapter.dataprovider.db;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.calmebex.mobileadapter.dataprovider.Service;
import com.calmebex.util.Log;

class OpenHelper extends SQLiteOpenHelper {
    public static final int TYPE_USER = 2;
    public static final int TYPE_INCOMING = 0;
    public static final int TYPE_OUTGOING = 1;
    private final int type;
    private SQLiteDatabase _writeable = null;
    private SQLiteDatabase _readable = null;

    public OpenHelper(String filename, int type) {
        super(Service.getContext(), filename, null, type == TYPE_USER ? 1 : Queries.DB_VERSION);
        this.type = type;
    }

    @Override
    public void onCreate(SQLiteDatabase writable) {
        if (type == TYPE_USER) return ;
        String[] queries = type == TYPE_INCOMING ? Queries.INITDB_INCOMING : Queries.INITDB_OUTGOING;
        for (String query : queries)
            writable.execSQL(query);
    }

    @Override
    public void onUpgrade(SQLiteDatabase writable, int oldVersion, int newVersion) {
        if (type == TYPE_USER) return ;
        String[][] queries = type == TYPE_INCOMING ? Queries.MIGRATE_INCOMING: Queries.MIGRATE_OUTGOING;

        Log.i("DB", "Migrate " + (type == TYPE_INCOMING ? "incoming" : "ougoing") +
            " database from " + oldVersion + " to " + newVersion);
        // Each step from version v runs entry v of the migration array. Upgrading from 6 to 9 runs
        // entries 6, 7 and 8, and null entries are skipped.
        for (int version = oldVersion; version < newVersion; version++) {
            if (queries[version] != null) {
                for (String query : queries[version]) {
                    writable.execSQL(query);
                }
            }
        }
    }

    public synchronized SQLiteDatabase getWritable() {
        // A handle that was closed elsewhere is replaced rather than returned.
        if ((_writeable == null) || (!_writeable.isOpen())) {
            _writeable = getWritableDatabase();
        }
        return _writeable;
    }

    public synchronized SQLiteDatabase getReadable() {
        if ((_readable == null) || (!_readable.isOpen())) {
            _readable = getReadableDatabase();
        }
        return _readable;
    }

    @Override
    public void close() {
        if (_readable != null) {
            _readable.close();
        }
        if (_writeable != null) {
            _writeable.close();
        }
        // Cleared so the next getWritable or getReadable call opens new handles instead of reusing
        // closed ones.
        _readable = null;
        _writeable = null;
        super.close();
    }
}
