/*
 * Runs the SQL text in "query" against the database named by "database" and returns that
 * database's result string. "decompress" is optional and defaults to false.
 */
package com.calmebex.mobileadapter.dataprovider.command;

import com.calmebex.mobileadapter.dataprovider.db.IQueryDB;
import com.fasterxml.jackson.databind.JsonNode;

public class QueryCmd extends BaseCommand {
    public QueryCmd() {
        super("query");
    }

    @Override
    protected String run() throws Exception {
        JsonNode args = jsonNodeArgs();

        String queryStr = args.get("query").asText();
        IQueryDB queryDB = subsystem().getQueryDatabase(args.get("database").asText());
        return  queryDB
                .queryString(queryStr, args.has("decompress") ? args.get("decompress").asBoolean() : false);
    }
}
