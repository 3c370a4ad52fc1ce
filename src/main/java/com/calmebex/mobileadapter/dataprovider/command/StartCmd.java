/*
 * Builds a ServiceConfig from the whole argument object and starts the subsystem with it. Reports
 * true if start does not throw.
 */
package com.calmebex.mobileadapter.dataprovider.command;

import com.calmebex.mobileadapter.dataprovider.util.ServiceConfig;

public class StartCmd extends BaseCommand {
    public StartCmd() {
        super("start");
    }

    @Override
    protected String run() throws Exception {
        subsystem().start(new ServiceConfig(jsonNodeArgs()));
        return boolResult(true);
    }
}
