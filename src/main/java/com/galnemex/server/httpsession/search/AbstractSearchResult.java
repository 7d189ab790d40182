package com.galnemex.server.httpsession.search;

import com.galnemex.server.httpsession.AbstractSessionElement;
import com.galnemex.tools.text.SearchTextInLinesResult;

import java.util.Arrays;
import java.util.HashSet;

import com.eclipsesource.json.JsonObject;

/**
 * Base of all search hits inside the elements of an HTTP session. It holds the id of the hit, the
 * index and id of the session element and which form of the search text matched. Subclasses add
 * where inside their element type the text was found.
 */
public abstract class AbstractSearchResult
{
    /**
     * Identifies which form of the search text matched, e.g. the Base64-encoded form rather than
     * the plain text. The codes are written to JSON, so the values must stay stable.
     */
    public final static int TEXT_CONVERSION_NONE = 1;
    public final static int TEXT_CONVERSION_URL_ENCODED = 2;
    public final static int TEXT_CONVERSION_URL_DECODED = 3;
    public final static int TEXT_CONVERSION_BASE64_ENCODED = 4;
    /**
     * The constructor checks codes against this set, so a new conversion code must be added here
     * too or every result using it is refused.
     */
    private final static HashSet<Integer> VALID_TEXT_CONVERSION_SET = new HashSet<Integer>(Arrays.asList(TEXT_CONVERSION_NONE,
                                                                                                         TEXT_CONVERSION_URL_ENCODED,
                                                                                                         TEXT_CONVERSION_URL_DECODED,
                                                                                                         TEXT_CONVERSION_BASE64_ENCODED));
    
    private final int searchResultId;
    private final int sessionElementIndex;
    /**
     * Only the element id is kept, not the element itself, so the result does not keep the
     * session element alive.
     */
    private final long sessionElementId;
    private final int textConversionAlgorithm;
    
    public AbstractSearchResult(int searchResultId,
                                int sessionElementIndex,
                                AbstractSessionElement sessionElement,
                                int textConversionAlgorithm)
    throws SearchTextInHttpSessionException
    {
        // Checked before any field is set, so an invalid code never yields a result object.
        if (VALID_TEXT_CONVERSION_SET.contains(textConversionAlgorithm) == false)
        {
            throw new SearchTextInHttpSessionException("Invalid textConversionAlgorithm: " + textConversionAlgorithm);
        }
        this.searchResultId = searchResultId;
        this.sessionElementIndex = sessionElementIndex;
        // sessionElement must not be null. Only its id is read from it.
        this.sessionElementId = sessionElement.getElementId();
        this.textConversionAlgorithm = textConversionAlgorithm;
    }
    
    public abstract JsonObject toJsonObject();
    
    /**
     * adds the following data into jsonObject:
     *      searchResultId
     *      sessionElementIndex
     *      sessionElementId
     *      textConversionAlgorithm
     */
    protected void addAbstractSearchResultJsonData(JsonObject jsonObject)
    {
        jsonObject.add("searchResultId", this.searchResultId);
        jsonObject.add("sessionElementIndex", this.sessionElementIndex);
        jsonObject.add("sessionElementId", this.sessionElementId);
        jsonObject.add("textConversionAlgorithm", this.textConversionAlgorithm);
    }
    
    protected JsonObject getSearchTextInLinesResultAsJsonObject(SearchTextInLinesResult searchTextInLinesResult)
    {
        return searchTextInLinesResult.toJsonObject();
    }
}
