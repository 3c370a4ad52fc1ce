/*
 * Installs or replaces a package through PackageInstaller and turns its asynchronous results into
 * this app's own status broadcasts. installAsync either uninstalls first, when clean is set and
 * the package exists, or opens an install session; both register this object for two internal
 * actions and give PackageInstaller a PendingIntent that broadcasts one of them. onReceive then
 * shows the confirmation screen, chains from uninstall into install, or ends the run through
 * complete. installSync blocks until complete's broadcast.
 */
package com.calmebex.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Installs an APK through PackageInstaller, optionally uninstalling the old package first,
 * and reports progress via ACTION_INSTALL_STATUS and ACTION_INSTALL_COMPLETE broadcasts.
 */
public class ApkInstaller extends BroadcastReceiver {
    /**
     * The action tells onReceive whether a PackageInstaller result belongs to an install session
     * or to an uninstall.
     */
    private static final String ACTION_INTERNAL_INSTALL = "com.calmebex.dataprovider.INTERNAL_INSTALL";
    private static final String ACTION_INTERNAL_UNINSTALL = "com.calmebex.dataprovider.INTERNAL_UNINSTALL";
    private static final String TAG = "ApkInstaller";

    /**
     * STATUS carries the int extra "status", one of the STATUS_ codes, plus "text"; COMPLETE
     * carries "error", which is empty on success, and "recoverable", always true.
     */
    public static final String ACTION_INSTALL_STATUS = "com.calmebex.dataprovider.INSTALL_STATUS";
    public static final String ACTION_INSTALL_COMPLETE = "com.calmebex.dataprovider.INSTALL_COMPLETE";

    public static final int STATUS_BEGIN = 0;
    public static final int STATUS_UNINSTALLING = 1;
    public static final int STATUS_CLEARING = 2;
    public static final int STATUS_INSTALLING = 3;
    public static final int STATUS_DONE = 4;
    public static final int STATUS_ERROR = 5;

    private final Context ctx;
    private final String filePath;
    private final String packageName;

    /**
     * The number of consecutive one-second ticks the Activity must hold window focus before
     * checkActivity treats the confirmation screen as dismissed.
     */
    private int waitWindowTimeout = 10;      // в сикундах

    private Timer watchtimer = null;

    public ApkInstaller(Context ctx, String packageName, String filePath) {
        this.ctx = ctx;
        this.filePath = filePath;
        this.packageName = packageName;
    }

    public void setWaitWindowTimeout(int sec) {
        this.waitWindowTimeout = sec;
    }

    static public boolean isRoot(Context ctx) {
        return ctx.checkSelfPermission("android.permission.INSTALL_PACKAGES") == PackageManager.PERMISSION_GRANTED;
    }

    public boolean isRoot() {
        return ctx.checkSelfPermission("android.permission.INSTALL_PACKAGES") == PackageManager.PERMISSION_GRANTED;
    }

    public void clearMyData() throws Exception {
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        am.clearApplicationUserData();
    }

    /**
     * Copies the whole file into the stream in 8 KB chunks and returns the byte count; the stream
     * is left open for the caller.
     */
    private int readTo(String filePath, OutputStream ous) throws IOException {
        try (FileInputStream fin = new FileInputStream(filePath)) {
            int total = 0;
            byte[] buffer = new byte[8192];
            int count;
            while ((count = fin.read(buffer)) != -1) {
                ous.write(buffer, 0, count);
                total += count;
            }
            return total;
        }
    }

    private void setStatus(int code, String text) {
        Intent resultIntent = new Intent(ACTION_INSTALL_STATUS);
        resultIntent.putExtra("status", code);
        resultIntent.putExtra("text", text);
        ctx.sendBroadcast(resultIntent);
    }

