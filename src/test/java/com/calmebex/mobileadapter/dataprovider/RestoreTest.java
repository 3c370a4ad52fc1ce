package com.calmebex.mobileadapter.dataprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.calmebex.util.Compressor;
import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import stub.WebStub;

// The API gateway is the web stand-in (stubs/web)
public class RestoreTest extends AppTest {
    /**
     * Stub gateway; its port is passed as the logger api.
     */
    HttpServer web;
    /**
     * Temporary root under which the stub stores uploaded archives.
     */
    File www;
    /**
     * Null until a test builds the activity; stopWeb destroys it only if set.
     */
    ActivityController<MainActivity> screen;

    @Before
    public void startWeb() throws Exception {
        www = Files.createTempDirectory("www").toFile();
        // Port 0 lets the system choose a free port, read later through getAddress().
        web = WebStub.start(0, www);
    }

    @After
    public void stopWeb() {
        if (screen != null)
            screen.destroy();
        web.stop(0);
    }

    /**
     * Compresses the JSON with Compressor and writes it as a SQLite hex blob literal, the form the
     * body columns hold; the export must decompress it again, e.g. blob("{\"n\":1}") comes back as
     * body {"n":1}.
     */
    static String blob(String json) throws Exception {
        return "X'" + HexFormat.of().formatHex(Compressor.compress(json)) + "'";
    }

