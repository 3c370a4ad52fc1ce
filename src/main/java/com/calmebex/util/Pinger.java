/*
 * Polls a shared host list for reachability on a timer and logs when a host goes down or comes
 * back. addHost registers names and creates a single Pinger on first use, whose timer calls
 * ping_all. While a host stays down, its offline report repeats at most once per three minutes.
 */
package com.calmebex.util;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class Pinger {
    private static final int PING_TIMEOUT = 100;
    private static final int OFFLINE_REPORT_TIMEOUT = 60000 * 3;
    private final static ArrayList<String> hosts = new ArrayList<>();
    private static Pinger _instance = null;
    private final HashMap<String, Long> offlines = new HashMap<>();
    private Timer timer = null;

    private static final String TAG = "Pinger";

    public Pinger() {
        start();
    }

    public synchronized static void addHost(String hostname) {
        if (hosts.contains(hostname)) return;
        hosts.add(hostname);
        if (_instance == null) {
            _instance = new Pinger();
        }
    }

    /**
     * Returns a copy so ping_all can iterate while addHost adds hosts.
     */
    synchronized private static ArrayList<String> getHosts() {
        return new ArrayList<>(hosts);
    }

    void online(String host, String hostname) {
        if (!offlines.containsKey(host)) return;
        Log.i(TAG, "Host online " + host + " " + hostname);
        offlines.remove(host);
    }

    /**
     * 
     * @param host IP
     * @param hostname DNS
     */
    void offline(String host, String hostname) {
        var timestamp = System.currentTimeMillis();
        // The map holds the time of the next allowed report: 3 minutes (180000 ms) after the last
        // one.
        if (offlines.containsKey(host) && offlines.get(host) > timestamp) return;

        Log.e(TAG, "Host offline " + host + " " + hostname);
        offlines.put(host, timestamp + OFFLINE_REPORT_TIMEOUT);
    }

    public void ping_all() {
        for (var host : getHosts()) {
            try {
                var addr = InetAddress.getByName(host);
                // Each probe waits up to 1000 ms (PING_TIMEOUT * 10).
                if (addr.isReachable(PING_TIMEOUT * 10)) {
                    online(addr.getHostAddress(), addr.getHostName());
                }
                else {
                    offline(addr.getHostAddress(), addr.getHostName());
                }
            }
            catch (IOException e) {
                // Resolution failures are keyed by the name, while unreachable hosts are keyed by
                // IP address, so one host can have two entries.
                offline(host, host); // not resolved or not reachable
            }
        }
    }

    public void start() {
        if (timer != null) { timer.cancel(); }
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                ping_all();
            }
        }, 1000, PING_TIMEOUT);
    }
}
