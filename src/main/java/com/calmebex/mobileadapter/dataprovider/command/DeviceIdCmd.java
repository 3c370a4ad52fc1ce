/*
 * Command "deviceId": returns the device id as {"result":"..."}.
 */
package com.calmebex.mobileadapter.dataprovider.command;

import com.calmebex.mobileadapter.dataprovider.util.Helper;

public class DeviceIdCmd extends BaseCommand {
    public DeviceIdCmd() {
        super("deviceId");
    }

    @Override
    protected String run() throws Exception {
        return stringResult(Helper.deviceId());
    }
}
