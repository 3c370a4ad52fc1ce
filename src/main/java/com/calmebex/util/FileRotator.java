/*
 * Names per-minute files in one directory as prefix, dash, timestamp and postfix, and lists or
 * deletes older files with that naming. nextFilename returns a name only when it differs from the
 * last one. Every cleanMinutes it also calls cleanOld, which reuses the listing filter to delete
 * files past the retention age. processFiles hands each listed file to a processor and deletes the
 * ones it accepts. While it runs, the processing flag stops nextFilename from starting a cleanup.
 */
package com.calmebex.util;

import java.io.File;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileRotator {
    public interface IFileProcessor {
        boolean process(File file) throws Exception;
    }
    private DateTimeFormatter timefmt = DateTimeFormatter.ofPattern("yyyy-MM-dd-HH-mm");
    /**
     * Values of 0 or 1 turn the throttle in nextFilename off.
     */
    private int updateTimeMin = 0;
    private int cleanMinutes = 10;
    private int cleanBeforeMinutes = 60 * 24;
    /**
     * Files stamped within this many minutes of now are not listed, so the file still being
     * written is skipped.
     */
    private int skipAfterMinutes = 1;
    private boolean processing = false;
    private OffsetDateTime nextClean = null;
    private OffsetDateTime nextDate = null;
    private String lastFile = null;
    private final String path;
    private final String prefix;
    private final String postfix;
    private Pattern parser;

    public FileRotator(String path_, String prefix_, String postfix_) {
        path = path_ + (path_.endsWith("/") ? "" : "/");
        (new File(path_)).mkdirs();
        prefix = prefix_ + "-";
        postfix = postfix_;
        parser = Pattern.compile("^\\S+?-(\\d{4})-(\\d{2})-(\\d{2})-(\\d{2})-(\\d{2})" + postfix.replace(".", "\\.") + "$");
    }

    /**
     * The regex must capture year, month, day, hour and minute as groups one to five, since
     * getFileList reads them by index.
     */
    public FileRotator setDateFormatter(DateTimeFormatter fmt, String regex) {
        timefmt = fmt;
        parser = Pattern.compile(regex);
        return this;
    }

    public FileRotator setUpdateTime(int minutes, int interval_minutes) {
        updateTimeMin = minutes;
        cleanMinutes = interval_minutes;
        return this;
    }

    /**
     * Example: 5, 0, 0 gives 5 * 1440 = 7200 minutes.
     */
    public FileRotator setCleanBefore(int days, int hours, int minutes) {
        cleanBeforeMinutes = minutes + (hours * 60) + (days * (24 * 60));
        return this;
    }

    public FileRotator setSkipAfter(int minutes) {
        skipAfterMinutes = minutes;
        return this;
    }

    public String nextFilename() {
        OffsetDateTime currentDate = OffsetDateTime.now();
        if (updateTimeMin > 1 && nextDate != null && currentDate.isBefore(nextDate)) return null;
        if (updateTimeMin > 1) nextDate = currentDate.plusMinutes(updateTimeMin);
        var filename = path + prefix + currentDate.format(timefmt) + postfix;
        // Under the default minute format, a second call within the same minute returns null here.
        if (filename.equals(lastFile)) return null;
        lastFile = filename;
        if (!processing && cleanMinutes > 0 && (nextClean == null || !currentDate.isBefore(nextClean))) {
            cleanOld();
            nextClean = currentDate.plusMinutes(cleanMinutes);
        }
        return lastFile;
    }
    public String currentFilename() {
        // Called for its side effect; the result is the current name even when nextFilename
        // returned null.
        nextFilename();
        return lastFile;
    }

    /**
     * Example with skipAfterMinutes 1: the current and previous minute's files are both excluded,
     * since the previous minute equals dateMax and is not before it.
     */
    synchronized private List<File> getFileList() {
        var currentDate = LocalDateTime.now().truncatedTo(ChronoUnit.MINUTES);
        var dateMax = currentDate.minusMinutes(skipAfterMinutes);
        var oldDate = currentDate.minusMinutes(cleanBeforeMinutes);

        // Deletes files older than oldDate, accepts files older than dateMax
        return Arrays.asList(new File(path).listFiles((file, filename) -> {
            var matcher = parser.matcher(filename);
            if (!matcher.matches()) { return false; }
            var year = Integer.valueOf(matcher.group(1)); var month = Integer.valueOf(matcher.group(2));
            var day = Integer.valueOf(matcher.group(3)); var hour = Integer.valueOf(matcher.group(4));
            var minute = Integer.valueOf(matcher.group(5));
            var fileTime =  LocalDateTime.of(year, month, day, hour, minute, 0);
            
            if (fileTime.isBefore(oldDate)) { new File(file, filename).delete(); return false; }
    
            return fileTime.isBefore(dateMax);
        }));
    }

    /**
     * Read and process old files (not current) that matched to name pattern
     * @param throwException  Stop processing and throw exception if processor failed
     * @param processor  Instance that processes file. If it returns true the file will be deleted
     * @throws Exception
     */
    public void processFiles(boolean throwException, IFileProcessor processor) throws Exception {
        try {
            processing = true;
            for (var file : getFileList()) {
                try {
                    if (processor.process(file)) {
                        file.delete();
                    }
                }
                catch (Exception e) {
                    Log.printStackTrace(e);
                    // With throwException false the failing file is kept and the walk goes on;
                    // with true the remaining files wait for a later call.
                    if (throwException) { throw e; }
                }
            }
        }
        finally {
            processing = false;
        }
    }

    public void cleanOld() {
        // Only the deletions made while listing matter; the list is discarded.
        getFileList();
    }
}
