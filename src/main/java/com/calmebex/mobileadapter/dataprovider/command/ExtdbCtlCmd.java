/*
 * Command "extdbCtl": ignores its arguments and always replies true.
 */
package com.calmebex.mobileadapter.dataprovider.command;

public class ExtdbCtlCmd extends BaseCommand {
    public ExtdbCtlCmd() {
        super("extdbCtl");
    }

    @Override
    protected String run() throws Exception {
        return boolResult(true);
    }
}
