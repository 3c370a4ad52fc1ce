/*
 * Returns the subsystem's status as its toString text. The subsystem is reached through Service's
 * static accessor.
 */
package com.calmebex.mobileadapter.dataprovider.command;

import com.calmebex.mobileadapter.dataprovider.Service;

public class StatusCmd extends BaseCommand {
    public StatusCmd() {
        super("status");
    }

    @Override
    protected String run() throws Exception {
        return Service.getSubsystem().status().toString();
    }
}
