/*
 * Builds the service's databases from the "databases" object of a start config, where each field
 * maps a name to a URI that DatabaseFactory turns into a database. The constructor then sorts them
 * by interface into the incoming, outgoing and IExtDB roles. The raw JSON is kept so that save can
 * store it in the outgoing database and loadFromDB can rebuild the same config later. validate
 * checks that the incoming, outgoing and RabbitMQ parts are all present before use.
 */
package com.calmebex.mobileadapter.dataprovider.util;

import com.calmebex.mobileadapter.dataprovider.Subsystems;
import com.calmebex.mobileadapter.dataprovider.db.DatabaseFactory;
import com.calmebex.mobileadapter.dataprovider.db.IExtDB;
import com.calmebex.mobileadapter.dataprovider.db.IQueryDB;
import com.calmebex.mobileadapter.dataprovider.db.IncomingDatabase;
import com.calmebex.mobileadapter.dataprovider.db.OutgoingDatabase;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

// Arguments of the "start" command: device id, databases, RabbitMQ, logger and server settings
public class ServiceConfig {
    private static final String SETTINGS_GROUP = "service";
    private static final String SETTING_CONFIG = "config";

    /**
     * Kept unchanged; save writes it back, and the deviceId, rmq and logger readers look into it.
     */
    private final JsonNode config;
    /**
     * URI of the outgoing database, stored as a preference by save.
     */
    private String outUri = null;

    public final Map<String, IQueryDB> databases = new HashMap<>();
    public OutgoingDatabase outdb = null;
    public IncomingDatabase indb = null;
    public final Set<IExtDB> extdb = new HashSet<>();

    public ServiceConfig(JsonNode config) throws Exception {
        this.config = config;
        JsonNode dbs = config.get("databases");
        // Without databases every role stays empty, so validate will throw.
        if (dbs == null)
            return;

        Iterator<String> names = dbs.fieldNames();
        while (names.hasNext()) {
            String name = names.next();
            String uri = dbs.get(name).asText();
            IQueryDB db = DatabaseFactory.createDatabase(name, uri);
            // One unknown URI aborts the whole config.
            if (db == null)
                throw new Exception("Unsupported database " + name + ": " + uri);

            databases.put(name, db);
            // One database can fill several roles; if two are incoming or outgoing, the last in
            // field order wins.
            if (db instanceof IncomingDatabase)
                indb = (IncomingDatabase) db;
            if (db instanceof OutgoingDatabase) {
                outdb = (OutgoingDatabase) db;
                outUri = uri;
            }
            if (db instanceof IExtDB)
                extdb.add((IExtDB) db);
        }
    }

    public static ServiceConfig loadFromDB(OutgoingDatabase db) throws Exception {
        String cfg = db.getSetting(SETTINGS_GROUP, SETTING_CONFIG);
        if (cfg == null)
            throw new Exception("Service config not saved");
        // Recreates every database from its saved URI.
        return new ServiceConfig(new ObjectMapper().readTree(cfg));
    }

    // Keeps the config in the outgoing database for the next autostart
    public void save() {
        // Needs an outgoing database, so call it only after validate passes.
        outdb.saveSetting(SETTINGS_GROUP, SETTING_CONFIG, config.toString());
        Helper.writePreference(Subsystems.DBFILE, outUri);
    }

    public void validate() throws Exception {
        if (indb == null)
            throw new Exception("Incoming database (dpin://) not set");
        if (outdb == null)
            throw new Exception("Outgoing database (dpout://) not set");
        // Only the presence of rmq is checked, not its content.
        if (rmqConfig() == null)
            throw new Exception("RabbitMQ config (rmq) not set");
    }

    public String deviceId() {
        // A JSON null counts like a missing key; both give null.
        return config.hasNonNull("deviceId") ? config.get("deviceId").asText() : null;
    }

    public IQueryDB getDatabase(String name) throws Exception {
        IQueryDB db = databases.get(name);
        if (db == null)
            throw new Exception("Database not found: " + name);
        return db;
    }

    public JsonNode toJson() {
        return config;
    }

    public JsonNode rmqConfig() {
        return config.get("rmq");
    }

    public JsonNode loggerConfig() {
        return config.get("logger");
    }
}
