package com.calmebex.mobileadapter.dataprovider.util;

import com.calmebex.util.service.Netpack;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/*
 * Big string messages of the legacy "provider" interface, kept in parts by
 * com.calmebex.util.service.SplitMessage. A split message is named by the text
 * {"splitMessage": id, "parts": N, "size": characters}: runCommand gets it in place of
 * arguments sent with splitMessage (id is "command:sessionid"), and answers it in place of a big result
 * that is then read with getSplitResult(id, part).
 */
public class SplitMessage {
    private static final String SPLIT = "splitMessage";
    private static final String PARTS = "parts";
    private static final String SIZE = "size";

    private final com.calmebex.util.service.SplitMessage messages = new com.calmebex.util.service.SplitMessage();

    public boolean isSplit(String args) {
        return args != null && args.startsWith("{\"" + SPLIT + "\"");
    }

    public String getMessage(String args) throws Exception {
        JsonNode node = new ObjectMapper().readTree(args);
        Netpack sml = Netpack.splitResult(node.get(SPLIT).asText(), node.path(PARTS).asInt(), node.get(SIZE).asInt() * 2, Netpack.FLAG_STRING);
        return messages.getMessage(sml).stringValue();
    }

    public boolean needSplit(String result) {
        return messages.needSplit(new Netpack(result));
    }

    public String addMessage(String result) throws Exception {
        Netpack sml = messages.addMessage(new Netpack(result));
        ObjectNode node = JsonNodeFactory.instance.objectNode();
        node.put(SPLIT, sml.stringValueNoCheck());
        node.put(PARTS, sml.count);
        node.put(SIZE, result.length());
        return node.toString();
    }

    public void addMessagePart(String command, String data, int sessionid, int part, int full) throws Exception {
        ByteBuffer bytes = ByteBuffer.allocate(data.length() * 2).order(ByteOrder.LITTLE_ENDIAN);
        bytes.asCharBuffer().put(data);
        messages.addMessagePart(command + ":" + sessionid, new Netpack(bytes.array()), part);
    }

    public String getMessagePart(String id, int part) throws Exception {
        return ByteBuffer.wrap(messages.getMessagePart(id, part).result).order(ByteOrder.LITTLE_ENDIAN).asCharBuffer().toString();
    }

    public void clear() {
        messages.clear();
    }
}