    // the service was started once with ext and ext2; then the restore screen opens
    void startOnceThenOpenScreen(String token) throws Exception {
        // The task rows are one dated at the start of the chosen day, one a second before it and
        // one with no date, and the receipt, status and shipment rows have version dates on both
        // sides of the day.
        String ext2 = extDb("ext2.db",
                "create table Dokument_bitmdt_ZadanieNaProizvodstvo (body blob)",
                "insert into Dokument_bitmdt_ZadanieNaProizvodstvo values (" + blob("{\"ДатаПроизводства\":\"2026-03-02T00:00:00\",\"TaskID\":\"t1\"}") + "), ("
                        + blob("{\"ДатаПроизводства\":\"2026-03-01T23:59:59\",\"TaskID\":\"t0\"}") + "), (" + blob("{\"TaskID\":\"t9\"}") + ")",
                "create table Dokument_bitmdt_IzmenenieSostavaPrikhodnogoOrdera (id, order_id, barcode, wharehouse_id, package_barcode, body blob, version_date)",
                "insert into Dokument_bitmdt_IzmenenieSostavaPrikhodnogoOrdera values (1, 'o1', 'b1', 'w1', 'p1', " + blob("{\"n\":1}") + ", '2026-03-02 10:00:00.000'),"
                        + " (2, 'o2', 'b2', 'w1', 'p2', " + blob("{\"n\":2}") + ", '2026-03-01 10:00:00.000')",
                "create table Dokument_bitmdt_IzmenenieStatusaPrikhodnogoOrdera (id, order_id, wharehouse_id, package_barcode, body blob, version_date)",
                "insert into Dokument_bitmdt_IzmenenieStatusaPrikhodnogoOrdera values (3, 'o1', 'w1', 'p1', " + blob("{\"s\":1}") + ", '2026-03-03 00:00:00.000')",
                "create table Dokument_bitmdt_IzmenenieSostavaZadaniyaNaOtgruzku (id, order_id, body blob, version_date)",
                "insert into Dokument_bitmdt_IzmenenieSostavaZadaniyaNaOtgruzku values (4, 's1', " + blob("{\"z\":1}") + ", '2026-02-28 00:00:00.000')",
                "create table Dokument_bitmdt_IzmenenieStatusaZadaniyaNaOtgruzku (id, order_id, body blob, version_date)",
                "insert into Dokument_bitmdt_IzmenenieStatusaZadaniyaNaOtgruzku values (5, 's1', " + blob("{\"z\":2}") + ", '2026-03-02 00:00:00.000')");
        // Only m1 is expected in events.json: m3 belongs to task t0, and m2 is left out although
        // it has task t1 and the same date.
        String ext = extDb("ext.db",
                "create table MarkEvents (MarkID, EventType, EventDate, EventData, EnclosureID, TaskID)",
                "insert into MarkEvents values ('m1', 2, '2026-03-02', 'd1', 'e1', 't1'), ('m2', 13, '2026-03-02', 'd2', 'e1', 't1'), ('m3', 2, '2026-03-01', 'd3', 'e1', 't0')");
        run("start", config(",\"ext\":\"" + ext + "\",\"ext2\":\"" + ext2 + "\"",
                ",\"logger\":{\"token\":\"" + token + "\",\"api\":\"http://127.0.0.1:" + web.getAddress().getPort() + "\"}"));
        controller.destroy();
        screen = Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * month is 1-based, so tap("2", 3) selects spinner item 2, the third month.
     */
    TextView tap(String day, int month) throws Exception {
        MainActivity a = screen.get();
        ((EditText) a.findViewById(R.id.day)).setText(day);
        ((Spinner) a.findViewById(R.id.month)).setSelection(month - 1);
        a.findViewById(R.id.button).performClick();
        TextView status = a.findViewById(R.id.status);
        // Status text is set only when the job ends, with success or with an error.
        waitFor(() -> status.getText().length() > 0);
        return status;
    }

    String log() {
        return ((TextView) screen.get().findViewById(R.id.log)).getText().toString();
    }

    @Test
    public void exportsTheRowsOnOrAfterTheDayAndUploadsThem() throws Exception {
        startOnceThenOpenScreen("token-1");
        TextView status = tap("2", 3);
        // The log view's text is the assertion message, so a failure shows what the job wrote.
        assertEquals(log(), "OK", status.getText().toString());
        assertTrue(log().contains("Получение ссылки\nЗагрузка данных ...\nГотово"));

        // The stub keeps uploads in a folder per upload and device, and exactly one archive is
        // expected there.
        File[] uploads = new File(www, "dprestore-20260303/dev-1").listFiles();
        assertEquals(1, uploads.length);
        // Archive name: digits, "_db_", the chosen day, ".zip".
        assertTrue(uploads[0].getName().matches("\\d+_db_2026-03-02\\.zip"));
        Map<String, JsonNode> files = new HashMap<>();
        try (ZipFile zip = new ZipFile(uploads[0])) {
            for (ZipEntry e : java.util.Collections.list(zip.entries()))
                files.put(e.getName(), JSON.readTree(zip.getInputStream(e)));
        }
        // Five JSON files, one per exported table.
        assertEquals(5, files.size());
        // Values are exported as strings, e.g. EventType 2 becomes "2".
        assertEquals("[{\"MarkID\":\"m1\",\"EventType\":\"2\",\"EventDate\":\"2026-03-02\",\"EventData\":\"d1\",\"EnclosureID\":\"e1\",\"TaskID\":\"t1\"}]",
                files.get("events.json").toString());
        // version_date is not exported, and body holds the decompressed JSON text.
        assertEquals("[{\"id\":\"1\",\"order_id\":\"o1\",\"barcode\":\"b1\",\"wharehouse_id\":\"w1\",\"package_barcode\":\"p1\",\"body\":\"{\\\"n\\\":1}\"}]",
                files.get("receipts_content.json").toString());
        assertEquals(1, files.get("receipts_status.json").size());
        // The only shipment content row is dated before the day, so its file is an empty array.
        assertEquals(0, files.get("spends_content.json").size());
        assertEquals("5", files.get("spends_status.json").get(0).get("id").asText());
        assertEquals("{\"z\":2}", files.get("spends_status.json").get(0).get("body").asText());
    }

    @Test
    public void dayThatIsNotANumberEndsInError() throws Exception {
        // No service is started; parsing the day "x" fails first.
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        TextView status = tap("x", 3);
        assertEquals("Ошибка", status.getText().toString());
        assertEquals(Color.RED, status.getCurrentTextColor());
        assertTrue(log().contains("NumberFormatException"));
    }

    @Test
    public void gatewayThatRefusesTheTokenEndsInError() throws Exception {
        // An empty token makes the stub answer 401.
        startOnceThenOpenScreen("");
        TextView status = tap("2", 3);
        assertEquals("Ошибка", status.getText().toString());
        assertEquals(Color.RED, status.getCurrentTextColor());
        assertTrue(log().contains("Ошибка получения ссылки для загрузки 401"));
    }
}
