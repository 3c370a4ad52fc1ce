/*
 * Holds the SQL statements used by the incoming and outgoing databases, along with their create
 * scripts and per-version migration steps. DB_VERSION is the schema version, and the MIGRATE
 * arrays are indexed by the version being upgraded from. The build helpers append an IN list of
 * placeholders to statements that end in "Id IN ". Outgoing uses Flags bit 1 for published and bit
 * 2 for acked, while both tables use Status for local processing.
 */
package com.calmebex.mobileadapter.dataprovider.db;

public class Queries {
    public static final int DB_VERSION = 9;
    public static final String NAMESPACE_DATASCHEMA = "SELECT Schema FROM DataSchema WHERE Namespace = ?";
    /**
     * Selects unpublished rows in Id order. OutgoingFields reads columns by position, so it
     * depends on this column order.
     */
    public static final String GET_OUTGOING = "SELECT Id, RoutingKey, Headers, Body, MessageId, Type, ContentType, Exchange " +
        "FROM Outgoing WHERE Flags & 1 = 0 ORDER BY Id LIMIT ?";
    public static final String SET_SYNCHRONOUS_OFF = "PRAGMA synchronous = OFF";
    /**
     * Marks a row as published and records a new attempt; RESEND_HANGED uses PublishCount and
     * PublishTime.
     */
    public static final String SET_PUBLISHED = "UPDATE Outgoing SET " +
        "Flags = Flags | 1, " +
        "PublishCount = PublishCount + 1, " +
        "PublishTime = DATETIME('now') " +
        "WHERE Id = ?";
    /**
     * Rows with Flags exactly 1, published but not acked, are reset after 60 + 20 × PublishCount
     * seconds; with PublishCount 3 that is 120 seconds.
     */
    public static final String RESEND_HANGED = "UPDATE Outgoing SET Flags = 0 " +
        "WHERE Flags = 1 AND PublishTime < " +
        "DATETIME('NOW', '-' || (60 + 20 * PublishCount) || ' SECOND')";
    public static final String CLEAN_SETTING_GROUP = "DELETE FROM Settings WHERE Grp=?";
    public static final String LOAD_SETTINGS = "SELECT Name, Value FROM Settings WHERE Grp = ?";
    /**
     * REPLACE on the (Grp, Name) primary key overwrites an existing value instead of adding a
     * second row.
     */
    public static final String SAVE_SETTING = "REPLACE INTO Settings (Grp, Name, Value) VALUES (?, ?, ?)";
    public static final String GET_SETTING = "SELECT Value FROM Settings WHERE Grp = ? AND Name = ?";
    public static final String SETTINGS_GROUPS = "SELECT DISTINCT Grp FROM Settings";
    public static final String OUTGOING_TO_PROCESS = "SELECT Id, " +
        "RoutingKey, Headers, Body, MessageId, Type, ContentType FROM Outgoing " +
        "WHERE Status = 0 ORDER BY Id LIMIT ?";
    public static final String OUTGOING_PROCESSED = "UPDATE Outgoing SET Status = ? WHERE Id IN ";
    public static final String OUTGOING_COUNT = "SELECT COUNT(*) FROM Outgoing WHERE Flags & 1 = 0";
    public static final String WAL_MANUAL_CHECKPOINT = "PRAGMA wal_checkpoint(RESTART)";
    public static final String WAL_AUTOCHECKPOINT = "PRAGMA wal_autocheckpoint = 5";
    public static final String SET_OUTFLAG = "UPDATE Outgoing SET Flags = Flags | ? WHERE Id IN ";
    public static final String RESEND = "UPDATE Outgoing SET Flags = 0 WHERE Id IN ";
    public static final String INCOMING_TO_PROCESS = "SELECT Id, " +
        "RoutingKey, Headers, Body, MessageId, Type, ContentType " +
        "FROM Incoming WHERE Status = 0 ORDER BY Id LIMIT ?";
    public static final String LAST_INCOMING_HEADERS = "SELECT Headers FROM Incoming ORDER BY Id DESC LIMIT ? OFFSET ?";
    public static final String INCOMING_PROCESSED = "UPDATE Incoming SET Status = ? WHERE Id IN ";
    public static final String DELETE_PROCESSED_INCOMING = "DELETE FROM Incoming WHERE Status = 1";
    public static final String CLEAR_OUTGOING = "DELETE FROM Outgoing WHERE Flags & 2 != 0 AND Status = 1";
    /**
     * Status 2 rows are kept for one day after their Time before they are deleted.
     */
    public static final String CLEAR_INCOMING = "DELETE FROM Incoming WHERE Status = 2 AND " +
        "Time < DATE('NOW', '-1 DAYS')";
    /**
     * Default batch size for the chunked reads, and the value the databases reset to after a
     * success.
     */
    public static final int PROCESS_CHUNK = 128;
    public static final String[] INITDB_OUTGOING = {
        "CREATE TABLE IF NOT EXISTS Outgoing (\n" +
            "    Id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n" +
            "    Time DATETIME DEFAULT(STRFTIME('%Y-%m-%d %H:%M:%f', 'NOW')),\n" +
            "    Exchange VARCHAR(255) NOT NULL,\n" +
            "    RoutingKey VARCHAR(255),\n" +
            "    Headers TEXT,\n" +
            "    Body TEXT NOT NULL,\n" +
            "    MessageId VARCHAR(255),\n" +
            "    Type VARCHAR(255),\n" +
            "    ContentType VARCHAR(32),\n" +
            "    Flags INTEGER NOT NULL DEFAULT(0),\n" +
            "    PublishCount INTEGER NOT NULL DEFAULT(0),\n" +
            "    PublishTime DATETIME,\n" +
            "    Status INTEGER NOT NULL DEFAULT(0)\n" +
            ")",
        "CREATE INDEX IF NOT EXISTS idx_outgoing_flags ON Outgoing(Flags)",
        "CREATE INDEX IF NOT EXISTS idx_outgoing_status ON Outgoing(Status)",
        "CREATE TABLE IF NOT EXISTS Settings (\n" +
            "    Grp VARCHAR(50) NOT NULL,\n" +
            "    Name VARCHAR(50) NOT NULL,\n" +
            "    Value TEXT,\n" +
            "    PRIMARY KEY (Grp, Name)\n" +
            ")"
    };
    public static final String[] INITDB_INCOMING = {
        "CREATE TABLE IF NOT EXISTS Incoming (\n" +
            "    Id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n" +
            "    Time DATETIME DEFAULT(STRFTIME('%Y-%m-%d %H:%M:%f', 'NOW')),\n" +
            "    RoutingKey VARCHAR(255),\n" +
            "    Headers TEXT,\n" +
            "    Body TEXT NOT NULL,\n" +
            "    MessageId VARCHAR(255) NOT NULL,\n" +
            "    Type VARCHAR(255),\n" +
            "    ContentType VARCHAR(32),\n" +
            "    Status INTEGER NOT NULL DEFAULT(0),\n" +
            "    Flags INTEGER NOT NULL DEFAULT(0),\n" +
            "    Offset INTEGER NOT NULL DEFAULT(0)\n" +
            ")",
        "CREATE INDEX IF NOT EXISTS idx_incoming_status ON Incoming(Status)",
        "CREATE INDEX IF NOT EXISTS idx_message_id ON Incoming(MessageId)",
        "CREATE TABLE IF NOT EXISTS Settings (\n" +
            "    Grp VARCHAR(50) NOT NULL,\n" +
            "    Name VARCHAR(50) NOT NULL,\n" +
            "    Value TEXT,\n" +
            "    PRIMARY KEY (Grp, Name)\n" +
            ")"
    };

