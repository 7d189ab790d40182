/*
 * Describes one text-search match inside a URL session element: where the match was found, the
 * line-level match details and, for request header matches, the matching header field. The result
 * id, element index, element and text conversion algorithm go to AbstractSearchResult. That base
 * class also supplies the helpers toJsonObject uses to write those fields and the line result. The
 * location code is checked against a fixed set at construction. The header field can be set
 * afterwards, but only for request header matches.
 */
package com.galnemex.server.httpsession.search;

import com.galnemex.server.httpsession.HttpHeaderField;
import com.galnemex.server.httpsession.URLSessionElement;
import com.galnemex.tools.text.SearchTextInLinesResult;

import java.util.Arrays;
import java.util.HashSet;

import com.eclipsesource.json.JsonObject;

public class URLSessionElementSearchResult extends AbstractSearchResult
{
    /**
     * Location codes are not contiguous and are written to JSON as they are, so changing a value
     * changes the serialized output. A new code must also be added to VALID_FOUND_IN_SET, or the
     * constructor rejects it.
     */
    public final static int FOUND_IN_ABSOLUTE_URL = 1;
    public final static int FOUND_IN_RECORDED_HTTP_REQUEST_HEADER_FIELD = 11;
    public final static int FOUND_IN_HTTP_REQUEST_CONTENT = 15;
    public final static int FOUND_IN_RECORDED_HTTP_RESPONSE_HEADER = 21;
    public final static int FOUND_IN_RECORDED_HTTP_RESPONSE_CONTENT = 26;
    private final static HashSet<Integer> VALID_FOUND_IN_SET = new HashSet<Integer>(Arrays.asList(FOUND_IN_ABSOLUTE_URL, 
                                                                                                  FOUND_IN_RECORDED_HTTP_REQUEST_HEADER_FIELD, 
                                                                                                  FOUND_IN_HTTP_REQUEST_CONTENT,
                                                                                                  FOUND_IN_RECORDED_HTTP_RESPONSE_HEADER,
                                                                                                  FOUND_IN_RECORDED_HTTP_RESPONSE_CONTENT));
    
    private final int foundInLocation;
    /**
     * Stays null unless setFoundInRequestHeaderField is called after construction, and
     * toJsonObject writes it only when it is non-null.
     */
    private HttpHeaderField foundInRequestHeaderField = null;
    private final SearchTextInLinesResult searchTextInLinesResult;
    
    /**
     * The superclass constructor runs first, as Java requires, so the location check happens after
     * the base fields are set. An invalid code such as 2 then throws
     * SearchTextInHttpSessionException. textConversionAlgorithm is not checked here.
     */
    public URLSessionElementSearchResult(int searchResultId,
                                         int sessionElementIndex,
                                         URLSessionElement urlSessionElement,
                                         int textConversionAlgorithm,
                                         int foundInLocation,
                                         SearchTextInLinesResult searchTextInLinesResult)
    throws SearchTextInHttpSessionException
    {
        super(searchResultId, sessionElementIndex, urlSessionElement, textConversionAlgorithm);
        
        if (VALID_FOUND_IN_SET.contains(foundInLocation) == false)
        {
            throw new SearchTextInHttpSessionException("Invalid foundInLocation: " + foundInLocation);
        }
        this.foundInLocation = foundInLocation;
        this.searchTextInLinesResult = searchTextInLinesResult;
    }
    
    public int getFoundInLocation()
    {
        return foundInLocation;
    }
    
    /**
     * Throws an unchecked RuntimeException for any other location, for example 15 (request
     * content). Passing null is allowed and clears the field.
     */
    public void setFoundInRequestHeaderField(HttpHeaderField foundInRequestHeaderField)
    {
        if (this.foundInLocation != FOUND_IN_RECORDED_HTTP_REQUEST_HEADER_FIELD)
        {
            throw new RuntimeException("Method call not valid for foundInLocation other than FOUND_IN_RECORDED_HTTP_REQUEST_HEADER_FIELD");
        }
        this.foundInRequestHeaderField = foundInRequestHeaderField;
    }
    
    public HttpHeaderField getFoundInRequestHeaderField()
    {
        return foundInRequestHeaderField;
    }
    
    public SearchTextInLinesResult getSearchTextInLinesResult()
    {
        return searchTextInLinesResult;
    }
    
    @Override
    public JsonObject toJsonObject()
    {
        JsonObject jsonObject = new JsonObject();
        
        addAbstractSearchResultJsonData(jsonObject);
        
        jsonObject.add("foundInLocation", this.foundInLocation);
        
        // The boolean is written ahead of the optional header object so that a reader can tell
        // whether "foundInRequestHeaderField" is present.
        jsonObject.add("hasFoundInRequestHeaderField", this.foundInRequestHeaderField != null);
        if (foundInRequestHeaderField != null)
        {
            jsonObject.add("foundInRequestHeaderField", this.foundInRequestHeaderField.toJsonObject());
        }
        
        jsonObject.add("searchTextInLinesResult", getSearchTextInLinesResultAsJsonObject(this.searchTextInLinesResult));
        
        return jsonObject;
    }
}
