/*
 * Runs service commands end to end through the binder. It covers the start, stop and status cycle,
 * autostart of a new service instance with the last start config, and start validation. It then
 * covers SQL commands on the in, out and ext databases, including binary fields and batches,
 * clearDatabase keeping the settings, and device commands ending with kill.
 */
package com.calmebex.mobileadapter.dataprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.calmebex.util.Compressor;
import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

public class CommandsTest extends AppTest {
    @Test
    public void startStatusStopAndStartAgain() throws Exception {
        // A fresh service reports Stopped before any start. Once started with the config given
        // here, updater reports Off. Stopping and starting again shows that a stopped service can
        // run again.
        assertEquals("Stopped", json("status", "{}").get("message").asText());
        assertEquals("{\"result\":true}", run("start", config("", "")));
        JsonNode status = json("status", "{}");
        assertEquals("Running", status.get("message").asText());
        assertEquals("Off", status.get("updater").asText());
        run("stop", "{}");
        assertEquals("Stopped", json("status", "{}").get("message").asText());
        run("start", config("", ""));
        assertEquals("Running", json("status", "{}").get("message").asText());
    }

    @Test
    public void nextServiceAutostartsWithTheLastConfig() throws Exception {
        run("start", config("", ""));
        // The new instance is never sent "start", yet it reports Running with deviceId dev-1, so
        // the last start config outlives the service instance.
        controller.destroy();
        controller = Robolectric.buildService(Service.class).create();
        service = controller.get();
        assertEquals("Running", json("status", "{}").get("message").asText());
        assertEquals("dev-1", json("deviceId", "{}").get("result").asText());
    }

    @Test
    public void startWithoutOutDatabaseFailsAndStaysStopped() throws Exception {
        String cfg = config("", "").replace(",\"out\":\"dpout://out.db\"", "");
        assertTrue(error("start", cfg).contains("Outgoing database (dpout://) not set"));
        assertEquals("Stopped", json("status", "{}").get("message").asText());
        assertTrue(error("start", config(",\"x\":\"ftp://x\"", "")).contains("Unsupported database x"));
    }

    @Test
    public void databaseCommandsOnEachDatabaseType() throws Exception {
        // The ext database file and table T exist before start, so start can open it.
        run("start", config(",\"ext\":\"" + extDb("ext.db", "create table T (id text primary key, v text, b blob)") + "\"", ""));
        // The blob is the compressed text "hello" in base64, which replace accepts as a {format,
        // data} object.
        String blob = Base64.getEncoder().encodeToString(Compressor.compress("hello"));
        run("replace", "{\"database\":\"ext\",\"table\":\"T\",\"fields\":{\"id\":\"1\",\"v\":\"a\",\"b\":{\"format\":\"base64\",\"data\":\"" + blob + "\"}}}");
        // An array of fields writes several rows. Replacing id 1 rewrites the whole row, so its b
        // becomes null, as the query below shows.
        run("replace", "{\"database\":\"ext\",\"table\":\"T\",\"fields\":[{\"id\":\"2\",\"v\":\"b\"},{\"id\":\"1\",\"v\":\"c\"}]}");
        run("execute", "{\"database\":\"ext\",\"query\":\"update T set v = v || 'x' where id = '2';\"}");
        // Rows come back as arrays of strings with SQL null as null; 'b' || 'x' gives "bx".
        assertEquals("[[\"1\",\"c\",null],[\"2\",\"bx\",null]]", run("query", "{\"database\":\"ext\",\"query\":\"select * from T order by id\"}"));
        run("replace", "{\"database\":\"ext\",\"table\":\"T\",\"fields\":{\"id\":\"3\",\"b\":{\"format\":\"base64\",\"data\":\"" + blob + "\"}}}");
        // A stored blob is read back in the same base64 {format, data} form. With decompress set
        // to true the same column comes back as "hello".
        assertEquals("[[{\"format\":\"base64\",\"data\":\"" + blob + "\"}]]", run("query", "{\"database\":\"ext\",\"query\":\"select b from T where id = '3'\"}"));
        assertEquals("[[\"hello\"]]", run("query", "{\"database\":\"ext\",\"query\":\"select b from T where id = '3'\",\"decompress\":true}"));
        // Only base64 is accepted as a field format.
        assertTrue(error("replace", "{\"database\":\"ext\",\"table\":\"T\",\"fields\":{\"b\":{\"format\":\"hex\",\"data\":\"00\"}}}").contains("Field format not supported: hex"));

        // Outgoing lives in out and Incoming in in; count(*) comes back as the string "1".
        run("replace", "{\"database\":\"out\",\"table\":\"Outgoing\",\"fields\":{\"Exchange\":\"\",\"Body\":\"b\",\"Flags\":1}}");
        assertEquals("[[\"1\"]]", run("query", "{\"database\":\"out\",\"query\":\"select count(*) from Outgoing\"}"));
        run("execute", "{\"database\":\"in\",\"query\":\"insert into Incoming (Body, MessageId) values ('x', 'm1')\"}");
        assertEquals("[[\"m1\"]]", run("query", "{\"database\":\"in\",\"query\":\"select MessageId from Incoming\"}"));

        // Steps run in order and the answer is the query step's result. After deleting row 1 and
        // adding 4 and 5, the ids are 2, 3, 4 and 5; compared as text, '4' and '5' are greater
        // than '3', giving 2.
        assertEquals("[[\"2\"]]", run("batchsql", "{\"database\":\"ext\",\"sql\":["
                + "{\"type\":\"execute\",\"query\":\"delete from T where id = '1'\"},"
                + "{\"type\":\"replace\",\"table\":\"T\",\"fields\":[{\"id\":\"4\"}]},"
                + "{\"type\":\"replace\",\"table\":\"T\",\"fields\":{\"id\":\"5\"}},"
                + "{\"type\":\"query\",\"query\":\"select count(*) from T where id > '3'\"}]}"));
        // An unknown step type fails the whole batch, and an unknown database name is reported by
        // name.
        assertTrue(error("batchsql", "{\"database\":\"ext\",\"sql\":[{\"type\":\"drop\"}]}").contains("Unsupported query type: drop"));
        assertTrue(error("query", "{\"database\":\"nope\",\"query\":\"select 1\"}").contains("Database not found: nope"));
    }

