package com.galnemex.server.httpsession.recording;

import com.galnemex.server.httpsession.HttpSessionInvalidDataException;

import java.util.ArrayList;
import java.util.Base64;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

/**
 * A recorded HTTP response: the first response line (e.g. "HTTP/1.1 200 OK"), the header field
 * lines ("name: value") and the raw response content, which is kept Base64 encoded in JSON. When
 * the content could not be taken over (too large or truncated), it stays empty and is marked as
 * dropped.
 */
public class RecordedHTTPResponse
{
    /**
     * The first line and the header lines are fixed at construction; only the content and the
     * dropped flag can change later.
     */
    private final String firstResponseLine;
    private final ArrayList<String> responseHeaderFieldLines = new ArrayList<String>();
    private byte[] responseContent = new byte[0];
    private boolean responseContentDropped = false;
    
    public RecordedHTTPResponse(String firstResponseLine, ArrayList<String> responseHeaderFieldLines)
    {
        if (firstResponseLine == null)
        {
            throw new HttpSessionInvalidDataException("First response line is null");
        }
        if (responseHeaderFieldLines == null)
        {
            throw new HttpSessionInvalidDataException("Response header field lines are null");
        }
        this.firstResponseLine = firstResponseLine;
        // The caller's list is copied, so changes the caller makes to it later do not reach this
        // response.
        this.responseHeaderFieldLines.addAll(responseHeaderFieldLines);
    }
    
    /**
     * Reads the object written by toJsonObject().
     */
    public RecordedHTTPResponse(JsonObject jsonObject)
    {
        // Read but not used; the JSON parse does not depend on the stored product version.
        jsonObject.getString("productVersion", "");
        
        // Missing members fall back to defaults: an empty first line, empty content, and not
        // dropped.
        this.firstResponseLine = jsonObject.getString("firstResponseLine", "");
        
        // The header array must be present, since get() returns null for a missing member and
        // asArray() then fails. Every element must be a JSON string.
        JsonArray responseHeaderFieldsArray = jsonObject.get("responseHeaderFieldsArray").asArray();
        for (JsonValue jsonValue : responseHeaderFieldsArray)
        {
            this.responseHeaderFieldLines.add(jsonValue.asString());
        }
        // Throws IllegalArgumentException on invalid Base64. An empty string decodes to an empty
        // array.
        this.responseContent = Base64.getDecoder().decode(jsonObject.getString("responseContentB64", ""));
        this.responseContentDropped = jsonObject.getBoolean("responseContentDropped", false);
    }
    
    /**
     * Deep copy: the header lines and the content are copied.
     */
    public RecordedHTTPResponse cloneInstance()
    {
        // The constructor already copies the header list, so only the content array needs its own
        // copy here.
        RecordedHTTPResponse clonedInstance = new RecordedHTTPResponse(this.firstResponseLine, this.responseHeaderFieldLines);
        clonedInstance.responseContent = this.responseContent.clone();
        clonedInstance.responseContentDropped = this.responseContentDropped;
        return clonedInstance;
    }
    
    /**
     * Stores the caller's array without copying it.
     */
    public void setResponseContent(byte[] responseContent)
    {
        if (responseContent == null)
        {
            throw new HttpSessionInvalidDataException("Response content is null");
        }
        // The array is shared, so later changes by the caller show up in the content and in
        // toJsonObject().
        this.responseContent = responseContent;
    }
    
    public void setResponseContentDropped(boolean responseContentDropped)
    {
        this.responseContentDropped = responseContentDropped;
    }
    
    public JsonObject toJsonObject()
    {
        JsonObject jsonObject = new JsonObject();
        jsonObject.add("productVersion", "4.8.66");
        jsonObject.add("firstResponseLine", this.firstResponseLine);
        
        JsonArray responseHeaderFieldsArray = new JsonArray();
        for (String responseHeaderFieldLine : this.responseHeaderFieldLines)
        {
            responseHeaderFieldsArray.add(responseHeaderFieldLine);
        }
        jsonObject.add("responseHeaderFieldsArray", responseHeaderFieldsArray);
        
        // Base64 lets binary content pass through JSON. The JSON constructor reads it back under
        // the same member name.
        jsonObject.add("responseContentB64", Base64.getEncoder().encodeToString(this.responseContent));
        jsonObject.add("responseContentDropped", this.responseContentDropped);
        return jsonObject;
    }
}
