/*
 * Starts an asynchronous APK install of the update file named by config and reports its outcome
 * through a completion broadcast. The constructor registers the receiver and then starts the
 * install, and the caller polls done() until it returns true or throws. dispose() must follow to
 * unregister the receiver.
 */
package com.calmebex.mobileadapter.dataprovider.updater;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.calmebex.mobileadapter.dataprovider.Service;
import com.calmebex.util.ApkInstaller;

// Installs the downloaded update for config.appid through ApkInstaller
public class Install {
    private final Context context = Service.getContext();
    private volatile boolean done = false;
    private volatile String error = "";

    /**
     * error is written before done, and both are volatile, so a thread that reads done as true
     * also sees the error that came with it.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String err = intent.getStringExtra("error");
            error = err == null ? "" : err;
            done = true;
        }
    };

    public Install(UpdateConfig config, Version version) {
        this(config, version, false);
    }

    public Install(UpdateConfig config, Version version, boolean clean) {
        // Registering before installAsync means a completion broadcast cannot arrive before anyone
        // listens; RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out.
        context.registerReceiver(receiver, new IntentFilter(ApkInstaller.ACTION_INSTALL_COMPLETE), Context.RECEIVER_NOT_EXPORTED);
        new ApkInstaller(context, config.appid, config.updateFile().getAbsolutePath()).installAsync(clean);
    }

    // true once the install completed; a failed install is an error
    public boolean done() {
        // A broadcast without an "error" extra leaves error empty, which counts as success.
        if (done && !error.isEmpty())
            throw new RuntimeException(error);
        return done;
    }

    public void dispose() {
        context.unregisterReceiver(receiver);
    }

    /**
     * getPackageInfo throws PackageManager.NameNotFoundException when appid is not installed.
     */
    public static String installedVersion(String appid) throws Exception {
        return Service.getContext().getPackageManager().getPackageInfo(appid, 0).versionName;
    }
}
