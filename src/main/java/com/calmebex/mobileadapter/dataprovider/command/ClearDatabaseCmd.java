/*
 * Command "clearDatabase": clears the named database, or all of them when "database" is absent,
 * then restarts.
 */
package com.calmebex.mobileadapter.dataprovider.command;

import com.fasterxml.jackson.databind.JsonNode;

public class ClearDatabaseCmd extends BaseCommand {
    public ClearDatabaseCmd() {
        super("clearDatabase");
    }

    @Override
    protected String run() throws Exception {
        JsonNode args = jsonNodeArgs();
        subsystem().clearDatabases(args.has("database")?args.get("database").asText():null);
        return boolResult(true);
    }
}
