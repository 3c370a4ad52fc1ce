/*
 * Runs one RabbitMQ-related job in a retry loop on a pool thread, with a stop flag and status that
 * other threads read through synchronized accessors. run creates an Instance bound to the calling
 * thread and counts down the start latch. It then calls the subclass's job repeatedly, records
 * each failure as the error text, optionally raises an event, and sleeps loopTimeout seconds
 * between attempts. setConfig must be called before run because jobs read rmqConfig and the
 * databases it stores. stop sets the instance's flag and interrupts its thread, so sleeps end
 * early.
 */
package com.calmebex.mobileadapter.dataprovider.rmq;

import com.calmebex.mobileadapter.dataprovider.Service;
import com.calmebex.mobileadapter.dataprovider.db.IncomingDatabase;
import com.calmebex.mobileadapter.dataprovider.db.OutgoingDatabase;
import com.calmebex.mobileadapter.dataprovider.util.ServiceConfig;
import com.calmebex.util.IInetStateListener;
import com.calmebex.util.Log;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.UnknownHostException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public abstract class RMQThread {

    /**
     * Captures the constructing thread, so it must be created on the thread that will run the job;
     * interrupt targets that thread.
     */
    public static class Instance {

        private final Thread currentThread;
        private volatile boolean stop = false;

        public Instance() {
            currentThread = Thread.currentThread();
        }

        synchronized public void setStop(boolean val) {
            stop = val;
        }

        synchronized public boolean getStop() {
            return stop;
        }

        public void interrupt() {
            currentThread.interrupt();
        }

        /**
         * Sleeps in 100 ms ticks and checks the stop flag each tick. For example, 5 seconds gives
         * 50 ticks, 0 returns at once, and an interrupt ends the sleep immediately.
         */
        protected void sleepSeconds(int sec) {
            int x = sec *10;

            while (!getStop() && (x > 0)) {
                try {
                    TimeUnit.MILLISECONDS.sleep(100);
                    --x;
                } catch (InterruptedException ignored) {
                    break;
                }
            }
        }
    }

    private Instance currentInstance = null;

    private boolean _running;
    protected String tag;
    /**
     * Stays "Not initialized" until run records an error or a job sets its own status.
     */
    private String _error = "Not initialized";
    private long _lastConnect = 0;
    private long _lastExchange = 0;

    protected String event;
    protected int loopTimeout;
    protected IInetStateListener listener = null;

    synchronized public void setRunning(boolean status) {
        _running = status;
    }

    synchronized public boolean getRunning() {
        return _running;
    }

    synchronized public void setError(String e) {
        _error = e;
    }

    synchronized public String getError() {
        return _error;
    }

    synchronized public void setLastConnect() {
        _lastConnect = System.currentTimeMillis();
    }

    synchronized public long getLastConnect() {
        return _lastConnect;
    }

    synchronized public void setLastExchange(long l) {
        _lastExchange = l;
    }

    synchronized public long getLastExchange() {
        return _lastExchange;
    }

    public RMQThread(String tag, String event, int loopTimeout, IInetStateListener listener) {
        this.tag = tag;
        this.event = event;
        this.loopTimeout = loopTimeout;
        this.listener = listener;
    }

    protected abstract void job(Instance instance) throws Exception;

    /**
     * Does nothing when no event name was given; failures to raise the event are only logged.
     */
    protected void notifyError(String errorStr) {
        if (event == null) return;

        try {
            ObjectNode evNode = JsonNodeFactory.instance.objectNode();
            evNode.put("error", errorStr);
            Service.getSubsystem().addEvent(event, evNode.toString());
        } catch (Exception e1) {
            Log.e(tag, e1.toString());
        }
    }

    private static final String CFG_RECONNECT   = "reconnectionTimeout";

    protected JsonNode rmqConfig = null;
    protected OutgoingDatabase outdb = null;
    protected IncomingDatabase indb = null;

    protected long reconnectTimeout = 0;

    /**
     * reconnectTimeout is in seconds, and 0 disables reconnecting. With 300, a job's loop ends
     * 300,000 ms after its last setLastConnect, and run then starts a fresh job.
     */
    protected boolean reconnectionNeeded() {
        if (reconnectTimeout == 0) return false;
        return (System.currentTimeMillis() > (getLastConnect() + reconnectTimeout * 1000));
    }

    public void setConfig(ServiceConfig config) {
        outdb = config.outdb;
        indb = config.indb;

        rmqConfig = config.rmqConfig();

        reconnectTimeout = 0;
        if (rmqConfig.has(CFG_RECONNECT)) {
            reconnectTimeout = rmqConfig.get(CFG_RECONNECT).asLong();
        }
    }

    public Integer run(CountDownLatch latch) {
        setRunning(true);
        Instance instance = new Instance();
        // Published before the latch counts down, so a stop called after start has returned finds
        // this instance.
        currentInstance = instance;

        latch.countDown();
        while (!instance.getStop()) {
            try {
                job(instance);
            } catch (UnknownHostException ex) {
                String errStr = ex.toString();
                Log.e(tag, "RMQ Error: " + errStr);
                setError(errStr);
                notifyError(errStr);
                // The listener gets the last exchange time, so it can count repeated failures that
                // happen with no traffic in between.
                if (listener != null) listener.onUnknownHost(_lastExchange);
            } catch (Exception ex) {
                String errStr = ex.toString();
                if (ex.getCause() != null) {
                    errStr += " " + "Cause: " + ex.getCause().toString();
                }
                Log.e(tag, "RMQ Error: " + errStr);
                setError(errStr);
                notifyError(errStr);
            }
            // Also the pause after a job returns normally, before the next job call.
            instance.sleepSeconds(loopTimeout);
        }
        setRunning(false);
        return 0;
    }

    public void stop() {
        // Does nothing if run has not been called yet.
        if (currentInstance != null) {
            currentInstance.setStop(true);
            currentInstance.interrupt();
        }
    }
}
