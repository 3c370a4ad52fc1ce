/*
 * Static helpers that all take the application Context from Service: a JSON array string
 * describing storage volumes, string values in a private SharedPreferences file named
 * "preferences", a device identifier, an uppercase MD5 hex of the device UID JSON, timestamp
 * formatting and a channel-based file copy. The only shared state is the two static fields, which
 * hold cached identifier values between calls.
 */
package com.calmebex.mobileadapter.dataprovider.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.StatFs;

import com.calmebex.mobileadapter.dataprovider.Service;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

public class Helper {
    /**
     * Cached hex digest: null until md5DeviceId() first succeeds, and nothing in this class clears
     * it.
     */
    static private String md5DeviceId = null;
    /**
     * Once this is non-null, deviceId() returns it without asking the generator; it is set by
     * setDeviceId or by the random-UUID fallback.
     */
    static private String deviceId = null;

    /**
     * Builds one object {path, type, totalBytes, availableBytes}, with the sizes taken from StatFs
     * for the filesystem holding the path.
     */
    static private JsonNode storageInfo(File f, String type) {
        ObjectNode point = JsonNodeFactory.instance.objectNode();
        point.put("path", f.getPath());
        point.put("type", type);

        StatFs stat = new StatFs(f.getPath());
        stat.getBlockSizeLong();
        point.put("totalBytes", stat.getTotalBytes());
        point.put("availableBytes", stat.getAvailableBytes());

        return point;
    }

    static public File externalDir() {
        Context ctx = Service.getContext();
        return ctx.getExternalFilesDir(null);
    }

    static public String diskInfo() {
        Context ctx = Service.getContext();
        ArrayNode ret = JsonNodeFactory.instance.arrayNode();

        ret.add(storageInfo(ctx.getFilesDir(), "INTERNAL"));
        // Android gives a null entry for a volume that is not currently available, so those are
        // skipped; removable volumes are tagged SD-CARD and the others EXTERNAL, after the
        // INTERNAL entry, which always comes first.
        for (File dir: ctx.getExternalFilesDirs(null)) {
            if (dir != null) {
                String type = "EXTERNAL";
                if (Environment.isExternalStorageRemovable(dir)) {
                    type = "SD-CARD";
                }
                ret.add(storageInfo(dir, type));
            }
        }
        return ret.toString();
    }

    static public boolean writePreference(String id, String value) {
        SharedPreferences prefs = Service.getContext().getSharedPreferences("preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor edt = prefs.edit();
        edt.putString(id, value);

        return edt.commit();
    }

    static public String readPreference(String id) {
        SharedPreferences prefs = Service.getContext().getSharedPreferences("preferences", Context.MODE_PRIVATE);
        // A missing key reads as an empty string, so an absent value and a stored empty value look
        // the same.
        return prefs.getString(id, "");
    }

    static public String deviceId() {
        if (deviceId != null)
            return deviceId;
        // A generator result is returned without being stored, so each call asks the generator
        // again; only the random UUID from a failure is cached, which keeps later calls stable.
        try {
            DeviceUIDGenerator gen = new DeviceUIDGenerator(Service.getContext());
            return gen.getDeviceId();
        } catch (Exception ex) {
            return deviceId = UUID.randomUUID().toString();
        }
    }

    static public void setDeviceId(String val) {
        deviceId = val;
    }

    static public String deviceUIDJson() throws Exception {
        DeviceUIDGenerator gen = new DeviceUIDGenerator(Service.getContext());
        return gen.getUIDJson();
    }

    static public String md5DeviceId() throws Exception {
        if (md5DeviceId == null) {
            String uid = deviceUIDJson();
            // The bytes come from the platform default charset; MD5 gives 16 bytes, and %02X turns
            // each into two uppercase digits (a byte of -1 becomes FF), giving 32 characters.
            byte[] digest = MessageDigest.getInstance("MD5").digest(uid.getBytes());
            StringBuilder csum = new StringBuilder();
            for (byte one : digest) {
                csum.append(String.format("%02X", one));
            }
            md5DeviceId = csum.toString();
        }
        return md5DeviceId;
    }

    public static String formatTime(long ts) {
        // A timestamp of 0 gives an empty string; otherwise the default time zone applies and XXX
        // prints the offset, for example +02:00, or Z at UTC.
        if (ts == 0) return "";
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").format(new Date(ts));
    }

    public static long copyFile(File initialFile, File copyFile) throws IOException {
        // An existing destination is deleted first; the returned value is the destination
        // channel's size in bytes after the transfer.
        if (copyFile.exists()) copyFile.delete();
        try (FileInputStream sourceFis = new FileInputStream(initialFile);
             FileOutputStream sinkFos = new FileOutputStream(copyFile)) {

            FileChannel sourceFC = sourceFis.getChannel();
            FileChannel sinkDFC = sinkFos.getChannel();
            sourceFC.transferTo(0, sourceFC.size(), sinkDFC);

            sourceFC.close();
            long ret = sinkDFC.size();
            sinkDFC.close();

            return  ret;
        }
    }

}
