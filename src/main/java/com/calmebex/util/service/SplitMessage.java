/*
 * Stores payloads by id while they move in parts of at most 100000 bytes. The sending side stores
 * the whole payload with addMessage and reads parts with getMessagePart. The receiving side
 * appends parts in order with addMessagePart and takes the assembled bytes with getMessage. Each
 * entry expires 60 seconds after it is created, and every public method that touches an entry also
 * drops expired ones.
 */
package com.calmebex.util.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class SplitMessage {
    /**
     * Milliseconds an entry lives, counted from its creation; later parts do not extend it.
     */
    private final static int EXPIRE_TIME = 60000;

    // Maximum size of one message part in bytes
    private final static int BYTES_SPLIT_SIZE = 100000;

    class Message {
        public long expire;
        public byte[] byteData = null;
        /**
         * Index of the next part that addMessagePart will accept.
         */
        public int part = 0;
        /**
         * Full length, set only by addMessage; entries built from parts keep 0.
         */
        public int size = 0;
        public String id;

        public  Message(String id) {
            this.id = id == null ? UUID.randomUUID().toString() : id;
            expire = System.currentTimeMillis() + EXPIRE_TIME;
        }
    }

    Map<String, Message> messages = new HashMap<>();

    public boolean needSplit(Netpack sm) {
        // A payload of exactly 100000 bytes is not split.
        return  sm.result.length > BYTES_SPLIT_SIZE;
    }

    public synchronized void clear() {
        messages.clear();
    }

    public synchronized void clearMessage(String id) {
        if (messages.containsKey(id)) {
            messages.remove(id);
        }
    }

    /**
     * Called only from synchronized methods, which guard the map for it.
     */
    private void clearOld() {
        List<String> toRemove = new ArrayList<>();
        long time = System.currentTimeMillis();
        for (Message message: messages.values()) {
            if (message.expire < time) toRemove.add(message.id);
        }
        for (String id: toRemove) {
            messages.remove(id);
        }
    }

    public synchronized Netpack getMessage(Netpack sml) throws Exception {
        try {
            String id = sml.stringValueNoCheck();
            if (!messages.containsKey(id)) {
                throw new SplitMessageError("Message not found " + id);
            }

            Message m = messages.get(id);
            // The entry is removed before the size check, so a mismatch also discards it.
            messages.remove(id);

            if (m.byteData.length != sml.size) {
                throw new SplitMessageError("Message size mismatch " + sml.size + " vs " + m.byteData.length);
            }

            sml.result = m.byteData;
            // Clearing SPLIT turns the header back into the full message with its original flags.
            sml.flags = sml.flags & ~Netpack.FLAG_SPLIT;

            return sml;
        } finally {
            clearOld();
        }
    }

    public synchronized void addMessagePart(String id, Netpack sml, int part) throws Exception {
        try {
            Message m;
            if (!messages.containsKey(id)) {
                // A new id is accepted only at part 0, so a part that arrives after its entry
                // expired fails.
                if (part != 0) {
                    throw new SplitMessageError("Message not found " + id);
                }

                m = new Message(id);
                m.part = 0;
                messages.put(id, m);
            }

            m = messages.get(id);
            if (m.part != part) {
                throw new SplitMessageError("Another part expected " + m.part + " got " + part);
            }

            // Next part
            m.part++;

            byte[] oldData = m.byteData;
            int oldLength = oldData == null ? 0 : oldData.length;

            // Each part reallocates the buffer, copies the bytes collected so far, then appends
            // the new part.
            m.byteData = new byte[oldLength + sml.result.length];
            if (oldLength != 0) {
                System.arraycopy(oldData, 0, m.byteData, 0, oldLength);
            }
            System.arraycopy(sml.result, 0, m.byteData, oldLength, sml.result.length);
        } finally {
            clearOld();
        }
    }

    public synchronized Netpack addMessage(Netpack result) throws Exception {
        try {
            Message m = new Message(null);
            m.byteData = result.result;
            messages.put(m.id, m);

            m.size = result.result.length;
            // Ceiling division: 250000 bytes gives 2 + 1 = 3 parts, and 200000 gives 2.
            int parts = m.size / BYTES_SPLIT_SIZE + (m.size % BYTES_SPLIT_SIZE == 0 ? 0 : 1);

            return Netpack.splitResult(m.id, parts, m.size, result.flags);
        } finally {
            clearOld();
        }
    }

    public synchronized Netpack getMessagePart(String id, int part) throws Exception {
        try {
            if (!messages.containsKey(id)) {
                throw new SplitMessageError("Message not found " + id);
            }

            Message m = messages.get(id);
            int offset = part * BYTES_SPLIT_SIZE;
            // For 250000 bytes, part 2 covers offset 200000 to min(300000, 250000), which is 50000
            // bytes.
            int end = Math.min(offset + BYTES_SPLIT_SIZE, m.size);
            byte[] bytes = new byte[end - offset];

            System.arraycopy(m.byteData, offset, bytes, 0, end - offset);

            if (end == m.size) {
                // Serving the last part removes the entry, so no part can be fetched again after
                // it.
                messages.remove(id);
            }

            return new Netpack(bytes);
        } finally {
            clearOld();
        }
    }

    public static class SplitMessageError extends Exception {
        public SplitMessageError(String message) {
            super(message);
        }
    }
}
