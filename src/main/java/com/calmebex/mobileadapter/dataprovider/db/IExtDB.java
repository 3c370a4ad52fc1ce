/*
 * Contract for a named database that accepts messages tagged with a namespace, along with headers
 * and an offset.
 */
package com.calmebex.mobileadapter.dataprovider.db;

import com.fasterxml.jackson.databind.JsonNode;

public interface IExtDB {
    String name();
    void processNamespace(String namespace, JsonNode headers, String message, long offset) throws Exception;
}
