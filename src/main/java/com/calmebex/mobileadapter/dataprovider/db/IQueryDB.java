/*
 * Operations the commands call on any provider database: lifecycle, raw SQL, row upserts, JSON
 * query results and clearing. getType returns one of the TYPE_ codes, and BaseDatabase passes that
 * code to its helper when opening.
 */
package com.calmebex.mobileadapter.dataprovider.db;

import com.fasterxml.jackson.databind.JsonNode;

public interface IQueryDB {
    public static final int TYPE_INCOMING = 0;
    public static final int TYPE_OUTGOING = 1;
    public static final int TYPE_EXT = 2;
    public static final int TYPE_REMOTE = 3;
    public static final int TYPE_OTHER = 4;

    void open() throws Exception;
    void close() throws Exception;

    void start(JsonNode params) throws Exception;
    void stop() throws Exception;

    void execute(String query) throws Exception;
    void replace(String table, JsonNode fields) throws Exception;
    String queryString(String query, boolean decompress) throws Exception;
    void clear() throws Exception;

    int getType();
}
