/*
 * Stops the subsystem and reports a true result once stop returns.
 */
package com.calmebex.mobileadapter.dataprovider.command;

public class StopCmd extends BaseCommand {
    public StopCmd() {
        super("stop");
    }

    @Override
    protected String run() throws Exception {
        subsystem().stop();
        return boolResult(true);
    }
}
