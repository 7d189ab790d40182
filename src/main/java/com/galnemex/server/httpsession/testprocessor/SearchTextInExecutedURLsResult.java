/*
 * Records one match from a text search over executed URLs. It holds which result and session
 * element the match belongs to, where in the request or response it lies, which text conversion
 * produced it, and the line-level match details. It can also carry extra context: the header field
 * for request header matches and the MIME type for content matches. The constructor checks the
 * location and conversion codes against fixed sets, and the two setters then allow context only
 * for matching locations. toJsonObject flattens all of this, including a parsed copy of the line
 * result.
 */
package com.galnemex.server.httpsession.testprocessor;

import com.galnemex.server.httpsession.URLSessionElement;
import com.galnemex.tools.http.HTTPHeaderField;
import com.galnemex.tools.text.SearchTextInLinesResult;

import java.util.Arrays;
import java.util.HashSet;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonObject;

public class SearchTextInExecutedURLsResult
{
    /**
     * These codes run 1 to 5 and differ from URLSessionElementSearchResult, where a request header
     * match is 11 rather than 2, so values from the two classes must not be mixed. A new code must
     * also be added to VALID_FOUND_IN_SET.
     */
    public final static int FOUND_IN_ABSOLUTE_URL = 1;
    public final static int FOUND_IN_HTTP_REQUEST_HEADER_FIELD = 2;
    public final static int FOUND_IN_HTTP_REQUEST_CONTENT = 3;
    public final static int FOUND_IN_HTTP_RESPONSE_HEADER = 4;
    public final static int FOUND_IN_HTTP_RESPONSE_CONTENT = 5;
    private final static HashSet<Integer> VALID_FOUND_IN_SET = new HashSet<Integer>(Arrays.asList(FOUND_IN_ABSOLUTE_URL,
                                                                                                  FOUND_IN_HTTP_REQUEST_HEADER_FIELD,
                                                                                                  FOUND_IN_HTTP_REQUEST_CONTENT,
                                                                                                  FOUND_IN_HTTP_RESPONSE_HEADER,
                                                                                                  FOUND_IN_HTTP_RESPONSE_CONTENT));
    
    /**
     * As with the location codes, any new conversion code must also be added to
     * VALID_TEXT_CONVERSION_SET, or the constructor rejects it.
     */
    public final static int TEXT_CONVERSION_NONE = 1;
    public final static int TEXT_CONVERSION_URL_ENCODED = 2;
    public final static int TEXT_CONVERSION_URL_DECODED = 3;
    public final static int TEXT_CONVERSION_BASE64_ENCODED = 4;
    private final static HashSet<Integer> VALID_TEXT_CONVERSION_SET = new HashSet<Integer>(Arrays.asList(TEXT_CONVERSION_NONE,
                                                                                                         TEXT_CONVERSION_URL_ENCODED,
                                                                                                         TEXT_CONVERSION_URL_DECODED,
                                                                                                         TEXT_CONVERSION_BASE64_ENCODED));
    
    // search result
    private final int searchResultId;
    private final int sessionElementIndex;
    /**
     * Copied from the element at construction, so the result keeps only its id and not the element
     * itself.
     */
    private final long sessionElementId;
    private final int foundInLocation;
    private final int textConversionAlgorithm;
    
    private final SearchTextInLinesResult searchTextInLinesResult;
    private HTTPHeaderField foundInRequestHeaderField = null;
    /**
     * Starts empty and is written to JSON as "" when no MIME type was set.
     */
    private String contentMimeType = "";
    
    /**
     * urlSessionElement must be non-null because getElementId is called before any validation. An
     * invalid code, for example foundInLocation 0 or textConversionAlgorithm 5, throws the checked
     * SearchTextInExecutedURLsException.
     */
    public SearchTextInExecutedURLsResult(int searchResultId,
                                          int sessionElementIndex,
                                          URLSessionElement urlSessionElement,
                                          int foundInLocation,
                                          int textConversionAlgorithm,
                                          SearchTextInLinesResult searchTextInLinesResult)
    throws SearchTextInExecutedURLsException
    {
        this.searchResultId = searchResultId;
        this.sessionElementIndex = sessionElementIndex;
        this.sessionElementId = urlSessionElement.getElementId();

        if (VALID_FOUND_IN_SET.contains(foundInLocation) == false)
        {
            throw new SearchTextInExecutedURLsException("Invalid foundInLocation: " + foundInLocation);
        }
        this.foundInLocation = foundInLocation;
        
        if (VALID_TEXT_CONVERSION_SET.contains(textConversionAlgorithm) == false)
        {
            throw new SearchTextInExecutedURLsException("Invalid textConversionAlgorithm: " + textConversionAlgorithm);
        }
        this.textConversionAlgorithm = textConversionAlgorithm;
        
        this.searchTextInLinesResult = searchTextInLinesResult;
    }
    
