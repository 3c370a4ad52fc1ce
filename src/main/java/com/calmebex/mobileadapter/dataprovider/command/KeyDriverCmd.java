/*
 * Command "keyDriver": replies true when the key accessibility service currently has an instance.
 */
package com.calmebex.mobileadapter.dataprovider.command;

import com.calmebex.mobileadapter.keydriver.KeyAccessibilityService;

public class KeyDriverCmd extends BaseCommand {
    public KeyDriverCmd() {
        super("keyDriver");
    }

    @Override
    protected String run() throws Exception {
        return boolResult(KeyAccessibilityService.getInstance()!=null);
    }
}
