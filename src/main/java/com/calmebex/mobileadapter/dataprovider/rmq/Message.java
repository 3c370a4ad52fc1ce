/*
 * Holds one broker message with its routing key, its headers as a JSON object and its basic
 * properties. A Message is built from an AMQP delivery, a stream message or a database row.
 * Deliveries are saved into the incoming database unless this application published them, which is
 * recognised by comparing the appId with the one stored in that database. Publishers use
 * saveHeaders to stamp that same appId, persistence and a publish time. jsonProperties turns JSON
 * property strings into argument maps for both publishing and queue management.
 */
package com.calmebex.mobileadapter.dataprovider.rmq;

import com.calmebex.mobileadapter.dataprovider.Service;
import com.calmebex.mobileadapter.dataprovider.db.ExtDatabase;
import com.calmebex.mobileadapter.dataprovider.db.IncomingDatabase;
import com.calmebex.mobileadapter.dataprovider.db.OutgoingFields;
import com.calmebex.mobileadapter.dataprovider.util.Helper;
import com.calmebex.util.Log;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.LongString;
import com.rabbitmq.stream.Properties;

import java.util.HashMap;
import java.util.Map;

public class Message {
    /**
     * Saves log a line when the row id is a multiple of this, for example rows 1000 and 2000.
     */
    private static final int LOG_MESSAGE = 1000;

    /**
     * True for messages this application published, which save skips; for database rows it carries
     * the incoming flag instead.
     */
    public boolean ourMessage;
    public String routingKey;
    public JsonNode headers;
    public String type;
    public String contentType;
    public String messageId;
    public String appId;
    public long offset; // stream offset

    /**
     * rowId, message and valid are set only for messages read from database rows; valid tells
     * whether the row's fields could be read.
     */
    public long rowId = 0;
    public String message = null;
    public boolean valid;

    /**
     * Raw body of broker messages; message stays null for these.
     */
    public byte[] bytes = null;


    public static Message fromAMQPMessage(byte[] bytes, String routingKey, AMQP.BasicProperties properties) throws Exception {
        Message msg = new Message();
        msg.bytes = bytes;
        msg.routingKey = routingKey;
        msg.headers = msg.loadHeaders(properties.getHeaders());
        msg.type = properties.getType();
        msg.contentType = properties.getContentType();
        msg.messageId = properties.getMessageId();
        msg.appId = properties.getAppId();
        msg.offset = 0;
        msg.ourMessage = msg.isOurMessage(properties.getAppId(), msg.type);
        return msg;
    }

    public static Message fromStreamMessage(byte[] bytes, Properties props, Map<String, Object> headers, Map<String, Object> filters, long offset) throws Exception {
        Message msg = new Message();
        msg.bytes = bytes;
        // The routing key comes from the filter map. The type prefers the filter value and falls
        // back to the x-basic-type header.
        msg.routingKey = (String) filters.getOrDefault("x-routing-key", null);
        msg.headers = msg.loadHeaders(headers);
        if (filters.containsKey("x-basic-type"))
            msg.type = (String) filters.getOrDefault("x-basic-type", null);
        else
            msg.type = (String) headers.getOrDefault("x-basic-type", null);
        msg.contentType = props != null ? props.getContentType() : null;
        msg.messageId = props != null ? props.getMessageIdAsString() : null;
        // appId prefers the x-basic-app-id header and falls back to the group id of the
        // properties, which may be absent.
        msg.appId = (String) headers.getOrDefault("x-basic-app-id", props != null ? props.getGroupId() : null);
        msg.offset = offset;
        msg.ourMessage = msg.isOurMessage(msg.appId, msg.type);
        return msg;
    }

    /**
     * Returns null when even the row id cannot be read, and a message with valid false when a
     * later field fails, so the caller can still mark that row.
     */
    public static Message fromDBRow(JsonNode rowData, boolean incoming) {
        try {
            var f = new OutgoingFields(rowData);
            Message msg = new Message();
            msg.rowId = f.getRowId();
            try {
                msg.message = f.getBody();
                msg.routingKey = f.getRoutingKey();
                String headers = f.getHeaders();
                ObjectMapper mapper = new ObjectMapper();
                if (headers != null && !headers.isEmpty()) {
                    msg.headers = mapper.readTree(headers);
                } else {
                    // Missing headers become an empty object, so callers can test for fields
                    // without null checks.
                    msg.headers = mapper.createObjectNode();
                }
                msg.type = f.getType();
                msg.contentType = f.getContentType();
                msg.messageId = f.getMessageId();
                msg.appId = null;
                msg.offset = 0;
                msg.ourMessage = incoming;
                msg.valid = true;
                return msg;
            } catch (Exception e) {
                msg.valid = false;
                Log.exc("MessageProcessor", e);
                return msg;
            }
        } catch (Exception e) {
            Log.exc("MessageProcessor", e);
        }
        return null;
    }

    public AMQP.BasicProperties.Builder saveHeaders(String properties) throws Exception {
        AMQP.BasicProperties.Builder builder = new AMQP.BasicProperties.Builder();
        // Delivery mode 2 marks the published message as persistent. The appId lets this
        // application's consumer recognise and skip its own messages.
        builder.deliveryMode(2);
        builder.appId(getAppId());
        Map<String, Object> map = jsonProperties(properties);
        map.put("publishDateTime", Helper.formatTime(System.currentTimeMillis()));
        builder.headers(map);
        return builder;
    }

    public JsonNode loadHeaders(Map<String, Object> properties) {
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode node = mapper.createObjectNode();
        if (properties != null) {
            for (String key : properties.keySet()) {
                Object value = properties.get(key);
                // AMQP string headers arrive as LongString
                node.set(key, mapper.convertValue(value instanceof LongString ? value.toString() : value, JsonNode.class));
            }
        }
        return node;
    }


    /**
     * The appId is looked up in the incoming database on every call.
     */
    private synchronized String getAppId() throws Exception {
        return Service.getSubsystem().getIncomingDatabase().getAppId();
    }

    public boolean isOurMessage(String appId, String type) throws Exception {
        // A Ping published by this application does not count as its own, so it is saved like a
        // foreign message.
        return getAppId().equals(appId) && !"Ping".equals(type);
    }

    // Save from Rabbit
    public long save(IncomingDatabase indb) throws Exception {
        // Own messages are not stored, and save returns row id 0 for them.
        if (ourMessage) return 0;
        // A check-updates header switches the updater to fast updates before the message is
        // stored.
        if (headers.has(ExtDatabase.HDR_EXT_CHECKUPDATES))
            Service.getSubsystem().getUpdater().setFastUpdate(true);
        long rowId = indb.addIncoming(routingKey, headers.toString(), message, bytes, messageId, type, contentType, offset);
        if (rowId % LOG_MESSAGE == 0) Log.i("Consumer", "Message consumed " + rowId);
        return rowId;
    }

    //------------------- AMQP Message Utils -------------------------

    public static Map<String, Object> jsonProperties(String propertiesString) throws Exception {
        // Null, empty or the literal text null all give an empty mutable map, so callers can add
        // entries in every case.
        if ((propertiesString == null) || propertiesString.isEmpty() || propertiesString.equals("null"))
            return new HashMap<>();
        ObjectMapper mapper = new ObjectMapper();
        JsonNode properties = mapper.readTree(propertiesString);
        TypeReference<Map<String, Object>> typeRef
                = new TypeReference<>() {
        };
        return mapper.readValue(properties.traverse(), typeRef);
    }

    public static class JsonPropertyError extends Exception {
        public JsonPropertyError(String key) {
            super("Object value not allowed for json property: " + key);
        }
    }
}
