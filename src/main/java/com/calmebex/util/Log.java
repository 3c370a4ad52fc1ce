/*
 * Static logger that sends each message to the Android log and appends it as a one-line JSON
 * record to a per-minute file named by a FileRotator. init must run first and takes effect only
 * once; until then, file writes are dropped with an error. Debug, info and warning records reach
 * the file only at or above the configured level, while errors always do. Record fields come from
 * the process-wide app name, device id and client id, plus a LogContext giving tag, version and
 * instance.
 */
package com.calmebex.util;

import android.content.Context;
import android.provider.Settings;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.FileWriter;
import java.time.OffsetDateTime;

public class Log
{
    /**
     * Per-source tag, version and instance id stamped on each record; the instance is kept as
     * text, 0 when not given.
     */
    public static class LogContext {
        public final String tag;
        public final String version;
        public String instance;
        
        public LogContext(String tag_, String version_) {
            this(tag_, version_, 0);
        }
        public LogContext(String tag_, String version_, long instance_) {
            tag = tag_;
            version = version_;
            instance = String.valueOf(instance_);
        }
    }
    private static final int LEVEL_DEBUG   = 0;
    private static final int LEVEL_INFO    = 1;
    private static final int LEVEL_WARNING = 2;
    private static final int LEVEL_ERROR   = 3;

    private static LogContext _defContext;
    /**
     * Shared record object reused for every line; fileLog is synchronized so records do not mix.
     */
    private static final ObjectNode logobj = new ObjectMapper().createObjectNode();
    private static FileRotator rotator = null;
    private static String _appname = null;
    private static String _deviceId = null;
    private static String _path = null;
    private static FileWriter logfile = null;
    private static String clientId = "";
    private static int loglevel = LEVEL_INFO;

    public static void init(Context context, String appName, String filePrefix, LogContext defaultCtx) {
        // Later calls are ignored, so the first context, prefix and path stay in effect.
        if (_appname != null) return;
        _deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        _path = context.getExternalFilesDir(null).getPath() + "/logs";
        // An update time of 1 disables the rotator's throttle, and a clean interval of 0 means
        // nextFilename never deletes old files here; LogSender does that through processFiles.
        rotator = new FileRotator(_path, filePrefix, ".txt").setUpdateTime(1, 0);
        _appname = appName;
        _defContext = defaultCtx;
    }

    public static FileRotator getRotator() { return rotator; }

    public synchronized static String getClientId() { return clientId; }
    public synchronized static String getDeviceId() { return _deviceId; }
    public synchronized static String getAppName() { return _appname; }

    public synchronized static void setClientId(String val) {
        if (val != null) { clientId = val; }
    }

    public synchronized static void setDeviceId(String val) {
        if (val != null && !val.isEmpty()) { _deviceId = val; }
    }

    /**
     * Unknown codes leave the level as it is; codes are case sensitive.
     */
    public static void setLogLevel(String val) {
        if (val == null)  return;
        if (val.equals("D")) { loglevel = LEVEL_DEBUG; }
        if (val.equals("I")) { loglevel = LEVEL_INFO; }
        if (val.equals("W")) { loglevel = LEVEL_WARNING; }
        if (val.equals("E")) { loglevel = LEVEL_ERROR; }
    }

    /**
     * Swaps the writer only when the rotator reports a new name; null means the current minute's
     * file stays open. The returned timestamp is ISO-8601 with offset.
     */
    private static String openFileGetDate() throws Exception {
        String filename = rotator.nextFilename();
        var date =  OffsetDateTime.now().toString();
        if (filename != null) {
            if (logfile != null) logfile.close();
            // Opened in append mode so a name reused after a restart keeps its earlier records.
            logfile = new FileWriter(filename, true);
        }
        return date;
    }

    synchronized private static void fileLog(String type, String tag, String message, LogContext context) {
        try {
            if (_appname == null) {
                android.util.Log.e("Calmebex::Logger", "Logger not inited");
                return;
            }
            // Messages over 500000 characters keep only their first 499999.
            String text = message.length() > 500000 ? message.substring(0, 499999) : message;
            String date = openFileGetDate();
            logobj.put("Appname", _appname);
            logobj.put("Subsystemname", tag);
            logobj.put("Version", context.version);
            logobj.put("Description", text);
            logobj.put("Loglevel", type);
            logobj.put("Date", date);
            logobj.put("Deviceid", _deviceId);
            logobj.put("Clientid", clientId);
            logobj.put("Instance", context.instance);

            // Flushed per record so readers of finished files see every line.
            logfile.write(logobj.toString() + "\n");
            logfile.flush();
        }
        catch (Exception e) {
            // Failures go only to the Android log, so fileLog never throws to callers.
            android.util.Log.e("Calmebex::Logger", e.toString(), e);
        }
    }

    /**
     * Builds the exception text followed by one tab-indented line per stack frame; causes are not
     * included.
     */
    protected static String throwableText(Throwable e) {
        var message = e.toString();
        for (var stack : e.getStackTrace()) {
            message += "\n\t" + stack.toString();
        }
        return message;
    }

    public static void d(String tag, String message) { 
    	android.util.Log.d(tag, message);
        if (loglevel <= LEVEL_DEBUG) { fileLog("D", tag, message, _defContext); }
    }
    public static void i(String tag, String message) {
    	android.util.Log.i(tag, message);
        if (loglevel <= LEVEL_INFO) { fileLog("I", tag, message, _defContext); }
    }
    public static void w(String tag, String message) {
    	android.util.Log.w(tag, message);
        if (loglevel <= LEVEL_WARNING) { fileLog("W", tag, message, _defContext); }
    }
    public static void e(String tag, String message) { 
    	android.util.Log.e(tag, message);
    	// Errors bypass the level check.
    	fileLog("E", tag, message, _defContext);
    }

    public static void d(LogContext ctx, String message) { 
    	android.util.Log.d(ctx.tag, message);
        if (loglevel <= LEVEL_DEBUG) { fileLog("D", ctx.tag, message, ctx); }
    }
    public static void i(LogContext ctx, String message) {
    	android.util.Log.i(ctx.tag, message);
        if (loglevel <= LEVEL_INFO) { fileLog("I", ctx.tag, message, ctx); }
    }
    public static void w(LogContext ctx, String message) {
    	android.util.Log.w(ctx.tag, message);
        if (loglevel <= LEVEL_WARNING) { fileLog("W", ctx.tag, message, ctx); }
    }
    public static void e(LogContext ctx, String message) { 
    	android.util.Log.e(ctx.tag, message);
    	fileLog("E", ctx.tag, message, ctx);
    }

    /**
     * Any level above warning, or an unknown one, is logged as an error.
     */
    public static void log(LogContext ctx, int level, String message) {
        switch (level) {
            case LEVEL_DEBUG: d(ctx, message); break;
            case LEVEL_INFO: i(ctx, message); break;
            case LEVEL_WARNING: w(ctx, message); break;
            default: e(ctx, message);
        }
    }

    public static void exc(String tag, Throwable e) { e(tag, throwableText(e)); }
    public static void exc(LogContext ctx, Throwable e) { e(ctx, throwableText(e)); }
    /**
     * Needs the default context passed to init.
     */
    public static void printStackTrace(Throwable e) { exc(_defContext.tag, e); }
}
