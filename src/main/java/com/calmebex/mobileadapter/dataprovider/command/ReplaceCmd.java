/*
 * Writes rows into a table of a named database through replace. "fields" may be one row object or
 * an array of row objects.
 */
package com.calmebex.mobileadapter.dataprovider.command;

import com.calmebex.mobileadapter.dataprovider.db.IQueryDB;
import com.fasterxml.jackson.databind.JsonNode;

public class ReplaceCmd extends BaseCommand {
    private static final String DATABASE = "database";
    private static final String TABLE = "table";
    private static final String FIELDS = "fields";

    public ReplaceCmd() {
        super("replace");
    }

    @Override
    protected String run() throws Exception {
        JsonNode args = jsonNodeArgs();
        String table = args.get(TABLE).asText();
        JsonNode fields = args.get(FIELDS);
        IQueryDB queryDB = subsystem().getQueryDatabase(args.get(DATABASE).asText());
        // With an array such as [{...},{...}], replace is called once per element in order. If one
        // call throws, the loop stops, and the calls before it have already been made.
        if (fields.isArray()) {
            for (int i = 0; i < fields.size(); i++)
                queryDB.replace(table, fields.get(i));
        } else {
            queryDB.replace(table, fields);
        }
        return boolResult(true);
    }
}
