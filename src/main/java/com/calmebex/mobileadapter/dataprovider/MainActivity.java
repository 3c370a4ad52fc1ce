/*
 * Lets a user pick a day and month, then collects rows dated on or after that day from several
 * query databases, writes them as JSON array files, zips them and uploads the archive through a
 * pre-signed link. onBtnClick builds the ISO date and calls restore, which sets up the shared
 * static Subsystems on the calling thread and then runs the query, zip and upload steps on a
 * background thread. Progress and the final status reach the screen through addlog and err, which
 * post their work to the UI thread. Each query step gives queryFields an IQueryProc that builds
 * the SQL for one id. upload first gets a PUT link from an API, using the token from the logger
 * config, and then streams the bytes through an ISendFile.
 */
package com.calmebex.mobileadapter.dataprovider;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.calmebex.mobileadapter.dataprovider.util.Helper;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class MainActivity extends AppCompatActivity {
    private static final String TAG = "DPRestore";
    TextView status = null;
    TextView log = null;
    TextView day = null;
    Spinner month = null;
    /**
     * Date in ISO yyyy-MM-dd form. onResume parses it to fill the day field and month spinner, and
     * each button click overwrites it with the chosen date.
     */
    String date = "2026-03-02";

    /**
     * Static so it outlives one activity instance. restore replaces it, the worker-thread lambdas
     * read it and onDestroy closes it.
     */
    protected static Subsystems _subsystems;
    /**
     * Returns one column holding the document body as JSON text, so queryIds is given TaskID to
     * read the id from inside that body rather than from a second column.
     */
    private static final String EVENT_QUERY = "select body from Dokument_bitmdt_ZadanieNaProizvodstvo";
    private static final String EVENT_FIELD  = "ДатаПроизводства";
    private static final String RECEIPT_QUERY = "select body, id from Dokument_PrikhodnyjOrderNaTovary";
    private static final String RECEIPT_FIELD = "Дата";
    private static final String SPENDS_QUERY = "select body, id from Dokument_ZadanieNaOtgruzku";
    private static final String SPENDS_FIELD = "Дата";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.restore);
        status = findViewById(R.id.status);
        log = findViewById(R.id.log);
        day = findViewById(R.id.day);
        month = findViewById(R.id.month);
        // Spinner positions start at 0 for the first entry of the months array, so position =
        // month - 1 in both onResume and onBtnClick.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.months, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        month.setAdapter(adapter);
        Service.setContext(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Syncs the inputs with the stored date, for example a month value of 3 selects spinner
        // position 2.
        LocalDate d  = LocalDate.parse(date);
        day.setText(String.valueOf(d.getDayOfMonth()));
        month.setSelection(d.getMonthValue() - 1);
    }

    public void onDestroy() {
        if (_subsystems != null) {
            _subsystems.close();
        }
        super.onDestroy();
    }

    void addlog(String line) {
        // Posted to the UI thread, so the background restore thread can call this directly.
        runOnUiThread(() -> log.append(line + "\n"));
    }

    /**
     * A null error means success and shows OK in black. Any text is shown as a red status and
     * appended to the log.
     */
    void err(String error) {
        runOnUiThread(() -> {
            if (error != null) {
                status.setTextColor(Color.RED);
                status.setText("Ошибка");
                addlog(error);
            } else {
                status.setTextColor(Color.BLACK);
                status.setText("OK");
                addlog("Готово");
            }
        });
    }

    public void onBtnClick(View view) {
        try {
            // An empty or non-numeric day makes Integer.valueOf throw NumberFormatException. A day
            // the month lacks, such as 31 for April, makes LocalDate.of throw DateTimeException.
            // Both land in the catch below and are reported through err.
            int day = Integer.valueOf(this.day.getText().toString());
            date = LocalDate.of(2026, month.getSelectedItemPosition() + 1, day).format(DateTimeFormatter.ISO_DATE);
            Log.i(TAG, "Restore for date " + date);
            // The button is hidden before restore starts and stays hidden even if restore throws,
            // so a run can't be started twice from this screen.
            view.setEnabled(false);
            view.setVisibility(View.GONE);
            restore(date);
        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
            ex.printStackTrace();
            err(ex.toString());
        }
    }


    /**
     * Each file is stored under its base name only, so two inputs with the same name in different
     * folders would give duplicate entry names, which ZipOutputStream rejects with a ZipException.
     * Data is copied in 2048-byte chunks, and try-with-resources closes every stream even on
     * failure.
     */
    public static void zip(List<String> files, String zipFile) throws Exception {
        final int BUFFER = 2048;

        try (ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)))) {
            for (String file : files) {
                try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(file))) {
                    ZipEntry entry = new ZipEntry(new File(file).getName());
                    out.putNextEntry(entry);
                    int count;
                    byte data[] = new byte[BUFFER];
                    while ((count = in.read(data, 0, BUFFER)) != -1) {
                        out.write(data, 0, count);
                    }
                }
            }
        }
    }


    void restore(String date) throws Exception {
        // Subsystem setup runs on the caller's thread. An exception here goes back to onBtnClick
        // before any worker thread exists.
        _subsystems = new Subsystems();
        addlog("Инициализация сервисов БД");
        _subsystems.init();
        _subsystems.getConfig();
        JsonNode logger = _subsystems.getLoggerConfig();

        // Everything from here on runs off the UI thread. Any exception stops the remaining steps
        // and is shown through err. Reaching the end shows success.
        new Thread(() -> {
            try {
                List<String> files = new ArrayList<>();
                // Midnight at the start of the chosen day, used as the inclusive lower bound in
                // queryIds.
                LocalDateTime dd = LocalDateTime.parse(date + "T00:00:00");

                queryEvents(dd, files);
                queryReceipts(dd, files);
                querySpends(dd, files);

                if (!files.isEmpty()) {
                    // Written to the same external folder as the JSON files under a fixed name, so
                    // each run overwrites the previous archive.
                    String zip = Helper.externalDir().getAbsolutePath() + "/events.zip";
                    addlog("Сжатие данных");
                    zip(files, zip);
                    // The remote name carries the chosen date. upload also adds a seconds
                    // timestamp in front of it.
                    uploadFile(zip, "db_" + date + ".zip", logger);
                }

                err(null);

            } catch (Exception ex) {
                Log.e(TAG, ex.toString());
                ex.printStackTrace();
                err(ex.toString());
            }
        }).start();
    }


    @FunctionalInterface
    interface IQueryProc {
        String query(String fields, String id) throws Exception;
    }

    void queryEvents(LocalDateTime dd, List<String> files) throws Exception {
        addlog("Запрос заданий");
        List<String> ids = queryIds(dd, EVENT_QUERY, EVENT_FIELD, "TaskID");
        if (ids.isEmpty()) {
            addlog("Задания не найдены");
            return;
        }
        addlog("Запрос событий по заданиям " + ids.size());
        // Runs one query per task id, skipping the event types in the not-in list. The same column
        // order is used by queryFields to name the values.
        IQueryProc proc = (fields, id) -> {
            // single quotes are doubled so the id stays inside the SQL literal
            String query = "select distinct " + fields + " from \"MarkEvents\" where \"TaskID\" = '" + id.replace("'", "''") + "' and \"EventType\" not in (1, 13, 21, 25)";
            return _subsystems.getQueryDatabase("ext").queryString(query, true);
        };
        String file = queryFields("events.json", ids, "MarkID,EventType,EventDate,EventData,EnclosureID,TaskID", proc);
        if (file != null) {
            files.add(file);
        }
    }

    void queryReceipts(LocalDateTime dd, List<String> files) throws Exception {
        addlog("Запрос приходных ордеров");
        // A single placeholder id makes queryFields call the proc exactly once. The lambdas ignore
        // the id and filter only by version_date.
        List<String> ids = Arrays.asList("1");
        IQueryProc proc = (fields, id) -> {
            // version_date is compared with the date rendered as a yyyy-MM-dd string literal.
            String query = "select distinct " + fields + " from \"Dokument_bitmdt_IzmenenieSostavaPrikhodnogoOrdera\" where \"version_date\" >= '" + dd.format(DateTimeFormatter.ISO_DATE) + "'";
            return _subsystems.getQueryDatabase("ext2").queryString(query, true);
        };
        String file = queryFields("receipts_content.json", ids,"id,order_id,barcode,wharehouse_id,package_barcode,body", proc);
        if (file != null) {
            files.add(file);
        }
        // Same pattern for the status table, written to its own file.
        proc = (fields, id) -> {
            String query = "select distinct " + fields + " from \"Dokument_bitmdt_IzmenenieStatusaPrikhodnogoOrdera\" where \"version_date\" >= '" + dd.format(DateTimeFormatter.ISO_DATE) + "'";
            return _subsystems.getQueryDatabase("ext2").queryString(query, true);
        };
        file = queryFields("receipts_status.json", ids, "id,order_id,wharehouse_id,package_barcode,body", proc);
        if (file != null) {
            files.add(file);
        }
    }

    void querySpends(LocalDateTime dd, List<String> files) throws Exception {
        addlog("Запрос расходных ордеров");
        // A placeholder id again, so each proc below runs once and filters by version_date only.
        List<String> ids = Arrays.asList("1");
        IQueryProc proc = (fields, id) -> {
            String query = "select distinct " + fields + " from \"Dokument_bitmdt_IzmenenieSostavaZadaniyaNaOtgruzku\" where \"version_date\" >= '" + dd.format(DateTimeFormatter.ISO_DATE) + "'";
            return _subsystems.getQueryDatabase("ext2").queryString(query, true);
        };
        String file = queryFields("spends_content.json", ids,"id,order_id,body", proc);
        if (file != null) {
            files.add(file);
        }
        proc = (fields, id) -> {
            String query = "select distinct " + fields + " from \"Dokument_bitmdt_IzmenenieStatusaZadaniyaNaOtgruzku\" where \"version_date\" >= '" + dd.format(DateTimeFormatter.ISO_DATE) + "'";
            return _subsystems.getQueryDatabase("ext2").queryString(query, true);
        };
        file = queryFields("spends_status.json", ids, "id,order_id,body", proc);
        if (file != null) {
            files.add(file);
        }
    }


    /**
     * Expects queryString to return a JSON array of rows, each row itself an array. Column 0 holds
     * the body as JSON text, so it is parsed a second time. Rows whose dateField is missing or
     * JSON null are skipped. Otherwise the id comes from the body's idTagField, or from column 1
     * when idTagField is null.
     */
    List<String> queryIds(LocalDateTime dd, String sql, String dateField, String idTagField) throws Exception {
        String result = _subsystems.getQueryDatabase("ext2").queryString(sql, true);
        List<String> ids = new ArrayList<>();
        ObjectMapper om = new ObjectMapper();
        JsonNode root = om.readTree(result);
        for (int i = 0; i < root.size(); i++) {
            JsonNode body = om.readTree(root.get(i).get(0).asText());
            JsonNode v = body.get(dateField);
            if (v != null && !v.isNull()) {
                // LocalDateTime.parse needs a full local date-time such as yyyy-MM-ddTHH:mm:ss. A
                // date-only value or one with an offset throws and aborts the whole restore.
                LocalDateTime t = LocalDateTime.parse(body.get(dateField).asText());
                // Inclusive bound: a value of exactly midnight on the chosen day is kept.
                if (t.isAfter(dd) || t.equals(dd)) {
                    if (idTagField != null) {
                        ids.add(body.get(idTagField).asText());
                    } else {
                        ids.add(root.get(i).get(1).asText());
                    }
                }
            }
        }
        return ids;
    }


    /**
     * Streams every row returned for every id into a single JSON array file. Each row array is
     * turned into an object by position: column k gets the k-th field name. The path is returned
     * even when nothing matched, in which case the file holds just [].
     */
    String queryFields(String fileName, List<String> ids, String fields, IQueryProc proc) throws Exception {
        ObjectMapper om = new ObjectMapper();
        List<String> list = Arrays.asList(fields.split(","));
        // For example "id,order_id" becomes "id", "order_id", so each column is a quoted
        // identifier in the select list.
        String filter = "\"" + list.stream().collect(Collectors.joining("\", \"")) + "\"";
        File file = new File(Helper.externalDir().getAbsolutePath() + "/" + fileName);
        FileOutputStream fo = new FileOutputStream(file);
        Log.i(TAG, "Add file " + file.getAbsolutePath());
        boolean first = true;
        // The array is written by hand. The first flag puts a comma before every object except the
        // first, so two rows give [{...},{...}].
        fo.write("[".getBytes());
        for (String id: ids) {
            String result = proc.query(filter, id);
            JsonNode root = om.readTree(result);
            // An empty result array for an id adds nothing and leaves first unchanged.
            if (root.isEmpty()) {
                continue;
            }
            Log.i(TAG, "Found " + root.size() + " rows for id " + id);
            for (int i = 0; i < root.size(); i++) {
                JsonNode a = root.get(i);
                ObjectNode node = JsonNodeFactory.instance.objectNode();
                int k = 0;
                for (String s : list) {
                    // Every value goes through asText, so numbers and booleans are written as JSON
                    // strings.
                    node.put(s, a.get(k++).asText());
                }
                if (!first) {
                    fo.write(",".getBytes());
                }
                fo.write(node.toString().getBytes());
                first = false;
            }
        }
        fo.write("]".getBytes());
        fo.close();
        return file.getAbsolutePath();
    }


    /**
     * Receives the pre-signed URL returned by getUploadLink and performs the transfer to it.
     */
    interface ISendFile {
        void send(String link) throws Exception;

    }

    /**
     * Encodes the string as UTF-8 and passes the byte count as the declared length.
     */
    void uploadData(String data, String fileName, JsonNode logger) throws Exception {
        upload(logger, fileName, (link) -> {
            byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
            uploadFile(link, new ByteArrayInputStream(bytes), bytes.length);
        });
    }

    /**
     * Streams the file from disk, taking the declared length from File.length.
     */
    void uploadFile(String src, String fileName, JsonNode logger) throws Exception {
        upload(logger, fileName, (link) -> {
            File f = new File(src);
            uploadFile(link, new FileInputStream(f), f.length());
        });
    }
    /**
     * Builds the request URL from the api base, or a default base when the logger config has no
     * api entry, plus the device id and a timestamp-prefixed name. The link is fetched with the
     * token first, and the sender runs only after that succeeds.
     */
    void upload(JsonNode logger, String fileName, ISendFile sender) throws Exception {
        String deviceId = Helper.deviceId();
        String clientId = logger.has("clientid") ? logger.get("clientid").asText() : null;
        String token = logger.get("token").asText();
        // Seconds since the epoch, for example 12345 ms gives 12, which makes names from the same
        // device differ across runs.
        long timestamp = System.currentTimeMillis() / 1000;
        String api = logger.has("api") ? logger.get("api").asText() : "https://api-gateway.example";
        String url = api + "/v2/s3/put/dprestore-20260303/" + deviceId + "/" + String.valueOf(timestamp) + "_" + fileName;
        addlog("Получение ссылки");
        String put = getUploadLink(url, token);
        addlog("Загрузка данных ...");
        sender.send(put);
    }


    /**
     * Sends a GET with a Bearer token. Any status other than 200 throws. The JSON reply must
     * contain a put field, whose text is returned as the upload link.
     */
    String getUploadLink(String apiUrl, String token) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(apiUrl).openConnection();
        connection.setRequestProperty("Authorization", "Bearer " + token);
        connection.setRequestMethod("GET");
        connection.connect();
        if (connection.getResponseCode() != 200) {
            throw new RuntimeException("Ошибка получения ссылки для загрузки " + connection.getResponseCode() + ": " + connection.getResponseMessage());
        }
        ObjectMapper om = new ObjectMapper();
        JsonNode root = om.readTree(connection.getInputStream());
        if (!root.has("put")) {
            throw new RuntimeException("В ответе сервера отсутствует ссылка на загрузку");
        }
        return root.get("put").asText();
    }

    /**
     * Sends a PUT with an explicit Content-Length. It reads up to 1024 bytes at a time into the
     * 4096-byte buffer and writes them until fileSize bytes have gone out. Any 2xx reply is
     * accepted, since for example 201 / 100 and 204 / 100 both equal 2.
     */
    void uploadFile(String link, InputStream is, long fileSize) throws Exception {
        Log.i(TAG, "Upload file to " + link + ": " + fileSize);
        HttpURLConnection connection = (HttpURLConnection) new URL(link).openConnection();
        connection.setDoOutput(true);
        connection.setRequestMethod("PUT");
        connection.setRequestProperty("Content-Length", String.valueOf(fileSize));
        byte[] data = new byte[4096];
        OutputStream stream = connection.getOutputStream();
        long upl = 0;
        while (upl < fileSize) {
            int toDowload = 1024;
            int download = is.read(data, 0, toDowload);
            stream.write(data, 0, download);
            upl += download;
        }
        stream.close();
        is.close();
        connection.connect();
        if (connection.getResponseCode() / 100 != 2) {
            throw new RuntimeException("Ошибка загрузки файла " + connection.getResponseCode() + ": " + connection.getResponseMessage());
        }
    }

}
