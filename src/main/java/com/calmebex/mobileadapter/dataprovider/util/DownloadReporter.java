/*
 * Collects per-chunk progress for one chunked download, throttles progress events to the
 * subsystem, and posts a final result event. Chunk threads feed reportProgress, which keeps
 * per-part percentages, the last (time, bytes) sample and a bytes-per-millisecond rate.
 * sendProgress sums the rates and weights each percentage by the number of registered parts. The
 * synchronized methods share the lock on these maps.
 */
package com.calmebex.mobileadapter.dataprovider.util;

import com.calmebex.mobileadapter.dataprovider.Service;
import com.calmebex.util.Log;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DownloadReporter {
    public static final int PROGRESS_TIMEOUT = 5000;
    public static final String MESSAGE_PROGRESS = "ChunkedDownloadProgress";
    public static final String MESSAGE_RESULT = "ChunkedDownloadResult";
    public static final long NEW_PART = -1;

    private final String target;
    private final int downloadId;

    private Map<Integer, String> parts = new HashMap<>();
    private Map<Integer, Float> progress = new HashMap<>();
    private Map<Integer, Long[]> bytes = new HashMap<>();
    private Map<Integer, Double> speed = new HashMap<>();
    private long progressSendTime = 0;

    private int sendTimeout = PROGRESS_TIMEOUT;

    public DownloadReporter(int id, String name) {
        downloadId = id;
        target = name;
        // Backdates the last send by 4000 ms, so the first throttled event can go out about one
        // second after construction instead of five.
        progressSendTime = System.currentTimeMillis() - PROGRESS_TIMEOUT + 1000;
    }

    public synchronized void reportProgress(int part, float percent, long totalBytes) {
        Long time = System.currentTimeMillis();

        progress.put(part, percent);

        // NEW_PART marks a fresh attempt, so the old sample is dropped and speed is not measured
        // across a retry.
        if (bytes.containsKey(part) && totalBytes == NEW_PART) {
            bytes.remove(part);
            speed.remove(part);
        }

        // Math.max turns the NEW_PART value of -1 into a zero-byte baseline.
        if (!bytes.containsKey(part) && percent < 1) {
            bytes.put(part, new Long[] { time, Math.max(0, totalBytes) });
            speed.put(part, 0.0);
        } else if (bytes.containsKey(part)) {
            Long[] old = bytes.get(part);
            long ms = time - old[0];
            if (ms > 0) {
                // Bytes per millisecond since the last sample; 40960 bytes over 100 ms gives
                // 409.6. Calls within the same millisecond keep the old baseline.
                double s = (double) (totalBytes - old[1]) / ms;
                speed.put(part, s);
                bytes.put(part, new Long[]{time, totalBytes});
            }
        }

        // A part reaching 100% is always reported, whatever the throttle; its speed is then
        // removed so finished parts no longer count toward the summed rate.
        if (time - progressSendTime > sendTimeout || percent == 1f) {
            sendProgress();
            if (percent == 1f) {
                bytes.remove(part);
                speed.remove(part);
            }
        }
    }

    public void setTimeout(int timeout) {
        sendTimeout = timeout;
    }

    private double calculateSpeed() {
        try {
            return speed.values().stream().reduce(0.0, (acc, curr) -> acc + curr);
        } catch (Exception e) {
            Log.printStackTrace(e);
            return 0;
        }
    }

    private void sendProgress() {
        try {
            ObjectNode info = JsonNodeFactory.instance.objectNode();
            info.put("id", downloadId);
            info.put("file", target);
            info.put("speed", calculateSpeed());
            float total = 0f;
            // Each registered part weighs 1 / parts.size(); with four parts at 1, 0.5, 0 and 0 the
            // total is 0.375.
            float d = 1f / parts.size();
            for (Integer part : progress.keySet()) {
                total += progress.get(part) * d;
            }
            info.put("totalProgress", total);
            Service.getSubsystem().addEvent(MESSAGE_PROGRESS, info.toString());
            progressSendTime = System.currentTimeMillis();
        } catch (Exception e) {
            Log.printStackTrace(e);
        }
    }

    /**
     * success is true exactly when error is null; the event is handed to the subsystem as a
     * periodical event with the given delay.
     */
    public void reportResult(String error, int delaySeconds) {
        try {
            ObjectNode res = JsonNodeFactory.instance.objectNode();
            res.put("id", downloadId);
            res.put("file", target);
            res.put("success", error == null);
            if (error != null) {
                res.put("error", error);
            }
            Service.getSubsystem().addPeriodicalEvent(MESSAGE_RESULT, res.toString(), delaySeconds);
        } catch (Exception e) {
            Log.printStackTrace(e);
        }
    }

    public synchronized void start() {
        sendProgress();
    }

    /**
     * Only the part registry is cleared; progress and speed entries stay.
     */
    public void dispose() {
        parts.clear();
    }

    public synchronized void addPart(int i, String s) {
        parts.put(i, s);
    }
}
