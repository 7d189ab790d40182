/*
 * Pairs a recorded HTTP request with an optional recorded response and converts the pair to and
 * from a JSON object. The JSON constructor reads the "recordedHTTPRequest" object, and reads
 * "recordedHTTPResponse" only when the "hasRecordedHTTPResponse" flag is true. toJsonObject writes
 * those same keys, so its output can be passed back to that constructor. A null response means
 * none was recorded, and hasRecordedHTTPResponse, cloneInstance and toJsonObject all test for that
 * null.
 */
package com.galnemex.server.httpsession.recording;

import com.galnemex.server.httpsession.HttpSessionInvalidDataException;

import java.net.MalformedURLException;

import com.eclipsesource.json.JsonObject;

public class RecordedURL
{
    private final RecordedHTTPRequest recordedHTTPRequest;
    private RecordedHTTPResponse recordedHTTPResponse = null;
    
    public RecordedURL(RecordedHTTPRequest recordedHTTPRequest)
    {
        this.recordedHTTPRequest = recordedHTTPRequest;
    }
    
    public RecordedURL(RecordedHTTPRequest recordedHTTPRequest, 
                       RecordedHTTPResponse recordedHTTPResponse)
    {
        this.recordedHTTPRequest = recordedHTTPRequest;
        this.recordedHTTPResponse = recordedHTTPResponse;
    }
    
    public RecordedURL(JsonObject jsonObject)
    throws MalformedURLException, 
           HttpSessionInvalidDataException
    {
        String productVersion = jsonObject.getString("productVersion", "");
        
        JsonObject recordedHTTPRequestObject = jsonObject.get("recordedHTTPRequest").asObject();
        this.recordedHTTPRequest = new RecordedHTTPRequest(recordedHTTPRequestObject);
        
        // A missing flag defaults to false, so JSON without the key produces a request-only
        // instance even if a response object is present.
        boolean hasRecordedHTTPResponse = jsonObject.getBoolean("hasRecordedHTTPResponse", false);
        if (hasRecordedHTTPResponse)
        {
            JsonObject recordedHTTPResponseObject = jsonObject.get("recordedHTTPResponse").asObject();
            this.recordedHTTPResponse = new RecordedHTTPResponse(recordedHTTPResponseObject);
        }
    }
    
    /**
     * Builds a new instance from the request's cloneInstance result and adds the response's clone
     * only when a response exists, so a request-only instance clones to a request-only instance.
     */
    public RecordedURL cloneInstance()
    throws Exception
    {
        RecordedURL clonedInstance = new RecordedURL(recordedHTTPRequest.cloneInstance());
        if (recordedHTTPResponse != null)
        {
            clonedInstance.setRecordedHTTPResponse(recordedHTTPResponse.cloneInstance());
        }
        return clonedInstance;
    }
    
    public void setRecordedHTTPResponse(RecordedHTTPResponse recordedHTTPResponse)
    {
        this.recordedHTTPResponse = recordedHTTPResponse;
    }
    
    public RecordedHTTPRequest getRecordedHTTPRequest()
    {
        return recordedHTTPRequest;
    }
    
    public boolean hasRecordedHTTPResponse()
    {
        if (recordedHTTPResponse == null)
        {
            return false;
        }
        return true;
    }
    
    public RecordedHTTPResponse getRecordedHTTPResponse()
    {
        return recordedHTTPResponse;
    }
    
    public JsonObject toJsonObject()
    {
        JsonObject jsonObject = new JsonObject();
        jsonObject.add("productVersion", "4.8.66");
        
        jsonObject.add("recordedHTTPRequest", recordedHTTPRequest.toJsonObject());
        
        // The flag is written before the optional response object so that the JSON constructor
        // knows whether to look for "recordedHTTPResponse".
        jsonObject.add("hasRecordedHTTPResponse", recordedHTTPResponse != null);
        if (recordedHTTPResponse != null)
        {
            jsonObject.add("recordedHTTPResponse", recordedHTTPResponse.toJsonObject());
        }
        
        return jsonObject;
    }
}
