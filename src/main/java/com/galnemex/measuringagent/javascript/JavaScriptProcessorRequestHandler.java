package com.galnemex.measuringagent.javascript;

import com.belrora.qahttpd.HTTPdLogAdapterInterface;
import com.galnemex.measuringagent.internal.MeasuringAgentContext;
import com.eclipsesource.json.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;

/* 
 * This class manages requests for processing of JavaScriptProcessor objects and their responses.
 *   
 * It is used by the JavaScriptProcessorConnectionThread to register JavaScriptProcessor requests 
 * sent to free JavaScriptProcessor servers. 
 * It can then wait for the response of the JavaScriptProcessor server.
 */
public class JavaScriptProcessorRequestHandler
{    
    // maximum allowed response timeout; requests are cleaned up after twice this time
    public final int MAX_VALID_RESPONSE_TIMOUT_SECONDS = 310;

    /**
     * The map is a plain HashMap; every access is guarded by synchronizing on it.
     */
    private final HTTPdLogAdapterInterface log;      // logging   
    private final HashMap<Long, JavaScriptProcessorRequest> requestHandlerMap;  

    
    /*
     * constructor
     */
    public JavaScriptProcessorRequestHandler(MeasuringAgentContext measuringAgentContext)
    {
        requestHandlerMap = new HashMap<Long, JavaScriptProcessorRequest>();
        log = measuringAgentContext.getLogAdapter();
    }



    /*
     * Adds a new JavaScriptProcessorRequest to be managed by the JavaScriptProcessorRequestHandler. 
     * The requestId is hereby registered. Then the response for this request needs to be reported 
     * by the setResponseObject() method and can be awaited with the waitForJavaScriptProcessorResponse() method.  
     */
    public void registerJavaScriptProcessorRequest(JavaScriptProcessorRequest javaScriptProcessorRequest)
    {
        synchronized (requestHandlerMap)
        {
            requestHandlerMap.put(javaScriptProcessorRequest.getRequestId(), javaScriptProcessorRequest);
        }
    }
    
    /*
     * Another thread reports the associate JavaScriptProcessor response object 
     * via this method back to the JavaScriptProcessorRequestHandler.
     * Returns true when the response was found and set, false otherwise.
     */
    public boolean setResponseObject(long requestId, JsonObject responseObject)
    {
        // Lookup inside the lock, update outside it; the request object guards its own field.
        JavaScriptProcessorRequest javaScriptProcessorRequest;
        
        synchronized (requestHandlerMap)
        {
            javaScriptProcessorRequest = requestHandlerMap.get(requestId);
        }
        
        if (javaScriptProcessorRequest == null)
        {
            // Happens when the waiter already timed out and removed the entry, or the map was
            // cleared.
            log.message(8, getClass().getSimpleName() + ".setResponseObject(...) : Invalid requestId = " + requestId);
            return false;
        }
        else
        {
            javaScriptProcessorRequest.setResponseObject(responseObject);
            return true;
        }

    }

    /*
     * Wait until a valid response is received from a free JavaScriptProcessor server for a previously 
     * with sendJavaScriptProcessorObject() sent JavaScriptProcessor object. The request to wait for 
     * must be passed in with their requestId. 
     */
    public JsonObject waitForJavaScriptProcessorResponse(long requestId, int responseTimeoutSeconds) throws JavaScriptProcessorResponseException, InterruptedException
    {
        JavaScriptProcessorRequest javaScriptProcessorRequest;
        
        // 0 is allowed; the loop still sleeps 100 ms once and checks for a response before timing
        // out.
        if (responseTimeoutSeconds < 0 || responseTimeoutSeconds > MAX_VALID_RESPONSE_TIMOUT_SECONDS)
        {
            throw new JavaScriptProcessorResponseException("Invalid value for responseTimeoutSeconds = " + responseTimeoutSeconds);
        }
        
        synchronized (requestHandlerMap)
        {
            javaScriptProcessorRequest = requestHandlerMap.get(requestId);
        }
        
        if (javaScriptProcessorRequest == null)
        {
            throw new JavaScriptProcessorResponseException("Invalid requestId = " + requestId);
        }
        
        try
        {
            while (true)
            {
                // Responses are detected by polling, so latency is up to 100 ms above the actual
                // response time.
                Thread.sleep(100);  // throws InterruptedException when interrupted before time has elapsed
                
                JsonObject responseObject = javaScriptProcessorRequest.getResponseObject(); // = null when no response has been received yet
                if (responseObject != null) { return responseObject; }
                
                long currentTimestamp = System.currentTimeMillis();
                // Measured from request creation, not from the call of this method; e.g. timeout
                // 30 gives 30000 ms since creation.
                if (currentTimestamp - javaScriptProcessorRequest.getRequestTransmitTimestamp() > (responseTimeoutSeconds * 1000l))
                {
                    throw new JavaScriptProcessorResponseException("Response timeout of " + responseTimeoutSeconds + " seconds exceeded for requestId = " + requestId);
                }
            }
        }
        finally
        {
            // remove the handler for this JavaScriptProcessor processing request (since the response has been received or exception has been thrown)
            synchronized (requestHandlerMap)
            {
                // The entry is always removed here, so a late response is rejected by
                // setResponseObject.
                requestHandlerMap.remove(requestId);
            }
            
            // Removes entries whose callers never waited; 310 s × 2 = 620000 ms after creation.
            cleanupRequestHandlerMap(); // cleanup now outdated entries in the map
        }
    }
    
    /*
     * Utility method to clean outdated entries from the requestHandlerMap.  
     */
    private void cleanupRequestHandlerMap()
    {
        ArrayList<Long> removeRequestIdList = new ArrayList<Long>(); 
        
        synchronized (requestHandlerMap)
        {
            long currentTimeMills = System.currentTimeMillis();
            for (JavaScriptProcessorRequest processorRequest : requestHandlerMap.values())
            {
                // remove if outdated now, using twice the MAX_VALID_RESPONSE_TIMOUT_SECONDS
                if (currentTimeMills - processorRequest.getRequestTransmitTimestamp() > MAX_VALID_RESPONSE_TIMOUT_SECONDS * 2 * 1000l)
                {
                    // Ids are collected first because removing while iterating values() would
                    // throw ConcurrentModificationException.
                    removeRequestIdList.add(processorRequest.getRequestId());
                }
            }
            
            for (long requestId : removeRequestIdList)
            {
                requestHandlerMap.remove(requestId);
            }
        }
        
        // Logging happens outside the lock to keep the critical section short.
        for (long requestId : removeRequestIdList)
        {
            log.message(8, getClass().getSimpleName() + " : outdated JavaScript processor requestId = " + requestId + " removed");
        }
    }
    
    
    /*
     * Utility method to clear the JavaScriptProcessorRequestHandler when the connection thread terminates. 
     */
    public void clearRequestHandlerMap()
    {
        // After this, waiters get responses only if they already hold the request; new lookups
        // fail.
        synchronized (requestHandlerMap)
        {
            requestHandlerMap.clear();
        }
    }
}
