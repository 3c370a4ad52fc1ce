/*
 * Applies the JSON arguments to the updater, then persists them under Updater.CONFIG for the next
 * autostart; persisting requires Running.
 */
package com.calmebex.mobileadapter.dataprovider.command;

import com.calmebex.mobileadapter.dataprovider.updater.Updater;
import com.fasterxml.jackson.databind.JsonNode;

public class AutoupdateCtlCmd extends BaseCommand {
    public AutoupdateCtlCmd() {
        super("autoupdateCtl");
    }

    @Override
    protected String run() throws Exception {
        JsonNode node = jsonNodeArgs();
        updater().configure(node);
        subsystem().getOugoingDatabase().saveSettingGroup(Updater.CONFIG, node);
        return boolResult(true);
    }
}
