/*
 * Command "diskInfo": returns Helper's disk information string unchanged.
 */
package com.calmebex.mobileadapter.dataprovider.command;

import com.calmebex.mobileadapter.dataprovider.util.Helper;

public class DiskInfoCmd extends BaseCommand {
    public DiskInfoCmd() {
        super("diskInfo");
    }

    @Override
    protected String run() throws Exception {
        return Helper.diskInfo();
    }
}
