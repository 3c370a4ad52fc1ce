/*
 * Command "deviceInfo": returns the device id, its MD5 form, device UID JSON and whether a
 * hardware keyboard is present as one JSON object.
 */
package com.calmebex.mobileadapter.dataprovider.command;

import android.content.res.Configuration;

import com.calmebex.mobileadapter.dataprovider.Service;
import com.calmebex.mobileadapter.dataprovider.util.Helper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class DeviceInfoCmd extends BaseCommand {
    public DeviceInfoCmd() {
        super("deviceInfo");
    }

    @Override
    protected String run() throws Exception {
        ObjectNode node = JsonNodeFactory.instance.objectNode();
        node.put("deviceId", Helper.deviceId());
        node.put("md5DeviceId", Helper.md5DeviceId());
        node.put("deviceInfo", Helper.deviceUIDJson());
        // True only for keyboard types above KEYBOARD_NOKEYS, such as QWERTY or 12-key; undefined
        // or no keys gives false.
        node.put("hardwareKeyboard", Service.getContext().getResources().getConfiguration().keyboard > Configuration.KEYBOARD_NOKEYS);
        return node.toString();
    }
}
