/*
 * Runs a background loop that polls for a version manifest through HttpLoader and, when the config
 * is in update mode with a pending version, drives an Install until it is done. configure applies
 * JSON settings to UpdateConfig and starts or stops the worker thread. Each loop pass calls
 * checkUpdate, then waits config.timeout() * 10 steps of 100 ms, leaving early on stop, update
 * mode or a fast-update request. Status, the stop flag, the pending version and the fast-update
 * and report flags are shared with caller threads through synchronized accessors. setFastUpdate
 * doubles as a watchdog that restarts the thread when the loop has not stamped lastUpdateLoopRun
 * for ten minutes.
 */
package com.calmebex.mobileadapter.dataprovider.updater;

import com.calmebex.mobileadapter.dataprovider.Service;
import com.calmebex.util.Log;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class Updater implements Runnable {
    private static final String TAG = "Updater";
    public static final String CONFIG = "autoupdate";
    public static final String ON = "On";
    public static final String OFF = "Off";

    /**
     * Milliseconds (600000 = ten minutes) the loop may go without stamping lastUpdateLoopRun
     * before setFastUpdate restarts the worker thread.
     */
    protected static final long UPDATE_LOOP_TIMEOUT = 600000L;

    protected UpdateConfig config;
    private String _status;
    private boolean _stop;
    private boolean _fastUpdate;
    protected Version _currentUpdate;
    private boolean _reportUpdate;
    private Thread currentThread;
    protected Install install;
    /**
     * Stamped by the loop thread before and after each checkUpdate call and read by setFastUpdate
     * on other threads for the watchdog test.
     */
    protected long lastUpdateLoopRun;

    public Updater() throws Exception {
        config = new UpdateConfig();
        _status = OFF;
        _stop = true;
        _fastUpdate = false;
        _currentUpdate = null;
        _reportUpdate = false;
        currentThread = null;
        install = null;
        lastUpdateLoopRun = 0;
    }

    protected synchronized String getStatus() {
        return _status;
    }

    protected synchronized void setStatus(String value) {
        _status = value;
    }

    public synchronized Version getUpdate() {
        return _currentUpdate;
    }

    protected synchronized void clearUpdate() {
        _currentUpdate = null;
        _fastUpdate = false;
    }

    protected synchronized void setUpdate(Version value) throws Exception {
        _currentUpdate = value;
    }

    protected void loadUpdate() throws Exception {
        setUpdate(new HttpLoader().getVersion(config, _fastUpdate));
    }

    public synchronized boolean getFastUpdate() {
        return _fastUpdate;
    }

    protected synchronized boolean canReportUpdate() {
        return _reportUpdate;
    }

    protected synchronized void setReportUpdate(boolean value) {
        _reportUpdate = value;
    }

    protected synchronized boolean getStop() {
        return _stop;
    }

    protected synchronized void setStop(boolean value) {
        _stop = value;
    }

    /**
     * The config is updated first, so the equality test compares the pending update with the newly
     * configured version. If they match in update mode the update is stopped and the method
     * returns before any thread start or stop. The thread starts only when enabled, not running
     * and a version URL is set, and stops when disabled while running.
     */
    public void configure(JsonNode conf) throws Exception {
        config.update(conf);
        if (getUpdate() != null && config.isUpdateMode()) {
            Log.i(TAG, "Update mode on");
            if (getUpdate().equals(config.getVersion())) {
                Log.i(TAG, "Stop update: versions equals");
                stopUpdate();
                return;
            }
        }

        if (config.isEnabled() && currentThread == null) {
            if (config.getVersionUrl() == null)
                return;

            startService();
        }

        if (!config.isEnabled() && currentThread != null) {
            stopService();
        }
    }

    private void startService() {
        Log.i(TAG, "Start service...");
        setStop(false);
        currentThread = new Thread(this);
        currentThread.start();
    }

    /**
     * The stop flag is set before the interrupt so that the loop, woken from its sleep, sees it
     * and exits; join then waits for run to return. This must not run on the loop thread itself,
     * since it would join itself.
     */
    private void stopService() {
        Log.i(TAG, "Stop service...");
        setStop(true);
        try {
            currentThread.interrupt();
            currentThread.join();
        } catch (InterruptedException e) {
            Log.e(TAG, "Service stop Error: " + e.toString());
        }
        currentThread = null;
    }

    // not synchronized: a restart joins the update thread, which takes the lock in getStop and getFastUpdate
    public void setFastUpdate(boolean value) {
        Log.i(TAG, "Fast update is " + (value ? "on" : "off"));
        synchronized (this) {
            _fastUpdate = value;
        }
        // Example: if the loop last stamped at time T, a call at T + 600001 ms restarts it. The
        // loop thread calls this method itself (clearing the fast-update flag), and the
        // current-thread check keeps it from stopping and joining itself.
        if (config.isEnabled() && Thread.currentThread() != currentThread
                && System.currentTimeMillis() - lastUpdateLoopRun > UPDATE_LOOP_TIMEOUT) {
            Log.e(TAG, "Update loop timeout!!! Restarting...");
            if (currentThread != null) {
                stopService();
                startService();
            } else {
                Log.e(TAG, "Update thread already stopped!");
                startService();
            }
        }
    }

    public String status() {
        return getStatus();
    }

    /**
     * The report flag is raised after every manifest load in checkUpdate and cleared here on the
     * first call, so each check yields at most one true, and only if a manifest was loaded.
     */
    public boolean hasUpdate() {
        if (canReportUpdate()) {
            setReportUpdate(false);
            if (getUpdate() != null) {
                Log.i(TAG, "Sending update event");
                return true;
            }
        }
        return false;
    }

    /**
     * Clears the stored update time, the pending version and the fast-update flag, then tells the
     * subsystem that update mode has ended.
     */
    protected void stopUpdate() throws Exception {
        config.clearUpdateTime();
        clearUpdate();
        Service.getSubsystem().stopUpdate();
    }

    /**
     * Until an Install exists and the subsystem allows updating, each pass only reloads the
     * manifest. Once allowed, one Install is created and reused across loop passes until done.
     * Completion stops update mode and feeds the installed version back through configure, so the
     * config records it.
     */
    protected void installUpdate() throws Exception {
        if (install == null && !Service.getSubsystem().canUpdate()) {
            Log.d(TAG, "Update mode: check can update");
            loadUpdate();
        }
        else {
            if (install == null) {
                Log.i(TAG, "Install start version " + getUpdate().toString());
                install = new Install(config, getUpdate());
                config.clearUpdateTime();
            }

            if (install.done()) {
                stopUpdate();
                String currentVersion = Install.installedVersion(config.appid);
                Log.i(TAG, "Install done. Update current version to " + currentVersion);
                ObjectNode upd = JsonNodeFactory.instance.objectNode();
                upd.put("version", currentVersion);
                configure(upd);
            }
        }
    }

    /**
     * Clearing the stored version and requesting a fast update makes the loop wake within about
     * 100 ms and run a fresh check.
     */
    public void reinstall(boolean apps, boolean vendor) throws Exception {
        config.clearVersion();
        setFastUpdate(true);
    }

    /**
     * Outside update mode, or with no pending version, each pass reloads the manifest, marks it
     * reportable and discards any installer, so a later install starts from a new Install.
     */
    protected void checkUpdate() throws Exception {
        config.checkUpdateTime();
        if (config.isUpdateMode() && getUpdate() != null) {
            installUpdate();
        } else {
            loadUpdate();
            setReportUpdate(true);

            if (install != null) {
                install.dispose();
                Log.i(TAG, "Installer disposed");
            }
            install = null;

            // Update mode was entered but the server returned no manifest, so there is nothing to
            // install and the subsystem leaves update mode.
            if (config.isUpdateMode() && getUpdate() == null) {
                Log.i(TAG, "Stop update: update manifest is null");
                Service.getSubsystem().stopUpdate();
            }
        }
    }

    @Override
    public void run() {
        setStatus(ON);
        Log.i(TAG, "Update started");
        while (!getStop()) {
            // Stamped before and after the check, so the watchdog measures from the most recent
            // sign of life, including a long check.
            lastUpdateLoopRun = System.currentTimeMillis();
            try {
                checkUpdate();
                setStatus(ON);
            } catch (Exception e) {
                Log.e(TAG, "UpdateError: " + e.toString());
                setStatus(e.toString());
            }
            lastUpdateLoopRun = System.currentTimeMillis();
            // Example: config.timeout() of 30 gives 300 sleeps of 100 ms, about 30 seconds between
            // checks.
            for (int i = 0; i < config.timeout() * 10; i++) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    break;
                }
                // In update mode the wait ends after one 100 ms step, so installUpdate is polled
                // about ten times a second.
                if (getStop() || config.isUpdateMode()) {
                    break;
                }
                if (getFastUpdate()) {
                    // The request is consumed here so it triggers only one early check.
                    setFastUpdate(false);
                    break;
                }
            }
            if (!config.isUpdateMode())
                Log.i(TAG, "Checking for updates");
        }
        setStatus(OFF);
        Log.i(TAG, "Update stopped");
    }
}
