/*
 * Measures elapsed wall-clock milliseconds from construction or restart(); stop() records the end
 * only once until the next restart, and report() stops implicitly and returns text such as "250
 * ms".
 */
package com.calmebex.mobileadapter.dataprovider.util;

public class MeasureTime {
    long startTime;
    long stopTime = 0;
    boolean stopped = false;

    public MeasureTime() {
        startTime = System.currentTimeMillis();
    }

    public void restart() {
        startTime = System.currentTimeMillis();
        stopped = false;
    }

    public void stop() {
        if (!stopped) {
            stopTime = System.currentTimeMillis();
            stopped = true;
        }
    }

    public String report() {
        stop();
        return String.valueOf(stopTime - startTime) + " ms";
    }
}
