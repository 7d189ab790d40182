package com.galnemex.measuringagent.javascript;

import com.eclipsesource.json.JsonObject;

import java.util.concurrent.atomic.AtomicLong;

/* 
 * This class holds one request for processing of a JavaScriptProcessor object and its response.
 *   
 * It stores information about a request and later records the corresponding response.
 */
public class JavaScriptProcessorRequest
{    
    // generator for unique requestIds
    private static final AtomicLong requestIdCounter = new AtomicLong();

    /**
     * Unique across all connections because the counter is static.
     */
    private final long requestId;                    // unique ID of this request
    /**
     * Set at creation, so the response timeout includes time spent waiting in the outbound queue.
     */
    private final long requestTransmitTimestamp;     // timestamp when the request was created for transmission to a free JavaScriptProcessor server
    private JsonObject responseObject = null;        // response object sent from JavaScriptProcessor server for this request
    
	
    /*
     * constructor
     */
    public JavaScriptProcessorRequest()
    {
        this.requestId = requestIdCounter.incrementAndGet();
        this.requestTransmitTimestamp = System.currentTimeMillis();
    }


    public long getRequestId()
    {
        return requestId;
    }


    public long getRequestTransmitTimestamp()
    {
        return requestTransmitTimestamp;
    }


    /**
     * Called from the WebSocket receive thread while a waiter polls getResponseObject.
     */
    public void setResponseObject(JsonObject responseObject)
    {
        synchronized (this)  // synchronize reading with setter in other thread
        {
            this.responseObject = responseObject;
        }
    }


    public JsonObject getResponseObject()
    {
        synchronized (this)  // synchronize reading with setter in other thread
        {
            return responseObject;
        }
    }

}
