/*
 * Owns the RabbitMQ worker loops: a publisher, an optional consumer and a message processor, each
 * an RMQThread run on a fixed pool of three threads. start configures all three from one
 * ServiceConfig, submits them and blocks on a latch until each submitted loop has begun. stop
 * flags the loops, waits up to ten seconds per loop and discards the pool. The object also
 * receives network state changes and unknown-host reports, and answers them by stopping and
 * restarting everything through reload. A non-null pool marks the started state checked by start,
 * stop and onInetStateChanged.
 */
package com.calmebex.mobileadapter.dataprovider.rmq;

import com.calmebex.mobileadapter.dataprovider.util.ServiceConfig;
import com.calmebex.util.IInetStateListener;
import com.calmebex.util.Log;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class RabbitMQ implements IInetStateListener {

    private final static String TAG = "RabbitMQ";

    private static final String CONSUMER_ERROR = "AMQPConsumerError";
    private static final String PUBLISHER_ERROR = "AMQPPublisherError";

    /**
     * Number of unknown-host reports with the same last-exchange time that triggers a reload.
     */
    private static final int UNKNOWN_HOST_RELOAD_CNT = 5;
    
    private ExecutorService pool = null;
    private List<Future<Integer>> futures = new ArrayList<Future<Integer>>();
    private ServiceConfig serviceConfig = null;
    private long unknownHostTime = 0;
    private long unknownHostCount = 0;


    /**
     * Each job call opens a new Publisher and closes it on exit, so an error or reconnect timeout
     * gives a fresh connection on the next attempt.
     */
    private RMQThread publisherThread = new RMQThread("Publisher", PUBLISHER_ERROR, 60, this) {
        protected void job(Instance instance) throws Exception {
            Publisher publisher = new Publisher(rmqConfig, outdb);
            Log.i(tag, "Start Publisher");
            setLastConnect();

            try {
                setError("");
                // Sends everything pending and sleeps 5 seconds only when sendMessages returned
                // false, so a busy queue is drained without pauses.
                while (!instance.getStop() && !reconnectionNeeded()) {
                    // Send all queued messages
                    if (!publisher.sendMessages()) {
                        Log.i(tag, "sleep");
                        // sleep and try next time
                        instance.sleepSeconds(5);
                    }
                    publisher.check();
                    setError(publisher.error());
                    setLastExchange(publisher.lastExchangeTime());
                }
                setError("stopped");
            } finally {
                publisher.close();
            }
        }
    };

    private RMQThread consumerThread = new RMQThread("Consumer", CONSUMER_ERROR, 10, this) {
        protected void job(Instance instance) throws Exception {
            IRMQClient consumer;
            // Uses StreamConsumer when the streamPort key is present, otherwise Consumer; the loop
            // then polls its state every 5 seconds.
            if (rmqConfig.has("streamPort")) {
                consumer = new StreamConsumer(rmqConfig, indb);
            } else {
                consumer = new Consumer(rmqConfig, indb);
            }

            Log.i(tag, "Start Consumer");
            setLastConnect();

            try {
                setError("");
                while (!instance.getStop() && !reconnectionNeeded()) {
                    Log.i(tag, "sleep");
                    consumer.check();
                    setError(consumer.error());
                    setLastExchange(consumer.lastExchangeTime());
                    // sleep and try next time
                    instance.sleepSeconds(5);
                }
                setError("stopped");
            } finally {
                consumer.close();
            }
        }
    };

    /**
     * No event name and no listener, so this loop's failures are only logged and stored as its
     * error text.
     */
    private RMQThread processorThread = new RMQThread("MessageProcessor", null, 5, null) {
        protected void job(Instance instance) throws Exception {
            MessageProcessor processor = new MessageProcessor(serviceConfig);
            setLastConnect();
            Log.i(tag, "Start Message Processor");
            processor.start();

            try {
                while (!instance.getStop() && !reconnectionNeeded()) {
                    Log.i(tag, "WatchThread sleep");
                    // Sleep 5 seconds, waking early if stopped
                    instance.sleepSeconds(5);
                    processor.check();
                }

                Log.i(tag, "Watchthread stop cause "+instance.getStop()+" "+reconnectionNeeded());
            } finally {
                // The processor is stopped and joined even when check throws, so a retry never
                // leaves an old processor running beside a new one.
                processor.setStop();
                processor.join();
            }
            Log.i(tag, "Message Processor stopped");
        }
    };

    synchronized public boolean start(ServiceConfig serviceConfig) throws Exception {
        // Calling start again while started changes nothing and returns true.
        if (pool != null) return true; // Already started?

        try  {
            Log.i(TAG, "Start RMQ threads");
            pool = Executors.newFixedThreadPool(3);
            this.serviceConfig = serviceConfig;

            publisherThread.setConfig(serviceConfig);
            consumerThread.setConfig(serviceConfig);
            processorThread.setConfig(serviceConfig);

            // The consumer loop runs only when the configured consume queue name is non-empty.
            boolean use_consumer = ! (serviceConfig.rmqConfig().get(Consumer.CONSUME_QUEUE).asText().isEmpty());

            // The latch count must equal the number of submitted loops, or await would block
            // forever.
            CountDownLatch startLatch = new CountDownLatch(use_consumer ? 3 : 2);

            futures.add( pool.submit(() ->
                publisherThread.run(startLatch)
            ) );

            futures.add( pool.submit(() ->
                processorThread.run(startLatch)
            ) );

            if (use_consumer) {
                futures.add( pool.submit(() ->
                    consumerThread.run(startLatch)
                ) );
            }
            startLatch.await();
            Log.i(TAG, "RMQ threads started");

        } catch (Exception ie) {
            Log.i(TAG, "RMQ threads start error: " + ie);
            // On failure, any loops already submitted are stopped before the exception is
            // rethrown.
            stopThreads();
            ie.printStackTrace();
            throw ie;
        }

        return (pool != null);
    }

    private void stopThreads() {
        Log.i(TAG, "Stop RMQ threads");
        // shutdown rejects new tasks, while running loops go on until they see their stop flag.
        pool.shutdown();

        publisherThread.stop();
        consumerThread.stop();
        processorThread.stop();

        // Waits up to 10 seconds per loop; timeouts and failures are logged, then shutdownNow
        // interrupts anything still running.
        for(Future<Integer> f : futures) {
            try {
                f.get(10, TimeUnit.SECONDS);
            } catch (Exception e) {
                Log.printStackTrace(e);
            }
        }
        futures.clear();
        pool.shutdownNow();
        Log.i(TAG, "RMQ threads stopped");
        pool = null;
    }

    synchronized public void stop() {
        if (pool == null) return; // Already stopped.
        stopThreads();
    }

    /**
     * Refuses while the publisher loop is not running, and otherwise uses a separate short-lived
     * client per call, closed even on failure.
     */
    public void AMQPCall(JsonNode params) throws Exception {
        if (!publisherThread.getRunning()) throw new Exception("RMQ service not running");

        AMQPClient client = new AMQPClient(serviceConfig.rmqConfig());
        try {
            client.AMQPCall(params);
        } finally {
            client.close();
        }
    }

    /**
     * Earliest of the two times. If the consumer loop never ran, its value stays 0, so the result
     * is 0; getLastExchange behaves the same way.
     */
    public long getLastConnect() {
        long l1 = publisherThread.getLastConnect();
        long l2 = consumerThread.getLastConnect();
        return Math.min(l1,l2);
    }

    public long getLastExchange() {
        long l1 = publisherThread.getLastExchange();
        long l2 = consumerThread.getLastExchange();
        return Math.min(l1,l2);
    }

    synchronized public String publisherError() {
        return publisherThread.getError();
    }

    synchronized public String consumerError() {
        return consumerThread.getError();
    }

    /**
     * A failed restart is only logged; start's error path leaves pool null, so later network
     * changes will not reload.
     */
    public void reload() {
        stop();
        try {
            start(serviceConfig);
            Log.i(TAG,"RMQ threads restarted");
        } catch (Exception e) {
            Log.printStackTrace(e);
        }
    }

    @Override
    public void onInetStateChanged(boolean isInetWorking) {
        Log.i(TAG, "Inet state changed to " + isInetWorking);
        // Reloads only when the network comes back and the loops were started.
        if (isInetWorking && (pool != null)) reload();
    }

    @Override
    public void onUnknownHost(long time) {
        // A newer time starts a new count. For example, five reports all carrying time T give
        // counts 1, 2, 3, 4, 5, and the fifth triggers a reload and resets the count.
        if (unknownHostTime < time) {
            unknownHostTime = time;
            unknownHostCount = 1;
        } else {
            unknownHostCount++;
            if (unknownHostCount >= UNKNOWN_HOST_RELOAD_CNT) {
                Log.i(TAG, "Too much unknown hosts");
                unknownHostCount = 0;

                // The reload runs on a Timer thread because this call comes from inside a pool
                // loop, and stopThreads would otherwise wait on that loop's own future. The timer
                // cancels itself so its thread ends.
                Timer timer = new Timer();
                timer.schedule(new TimerTask() { public void run() { timer.cancel(); reload(); }}, 10);
            }
        }
    }
}