    @Test
    public void clearDatabaseEmptiesOneOrAllAndKeepsTheSettings() throws Exception {
        run("start", config("", ""));
        run("execute", "{\"database\":\"in\",\"query\":\"insert into Incoming (Body, MessageId) values ('x', 'm1')\"}");
        run("replace", "{\"database\":\"out\",\"table\":\"Outgoing\",\"fields\":{\"Exchange\":\"\",\"Body\":\"b\",\"Flags\":1}}");
        // autoupdateCtl stores the app id in the autoupdate group of out's Settings, which the
        // last query reads back.
        run("autoupdateCtl", "{\"app\":\"com.example.app\"}");
        // Clearing only in leaves Outgoing's row in place. Empty arguments then clear every
        // database while the service keeps running, and the Settings row survives.
        run("clearDatabase", "{\"database\":\"in\"}");
        assertEquals("[[\"0\"]]", run("query", "{\"database\":\"in\",\"query\":\"select count(*) from Incoming\"}"));
        assertEquals("[[\"1\"]]", run("query", "{\"database\":\"out\",\"query\":\"select count(*) from Outgoing\"}"));
        run("clearDatabase", "{}");
        assertEquals("Running", json("status", "{}").get("message").asText());
        assertEquals("[[\"0\"]]", run("query", "{\"database\":\"out\",\"query\":\"select count(*) from Outgoing\"}"));
        assertEquals("[[\"com.example.app\"]]", run("query", "{\"database\":\"out\",\"query\":\"select Value from Settings where Grp = 'autoupdate'\"}"));
    }

    @Test
    public void deviceCommands() throws Exception {
        run("start", config("", ""));
        // ping echoes data when it is given and answers only result otherwise.
        assertEquals("{\"result\":true,\"data\":\"abc\"}", run("ping", "{\"data\":\"abc\"}"));
        assertEquals("{\"result\":true}", run("ping", "{}"));
        assertEquals("{\"result\":\"0.0.0.147415\"}", run("version", "{}"));
        assertEquals("{\"result\":\"dev-1\"}", run("deviceId", "{}"));
        JsonNode info = json("deviceInfo", "{}");
        assertEquals("dev-1", info.get("deviceId").asText());
        // An MD5 digest written in hex is 32 characters.
        assertEquals(32, info.get("md5DeviceId").asText().length());
        assertEquals("INTERNAL", json("diskInfo", "{}").get(0).get("type").asText());
        assertEquals("{\"result\":true}", run("cleanEvents", "{}"));
        assertEquals("{\"result\":true}", run("extdbCtl", "{}"));

        File from = new File(dir, "a.txt"), to = new File(dir, "b.txt");
        Files.writeString(from.toPath(), "content");
        // moveFile removes the source and leaves its content at the target, so a second move of
        // the same file fails.
        run("moveFile", "{\"from\":\"" + from + "\",\"to\":\"" + to + "\"}");
        assertFalse(from.exists());
        assertEquals("content", Files.readString(to.toPath()));
        assertTrue(error("moveFile", "{\"from\":\"" + from + "\",\"to\":\"" + to + "\"}").contains("Source file not exists"));

        // An unknown command is rejected by name, and kill makes the service stop itself.
        assertTrue(error("format", "{}").contains("Unsupported command: format"));
        run("kill", "{}");
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
