/*
 * Holds which parts of an executed URL a text search examines (absolute URL, request header fields
 * and content, response header and content) and how text is matched (case, encoded or decoded
 * variants, Base64, skipping binary data). An instance can be built with defaults, from explicit
 * flags or from JSON. The last two reject searchIgnoreCase combined with either
 * searchEncodeDecodeText or searchBase64Text. toJsonObject writes the same nine keys that the JSON
 * constructor reads, so a round trip keeps every flag. No setters exist, so the flags cannot
 * change after construction.
 */
package com.galnemex.server.httpsession.testprocessor;

import com.eclipsesource.json.JsonObject;

public class SearchTextInExecutedURLsOptions
{
    /**
     * These initial values take effect only through the no-argument constructor. They turn every
     * location on, keep matching case-sensitive, enable encoded and Base64 variants and exclude
     * binary data.
     */
    private boolean searchInAbsoluteURL = true;
    private boolean searchInHttpRequestHeaderFields = true;
    private boolean searchInHttpRequestContent = true;
    private boolean searchInHttpResponseHeader = true;
    private boolean searchInHttpResponseContent = true;
    private boolean searchIgnoreCase = false;
    private boolean searchEncodeDecodeText = true;
    private boolean searchBase64Text = true;
    private boolean excludeSearchInBinaryData = true;
    
    /**
     * Performs no validation because the defaults have searchIgnoreCase false, which already
     * satisfies the option rule.
     */
    public SearchTextInExecutedURLsOptions()
    {
        
    }
    
    public SearchTextInExecutedURLsOptions(boolean searchInAbsoluteURL,
                                           boolean searchInHttpRequestHeaderFields,
                                           boolean searchInHttpRequestContent,
                                           boolean searchInHttpResponseHeader,
                                           boolean searchInHttpResponseContent,
                                           boolean searchIgnoreCase, 
                                           boolean searchEncodeDecodeText,
                                           boolean searchBase64Text,
                                           boolean excludeSearchInBinaryData)
    throws SearchTextInExecutedURLsException
    {
        // Ignoring case is allowed only when both variant options are off. For example,
        // (ignoreCase true, encodeDecode false, base64 false) is accepted, while (true, true,
        // false) throws.
        if (searchIgnoreCase == true
        && (searchEncodeDecodeText == true || searchBase64Text == true))
        {
            throw new SearchTextInExecutedURLsException("Unsupported search options: (searchIgnoreCase && (searchEncodeDecodeText || searchBase64Text))");
        }
        
        this.searchInAbsoluteURL = searchInAbsoluteURL;
        this.searchInHttpRequestHeaderFields = searchInHttpRequestHeaderFields;
        this.searchInHttpRequestContent = searchInHttpRequestContent;
        this.searchInHttpResponseHeader = searchInHttpResponseHeader;
        this.searchInHttpResponseContent = searchInHttpResponseContent;
        this.searchIgnoreCase = searchIgnoreCase;
        this.searchEncodeDecodeText = searchEncodeDecodeText;
        this.searchBase64Text = searchBase64Text;
        this.excludeSearchInBinaryData = excludeSearchInBinaryData;
    }
    
    /**
     * Missing keys default to false here, unlike the field defaults, so any absent key turns that
     * option off. An empty JSON object therefore yields options that search no location, and it
     * still passes validation.
     */
    public SearchTextInExecutedURLsOptions(JsonObject jsonObject)
    throws SearchTextInExecutedURLsException
    {
        this.searchInAbsoluteURL = jsonObject.getBoolean("searchInAbsoluteURL", false);
        this.searchInHttpRequestHeaderFields = jsonObject.getBoolean("searchInHttpRequestHeaderFields", false);
        this.searchInHttpRequestContent = jsonObject.getBoolean("searchInHttpRequestContent", false);
        this.searchInHttpResponseHeader = jsonObject.getBoolean("searchInHttpResponseHeader", false);
        this.searchInHttpResponseContent = jsonObject.getBoolean("searchInHttpResponseContent", false);
        this.searchIgnoreCase = jsonObject.getBoolean("searchIgnoreCase", false);
        this.searchEncodeDecodeText = jsonObject.getBoolean("searchEncodeDecodeText", false);
        this.searchBase64Text = jsonObject.getBoolean("searchBase64Text", false);
        this.excludeSearchInBinaryData = jsonObject.getBoolean("excludeSearchInBinaryData", false);
        
        // The same rule as in the flag constructor, checked here after the fields are read because
        // the values come from the JSON.
        if (this.searchIgnoreCase == true
        && (this.searchEncodeDecodeText == true || this.searchBase64Text == true))
        {
            throw new SearchTextInExecutedURLsException("Unsupported search options: (searchIgnoreCase && (searchEncodeDecodeText || searchBase64Text))");
        }
    }
    
    public boolean isSearchInAbsoluteURL()
    {
        return searchInAbsoluteURL;
    }
    
    public boolean isSearchInHttpRequestHeaderFields()
    {
        return searchInHttpRequestHeaderFields;
    }
    
    public boolean isSearchInHttpRequestContent()
    {
        return searchInHttpRequestContent;
    }
    
    public boolean isSearchInHttpResponseHeader()
    {
        return searchInHttpResponseHeader;
    }
    
    public boolean isSearchInHttpResponseContent()
    {
        return searchInHttpResponseContent;
    }
    
    public boolean isSearchIgnoreCase()
    {
        return searchIgnoreCase;
    }
    
    public boolean isSearchEncodeDecodeText()
    {
        return searchEncodeDecodeText;
    }
    
    public boolean isSearchBase64Text()
    {
        return searchBase64Text;
    }
    
    public boolean isExcludeSearchInBinaryData()
    {
        return excludeSearchInBinaryData;
    }
    
    /**
     * Every flag is written, including those that are false, so the output never relies on the
     * reader's defaults.
     */
    public JsonObject toJsonObject()
    {
        JsonObject jsonObject = new JsonObject();
        
        jsonObject.add("searchInAbsoluteURL", this.searchInAbsoluteURL);
        jsonObject.add("searchInHttpRequestHeaderFields", this.searchInHttpRequestHeaderFields);
        jsonObject.add("searchInHttpRequestContent", this.searchInHttpRequestContent);
        jsonObject.add("searchInHttpResponseHeader", this.searchInHttpResponseHeader);
        jsonObject.add("searchInHttpResponseContent", this.searchInHttpResponseContent);
        jsonObject.add("searchIgnoreCase", this.searchIgnoreCase);
        jsonObject.add("searchEncodeDecodeText", this.searchEncodeDecodeText);
        jsonObject.add("searchBase64Text", this.searchBase64Text);
        jsonObject.add("excludeSearchInBinaryData", this.excludeSearchInBinaryData);
        
        return jsonObject;
    }
}
