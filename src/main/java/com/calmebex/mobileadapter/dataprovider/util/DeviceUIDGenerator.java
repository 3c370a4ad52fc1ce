/*
 * Builds a JSON identity for the device from the Android secure ANDROID_ID and a few Build fields,
 * in the form {"deviceId": id, "specs": ["MODEL:maker:model", "DISPLAY:...", "HARDWARE:..."]}.
 */
package com.calmebex.mobileadapter.dataprovider.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.List;

class DeviceUIDGenerator {

    private Context context;

    public DeviceUIDGenerator(Context context) {
        this.context = context;
    }

    public String getUIDJson() throws Exception {
        ObjectNode uid = JsonNodeFactory.instance.objectNode();
        uid.put("deviceId", getDeviceId());
        uid.put("specs", getHardwareSpecs());
        return uid.toString();
    }

    /**
     * The returned id is the ANDROID_ID from Settings.Secure, read through the context's content
     * resolver.
     */
    public String getDeviceId()  throws SocketException {
        return getSSAID();
    }

    /**
     * Formats the wlan0 hardware address as uppercase hex pairs joined by colons. It returns ""
     * when the interface reports no address, and null when no interface is named wlan0.
     */
    private String getMacAddr() throws SocketException {
        List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
        for (NetworkInterface ntwInterface : interfaces) {
            if (ntwInterface.getName().equalsIgnoreCase("wlan0")) {
                byte[] byteMac = ntwInterface.getHardwareAddress();
                if (byteMac == null) {
                    return "";
                }
                StringBuilder strBuilder = new StringBuilder();
                for (byte aByteMac : byteMac) {
                    // For a negative byte, Formatter prints the unsigned value, so -1 becomes
                    // "FF:" and 10 becomes "0A:".
                    strBuilder.append(String.format("%02X:", aByteMac));
                }

                // Drops the trailing colon; an empty address array leaves an empty string.
                if (strBuilder.length() > 0) {
                    strBuilder.deleteCharAt(strBuilder.length() - 1);
                }
                return strBuilder.toString();
            }
        }
        return null ;
    }

    private String getSSAID(){
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    private ArrayNode getHardwareSpecs(){
        ArrayNode specs = JsonNodeFactory.instance.arrayNode();
        specs.add(String.format("MODEL:%s:%s", Build.MANUFACTURER, Build.MODEL));
        specs.add(String.format("DISPLAY:%s", Build.DISPLAY));
        specs.add(String.format("HARDWARE:%s", Build.HARDWARE));
        return specs;
    }
}