    private void register() {
        // Unregistering first keeps a single registration when installPackage runs after
        // uninstallPackage has already registered this receiver.
        unregister();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_INTERNAL_INSTALL);
        filter.addAction(ACTION_INTERNAL_UNINSTALL);
        ctx.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED); // only the installer's answers to this app
    }

    private void unregister() {
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
        // so this can be called repeatedly.
        try {
            ctx.unregisterReceiver(this);
        } catch(IllegalArgumentException ex) {
            ; // Not actual error
        }

    }

    /**
     * An empty errorText means success. The timer and the registration are removed before anything
     * is broadcast, so later PackageInstaller results no longer reach onReceive;
     * ACTION_INSTALL_COMPLETE goes out last.
     */
    private void complete(String errorText) {
        Log.i(TAG, "Install complete with error: "+errorText);

        if (watchtimer != null) {
            watchtimer.cancel();
            watchtimer = null;
        }

        unregister();

        if (!errorText.isEmpty())
            setStatus(STATUS_ERROR, errorText);
        else
            setStatus(STATUS_DONE, "Install complete");

        Intent resultIntent = new Intent(ACTION_INSTALL_COMPLETE);
        resultIntent.putExtra("error", errorText);
        resultIntent.putExtra("recoverable", true);
        ctx.sendBroadcast(resultIntent);
    }

    private void checkActivity() {
        // The counter lives in a one-element array because the anonymous TimerTask can capture
        // only effectively final locals.
        final int amount[] = new int[]{waitWindowTimeout};
        if (watchtimer != null) watchtimer.cancel();

        // Only an Activity can report window focus, so any other context gets no watch and relies
        // on the PackageInstaller result alone.
        if (!(ctx instanceof Activity)) return;

        watchtimer = new Timer();
        // The task first runs after one second and then every second. With the default of 10, the
        // run ends as failed after ten consecutive ticks in which the Activity has focus.
        watchtimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (!((Activity)ctx).hasWindowFocus()) {
                    amount[0] = waitWindowTimeout;  // не закрылось и не допустимо больше ожидание
                } else if (--amount[0] <= 0) {
                    Log.i(TAG, "Activity active for "+waitWindowTimeout+" seconds");
                    complete("Install confirmation closed");
                }
            }
        }, 1000l, 1000l);
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        boolean internalUninstall = false;

        // A missing status extra defaults to STATUS_FAILURE, which leads to the error branch.
        int innerStatus = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        String statusMessage = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        Log.i(TAG, "Install intent received: "+intent.getAction()+" with status "+innerStatus + (statusMessage == null ? "" : ": "+statusMessage));

        // When INSTALL_PACKAGES is held, an uninstall result with any status counts as success, so
        // the install still starts.
        if (isRoot() && intent.getAction().equals(ACTION_INTERNAL_UNINSTALL)) {
            internalUninstall = true;
        }

        if (innerStatus == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Log.i(TAG, "Wait for user action");
            // EXTRA_INTENT is the system confirmation screen; FLAG_ACTIVITY_NEW_TASK lets it start
            // from a context that is not an Activity.
            Intent confirmIntent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            confirmIntent.setFlags(confirmIntent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);

            ctx.startActivity(confirmIntent);
            checkActivity();
        } else if (innerStatus == PackageInstaller.STATUS_SUCCESS || internalUninstall) {
            if (intent.getAction().equals(ACTION_INTERNAL_INSTALL))  // только после установки
                complete("");
            else {
                // A finished uninstall continues straight into the install session, using the
                // stored package name and file path.
                setStatus(STATUS_INSTALLING, "Install new application");
                try {
                    installPackage(packageName, filePath);
                } catch (Exception ex) {
                    Log.exc(TAG, ex);
                    complete("Install error: "+ex.toString());
                }
            }
        } else {
            String errorMessage = "Install error "+innerStatus + (statusMessage == null ? "" : ": "+statusMessage);
            Log.e(TAG, errorMessage);
            complete(errorMessage);
        }
    }

    /**
     * Streams the APK into one session entry named "COSU" whose length is given as unknown (-1),
     * fsyncs and closes it, then commits; the result arrives later in onReceive as
     * ACTION_INTERNAL_INSTALL.
     */
    private void installPackage(String packageName, String filePath) throws Exception {
        register();
        PackageInstaller installer = ctx.getPackageManager().getPackageInstaller();

        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(packageName);

        int sessionId = installer.createSession(params);
        PackageInstaller.Session session = installer.openSession(sessionId);

        OutputStream out = session.openWrite("COSU", 0, -1);
        int size = readTo(filePath, out);
        session.fsync(out);
        out.close();

        Intent intent = new Intent(ACTION_INTERNAL_INSTALL).setPackage(ctx.getPackageName());

        Log.i(TAG, "installing apk of size "+size);
        // Using the session id as the request code gives each session its own PendingIntent;
        // FLAG_MUTABLE lets the installer add its status extras to the intent.
        session.commit(PendingIntent.getBroadcast(ctx, sessionId, intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT).getIntentSender());
        session.close();
    }

    private void uninstallPackage(String packageName) {
        register();
        Intent intent = new Intent(ACTION_INTERNAL_UNINSTALL).setPackage(ctx.getPackageName());
        PendingIntent pi =  PendingIntent.getBroadcast(ctx, 0, intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        ctx.getPackageManager().getPackageInstaller().uninstall(packageName, pi.getIntentSender());
    }

    private boolean packageInstalled(String packageName) {
        try {
            ctx.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException ex) {
            return false;
        }
    }

    /**
     * Returns right after starting the first step, and progress and the outcome arrive as
     * broadcasts. Both permission branches take the same steps and differ only in logging, and an
     * exception thrown here ends the run through complete.
     */
    public void installAsync(boolean clean) {
        setStatus(STATUS_BEGIN, "Before install");

        try {
            if (isRoot()) {
                Log.i(TAG, "Install package " + packageName + " with root access");
                if (clean && packageInstalled(packageName)) {
                    setStatus(STATUS_UNINSTALLING, "Uninstall application");
                    uninstallPackage(packageName);
                } else {
                    setStatus(STATUS_INSTALLING, "Install new application");
                    installPackage(packageName, filePath);
                }
            } else {
                Log.i(TAG, "Install package " + packageName + " with user access");
                Log.i(TAG, "clean: " + clean + ", installed: " + packageInstalled(packageName));
                if (clean && packageInstalled(packageName)) {
                    setStatus(STATUS_UNINSTALLING, "Uninstall application");
                    uninstallPackage(packageName);  // Потом intent
                } else {
                    setStatus(STATUS_INSTALLING, "Install new application");
                    installPackage(packageName, filePath);  // Пока пользователь не нажмет ОК, результата не будет, но окно выведется
                }
            }
        } catch (Exception ex) {
            Log.exc(TAG, ex);
            complete("Install error: " + ex.toString());
        }
    }

    /**
     * Throws with the error text when it is not empty. A receiver registered this way gets
     * onReceive on the main thread, so calling this from the main thread would wait forever.
     */
    public void installSync(boolean clean) throws Exception {
        // Watchers lock monitor
        final AtomicReference<String> installError = new AtomicReference<>(null); // null until complete

        BroadcastReceiver br = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                String errMsg = intent.getStringExtra("error");
                synchronized (installError) {
                    installError.set(errMsg);
                    installError.notifyAll();
                }
            }
        };

        // The receiver is registered before installAsync, so a completion sent during that call,
        // such as after an early exception, is not missed.
        ctx.registerReceiver(br, new IntentFilter(ApkInstaller.ACTION_INSTALL_COMPLETE), Context.RECEIVER_NOT_EXPORTED);

        try {
            installAsync(clean);

            synchronized(installError) {
                // The loop rechecks the value, which covers a result stored before wait() and
                // spurious wakeups; complete sends an empty string on success, never null.
                while (installError.get() == null)
                    installError.wait();
            }
        } finally {
            ctx.unregisterReceiver(br);
        }

        if (!installError.get().isEmpty())
            throw new RuntimeException(installError.get());
    }

}
