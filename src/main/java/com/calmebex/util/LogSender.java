/*
 * Periodically uploads finished log files to an HTTP gateway. start installs one static timer
 * whose task builds a LogSender from the config and calls send, which walks old files through
 * Log's rotator. sendFile rereads each file, stamps current ids on every JSON line and posts
 * batches of at most MAX_LENGTH bytes. A file is deleted only when all its batches get a 2xx
 * reply. Static flags track a run in progress, connectivity for listeners, repeated 4xx replies
 * and a tick countdown that pauses uploads.
 */
package com.calmebex.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class LogSender {
    public static final int MAX_LENGTH = 500000;
    private static final String TAG = "LogSender";
    private static final int DEFAULT_TIMEOUT = 60000;

    /**
     * Listeners are notified on the thread that changes the state, while the class lock is held.
     */
    private static Set<IInetStateListener> inetStateListeners = new HashSet<>();
    private static Timer timer = null;
    private static boolean active = false;
    private static boolean started = false;
    private static boolean _inetOn = true;
    private static boolean _isHttpError = false;
    private static int _skip = 0;

    private final JsonNode config;
    private String _gateway = null;
    private String _token = null;
    private String _clientId = null;
    private String _deviceId = null;
    private String _appName = null;
    private ObjectMapper objectMapper = new ObjectMapper();
    
    public LogSender(JsonNode config) {
         this.config = config;
        // A missing gateway or token leaves the sender unconfigured, and send then refuses to
        // upload.
        _gateway = config != null && config.has("gateway") ? config.get("gateway").asText() : null;
        _token = config != null && config.has("token") ? config.get("token").asText() : null;
        _clientId = Log.getClientId();
        _deviceId = Log.getDeviceId();
        _appName = Log.getAppName();
    }

    synchronized public static void addInetListener(IInetStateListener l) {
        inetStateListeners.add(l);
    }

    synchronized public static void removeInetListener(IInetStateListener l) {
        inetStateListeners.remove(l);
    }

    synchronized private static void setInetState(boolean val) {
        // Only transitions notify; since the state starts true, the first success notifies no one.
        if (val == _inetOn) return;
        _inetOn = val;
        for (var l : inetStateListeners)
            l.onInetStateChanged(_inetOn);
    }

    static public boolean isStarted() {
        return started;
    }

    static public void start(JsonNode config, String deviceId) {
        started = true;
        Log.setDeviceId(deviceId);
        // Restarting replaces the previous timer, so only one upload schedule runs.
        if (timer != null) { timer.cancel(); }
        int timeout = DEFAULT_TIMEOUT;
        if (config != null) { 
            // The config timeout is in seconds and becomes the period between ticks; without it
            // ticks come every 60 s, the first after 10 s.
            if (config.has("timeout")) timeout = config.get("timeout").asInt() * 1000; 
            if (config.has("clientid")) { Log.setClientId(config.get("clientid").asText()); }
            if (config.has("loglevel")) { Log.setLogLevel(config.get("loglevel").asText()); }
        }

        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (active) return;
                // Countdown example: with _skip at 60 the next 59 ticks return early, and the 60th
                // tick decrements it to 0 and sends.
                if (_skip > 0 && --_skip > 0) return;
                try {
                    active = true;
                    (new LogSender(config)).send();
                }
                catch (Exception e) {
                    Log.e(TAG, "Send logs error: " + e);
                    Log.printStackTrace(e);
                }
                finally {
                    active = false;
                }
            }

        }, 10 * 1000, timeout);
    }
    
    private String addRecordFields(String line) {
        // Returns null for empty or unparsable lines and for JSON that is not an object, which
        // drops them from the upload.
        if (line.length() == 0) return null;
        try {
            var obj = (ObjectNode)objectMapper.readTree(line);
            // Values captured at construction overwrite those in the record, so records logged
            // before the ids were set get the current ones.
            if (_clientId != null) { obj.put("Clientid", _clientId); }
            if (_deviceId != null) { obj.put("Deviceid", _deviceId); }
            if (_appName != null) { obj.put("Appname", _appName); }
            return obj.toString();
        }
        catch (Exception e) {
            Log.e(TAG, "Add device client error: " + e.toString());
            return null;
        }
    }

    /**
     * Read log files and send content to server
     * @throws Exception
     */
    public void send() throws Exception {
        var configured = config != null && _gateway != null && _token != null;
        var rotator = Log.getRotator();
        if (rotator == null) return;
        // Retention is 5 days when uploads are possible and 1 day otherwise; expired files are
        // deleted while listing.
        rotator.setCleanBefore(configured ? 5 : 1, 0, 0);

        Log.i(TAG, "Send files");
        // With throwException true the first failing file ends this pass and its exception reaches
        // the timer task.
        rotator.processFiles(true, (file) -> {
            if (!configured) throw new RuntimeException("Config required to send logs");
            try {

                var result = sendFile(file);
                setInetState(true);
                _isHttpError = false;    
                return result;
            }
            catch (HttpError e) {
                // Two 4xx failures in a row pause uploads for 60 ticks; a success in between
                // resets the count.
                if (_isHttpError) {
                    _skip = 60;
                }
                _isHttpError = true;
                throw e;
            }
            catch (IOException e) {
                // Network failures mark the connection as down and stop the pass.
                setInetState(false);
                throw e;
            }
            catch (Exception e) {
                Log.printStackTrace(e);
                return false;
            }
        });
    }
    private boolean sendFile(File file) throws Exception {
        boolean outOfRetry = false;
        // Empty files count as sent, so they get deleted.
        if (file.length() == 0) { return true; }
        var buffer = new ByteArrayOutputStream();
        var reader = new BufferedReader(new FileReader(file));
        try {
            while (true) {
                var line = reader.readLine();
                if (line == null) break;
                line = addRecordFields(line);
                if (line == null) continue;
                line = line + "\n";
                var rawBytes = line.getBytes(StandardCharsets.UTF_8);
                // Sends the batch before adding a line that would push it past MAX_LENGTH bytes.
                if (buffer.size() + rawBytes.length > MAX_LENGTH) {
                    outOfRetry = !sendStream(buffer);
                    // A failed batch keeps the file, and batches already accepted are sent again
                    // on a later pass.
                    if (outOfRetry) { return false; }
                    buffer.reset();
                }
                buffer.write(rawBytes);
            }
        }
        finally {
            reader.close();
        }
        outOfRetry = buffer.size() > 0 ? sendStream(buffer) : true;
        buffer.close();
        return outOfRetry;
    }
    private boolean sendStream(ByteArrayOutputStream stream) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) (new URL(_gateway)).openConnection();
        connection.setRequestProperty("Authorization", "Bearer " + _token);
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "text/plain;charset=utf-8");
        connection.setRequestProperty("Content-Length", String.valueOf(stream.size()));

        try (var out = connection.getOutputStream()) {
            stream.writeTo(out);
        }
        try {
            connection.connect();
            // Non-2xx replies other than 4xx, such as 5xx, return false so the file is retried on
            // a later pass; 4xx throws HttpError.
            if (connection.getResponseCode()/100 != 2) { // 2xx
                Log.e(TAG, "Http error " + connection.getResponseCode() + ": " + connection.getResponseMessage());
                if (connection.getResponseCode()/100 == 4) { // 4xx
                    throw new HttpError(connection.getResponseCode(), connection.getResponseMessage());
                }
                return false;
            }
            return true;
        } finally {
            connection.disconnect();
        }
    }
};
