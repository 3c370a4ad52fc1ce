/*
 * Command "heartbeat": builds one JSON reply. When loggerConfig is requested it adds the logger
 * config, if set, and the device id. It adds any queued events, plus an UpdateReady event when the
 * updater has one pending. The "events" key appears only when there is something to send.
 */
package com.calmebex.mobileadapter.dataprovider.command;

import com.calmebex.mobileadapter.dataprovider.util.Helper;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class HeartbeatCmd extends BaseCommand {
    public HeartbeatCmd() {
        super("heartbeat");
    }

    @Override
    protected String run() throws Exception {
        JsonNode args = jsonNodeArgs();

        ObjectNode root = JsonNodeFactory.instance.objectNode();

        if (args.has("loggerConfig") && args.get("loggerConfig").asBoolean()) {
            JsonNode cfg = subsystem().getLoggerConfig();

            if (cfg != null)
                root.set("loggerConfig", cfg);

            // Подключим deviceId только если мы отдаем конфиг логгера
            root.put("deviceId", Helper.deviceId());
        }

        JsonNode events = subsystem().getEvents();


        // The event's data is JSON text rather than an object, for example {"version":"1.2"} as a
        // string.
        if (updater().hasUpdate()) {
            ObjectNode update = JsonNodeFactory.instance.objectNode();
            update.put("message", "UpdateReady");

            ObjectNode data = JsonNodeFactory.instance.objectNode();
            data.put("version", updater().getUpdate().toString());

            update.put("data", data.toString());
            ((ArrayNode)events).add(update);
        }

        // With no queued events and no pending update, the reply may be just {}.
        if (!events.isEmpty())
            root.set("events", events);

        return root.toString();
    }
}
