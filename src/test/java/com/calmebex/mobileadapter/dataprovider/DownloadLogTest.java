/*
 * Exercises chunked downloads and log shipping against a WebStub HTTP server that serves a fresh
 * temp directory. Zipped chunks are downloaded and joined into a target file, and progress and
 * result events are read back through heartbeat. Chunks left by an aborted download are reported
 * when a new service starts. The file also checks the logger section of heartbeat, log files sent
 * to or kept from the gateway, the notice to the RabbitMQ client while the gateway is unreachable,
 * and Pinger logging a host that goes offline and comes back.
 */
package com.calmebex.mobileadapter.dataprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calmebex.mobileadapter.dataprovider.util.FileDownloader;
import com.calmebex.util.Log;
import com.calmebex.util.LogSender;
import com.calmebex.util.Pinger;
import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stub.WebStub;

// Chunk host and log gateway are the web stand-in (stubs/web)
public class DownloadLogTest extends AppTest {
    HttpServer web;
    File www;
    String base;

    @Before
    public void startWeb() throws Exception {
        // Port 0 lets the server pick a free port, and base is built from the port it actually
        // got.
        www = Files.createTempDirectory("www").toFile();
        web = WebStub.start(0, www);
        base = "http://127.0.0.1:" + web.getAddress().getPort() + "/";
    }

    @After
    public void stopWeb() {
        web.stop(0);
    }

