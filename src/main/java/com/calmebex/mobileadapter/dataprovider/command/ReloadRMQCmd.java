/*
 * Calls the subsystem's reloadRMQ and reports a true result once it returns.
 */
package com.calmebex.mobileadapter.dataprovider.command;

public class ReloadRMQCmd extends BaseCommand {
    public ReloadRMQCmd() {
        super("reloadRMQ");
    }

    @Override
    protected String run() throws Exception {
        subsystem().reloadRMQ();
        return boolResult(true);
    }
}
