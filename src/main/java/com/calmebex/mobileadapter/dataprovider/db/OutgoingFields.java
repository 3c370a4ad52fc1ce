/*
 * Wraps one row from an outgoing query and gives typed getters for it. The row is a JSON array
 * whose positions follow the column order of GET_OUTGOING. A null text column yields an empty
 * string for exchange and routing key, and null for the other fields.
 */
package com.calmebex.mobileadapter.dataprovider.db;

import android.util.Base64;

import com.calmebex.util.Compressor;
import com.fasterxml.jackson.databind.JsonNode;

public class OutgoingFields {
    public static final int OUTFIELD_ROWID = 0;
    public static final int OUTFIELD_ROUTINGKEY = 1;
    public static final int OUTFIELD_HEADERS = 2;
    public static final int OUTFIELD_BODY = 3;
    public static final int OUTFIELD_MESSAGE_ID = 4;
    public static final int OUTFIELD_TYPE = 5;
    public static final int OUTFIELD_CONTENT_TYPE = 6;
    public static final int OUTFIELD_EXCHANGE = 7;

    private JsonNode row;

    public OutgoingFields(JsonNode row) {
        this.row = row;
    }

    private String getRowString(int field, String defValue) {
        return this.row.get(field).isNull() ? defValue : this.row.get(field).asText();
    }

    public Long getRowId() {
        return this.row.get(OUTFIELD_ROWID).asLong();
    }

    public String getExchange() {
        return getRowString(OUTFIELD_EXCHANGE, "");
    }

    public String getRoutingKey() {
        return getRowString(OUTFIELD_ROUTINGKEY, "");
    }

    public String getBody() throws Exception {
        if (row.get(OUTFIELD_BODY).isNull())
            return null;
        JsonNode body = row.get(OUTFIELD_BODY);
        // A body that is not an object is returned as its text, unchanged.
        if (!body.isObject()) {
            return body.asText();
        }

        // An object body carries Base64 bytes under data. They are decompressed when the
        // compressor recognises them as compressed; otherwise they are decoded as UTF-8.
        byte[] data = Base64.decode(body.get("data").asText(), Base64.DEFAULT);
        return Compressor.isCompressed(data) ? Compressor.decompress(data) : new String(data, "utf-8");
    }

    public String getHeaders() {
        return getRowString(OUTFIELD_HEADERS, null);
    }

    public String getMessageId() {
        return getRowString(OUTFIELD_MESSAGE_ID, null);
    }

    public String getType() {
        return getRowString(OUTFIELD_TYPE, null);
    }

    public String getContentType() {
        return getRowString(OUTFIELD_CONTENT_TYPE, null);
    }
}
