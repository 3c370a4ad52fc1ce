/*
 * Command "cleanEvents": empties the periodic event queue and replies true.
 */
package com.calmebex.mobileadapter.dataprovider.command;

public class CleanEventsCmd extends BaseCommand {
    public CleanEventsCmd() {
        super("cleanEvents");
    }

    @Override
    protected String run() throws Exception {
        subsystem().cleanPeriodicalEvents();
        return boolResult(true);
    }
}
