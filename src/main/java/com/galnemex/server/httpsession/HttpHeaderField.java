package com.galnemex.server.httpsession;

import com.eclipsesource.json.JsonObject;

/**
 * One HTTP header field of a session element, e.g. an additional request header field of a URL
 * element. The name is fixed, the value can be replaced.
 */
public class HttpHeaderField {

    private final String name;
    private String value;

    public HttpHeaderField(String name, String value) {
        // Only null is rejected here; an empty name or value is accepted.
        if (name == null) {
            throw new HttpSessionInvalidDataException("Header field name is null");
        }
        if (value == null) {
            throw new HttpSessionInvalidDataException("Header field value is null");
        }
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return this.name;
    }

    public String getValue() {
        return this.value;
    }

    /**
     * Uses the same null rule as the constructor, so getValue() never returns null.
     */
    public void setValue(String value) {
        if (value == null) {
            throw new HttpSessionInvalidDataException("Header field value is null");
        }
        this.value = value;
    }

    /**
     * The keys "name" and "value" are the ones URLSessionElement reads back.
     */
    public JsonObject toJsonObject() {
        JsonObject jsonObject = new JsonObject();
        jsonObject.add("name", this.name);
        jsonObject.add("value", this.value);
        return jsonObject;
    }
}
