/*
 * Holds one recorded HTTP request and converts it to and from a JSON object. Both constructors
 * reject a blank method and pass the URL to ParseURL, so a URL it cannot parse ends construction
 * with an exception. Method and URL are final; only the content can change later, through
 * setRequestContent. In the JSON form the header lines become a string array and the content
 * becomes Base64 text, which the JSON constructor decodes again. cloneInstance builds the copy
 * through the checking constructor and then copies the content array.
 */
package com.galnemex.server.httpsession.recording;

import com.galnemex.server.httpsession.HttpSessionInvalidDataException;
import com.galnemex.tools.lib.ParseURL;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Base64;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

/**
 * A recorded HTTP request: method, absolute URL, header field lines ("name: value") and the raw
 * request content, which is kept Base64 encoded in JSON.
 */
public class RecordedHTTPRequest
{
    private final String httpRequestMethod;
    private final String url;
    private final ArrayList<String> requestHeaderFieldLines = new ArrayList<String>();
    /**
     * Starts as an empty array rather than null, so toJsonObject and cloneInstance work before
     * setRequestContent is ever called.
     */
    private byte[] requestContent = new byte[0];
    
    /**
     * The URL must be absolute and parseable, otherwise MalformedURLException is thrown.
     */
    public RecordedHTTPRequest(String httpRequestMethod, String url, ArrayList<String> requestHeaderFieldLines)
    throws MalformedURLException
    {
        if ((httpRequestMethod == null) || (httpRequestMethod.trim().length() == 0))
        {
            throw new HttpSessionInvalidDataException("HTTP request method is null or empty");
        }
        if (url == null)
        {
            throw new HttpSessionInvalidDataException("URL is null");
        }
        if (requestHeaderFieldLines == null)
        {
            throw new HttpSessionInvalidDataException("Request header field lines are null");
        }
        // Only checks the URL; the parsed object is dropped, and a MalformedURLException thrown
        // here leaves no instance behind.
        new ParseURL(url);
        
        this.httpRequestMethod = httpRequestMethod;
        this.url = url;
        // Copies the lines into this object's own list, so later changes to the caller's list do
        // not reach this request.
        this.requestHeaderFieldLines.addAll(requestHeaderFieldLines);
    }
    
    /**
     * Reads the object written by toJsonObject().
     */
    public RecordedHTTPRequest(JsonObject jsonObject)
    throws MalformedURLException
    {
        // Read but not used; the JSON parse does not depend on the stored product version.
        jsonObject.getString("productVersion", "");
        
        this.httpRequestMethod = jsonObject.getString("httpRequestMethod", "");
        this.url = jsonObject.getString("url", "");
        // A missing method key defaults to an empty string, which this blank check rejects; a
        // missing URL key is handed to ParseURL as is.
        if (this.httpRequestMethod.trim().length() == 0)
        {
            throw new HttpSessionInvalidDataException("HTTP request method is empty");
        }
        new ParseURL(this.url);
        
        JsonArray requestHeaderFieldsArray = jsonObject.get("requestHeaderFieldsArray").asArray();
        for (JsonValue jsonValue : requestHeaderFieldsArray)
        {
            this.requestHeaderFieldLines.add(jsonValue.asString());
        }
        // Text that is not valid Base64 makes decode throw IllegalArgumentException, which is not
        // wrapped here.
        this.requestContent = Base64.getDecoder().decode(jsonObject.getString("requestContentB64", ""));
    }
    
    /**
     * Deep copy: the header lines and the content are copied.
     */
    public RecordedHTTPRequest cloneInstance()
    throws MalformedURLException
    {
        RecordedHTTPRequest clonedInstance = new RecordedHTTPRequest(this.httpRequestMethod, this.url, this.requestHeaderFieldLines);
        // The constructor has already copied the header lines; the content array is cloned as
        // well, so the two instances share no bytes.
        clonedInstance.requestContent = this.requestContent.clone();
        return clonedInstance;
    }
    
    public void setRequestContent(byte[] requestContent)
    {
        if (requestContent == null)
        {
            throw new HttpSessionInvalidDataException("Request content is null");
        }
        // Keeps the given array itself, not a copy, so later changes by the caller show up in this
        // request and in its JSON.
        this.requestContent = requestContent;
    }
    
    public String getHttpRequestMethod()
    {
        return httpRequestMethod;
    }
    
    public String getUrl()
    {
        return url;
    }
    
    public JsonObject toJsonObject()
    {
        JsonObject jsonObject = new JsonObject();
        // The JSON constructor reads this key but does not act on it.
        jsonObject.add("productVersion", "4.8.66");
        jsonObject.add("httpRequestMethod", this.httpRequestMethod);
        jsonObject.add("url", this.url);
        
        JsonArray requestHeaderFieldsArray = new JsonArray();
        for (String requestHeaderFieldLine : this.requestHeaderFieldLines)
        {
            requestHeaderFieldsArray.add(requestHeaderFieldLine);
        }
        jsonObject.add("requestHeaderFieldsArray", requestHeaderFieldsArray);
        
        // Base64 text keeps arbitrary content bytes intact inside a JSON string; the JSON
        // constructor reverses it.
        jsonObject.add("requestContentB64", Base64.getEncoder().encodeToString(this.requestContent));
        return jsonObject;
    }
}
