/*
 * Runs an ordered list of SQL steps against one named database. "execute" runs a statement,
 * "query" replaces the reply with its rows, and "replace" writes one object or each element of an
 * array into a table. Example: execute, query A, query B returns B's rows, and with no query the
 * reply stays "[]". An unknown type throws, and earlier steps have already been applied.
 */
package com.calmebex.mobileadapter.dataprovider.command;

import com.calmebex.mobileadapter.dataprovider.db.IQueryDB;
import com.fasterxml.jackson.databind.JsonNode;

public class BatchSQLCmd extends BaseCommand {
    private static final String DATABASE = "database";
    private static final String SQL = "sql";
    private static final String TYPE = "type";
    private static final String EXECUTE = "execute";
    private static final String REPLACE = "replace";
    private static final String QUERY = "query";
    private static final String FIELDS = "fields";
    private static final String TABLE = "table";
    private static final String DECOMPRESS = "decompress";

    public BatchSQLCmd() {
        super("batchsql");
    }

    @Override
    protected String run() throws Exception {
        JsonNode args = jsonNodeArgs();
        IQueryDB db = subsystem().getQueryDatabase(args.get(DATABASE).asText());

        JsonNode sqls = args.get(SQL);
        int c = sqls.size();

        String result = "[]";

        for (int i=0; i<c; i++) {
            JsonNode sql = sqls.get(i);
            String type = sql.get(TYPE).asText();

            if (type.equals(EXECUTE)) {
                db.execute(sql.get(QUERY).asText());
                continue;
            }

            if (type.equals(QUERY)) {
                // decompress defaults to false when the step omits it.
                result = db.queryString(sql.get(QUERY).asText(), sql.has(DECOMPRESS) ? sql.get(DECOMPRESS).asBoolean() : false);
                continue;
            }

            if (type.equals(REPLACE)) {
                String table = sql.get(TABLE).asText();
                JsonNode data = sql.get(FIELDS);
                if (data.isArray()) {
                    int m = data.size();

                    for (int j = 0; j < m; j++) {
                        db.replace(table, data.get(j));
                    }
                    continue;
                } else {
                    db.replace(table, data);
                    continue;
                }
            }

            throw new RuntimeException("Unsupported query type: "+type);
        }

        return result;
    }
}
