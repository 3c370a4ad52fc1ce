/*
 * Answers the "kill" command by calling kill on the Service singleton, then reports a true boolean
 * result.
 */
package com.calmebex.mobileadapter.dataprovider.command;

import com.calmebex.mobileadapter.dataprovider.Service;

public class KillCmd extends BaseCommand {
    public KillCmd() {
        super("kill");
    }

    @Override
    protected String run() throws Exception {
        Service.getInstance().kill();
        return boolResult(true);
    }
}
