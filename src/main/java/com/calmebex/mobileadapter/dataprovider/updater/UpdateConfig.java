/*
 * Holds the updater's settings, merged from JSON where only the keys present change. Every getter
 * and setter but updateFile is synchronized on the object, so callers on different threads see one
 * state. checkUpdateTime turns update mode on once a scheduled time has passed.
 */
package com.calmebex.mobileadapter.dataprovider.updater;

import com.calmebex.mobileadapter.dataprovider.util.Helper;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;

// Settings of the "autoupdateCtl" command; values saved with saveSettingGroup come back as text
public class UpdateConfig {
    private static final int DEFAULT_TIMEOUT = 600; // seconds between checks

    public String appid = null;
    private boolean enabled = false;
    private String url = null;
    private Version version = null;
    private boolean updateMode = false;
    private int timeout = DEFAULT_TIMEOUT;
    private long updateTime = 0; // when update mode turns on by itself, ms

    public synchronized void update(JsonNode conf) {
        if (conf == null)
            return;
        if (conf.has("enabled"))
            enabled = conf.get("enabled").asBoolean();
        if (conf.has("url"))
            url = conf.get("url").asText();
        if (conf.has("app"))
            appid = conf.get("app").asText();
        if (conf.has("version"))
            version = conf.get("version").asText().isEmpty() ? null : new Version(conf.get("version").asText());
        if (conf.has("update"))
            updateMode = conf.get("update").asBoolean();
        if (conf.has("timeout"))
            timeout = conf.get("timeout").asInt(DEFAULT_TIMEOUT);
        if (conf.has("updateTime"))
            updateTime = conf.get("updateTime").asLong();
    }

    public synchronized boolean isEnabled() {
        return enabled;
    }

    public synchronized String getVersionUrl() {
        return url;
    }

    public synchronized Version getVersion() {
        return version;
    }

    public synchronized boolean isUpdateMode() {
        return updateMode;
    }

    public synchronized int timeout() {
        return timeout;
    }

    public synchronized void checkUpdateTime() {
        // Zero means no schedule; with updateTime 1000, the first check at or after that
        // millisecond sets update mode, and only update() turns it off again.
        if (updateTime > 0 && System.currentTimeMillis() >= updateTime)
            updateMode = true;
    }

    public synchronized void clearUpdateTime() {
        updateTime = 0;
    }

    public synchronized void clearVersion() {
        version = null;
    }

    public File updateFile() {
        // A null appid gives the file name null.apk.
        return new File(Helper.externalDir(), appid + ".apk");
    }
}
