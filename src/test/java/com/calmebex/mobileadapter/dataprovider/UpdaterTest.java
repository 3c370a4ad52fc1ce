/*
 * Tests the updater end to end against a local HTTP server whose version.txt names a 1.2.0 release
 * apk, with the service started against an unreachable broker. Tests drive the service through
 * text commands, poll heartbeat events for UpdateReady, and stand in for the device's installer
 * through DeviceSession. DeviceSession keeps static state shared by every test: the bytes written
 * to the last session, and the status receiver of a commit whose outcome has not been reported
 * yet. startWeb clears that receiver before each test, and finishSession clears it once an outcome
 * is sent.
 */
package com.calmebex.mobileadapter.dataprovider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;

import com.fasterxml.jackson.databind.JsonNode;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.sun.net.httpserver.HttpServer;

import stub.WebStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

// The update server is the web stand-in (stubs/web); the device's installer is Robolectric's PackageInstaller
@Config(shadows = UpdaterTest.DeviceSession.class)
public class UpdaterTest extends AppTest {
    // A committed session waits for its outcome, as on a device (Robolectric's own succeeds at once, with no status)
    @Implements(PackageInstaller.Session.class)
    public static class DeviceSession extends ShadowPackageInstaller.ShadowSession {
        /**
         * Static, so the test can read the written bytes without holding a reference to the
         * shadow.
         */
        static ByteArrayOutputStream written;
        /**
         * Non-null from commit until finishSession, which is how committed() tells that an install
         * is pending.
         */
        static IntentSender receiver;

        @Implementation
        protected OutputStream openWrite(String name, long offset, long length) {
            return written = new ByteArrayOutputStream();
        }

        /**
         * Writing goes to memory, so there is nothing to flush.
         */
        @Implementation
        protected void fsync(OutputStream out) {
        }

        @Implementation
        protected void commit(IntentSender statusReceiver) {
            // Only the receiver is kept, so the install stays pending until finishSession reports
            // an outcome.
            receiver = statusReceiver;
        }
    }

    static final String APP = "com.example.app";
    static final byte[] APK = "PK apk bytes".getBytes();
    HttpServer web;
    File www;
    String url;

    @Before
    public void startWeb() throws Exception {
        // Static fields outlive a test; a commit left pending by an earlier test would otherwise
        // make committed() true at once.
        DeviceSession.receiver = null;
        www = Files.createTempDirectory("www").toFile();
        // Version 1.2.0 is newer than 1.1.0, which the tests use as the installed version to get
        // an UpdateReady, and equal to the 1.2.0 they use to get none.
        Files.writeString(new File(www, "version.txt").toPath(), APP + "_1.2.0_release.apk\n");
        Files.write(new File(www, APP + "_1.2.0_release.apk").toPath(), APK);
        // Port 0 binds any free port; the next line reads back the one actually chosen.
        web = WebStub.start(0, www);
        url = "http://127.0.0.1:" + web.getAddress().getPort() + "/version.txt";
        // the broker is out of reach, so Outgoing rows stay unsent
        run("start", config("", "").replace("5672", "1"));
    }

    @After
    public void stopWeb() throws Exception {
        // Turns the updater off so it stops polling before the server goes down and does not carry
        // into the next test.
        run("autoupdateCtl", "{\"enabled\":false}");
        web.stop(0);
    }

    /**
     * Returns the version from the first UpdateReady heartbeat event, whose data is itself a JSON
     * string, or null when there is none.
     */
    String updateEvent() throws Exception {
        JsonNode events = json("heartbeat", "{}").path("events");
        for (JsonNode e : events)
            if (e.get("message").asText().equals("UpdateReady"))
                return JSON.readTree(e.get("data").asText()).get("version").asText();
        return null;
    }

    /**
     * The version given here is the installed one that the updater compares with the server's.
     */
    String autoupdate(String version) {
        return "{\"enabled\":true,\"url\":\"" + url + "\",\"app\":\"" + APP + "\",\"version\":\"" + version + "\",\"timeout\":3600}";
    }