    /**
     * Each chunk is a zip holding one entry, "part", with the content; the download joins these
     * contents in URL order.
     */
    String chunk(String name, String content) throws Exception {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(www, name)))) {
            zip.putNextEntry(new ZipEntry("part"));
            zip.write(content.getBytes());
        }
        return base + name;
    }

    // events of one heartbeat by type
    Map<String, List<JsonNode>> heartbeat() throws Exception {
        Map<String, List<JsonNode>> found = new HashMap<>();
        // Each event's data is itself a JSON string, so it is parsed a second time.
        for (JsonNode e : json("heartbeat", "{}").path("events"))
            found.computeIfAbsent(e.get("message").asText(), k -> new ArrayList<>()).add(JSON.readTree(e.get("data").asText()));
        return found;
    }

    List<JsonNode> events(String message) throws Exception {
        return heartbeat().getOrDefault(message, List.of());
    }

    @Test
    public void chunksDownloadInParallelAndJoinInOrderWithProgressAndRepeatedResult() throws Exception {
        run("start", config("", ""));
        // Threads that exist before the download are excluded, so only idle pool threads the
        // download leaves behind fail the later check.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        // the last chunk's URL carries credentials, sent as basic authorization
        String urls = chunk("c0.zip", "Hello, ") + "," + chunk("c1.zip", "x".repeat(300000)) + "," + chunk("c2.zip", "world!").replace("//", "//user:pw@");
        File target = new File(dir, "joined.txt");
        // downloadFile answers at once with the download id in result, and the work goes on in the
        // background.
        int id = json("downloadFile", "{\"urls\":\"" + urls + "\",\"target\":\"" + target + "\",\"reportPeriod\":1}").get("result").asInt();
        List<JsonNode> progress = new ArrayList<>();
        List<JsonNode> result = new ArrayList<>();
        // Each heartbeat poll adds its events; progress can be reported many times, so polling
        // stops only once a result arrives.
        waitFor(() -> {
            Map<String, List<JsonNode>> events = heartbeat();
            progress.addAll(events.getOrDefault("ChunkedDownloadProgress", List.of()));
            result.addAll(events.getOrDefault("ChunkedDownloadResult", List.of()));
            return !result.isEmpty();
        });
        // The last progress reports totalProgress 1, and the joined file holds the three contents
        // in URL order, 300006 characters plus the middle chunk.
        assertEquals(1f, progress.get(progress.size() - 1).get("totalProgress").floatValue(), 0.001f);
        assertEquals(id, result.get(0).get("id").asInt());
        assertTrue(result.get(0).get("success").asBoolean());
        assertEquals(target.toString(), progress.get(0).get("file").asText());
        assertEquals("Hello, " + "x".repeat(300000) + "world!", Files.readString(target.toPath()));
        // the download's worker threads end with it
        waitFor(() -> before.containsAll(idlePoolThreads()));

        // After 1.1 s the result is still reported exactly once, so it stays until cleanEvents and
        // is not added again.
        Thread.sleep(1100);
        assertEquals(1, events("ChunkedDownloadResult").size());
        run("cleanEvents", "{}");
        Thread.sleep(1100);
        assertTrue(events("ChunkedDownloadResult").isEmpty());
    }

    // threads of thread pools waiting for a task on an unbounded queue, as the download's do
    static Set<Thread> idlePoolThreads() {
        // Threads from executors of Executors.newFixedThreadPool or newSingleThreadExecutor wait
        // in LinkedBlockingQueue.take between tasks, which is what this stack check looks for.
        Set<Thread> idle = new HashSet<>();
        Thread.getAllStackTraces().forEach((thread, stack) -> {
            if (Arrays.stream(stack).anyMatch(frame -> frame.getClassName().equals(LinkedBlockingQueue.class.getName()) && frame.getMethodName().equals("take")))
                idle.add(thread);
        });
        return idle;
    }

    @Test
    public void missingChunkEndsInAFailedResultWithoutTarget() throws Exception {
        run("start", config("", ""));
        File target = new File(dir, "broken.txt");
        // The second URL is not served, so the result fails with Http error 404 and no target file
        // is left.
        run("downloadFile", "{\"urls\":\"" + chunk("c0.zip", "a") + "," + base + "missing.zip\",\"target\":\"" + target + "\"}");
        List<JsonNode> result = new ArrayList<>();
        // addAll returns true only when something was added, so the wait ends with the first
        // result.
        waitFor(() -> result.addAll(events("ChunkedDownloadResult")));
        assertFalse(result.get(0).get("success").asBoolean());
        assertTrue(result.get(0).get("error").asText().contains("Http error 404"));
        assertFalse(target.exists());
    }

    @Test
    public void chunksLeftByAnAbortedDownloadAreReportedAsFailedAtTheNextStart() throws Exception {
        run("start", config("", ""));
        // downloadPath is private and static, so it is read by reflection. The file name
        // chunk77_0.zip is read by the service as a chunk of download id 77, as the result's id
        // shows.
        String downloads = ReflectionHelpers.getStaticField(FileDownloader.class, "downloadPath");
        Files.writeString(new File(downloads, "chunk77_0.zip").toPath(), "partial");
        controller.destroy();
        controller = Robolectric.buildService(Service.class).create();
        service = controller.get();
        // The new service reports the leftover as "Operation aborted" and deletes the chunk
        // without being sent a start.
        JsonNode result = events("ChunkedDownloadResult").get(0);
        assertEquals(77, result.get("id").asInt());
        assertEquals("Operation aborted", result.get("error").asText());
        assertFalse(new File(downloads, "chunk77_0.zip").exists());
    }

    @Test
    public void heartbeatGivesTheLoggerConfigOnlyWhenAsked() throws Exception {
        run("start", config("", ",\"logger\":{\"gateway\":\"" + base + "logs\",\"token\":\"t\",\"clientid\":\"c\",\"timeout\":60,\"loglevel\":\"I\"}"));
        // loggerConfig and deviceId appear only when loggerConfig:true is asked for.
        JsonNode answer = json("heartbeat", "{\"loggerConfig\":true}");
        assertEquals("t", answer.get("loggerConfig").get("token").asText());
        assertEquals("dev-1", answer.get("deviceId").asText());
        answer = json("heartbeat", "{}");
        assertFalse(answer.has("loggerConfig") || answer.has("deviceId"));
    }

    // a finished log file, a few minutes old
    File oldLogFile(String line) throws Exception {
        // The file sits beside the current log file, and its name carries a time five minutes back
        // in yyyy-MM-dd-HH-mm form. It holds one JSON line with Description.
        File logs = new File(Log.getRotator().currentFilename()).getParentFile();
        File f = new File(logs, "dprovider-" + LocalDateTime.now().minusMinutes(5).format(DateTimeFormatter.ofPattern("yyyy-MM-dd-HH-mm")) + ".txt");
        Files.writeString(f.toPath(), "{\"Description\":\"" + line + "\"}\n");
        return f;
    }

    String logger(String gateway, String token) {
        // timeout is 1 here, and clientid client-7 shows up in the shipped lines.
        return ",\"logger\":{\"gateway\":\"" + gateway + "\",\"token\":\"" + token + "\",\"clientid\":\"client-7\",\"timeout\":1,\"loglevel\":\"I\"}";
    }

    @Test
    public void logFilesAreShippedToTheGatewayAndDeletedOnceAccepted() throws Exception {
        // Log writes each entry as a JSON line with a Description field into the current file.
        Log.i("Test", "written to the current log file");
        assertTrue(Files.readString(new File(Log.getRotator().currentFilename()).toPath()).contains("\"Description\":\"written to the current log file\""));
        File f = oldLogFile("shipped line");
        run("start", config("", logger(base + "logs", "secret")));
        assertTrue(LogSender.isStarted());
        // The old file is deleted once the gateway accepts it. The server writes what it received
        // to www/logs, where the line has Clientid, Deviceid and Appname added.
        waitFor(() -> !f.exists());
        String received = Files.readString(new File(www, "logs").toPath());
        assertTrue(received.contains("\"Description\":\"shipped line\",\"Clientid\":\"client-7\",\"Deviceid\":\"dev-1\",\"Appname\":\"DataProvider\""));
    }

    @Test
    public void refusedLogsAreKept() throws Exception {
        File f = oldLogFile("kept line");
        // With an empty token the gateway answers 401, which LogSender logs; the file is kept and
        // nothing is written to www/logs.
        run("start", config("", logger(base + "logs", "")));
        waitFor(() -> ShadowLog.getLogsForTag("LogSender").stream().anyMatch(l -> l.msg.contains("Http error 401")));
        assertTrue(f.exists());
        assertFalse(new File(www, "logs").exists());
    }

    @Test
    public void unreachableGatewayTellsRabbitMQWhichReloadsWhenItIsBack() throws Exception {
        int port;
        // The socket finds a free port and is closed at once, so nothing listens there until the
        // gateway starts later.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        File f = oldLogFile("waits for the gateway");
        // Consuming a queue keeps the RabbitMQ client running, so it logs the lost connection and,
        // after the gateway starts on that port, its thread restart.
        run("start", consuming(config("", logger("http://127.0.0.1:" + port + "/logs", "secret")), "dp.test.absent", ""));
        waitFor(() -> ShadowLog.getLogsForTag("RabbitMQ").stream().anyMatch(l -> l.msg.equals("Inet state changed to false")));
        HttpServer gateway = WebStub.start(port, www);
        try {
            waitFor(() -> !f.exists());
            waitFor(() -> ShadowLog.getLogsForTag("RabbitMQ").stream().anyMatch(l -> l.msg.equals("RMQ threads restarted")));
        } finally {
            gateway.stop(0);
        }
    }

    @Test
    public void pingerLogsAHostGoingOfflineAndOnlineAgain() throws Exception {
        // 127.0.0.5 stays on this machine: a blackhole route takes it offline, removing the route brings it back
        ip("route", "add", "blackhole", "127.0.0.5/32", "table", "local");
        try {
            // Changing routes with ip needs network admin rights on the machine. The finally block
            // removes the route even when the offline wait fails, which lets the online wait
            // succeed.
            Pinger.addHost("127.0.0.5");
            waitFor(() -> ShadowLog.getLogsForTag("Pinger").stream().anyMatch(l -> l.msg.startsWith("Host offline 127.0.0.5")));
        } finally {
            ip("route", "del", "blackhole", "127.0.0.5/32", "table", "local");
        }
        waitFor(() -> ShadowLog.getLogsForTag("Pinger").stream().anyMatch(l -> l.msg.startsWith("Host online 127.0.0.5")));
    }

    static void ip(String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of("ip"));
        cmd.addAll(List.of(args));
        // inheritIO shows ip's output, and a nonzero exit fails the test.
        assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
    }
}
