/*
 * Asks a version URL for the newest build's file name and, when that build is newer than the
 * configured version, downloads the APK it names into the update file. open gives each request
 * 30-second connect and read timeouts and fails on any status outside 200–299. getVersion reads
 * the name, parses it and copies the download.
 */
package com.calmebex.mobileadapter.dataprovider.updater;

import com.calmebex.util.Log;
import com.calmebex.util.Util;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/*
 * The version URL answers with the newest build's file name <app>_<version>_<anything>.apk;
 * the APK lies beside it.
 */
public class HttpLoader {
    private static final String TAG = "HttpLoader";
    private static final int TIMEOUT = 30000;

    private InputStream open(URL url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(TIMEOUT);
        // Integer division keeps only the status class: 404 gives 4 and throws, while 204 gives 2
        // and passes.
        if (conn.getResponseCode() / 100 != 2)
            throw new Exception("Http error " + conn.getResponseCode() + " " + url);
        return conn.getInputStream();
    }

    // Downloads a build newer than the installed one and answers its version, else null
    public Version getVersion(UpdateConfig config, boolean fast) throws Exception {
        URL versionUrl = new URL(config.getVersionUrl());
        String name;
        try (InputStream is = open(versionUrl)) {
            name = new String(Util.readStream(is), StandardCharsets.UTF_8).trim();
        }

        Version version = Version.fromFilename(name);
        // With no configured version, every build counts as newer.
        if (config.getVersion() != null && !version.greaterThan(config.getVersion()))
            return null;

        Log.i(TAG, "Download update " + name);
        // The name resolves against the version URL, so the APK comes from the same directory.
        try (InputStream is = open(new URL(versionUrl, name)); OutputStream os = new FileOutputStream(config.updateFile())) {
            Util.copyStream(is, os);
        }
        return version;
    }
}