    // the device reports a committed session's outcome to its status receiver
    void finishSession(int status) throws Exception {
        // Checks that the session received exactly the served apk before any outcome is reported.
        assertArrayEquals(APK, DeviceSession.written.toByteArray());
        // Mimics the device by delivering EXTRA_STATUS to the receiver captured at commit.
        DeviceSession.receiver.sendIntent(service, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, status), null, null);
        DeviceSession.receiver = null;
    }

    boolean committed() {
        return DeviceSession.receiver != null;
    }

    @Test
    public void newerBuildIsDownloadedAndReportedOnceAndSettingsComeBackOnAutostart() throws Exception {
        run("autoupdateCtl", autoupdate("1.1.0"));
        waitFor(() -> "1.2.0".equals(updateEvent()));
        // A second heartbeat must not repeat the event, so each update is reported only once.
        assertEquals(null, updateEvent());
        assertEquals("On", json("status", "{}").get("updater").asText());
        assertArrayEquals(APK, Files.readAllBytes(new File(dir, APP + ".apk").toPath()));

        // A fresh service must restore the stored autoupdate settings and report 1.2.0 again
        // without another autoupdateCtl.
        controller.destroy();
        controller = Robolectric.buildService(Service.class).create();
        service = controller.get();
        waitFor(() -> "1.2.0".equals(updateEvent()));
        run("autoupdateCtl", "{\"enabled\":false}");
        assertEquals("Off", json("status", "{}").get("updater").asText());
    }

    @Test
    public void sameBuildIsNotReportedUntilReinstallForgetsTheVersion() throws Exception {
        run("autoupdateCtl", autoupdate("1.2.0"));
        // The absence of an event cannot be waited for, so a fixed pause gives the updater time to
        // check.
        Thread.sleep(2000);
        assertEquals(null, updateEvent());
        run("reinstall", "{\"remove\":false,\"clearParams\":false}");
        waitFor(() -> "1.2.0".equals(updateEvent()));
    }

    @Test
    public void reinstallWhileAutoUpdateIsOffStartsNoUpdater() throws Exception {
        run("reinstall", "{\"remove\":false,\"clearParams\":false}");
        Thread.sleep(500);
        assertEquals("Off", json("status", "{}").get("updater").asText());
    }

    @Test
    public void checkAskedForAfterTheLoopWasQuietTenMinutesRestartsTheUpdater() throws Exception {
        run("autoupdateCtl", autoupdate("1.1.0"));
        waitFor(() -> "1.2.0".equals(updateEvent()));
        // A last loop run of 1 ms after the epoch makes the loop look long quiet, so the reinstall
        // check must restart it.
        ReflectionHelpers.setField(Service.getSubsystem().getUpdater(), "lastUpdateLoopRun", 1L);
        onWorker(() -> run("reinstall", "{\"remove\":false,\"clearParams\":false}"));
        waitFor(() -> "1.2.0".equals(updateEvent()));
    }

    @Test
    public void checkUpdatesHeaderOfAnIncomingMessageMakesTheUpdaterCheckAtOnce() throws Exception {
        run("autoupdateCtl", autoupdate("1.2.0"));
        Thread.sleep(1500);
        assertEquals(null, updateEvent());
        Files.writeString(new File(www, "version.txt").toPath(), APP + "_1.3.0_release.apk");
        Files.write(new File(www, APP + "_1.3.0_release.apk").toPath(), APK);

        // A default ConnectionFactory connects to a broker on localhost, unlike the unreachable
        // one given at startup.
        try (Connection connection = new ConnectionFactory().newConnection()) {
            Channel ch = connection.createChannel();
            // The nanosecond suffix keeps the queue unique, and auto-delete removes it after the
            // test.
            String q = "dp.test.updates." + System.nanoTime();
            ch.queueDeclare(q, false, false, true, null);
            run("start", consuming(config("", ""), q, ""));
            // The server already offers 1.3.0, so reporting it proves that this header made the
            // updater check at once.
            ch.basicPublish("", q, new AMQP.BasicProperties.Builder().appId("server").type("Command").messageId("c1")
                    .headers(Map.of("service_checkupdates", true)).build(), "{}".getBytes());
            waitFor(() -> "1.3.0".equals(updateEvent()));
        }
    }

    @Test
    public void updateModeWaitsForOutgoingThenInstallsAndLeavesUpdateMode() throws Exception {
        // With the broker unreachable, this row stays unsent and holds back update mode.
        run("replace", "{\"database\":\"out\",\"table\":\"Outgoing\",\"fields\":{\"Exchange\":\"x\",\"Body\":\"unsent\"}}");
        run("autoupdateCtl", autoupdate("1.1.0"));
        waitFor(() -> "1.2.0".equals(updateEvent()));
        run("autoupdateCtl", "{\"update\":true}");
        Thread.sleep(1500);
        // No session may be committed while an Outgoing row is pending.
        assertFalse(committed());

        run("execute", "{\"database\":\"out\",\"query\":\"delete from Outgoing\"}");
        waitFor(this::committed);
        // Registers 1.2.0 as installed, so after success the service sees the new version.
        PackageInfo installed = new PackageInfo();
        installed.packageName = APP;
        installed.versionName = "1.2.0";
        shadowOf(service.getPackageManager()).installPackage(installed);
        finishSession(PackageInstaller.STATUS_SUCCESS);
        // The update setting turning to "false" marks the end of update mode.
        waitFor(() -> run("query", "{\"database\":\"out\",\"query\":\"select Value from Settings where Name = 'update'\"}").equals("[[\"false\"]]"));
        Thread.sleep(500);
        assertEquals("On", json("status", "{}").get("updater").asText());
        // Reinstall forgets the known version, so 1.2.0 is reported again.
        run("reinstall", "{\"remove\":false,\"clearParams\":false}");
        waitFor(() -> "1.2.0".equals(updateEvent()));
    }

    @Test
    public void failedInstallIsReportedInTheUpdaterStatus() throws Exception {
        run("autoupdateCtl", autoupdate("1.1.0"));
        waitFor(() -> "1.2.0".equals(updateEvent()));
        run("autoupdateCtl", "{\"update\":true}");
        waitFor(this::committed);
        finishSession(PackageInstaller.STATUS_FAILURE);
        waitFor(() -> json("status", "{}").get("updater").asText().contains("Install error"));
    }

    @Test
    public void testUpdateInstallsTheGivenApkAndAnswersOnceDone() throws Exception {
        File apk = new File(dir, "given.apk");
        Files.write(apk.toPath(), APK);
        // testUpdate answers only after the install outcome, so it runs on its own thread while
        // this one finishes the session.
        Future<String> answer = Executors.newSingleThreadExecutor().submit(
                () -> run("testUpdate", "{\"app\":\"" + APP + "\",\"path\":\"" + apk + "\",\"clean\":false}"));
        waitFor(this::committed);
        Thread.sleep(300);
        assertFalse(answer.isDone());
        finishSession(PackageInstaller.STATUS_SUCCESS);
        waitFor(answer::isDone);
        assertEquals("{\"result\":true}", answer.get());
    }
}
