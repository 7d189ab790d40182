/*
 * Counts HTTP responses per status code in a TreeMap; addResponseCode and getJsonArray lock the
 * same map, so the JSON array is a consistent snapshot in ascending code order.
 */
package com.belrora.qahttpd;

import java.util.TreeMap;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;

/**
 * Thread-safe count of the HTTP responses per status code.
 */
public class HTTPdInternalStatisticStatusCodeMap {

    private final TreeMap<Integer, Long> statusCodeMap = new TreeMap<Integer, Long>();

    public void addResponseCode(int statusCode) {
        synchronized (statusCodeMap) {
            // merge starts an unseen code at 1 and adds 1 to an existing count, so three 404
            // responses give a count of 3.
            statusCodeMap.merge(statusCode, 1L, Long::sum);
        }
    }

    /**
     * One object per status code, ordered by status code: {"statusCode": 200, "statusText": "OK", "count": 12}
     */
    public JsonArray getJsonArray() {
        JsonArray jsonArray = new JsonArray();
        synchronized (statusCodeMap) {
            // Iterating under the lock keeps a concurrent addResponseCode from changing the map
            // mid-loop, which would throw ConcurrentModificationException.
            for (Integer statusCode : statusCodeMap.keySet()) {
                JsonObject jsonObject = new JsonObject();
                jsonObject.add("statusCode", statusCode.intValue());
                jsonObject.add("statusText", HTTPdResponseHeader.statusCodeToText(statusCode));
                jsonObject.add("count", statusCodeMap.get(statusCode).longValue());
                jsonArray.add(jsonObject);
            }
        }
        return jsonArray;
    }
}
