/*
 * Returns a fixed version string wrapped by stringResult.
 */
package com.calmebex.mobileadapter.dataprovider.command;

public class VersionCmd extends BaseCommand {
    public VersionCmd() {
        super("version");
    }

    @Override
    protected String run() throws Exception {
        return stringResult("0.0.0.147415");
    }
}
