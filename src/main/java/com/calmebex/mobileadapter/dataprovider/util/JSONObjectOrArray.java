/*
 * Wraps a Jackson node and reads values by array index or field name as text, returning an empty
 * string when the index or field is absent.
 */
package com.calmebex.mobileadapter.dataprovider.util;

import com.fasterxml.jackson.databind.JsonNode;

public class JSONObjectOrArray {
    private JsonNode node;

    public JSONObjectOrArray(JsonNode node) {
        this.node = node;
    }

    public boolean isObject() {
        return node.isObject();
    }

    public boolean isArray() {
        return node.isArray();
    }

    @Override
    public String toString() {
        return node.toString();
    }

    public String getStringValue(int ix) {
        if (!node.has(ix)) return "";
        return getStringValue(node.get(ix));
    }

    public String getStringValue(String name) {
        if (!node.has(name)) return "";
        return getStringValue(node.get(name));
    }

    /**
     * An object value throws; an array yields the text of its first element, so ["a","b"] gives
     * "a", and an empty array throws; any other node gives asText().
     */
    private String getStringValue(JsonNode node) {
        if (node.isObject())
            throw new RuntimeException("Object not allowed as source value");
        if (node.isArray()) {
            if (node.size() == 0)
                throw new RuntimeException("Empty array not allowed as source value");
            return node.get(0).asText();
        }
        return node.asText();
    }
}
