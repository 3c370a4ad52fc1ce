/*
 * Base class for Robolectric tests that drive a real Service through its binder. Before each test
 * a fresh Service is created, and after it the service is destroyed. Helpers send a command name
 * and JSON arguments as a Netpack and unpack the answer as text, JSON or an expected error. Other
 * helpers build start configurations and ext database files. A last pair waits for conditions
 * while pumping the main looper, so work that the service posts there still runs.
 */
package com.calmebex.mobileadapter.dataprovider;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.calmebex.util.service.ICalmebexService;
import com.calmebex.util.service.Netpack;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

// The app as it joins itself: Service created by Robolectric, commands through its "provider2" binder
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final ObjectMapper JSON = new ObjectMapper();
    ServiceController<Service> controller;
    Service service;
    File dir;

    @Before
    public void createService() {
        // create() only runs onCreate; nothing is running until a test sends "start".
        controller = Robolectric.buildService(Service.class).create();
        service = controller.get();
        dir = service.getExternalFilesDir(null);
    }

    @After
    public void destroyService() {
        // Tests that replace controller with a second service leave that new controller here, so
        // the service being destroyed is always the latest one.
        if (Service._subsystems != null)
            controller.destroy();
    }

    ICalmebexService binder() {
        // Each call binds again with a "provider2" intent and wraps the returned IBinder in the
        // ICalmebexService interface.
        return ICalmebexService.Stub.asInterface(service.onBind(new Intent("provider2")));
    }

    Netpack runRaw(String command, String args) throws Exception {
        return binder().runCommand(command, new Netpack(args));
    }

    String run(String command, String args) throws Exception {
        // checkError throws on an error answer, so run() returns only successful results; error()
        // below does the reverse and fails when the command succeeds.
        Netpack r = runRaw(command, args);
        r.checkError();
        return r.stringValue();
    }

    JsonNode json(String command, String args) throws Exception {
        return JSON.readTree(run(command, args));
    }

    String error(String command, String args) throws Exception {
        Netpack r = runRaw(command, args);
        if (!r.isError())
            throw new AssertionError("no error from " + command + ": " + r.stringValue());
        return r.stringValueNoCheck();
    }

    // start arguments with in, out and the given extra databases and settings
    String config(String extraDatabases, String extra) {
        return "{\"deviceId\":\"dev-1\",\"databases\":{\"in\":\"dpin://in.db\",\"out\":\"dpout://out.db\"" + extraDatabases + "},"
                + "\"rmq\":{\"host\":\"localhost\",\"port\":5672,\"login\":\"guest\",\"password\":\"guest\",\"vhost\":\"/\",\"ssl\":false,\"consumeQueue\":\"\"}"
                + extra + "}";
    }

    // the config with the service consuming the queue; rmqExtra goes into its rmq section
    static String consuming(String config, String queue, String rmqExtra) {
        // Works only on a config whose consumeQueue is still empty. For example, queue "q" with
        // rmqExtra ",\"a\":1" gives "consumeQueue":"q","a":1, so rmqExtra also needs a leading
        // comma.
        return config.replace("\"consumeQueue\":\"\"", "\"consumeQueue\":\"" + queue + "\"" + rmqExtra);
    }

    // an ext database file holding the given statements
    String extDb(String name, String... sql) {
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(dir, name), null);
        for (String s : sql)
            db.execSQL(s);
        db.close();
        return "dpext://" + name;
    }

    // runs a call as another thread of the device would, while the main looper delivers what it posts
    static <T> T onWorker(Callable<T> call) throws Exception {
        // The call runs on its own thread while this thread pumps the main looper; f.get()
        // rethrows a failure of the call wrapped in ExecutionException.
        Future<T> f = Executors.newSingleThreadExecutor().submit(call);
        waitFor(f::isDone);
        return f.get();
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // 300 rounds of 100 ms give the 30 s limit. The condition is checked before each idle, so
        // one that is already true returns at once.
        for (int i = 0; i < 300; i++) {
            if (condition.call())
                return;
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        throw new AssertionError("condition not met in 30 s");
    }
}