    public int getSearchResultId()
    {
        return searchResultId;
    }
    
    public int getSessionElementIndex()
    {
        return sessionElementIndex;
    }
    
    public long getSessionElementId()
    {
        return sessionElementId;
    }
    
    public int getFoundInLocation()
    {
        return foundInLocation;
    }
    
    public int getTextConversionAlgorithm()
    {
        return textConversionAlgorithm;
    }
    
    public SearchTextInLinesResult getSearchTextInLinesResult()
    {
        return searchTextInLinesResult;
    }
    
    /**
     * Valid only for location 2 (request header field); any other location throws an unchecked
     * RuntimeException.
     */
    public void setFoundInRequestHeaderField(HTTPHeaderField foundInRequestHeaderField)
    {
        if (this.foundInLocation != FOUND_IN_HTTP_REQUEST_HEADER_FIELD)
        {
            throw new RuntimeException("Method call not valid for foundInLocation other than FOUND_IN_HTTP_REQUEST_HEADER_FIELD");
        }
        this.foundInRequestHeaderField = foundInRequestHeaderField;
    }
    
    public HTTPHeaderField getFoundInRequestHeaderField()
    {
        return foundInRequestHeaderField;
    }
    
    /**
     * Valid only for locations 3 and 5 (request or response content); null is rejected. The value
     * is stored lowercased, so "Text/HTML" becomes "text/html".
     */
    public void setContentMimeType(String contentMimeType)
    {
        if (this.foundInLocation != FOUND_IN_HTTP_REQUEST_CONTENT
        && this.foundInLocation != FOUND_IN_HTTP_RESPONSE_CONTENT)
        {
            throw new RuntimeException("Method call not valid for foundInLocation other than FOUND_IN_HTTP_REQUEST_CONTENT or FOUND_IN_HTTP_RESPONSE_CONTENT");
        }
        if (contentMimeType == null)
        {
            throw new RuntimeException("contentMimeType is null");
        }
        this.contentMimeType = contentMimeType.toLowerCase();
    }
    
    public String getContentMimeType()
    {
        return contentMimeType;
    }
    
    public JsonObject toJsonObject()
    {
        JsonObject jsonObject = new JsonObject();
        
        jsonObject.add("searchResultId", this.searchResultId);
        jsonObject.add("sessionElementIndex", this.sessionElementIndex);
        jsonObject.add("sessionElementId", this.sessionElementId);
        jsonObject.add("foundInLocation", this.foundInLocation);
        jsonObject.add("textConversionAlgorithm", this.textConversionAlgorithm);
        jsonObject.add("searchTextInLinesResult", getSearchTextInLinesResultAsJsonObject(this.searchTextInLinesResult));
        
        // The boolean is written ahead of the optional object so that a reader can tell whether
        // "foundInRequestHeaderField" follows.
        jsonObject.add("hasFoundInRequestHeaderField", this.foundInRequestHeaderField != null);
        if (foundInRequestHeaderField != null)
        {
            // The header field is serialized here as a plain name/value pair built from its
            // getters.
            JsonObject headerFieldObject = new JsonObject();
            headerFieldObject.add("name", this.foundInRequestHeaderField.getName());
            headerFieldObject.add("value", this.foundInRequestHeaderField.getValue());
            jsonObject.add("foundInRequestHeaderField", headerFieldObject);
        }
        
        // Always written, as "" for locations where setContentMimeType was never called.
        jsonObject.add("contentMimeType", this.contentMimeType);
        
        return jsonObject;
    }
    
    /**
     * Returns a copy of the JSON object of the SearchTextInLinesResult, made by serializing it to
     * a string and parsing that string again.
     */
    private static JsonObject getSearchTextInLinesResultAsJsonObject(SearchTextInLinesResult searchTextInLinesResult)
    {
        return Json.parse(searchTextInLinesResult.toJsonObject().toString()).asObject();
    }
}
