/*
 * Command "execute": runs the "query" statement on the named database and replies true; there is
 * no running check.
 */
package com.calmebex.mobileadapter.dataprovider.command;

import com.fasterxml.jackson.databind.JsonNode;

public class ExecuteCmd extends BaseCommand {
    public ExecuteCmd() {
        super("execute");
    }

    @Override
    protected String run() throws Exception {
        JsonNode node = jsonNodeArgs();
        String query = node.get("query").asText();
        subsystem().getQueryDatabase(node.get("database").asText()).execute(query);
        return boolResult(true);
    }
}
