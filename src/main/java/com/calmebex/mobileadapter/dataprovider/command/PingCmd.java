/*
 * Answers "ping" with {"result":true}. When the request has a "data" argument, its value is echoed
 * back as text, so data 5 gives {"result":true,"data":"5"}.
 */
package com.calmebex.mobileadapter.dataprovider.command;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class PingCmd extends BaseCommand {
    public PingCmd() {
        super("ping");
    }

    @Override
    protected String run() throws Exception {
        ObjectNode res = JsonNodeFactory.instance.objectNode();
        res.put("result", true);

        JsonNode args = jsonNodeArgs();
        if (args.has("data"))
            res.put("data", args.get("data").asText());

        return res.toString();
    }
}
