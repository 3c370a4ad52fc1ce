/*
 * Queues messages to be sent in the Outgoing table and tracks their delivery through Flags bits,
 * with a separate Status for processing. getOutgoing returns rows whose published bit is clear,
 * and setPublished sets that bit. setAcked adds the acked bit, and setNacked clears all flags so
 * the rows are sent again. outgoingCount first requeues published rows that waited too long.
 * Settings are stored by group and name in the same file and survive clear. Both batch reads halve
 * their chunk on failure and reset it on success.
 */
package com.calmebex.mobileadapter.dataprovider.db;

import com.calmebex.util.Log;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.URI;
import java.util.Iterator;
import java.util.List;

public class OutgoingDatabase extends BaseDatabase {
    public final static int CLEAR_TIMEOUT = 3600000; /* 1 hour */
    /**
     * Bit values stored in Flags; the queries test bit 1 and bit 2.
     */
    private final static int FLAG_PUBLISHED = 1;
    private final static int FLAG_ACKED = 2;
    private final static int FLAG_NACKED = 4;
    private int processChunk = Queries.PROCESS_CHUNK;
    private int outgoingChunk = Queries.PROCESS_CHUNK;

    public OutgoingDatabase(URI uri) throws Exception {
        super(uri);
    }

    public OutgoingDatabase(String filename) throws Exception {
        this(new URI(filename));
    }

    @Override
    public int getType() {
        return OpenHelper.TYPE_OUTGOING;
    }

    public JsonNode loadSettings(String grp) throws Exception {
        JsonNode result = query(Queries.LOAD_SETTINGS, new String[]{grp});
        ObjectNode data = JsonNodeFactory.instance.objectNode();
        for (int i = 0; i < result.size(); i++) {
            // Each result row is an array of Name and Value, which becomes one field of the
            // returned object.
            data.put(result.get(i).get(0).asText(), result.get(i).get(1).asText());
        }
        return data;
    }

    public void saveSetting(String grp, String name, String value) {
        execute(Queries.SAVE_SETTING, new String[]{grp, name, value});
    }

    public void saveSettingGroup(String grp, JsonNode settings) {
        if (settings == null) return;
        Iterator<String> names = settings.fieldNames();
        while (names.hasNext()) {
            String name = names.next();
            // Each value is stored as the text that asText gives.
            saveSetting(grp, name, settings.get(name).asText());
        }
    }

    public void saveSettingGroup(String grp, JsonNode settings, boolean clean) {
        if (clean) {
            // With clean set, the group is emptied first, so names missing from settings are
            // removed instead of kept.
            execute(Queries.CLEAN_SETTING_GROUP, new String[]{grp});
        }
        saveSettingGroup(grp, settings);
    }

    public int outgoingCount() {
        // Requeues rows that were published but not acked within 60 + 20 × PublishCount seconds,
        // so the count includes them.
        execute(Queries.RESEND_HANGED);
        // The count comes back as a string and is parsed here.
        return Integer.valueOf(queryOne(Queries.OUTGOING_COUNT, null));
    }

    public JsonNode getOutgoing() throws Exception {
        try {
            JsonNode res = query(Queries.GET_OUTGOING, new String[]{String.valueOf(outgoingChunk)});
            outgoingChunk = Queries.PROCESS_CHUNK;
            return res;
        } catch (Exception e) {
            // Halving with a floor of 1 keeps the LIMIT positive: 128, then 64, then 32 after
            // repeated failures.
            outgoingChunk = Math.max(1, outgoingChunk / 2);
            throw e;
        }
    }

    private void setFlags(int flag, Object[] ids) {
        Object[] params = new Object[ids.length + 1];
        params[0] = flag;
        // params holds the flag followed by the ids, and buildSetFlagQuery makes one placeholder
        // per id.
        System.arraycopy(ids, 0, params, 1, ids.length);
        execute(Queries.buildSetFlagQuery(params), params);
    }

    public void setPublished(Long id) {
        execute(Queries.SET_PUBLISHED, new Object[]{id});
    }

    public void setAcked(List<Long> ids) {
        setFlags(FLAG_ACKED, ids.toArray());
    }

    public void setNacked(List<Long> ids) {
        Object[] params = ids.toArray();
        // Every parameter is an id here, so the IN list has one placeholder per id.
        execute(Queries.buildResendQuery(params), params);
    }

    public String getSetting(String grp, String name) {
        return queryOne(Queries.GET_SETTING, new String[]{grp, name});
    }

    public void clearOldRecords() {
        Log.i("OutgoingDB", "Clear old records");
        // Deletes only rows that are acked and have Status 1.
        execute(Queries.CLEAR_OUTGOING);
    }

    @Override
    public void clear() throws Exception {
        // Settings from every group are read into memory before the file is removed and written
        // back after reopening, so only the message rows are lost.
        open();
        JsonNode settingGroups = query(Queries.SETTINGS_GROUPS, null);
        ObjectNode settings = JsonNodeFactory.instance.objectNode();
        for (int i = 0; i < settingGroups.size(); i++) {
            String group = settingGroups.get(i).get(0).asText();
            JsonNode groupSettings = loadSettings(group);
            settings.set(group, groupSettings);
        }
        close();
        removeDatabase(filename);
        open();
        Iterator<String> groups = settings.fieldNames();
        while (groups.hasNext()) {
            String group = groups.next();
            saveSettingGroup(group, settings.get(group));
        }
        close();
    }

    public JsonNode getMessagesToProcess() throws Exception {
        try {
            JsonNode res = query(Queries.OUTGOING_TO_PROCESS, new String[]{String.valueOf(processChunk)});
            processChunk = Queries.PROCESS_CHUNK;
            return res;
        } catch (Exception e) {
            processChunk = Math.max(1, processChunk / 2);
            throw e;
        }
    }

    public void setProcessStatus(Integer status, List<Long> ids) {
        Object[] params = new Object[ids.size() + 1];
        params[0] = status;
        System.arraycopy(ids.toArray(), 0, params, 1, ids.size());
        execute(Queries.buildProcessedQuery(Queries.OUTGOING_PROCESSED, params), params);
    }
}
