/*
 * Passes the "remove" and "clearParams" flags to the updater's reinstall. Reports true once that
 * call returns without throwing.
 */
package com.calmebex.mobileadapter.dataprovider.command;

import com.fasterxml.jackson.databind.JsonNode;

public class ReinstallCmd extends BaseCommand {
    public ReinstallCmd() {
        super("reinstall");
    }

    @Override
    protected String run() throws Exception {
        JsonNode args = jsonNodeArgs();
        updater().reinstall(args.get("remove").asBoolean(), args.get("clearParams").asBoolean());
        return boolResult(true);
    }
}