    /**
     * Entry v holds the statements that move a database from version v to v + 1, so there must be
     * an entry for every version below DB_VERSION. Entries 6 and 8 rebuild Outgoing with its
     * indexes, which drops queued rows, and recreate Settings only if it is missing.
     */
    public static final String[][] MIGRATE_OUTGOING = {
        null,
        {"ALTER TABLE Outgoing ADD MessageId VARCHAR(255)",
            "ALTER TABLE Outgoing ADD Type VARCHAR(255)",
            "ALTER TABLE Outgoing ADD ContentType VARCHAR(32)"},
        {"ALTER TABLE Outgoing ADD Status INTEGER NOT NULL DEFAULT(0)",
            "CREATE INDEX IF NOT EXISTS idx_outgoing_status ON Outgoing(Status)"},
        new String[]{},
        new String[]{},
        new String[]{},
        {"DROP TABLE Outgoing", INITDB_OUTGOING[0], INITDB_OUTGOING[1], INITDB_OUTGOING[2],
            INITDB_OUTGOING[3]},
        {"DROP INDEX IF EXISTS idx_outgoing_time",
            "DROP INDEX IF EXISTS idx_outgoing_publish_count",
            "DROP INDEX IF EXISTS idx_outgoing_publish_time"},
        {"DROP TABLE Outgoing", INITDB_OUTGOING[0], INITDB_OUTGOING[1], INITDB_OUTGOING[2],
            INITDB_OUTGOING[3]},
    };
    /**
     * Same layout as MIGRATE_OUTGOING. Entries 4 and 6 rebuild Incoming with its two indexes but
     * leave Settings alone, and entry 8 also adds Settings with IF NOT EXISTS.
     */
    public static final String[][] MIGRATE_INCOMING = {
        null,
        {"ALTER TABLE Incoming ADD MessageId VARCHAR(255)",
            "ALTER TABLE Incoming ADD Type VARCHAR(255)",
            "ALTER TABLE Incoming ADD ContentType VARCHAR(32)"},
        new String[]{},
        {"CREATE INDEX IF NOT EXISTS idx_incoming_type ON Incoming(Type)"},
        {"DROP TABLE Incoming", INITDB_INCOMING[0], INITDB_INCOMING[1], INITDB_INCOMING[2]},
        {"ALTER TABLE Incoming ADD Offset INTEGER NOT NULL DEFAULT(0)"},
        {"DROP TABLE Incoming", INITDB_INCOMING[0], INITDB_INCOMING[1], INITDB_INCOMING[2]},
        {"DROP INDEX IF EXISTS idx_incoming_time",
            "DROP INDEX IF EXISTS idx_incoming_type",
            "DROP INDEX IF EXISTS idx_incoming_flags"},
        {"DROP TABLE Incoming", INITDB_INCOMING[0], INITDB_INCOMING[1], INITDB_INCOMING[2], INITDB_INCOMING[3]},
    };

    /**
     * Builds a parenthesised list of size placeholders; size 3 gives "(?, ?, ?)".
     */
    public static String buildInClause(int size) {
        String query = "(?";
        for (int i = 1; i < size; i++) {
            query += ", ?";
        }
        return query += ")";
    }

    public static String buildSetFlagQuery(Object[] params) {
        // The first parameter is the flag, so the IN list gets only length - 1 placeholders.
        return SET_OUTFLAG + buildInClause(params.length - 1);
    }

    public static String buildResendQuery(Object[] params) {
        // Every parameter is an id here, so all of them go into the IN list.
        return RESEND + buildInClause(params.length);
    }

    public static String buildProcessedQuery(String base, Object[] params) {
        // params[0] binds Status = ?, and the remaining parameters fill the IN list.
        return base + buildInClause(params.length - 1);
    }
}
