/*
 * Command "AMQPCall": passes the parsed JSON arguments to the queue client and replies true.
 */
package com.calmebex.mobileadapter.dataprovider.command;

public class AMQPCallCmd extends BaseCommand {
    public AMQPCallCmd() {
        super("AMQPCall");
    }

    @Override
    protected String run() throws Exception {
        subsystem().getRMQ().AMQPCall(jsonNodeArgs());
        return boolResult(true);
    }
}
