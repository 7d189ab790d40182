/*
 * Finds every place where a search text, and optionally its URL-encoded, URL-decoded and Base64
 * forms, occurs in the last request and response recorded for each URL element of an HTTP session.
 * executeSearch builds the variant strings once, records the start time and walks the session
 * element list, handing each URL element to searchInExecutedURLSessionElement. That method
 * searches up to five locations in a fixed order, with up to four passes per location. Each hit
 * becomes a numbered result, tagged with element index, location and conversion, and is appended
 * to one shared list. A shared result budget and an elapsed-time check run before each pass and
 * before each hit is kept; they end the search early and set two flags. Callers construct the
 * object, optionally set limits, run executeSearch, then read the list, the flags or the JSON.
 */
package com.galnemex.server.httpsession.testprocessor;

import com.galnemex.server.httpsession.AbstractSessionElement;
import com.galnemex.server.httpsession.HttpSession;
import com.galnemex.server.httpsession.URLSessionElement;
import com.galnemex.server.utils.Lib;
import com.galnemex.tools.http.HTTPContentType;
import com.galnemex.tools.http.HTTPHeaderField;
import com.galnemex.tools.http.HTTPRequest;
import com.galnemex.tools.http.HTTPRequestContent;
import com.galnemex.tools.http.HTTPResponse;
import com.galnemex.tools.http.HTTPResponseContent;
import com.galnemex.tools.http.HTTPResponseHeader;
import com.galnemex.tools.lib.ParseURL;
import com.galnemex.tools.lib.Utils;
import com.galnemex.tools.text.SearchTextInLines;
import com.galnemex.tools.text.SearchTextInLinesResult;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;

/**
 * Searches in plain and raw text in all rawData of all executed URLSessionElements:
 * - Request and response headers
 * - Request and response content
 *
 * May search in:
 * - URL (absolut, parameters)
 * - URL-encoded, URL-decoded and Base64-encoded
 *
 */
public class SearchTextInExecutedURLs
{
  /**
   * Starting value for both maxSearchResultsLimit and the live budget remainingSearchResultsLimit,
   * so a fresh instance reports and enforces the same cap.
   */
  public static final int MAX_SEARCH_RESULTS_LIMIT_DEFAULT = 1000;
  /**
   * The limit is compared with whole elapsed seconds rounded down, so the default lets passes
   * start until 31000 ms have passed.
   */
  public static final int MAX_SEARCH_TIME_LIMIT_DEFAULT = 30;  // Seconds
  
  
  /**
   * Source of the element list that executeSearch iterates; only URL elements in it are searched.
   */
  private final HttpSession httpSession;
  private final String searchText;
  /**
   * Decides which locations are searched, which variant strings are built, whether the plain pass
   * ignores case, and whether binary bodies are skipped.
   */
  private final SearchTextInExecutedURLsOptions searchOptions;
  
  /**
   * Reported value only; counting during the search uses remainingSearchResultsLimit.
   */
  private int maxSearchResultsLimit = MAX_SEARCH_RESULTS_LIMIT_DEFAULT;
  private int maxSearchTimeLimit = MAX_SEARCH_TIME_LIMIT_DEFAULT;
  /**
   * Live budget, lowered by one in checkContinueSearch for each hit about to be kept; at zero or
   * below every later check fails. Only setMaxSearchResultsLimit restores it.
   */
  private int remainingSearchResultsLimit = MAX_SEARCH_RESULTS_LIMIT_DEFAULT;
  /**
   * Milliseconds from System.currentTimeMillis, set as executeSearch starts walking elements; both
   * check methods measure elapsed time from it.
   */
  private long startSearchTimeStamp = -1;
  
  /**
   * Raised just before each result is built, so the first kept result gets id 0 and ids are
   * consecutive in the order results are appended.
   */
  private int searchResultIdCounter = -1;
  
  /**
   * Filled in discovery order: element by element, within an element by location, then by variant
   * pass. Nothing in this class clears it, and its size is what toJsonObject reports.
   */
  private final ArrayList<SearchTextInExecutedURLsResult> searchResults = new ArrayList<SearchTextInExecutedURLsResult>();  
  
  /**
   * Set whenever a check finds the budget at or below zero; nothing resets it. It also becomes
   * true when the budget was used up exactly by the last hit, even if no further hit existed,
   * because the next check between passes sees a budget of zero.
   */
  private boolean maxSearchResultsLimitReached = false;
  /**
   * Set when whole elapsed seconds exceed maxSearchTimeLimit; like the result flag it stays set
   * once raised.
   */
  private boolean maxSearchTimeLimitReached = false;
  
  

  /**
   * Only an empty text is rejected; a null text fails with NullPointerException at the length
   * call. The session and options are stored as given and first read in executeSearch.
   */
  public SearchTextInExecutedURLs(HttpSession httpSession, String searchText, SearchTextInExecutedURLsOptions searchOptions) throws SearchTextInExecutedURLsException
  {
    if (searchText.length() == 0)
    {
      throw new SearchTextInExecutedURLsException("Empty search text");
    }
    
    this.httpSession = httpSession;
    this.searchText = searchText;
    this.searchOptions = searchOptions;
  }

  
  
  /**
   * Resets the live budget along with the reported limit, so it belongs before executeSearch;
   * calling it afterwards hands out a full budget again. A value of zero or less makes the first
   * check of the first URL element fail, giving no results and the result-limit flag set.
   */
  public void setMaxSearchResultsLimit(int maxSearchResultsLimit)
  {
    this.maxSearchResultsLimit = maxSearchResultsLimit;
    this.remainingSearchResultsLimit = maxSearchResultsLimit;
  }
  
  
  /**
   * Read by both check methods on every call, so it takes effect for any search started after it.
   * Example: 5 lets passes start until elapsed time reaches 6000 ms, since 5999 / 1000 is 5, which
   * is not above 5.
   */
  public void setMaxSearchTimeLimit(int maxSearchTimeLimit)
  {
    this.maxSearchTimeLimit = maxSearchTimeLimit;
  }
  
  
  
  
  /**
   * Returns normally even when a limit stops the search; callers learn of that only through the
   * two flags. Elements after the stopping point are still visited, but each one returns at its
   * first check.
   */
  public void executeSearch() throws SearchTextInExecutedURLsException
  {
    // Each variant string stays null when its option is off or it is discarded below; null tells
    // every location section to skip that pass.
    String encodedSearchText = null;
    String decodedSearchText = null;
    
    String base64TextSearchText = null;
    
        
    // Use encoded and decoded search strings too, if the entered searchText is NOT already encoded / decoded.
    // The search string is the same for request and response and for header and content.
    if (searchOptions.isSearchEncodeDecodeText())
    {
      // Stores the URL-encoded searchText
      encodedSearchText = ParseURL.plainTextToEscapedText(this.searchText);
      
      // Stores the URL-decoded searchText or null 
      decodedSearchText = ParseURL.escapedTextToPlainText(this.searchText);
      
      
      // Discard, if equal to original search text.
      if (encodedSearchText.equalsIgnoreCase(this.searchText))
      {
        // An encoded form equal to the original apart from case would only look for the same
        // characters again, so setting it to null drops the encoded pass in all five locations.
        encodedSearchText = null;
      }
      // Discard, if equal to original search text.
      if (decodedSearchText != null &&
        decodedSearchText.equalsIgnoreCase(this.searchText))
      {
        // The null test ahead of the comparison keeps equalsIgnoreCase from running on a missing
        // decoded text; in both cases the decoded pass is then skipped.
        decodedSearchText = null;
      }
    }
    

    if (searchOptions.isSearchBase64Text())
    {
      // Standard Base64 with '=' padding over the UTF-8 bytes, for example "abc" becomes "YWJj"
      // and "ab" becomes "YWI=". Because '=' appears only at the end of an encoded value, a padded
      // pattern can match only where such a value ends. There is no equality discard here, so the
      // Base64 pass runs whenever the option is on.
      base64TextSearchText = Base64.getEncoder().encodeToString(this.searchText.getBytes(StandardCharsets.UTF_8));
    }
    
    
    // Start with Search
    startSearchTimeStamp = System.currentTimeMillis();
    
      
    // Starts at -1 and is raised for every element, URL or not, so the index handed on is the
    // element's position in the full session list. Example: elements [URL, other, URL] are
    // searched with indexes 0 and 2.
    int sessionElementIndex = -1;
    for (AbstractSessionElement sessionElement : this.httpSession.getSessionElementList())
    {
      sessionElementIndex++;
      
      // Search in URLSessionElements (element type 10) only
      if (sessionElement.getElementType() != AbstractSessionElement.TYPE_URL)
      {
        continue;
      }
      
      // The cast relies on the element type test just above.
      URLSessionElement urlSessionElement = (URLSessionElement)sessionElement;
      
      // The variant strings are computed once above and shared by every element; hits are appended
      // to searchResults instead of being returned.
      searchInExecutedURLSessionElement(sessionElementIndex, urlSessionElement,
        encodedSearchText, decodedSearchText, base64TextSearchText);
        
    }
        
  }

  
  
  
  // Result location types: 1 = request URL, 2 = request header fields, 3 = request content,
  // 4 = response header, 5 = response content.
  // Result data types: 1 = plain text, 2 = URL-encoded, 3 = URL-decoded, 4 = Base64-encoded.
  private void searchInExecutedURLSessionElement(int sessionElementIndex, URLSessionElement urlSessionElement,
    String encodedSearchText, String decodedSearchText, String base64SearchText
  ) throws SearchTextInExecutedURLsException
  {
    // Search last executed HTTP Request
    HTTPRequest lastHTTPRequest = urlSessionElement.getLastHTTPRequest();
    
    // Either object may be null; each location section tests its own source, so a missing response
    // still lets the request sections run. Only the last request and response of the element are
    // looked at.
    HTTPResponse lastHTTPResponse = urlSessionElement.getLastHTTPResponse();
    
    
    
    // Returns at once when an earlier element used up the budget or the time, which is what makes
    // the remaining elements cheap after a stop.
    if (checkStartSearch() == false)
    {
      return;
    }
    
    
    
    
    // Search in absolute URL of last executed URLSessionElement
    if (searchOptions.isSearchInAbsoluteURL())
    {
      if (lastHTTPRequest != null)
      {
        // The stored URL string is the whole text for every pass of this section; a new
        // SearchTextInLines is built per pass from the same string.
        String absoluteURL = lastHTTPRequest.getUrl();
        
        // Search searchText in absolute URL, plain text
        SearchTextInLines searchTextInLines = new SearchTextInLines(absoluteURL);
        // Hands the searcher the budget still left; the loop below re-checks each hit through
        // checkContinueSearch, so this class's own count governs what is kept whatever the
        // searcher returns.
        searchTextInLines.setLimitMaxResults(this.remainingSearchResultsLimit);
        // The plain pass is the only pass in each location that follows the ignore-case option.
        List<SearchTextInLinesResult> resultList = searchTextInLines.performSearch(this.searchText, searchOptions.isSearchIgnoreCase());
        
        for (SearchTextInLinesResult searchTextInLinesResult : resultList)
        {
          // Takes one unit of budget before the hit is kept. Example with a limit of 2 and three
          // URL hits: the first two lower the budget from 2 to 0 and are kept with ids 0 and 1; at
          // the third the budget is 0, the flag is set and the whole element returns.
          if (checkContinueSearch() == false)
          {
            return;
          }
          
          // Raised only after the check passed, so refused hits use no id.
          this.searchResultIdCounter++;
          
          // The location and conversion tags record where and in which form the hit was found; the
          // searcher's own result keeps its line data, which the header section below also relies
          // on.
          SearchTextInExecutedURLsResult searchTextInExecutedURLsResult =
            new SearchTextInExecutedURLsResult(
              this.searchResultIdCounter, sessionElementIndex, urlSessionElement,
              SearchTextInExecutedURLsResult.FOUND_IN_ABSOLUTE_URL,
              SearchTextInExecutedURLsResult.TEXT_CONVERSION_NONE,
              searchTextInLinesResult);
          // Appending right after the id is assigned keeps list order equal to id order.
          this.searchResults.add(searchTextInExecutedURLsResult);
        }
        
        
        
        // Checked between passes so that a budget used up by the previous pass, or an expired
        // time, stops the element before another searcher is built.
        if (checkStartSearch() == false)
        {
          return;
        }
        
        
        // Search URL-encoded, searchText in absolute URL
        if (encodedSearchText != null)
        {
          // Runs only when the encoded form differed from the original, searching the same URL
          // string again.
          searchTextInLines = new SearchTextInLines(absoluteURL);
          searchTextInLines.setLimitMaxResults(this.remainingSearchResultsLimit);
          
          // Important: Do not ignore case on escaped / encoded text
          resultList = searchTextInLines.performSearch(encodedSearchText, false);
          
          for (SearchTextInLinesResult searchTextInLinesResult : resultList)
          {
            if (checkContinueSearch() == false)
            {
              return;
            }
            
            this.searchResultIdCounter++;
            
            SearchTextInExecutedURLsResult searchTextInExecutedURLsResult =
              new SearchTextInExecutedURLsResult(
                this.searchResultIdCounter, sessionElementIndex, urlSessionElement, 
                SearchTextInExecutedURLsResult.FOUND_IN_ABSOLUTE_URL,
                SearchTextInExecutedURLsResult.TEXT_CONVERSION_URL_ENCODED,
                searchTextInLinesResult);
            this.searchResults.add(searchTextInExecutedURLsResult);
          }
        }
        
        
        
        if (checkStartSearch() == false)
        {
          return;
        }
        
        
        // Search URL-decoded, searchText in absolute URL
        if (decodedSearchText != null)
        {
          // Finds the URL holding the decoded form of a search text that was entered in escaped
          // form.
          searchTextInLines = new SearchTextInLines(absoluteURL);
          searchTextInLines.setLimitMaxResults(this.remainingSearchResultsLimit);
          
          // Important: Do not ignore case on escaped / decoded text
          resultList = searchTextInLines.performSearch(decodedSearchText, false);
          
          for (SearchTextInLinesResult searchTextInLinesResult : resultList)
          {
            if (checkContinueSearch() == false)
            {
              return;
            }
            
            this.searchResultIdCounter++;
            
            SearchTextInExecutedURLsResult searchTextInExecutedURLsResult =
              new SearchTextInExecutedURLsResult(
                this.searchResultIdCounter, sessionElementIndex, urlSessionElement, 
                SearchTextInExecutedURLsResult.FOUND_IN_ABSOLUTE_URL,
                SearchTextInExecutedURLsResult.TEXT_CONVERSION_URL_DECODED,
                searchTextInLinesResult);
            this.searchResults.add(searchTextInExecutedURLsResult);
          }
        }
        
        
        
        if (checkStartSearch() == false)
        {
          return;
        }
      
        
        // Search Base64-encoded, searchText in absolute URL
        if (base64SearchText != null)
        {
          // Searches for the padded Base64 pattern built once in executeSearch.
          searchTextInLines = new SearchTextInLines(absoluteURL);
          searchTextInLines.setLimitMaxResults(this.remainingSearchResultsLimit);
          
          // Important: Do not ignore case on Base64-encoded text
          resultList = searchTextInLines.performSearch(base64SearchText, false);
          
          for (SearchTextInLinesResult searchTextInLinesResult : resultList)
          {
            if (checkContinueSearch() == false)
            {
              return;
            }
            
            this.searchResultIdCounter++;
            
            SearchTextInExecutedURLsResult searchTextInExecutedURLsResult = 
              new SearchTextInExecutedURLsResult(
                this.searchResultIdCounter, sessionElementIndex, urlSessionElement,
                SearchTextInExecutedURLsResult.FOUND_IN_ABSOLUTE_URL,
                SearchTextInExecutedURLsResult.TEXT_CONVERSION_BASE64_ENCODED,
                searchTextInLinesResult);
            this.searchResults.add(searchTextInExecutedURLsResult);
          }
        }
        
      }
    }
    
    
    
    // Reached whether or not the URL section ran; stops here if that section used the whole budget
    // or the time.
    if (checkStartSearch() == false)
    {
      return;
    }
    

    
    // Search in HTTP Request Header Fields of last executed URLSessionElement
    
    // Hint: Parameters in HTTP Request line are not searched here, because this
    // would include the URL and this is already searched in the "absolut URL"
    // search before.
    
    if (searchOptions.isSearchInHttpRequestHeaderFields())
    {
      // Without a recorded request this section adds nothing, and the search goes on to the
      // request content check.
      if (lastHTTPRequest != null)
      {
        // Build a pseudo text block from the header fields for search
        
        ArrayList<HTTPHeaderField> headerFieldList = lastHTTPRequest.getHttpRequestHeader().getHeaderFieldList();
        
        // The header fields are joined into one text so the line searcher can be reused; each
        // field is written as a "name: value" line ending in CRLF.
        StringBuilder sb = new StringBuilder();
     
        // Map fakeLineNumbers to the real headerFields
        HashMap<Integer, HTTPHeaderField> headerFieldMap = new HashMap<Integer, HTTPHeaderField>();
     
        int headerFieldLineNumber = 0;
        // Build a pseudo text block of the HTTP-headerFields in memory
        for (HTTPHeaderField headerField : headerFieldList)
        {
          headerFieldLineNumber++;
          
          // Map fakeLineNumbers of fake text lines found, to the real headerFields
          headerFieldMap.put(headerFieldLineNumber, headerField);
          
          // The request line is not written, so line N here is field N, unlike the response header
          // text below, whose first line is the status line.
          sb.append(headerField.getName() + ": " + headerField.getValue() + "\r\n");
        }

        
        // Built once and reused by all four passes of this section, which all resolve their hits
        // through the same map.
        String httpRequestHeaderFieldsString = sb.toString();
        
        
        // Search searchText in HTTP Request Header Fields, plain text
        SearchTextInLines searchTextInLines = new SearchTextInLines(httpRequestHeaderFieldsString);
        searchTextInLines.setLimitMaxResults(this.remainingSearchResultsLimit);
        // Plain pass over the joined fields, with case handling from the options like the URL
        // plain pass.
        List<SearchTextInLinesResult> resultList = searchTextInLines.performSearch(this.searchText, searchOptions.isSearchIgnoreCase());
        
        for (SearchTextInLinesResult searchTextInLinesResult : resultList)
        {
          if (checkContinueSearch() == false)
          {
            return;
          }
          
          this.searchResultIdCounter++;
          
          SearchTextInExecutedURLsResult searchTextInExecutedURLsResult =
            new SearchTextInExecutedURLsResult(
              this.searchResultIdCounter, sessionElementIndex, urlSessionElement,
              SearchTextInExecutedURLsResult.FOUND_IN_HTTP_REQUEST_HEADER_FIELD,
              SearchTextInExecutedURLsResult.TEXT_CONVERSION_NONE,
              searchTextInLinesResult);
              
          // Set original HTTPHeaderField, if available
          //Map fakeLineNumber to the real headerField object
          searchTextInExecutedURLsResult.setFoundInRequestHeaderField(headerFieldMap.get(searchTextInLinesResult.getFoundAtLineNumber()));
            
          this.searchResults.add(searchTextInExecutedURLsResult);
        }
        
        
        
        // Same between-pass check as in the URL section, here guarding the three variant passes
        // over the header fields.
        if (checkStartSearch() == false)
        {
          return;
        }
          
        
        // Search URL-encoded, searchText in  HTTP Request Header Fields
        if (encodedSearchText != null)
        {
          // Each variant pass in this section reuses headerFieldMap, so a header hit in any form
          // carries its field object.
          searchTextInLines = new SearchTextInLines(httpRequestHeaderFieldsString);
          searchTextInLines.setLimitMaxResults(this.remainingSearchResultsLimit);
          
          // Important: Do not ignore case on escaped / encoded text
          resultList = searchTextInLines.performSearch(encodedSearchText, false);
          
          for (SearchTextInLinesResult searchTextInLinesResult : resultList)
          {
            if (checkContinueSearch() == false)
            {
              return;
            }
            
            this.searchResultIdCounter++;
            
            SearchTextInExecutedURLsResult searchTextInExecutedURLsResult =
              new SearchTextInExecutedURLsResult(
                this.searchResultIdCounter, sessionElementIndex, urlSessionElement,
                SearchTextInExecutedURLsResult.FOUND_IN_HTTP_REQUEST_HEADER_FIELD,
                SearchTextInExecutedURLsResult.TEXT_CONVERSION_URL_ENCODED,
                searchTextInLinesResult);
            // Set original HTTPHeaderField, if available
            //Map fakeLineNumber to the real headerField object
            searchTextInExecutedURLsResult.setFoundInRequestHeaderField(headerFieldMap.get(searchTextInLinesResult.getFoundAtLineNumber()));
              
            this.searchResults.add(searchTextInExecutedURLsResult);
          }
        }
        
        
        
        if (checkStartSearch() == false)
        {
          return;
        }
        
        
        // Search URL-decoded, searchText in  HTTP Request Header Fields
        if (decodedSearchText != null)
        {
          searchTextInLines = new SearchTextInLines(httpRequestHeaderFieldsString);
          searchTextInLines.setLimitMaxResults(this.remainingSearchResultsLimit);
          
          // Important: Do not ignore case on escaped / decoded text
          resultList = searchTextInLines.performSearch(decodedSearchText, false);
          
          for (SearchTextInLinesResult searchTextInLinesResult : resultList)
          {
            if (checkContinueSearch() == false)
            {
              return;
            }
            
            this.searchResultIdCounter++;
            
            SearchTextInExecutedURLsResult searchTextInExecutedURLsResult =
              new SearchTextInExecutedURLsResult(
                this.searchResultIdCounter, sessionElementIndex, urlSessionElement,
                SearchTextInExecutedURLsResult.FOUND_IN_HTTP_REQUEST_HEADER_FIELD,
                SearchTextInExecutedURLsResult.TEXT_CONVERSION_URL_DECODED,
                searchTextInLinesResult);
            // Set original HTTPHeaderField, if available
            //Map fakeLineNumber to the real headerField object
            searchTextInExecutedURLsResult.setFoundInRequestHeaderField(headerFieldMap.get(searchTextInLinesResult.getFoundAtLineNumber()));
              
            this.searchResults.add(searchTextInExecutedURLsResult);
          }
        }
        
        
        
        if (checkStartSearch() == false)
        {
          return;
        }
      
        
        // Search Base64-encoded, searchText in HTTP Request Header fields
        if (base64SearchText != null)
        {
          searchTextInLines = new SearchTextInLines(httpRequestHeaderFieldsString);
          searchTextInLines.setLimitMaxResults(this.remainingSearchResultsLimit);
          
          // Important: Do not ignore case on Base64-encoded text
          resultList = searchTextInLines.performSearch(base64SearchText, false);
          
          for (SearchTextInLinesResult searchTextInLinesResult : resultList)
          {
            if (checkContinueSearch() == false)
            {
              return;
            }
            
            this.searchResultIdCounter++;
            
            SearchTextInExecutedURLsResult searchTextInExecutedURLsResult =
              new SearchTextInExecutedURLsResult(
                this.searchResultIdCounter, sessionElementIndex, urlSessionElement, 
                SearchTextInExecutedURLsResult.FOUND_IN_HTTP_REQUEST_HEADER_FIELD,
                SearchTextInExecutedURLsResult.TEXT_CONVERSION_BASE64_ENCODED,
                searchTextInLinesResult);
            // Set original HTTPHeaderField, if available
            //Map fakeLineNumber to the real headerField object
            searchTextInExecutedURLsResult.setFoundInRequestHeaderField(headerFieldMap.get(searchTextInLinesResult.getFoundAtLineNumber()));
              
            this.searchResults.add(searchTextInExecutedURLsResult);
          }
        }
        
      }
    }
    

    
    // Reached after the request header section; a budget or time stop there ends the element here.
    if (checkStartSearch() == false)
    {
      return;
    }
    
    
    // Search in HTTP Request Content of last executed URLSessionElement
    if (searchOptions.isSearchInHttpRequestContent())
    {
      if (lastHTTPRequest != null)
      {
        // A request without content object skips the whole content section.
        HTTPRequestContent httpRequestContent = lastHTTPRequest.getHttpRequestContent();
      
        if (httpRequestContent != null)
        {
          // Searches the merged raw bytes; an empty array skips everything below.
          byte[] content = httpRequestContent.getRawMergedContent();
          
          if (content.length > 0)
          {
            // The MIME type comes from the request's Content-Type header, not from the bytes; it
            // drives the quick binary test and is stored on every content hit.
            HTTPContentType httpContentType = lastHTTPRequest.getHttpRequestHeader().getContentType();
            String mimeType = httpContentType.getMimeType();
            
            
            // Both start false, so image and video bodies, which skip the tests below, end up
            // classified as binary.
            boolean is90ASCIIContent = false;
            boolean isUTF8Content = false;
            
            // Detect human readable data heuristically (text, HTML, JSON, XML, ...)
            if (mimeType.startsWith("image/") ||
              mimeType.startsWith("video/"))
            {
              // Consider images and videos as binary data here for some performance saving
            }
            else
            {
              // Runs on the whole body regardless of size; only the UTF-8 test below is shortened
              // for large bodies.
              is90ASCIIContent = Utils.is90HumanReadableASCII(content);
              
              // Below 12 bytes only the ASCII result decides, so for example an 8-byte body that
              // fails the ASCII test counts as binary.
              if (content.length < 12)
              {
                // Too short for an UTF-8 content detection
              }
              else
              {
                // Do only rough UTF-8 detection on huge data to save CPU time
                if (content.length > 1024)
                {
                  // Do only rough UTF-8 detection on the first 1K data
                  byte[] contentFragment = new byte[1024];
                  // Copies exactly the first 1024 bytes; a body of exactly 1024 bytes takes the
                  // other branch and is tested whole, while one of 1025 bytes is judged by its
                  // first 1024.
                  System.arraycopy(content, 0, contentFragment, 0, 1024);
                  
                  // Do not make validation on first 1K content, because there may be a multi-byte
                  // sequence at byte position 1.025
                  isUTF8Content = Lib.isUTF8(contentFragment, true);
                }
                else
                {
                  // Bodies from 12 to 1024 bytes are tested in full, with false as the second
                  // argument where the fragment call passes true.
                  isUTF8Content = Lib.isUTF8(content, false);
                }
              }
            }
            
            boolean isBinaryData = false;
            
            // Text if either test passed, binary otherwise; the excluded-binary option is applied
            // only after this decision.
            if (is90ASCIIContent || isUTF8Content)
            {
              // Human readable text
              isBinaryData = false;
            }
            else
            {
              // Binary data
              isBinaryData = true;
            }
            
            

            // Optionally exclude search in binary data
            if (isBinaryData == false ||
              searchOptions.isExcludeSearchInBinaryData() == false)
            {
              // Decoded as UTF-8 even for binary bodies when exclusion is off; Java replaces
              // malformed sequences with U+FFFD, so only the well-formed parts can match an
              // ordinary search text.
              String requestContentStr = new String(content, StandardCharsets.UTF_8);
              
              
              // The decoded string is built once and shared by the four passes of this section.
              SearchTextInLines searchTextInLines = new SearchTextInLines(requestContentStr);
              searchTextInLines.setLimitMaxResults(this.remainingSearchResultsLimit);
              List<SearchTextInLinesResult> resultList = searchTextInLines.performSearch(this.searchText, searchOptions.isSearchIgnoreCase());
              
              for (SearchTextInLinesResult searchTextInLinesResult : resultList)
              {
                if (checkContinueSearch() == false)
                {
                  return;
                }
                
                this.searchResultIdCounter++;
                
                SearchTextInExecutedURLsResult searchTextInExecutedURLsResult =
                  new SearchTextInExecutedURLsResult(
                    this.searchResultIdCounter, sessionElementIndex, urlSessionElement,
                    SearchTextInExecutedURLsResult.FOUND_IN_HTTP_REQUEST_CONTENT,
                    SearchTextInExecutedURLsResult.TEXT_CONVERSION_NONE,
                    searchTextInLinesResult);
                
                // Only content hits get a MIME type; URL and header hits never have it set here.
                searchTextInExecutedURLsResult.setContentMimeType(mimeType);
                
                this.searchResults.add(searchTextInExecutedURLsResult);
              }
              
              
              
              // Guards the encoded pass; passes that follow a budget or time stop are not started.
              if (checkStartSearch() == false)
              {
                return;
              }
              
              
              // Search URL-encoded, searchText in  HTTP Request Content
              if (encodedSearchText != null)
              {
                // The encoded, decoded and Base64 passes here repeat the URL pattern over the
                // decoded body, each tagging hits with the request content location and the MIME
                // type.
                searchTextInLines = new SearchTextInLines(requestContentStr);
                searchTextInLines.setLimitMaxResults(this.remainingSearchResultsLimit);
                
                // Important: Do not ignore case on escaped / encoded text
                resultList = searchTextInLines.performSearch(encodedSearchText, false);
                
                for (SearchTextInLinesResult searchTextInLinesResult : resultList)
                {
                  if (checkContinueSearch() == false)
                  {
                    return;
                  }
                  
                  this.searchResultIdCounter++;
                  
                  SearchTextInExecutedURLsResult searchTextInExecutedURLsResult =
                    new SearchTextInExecutedURLsResult(
                      this.searchResultIdCounter, sessionElementIndex, urlSessionElement,
                    SearchTextInExecutedURLsResult.FOUND_IN_HTTP_REQUEST_CONTENT,
                    SearchTextInExecutedURLsResult.TEXT_CONVERSION_URL_ENCODED,
                    searchTextInLinesResult);
                  
                  searchTextInExecutedURLsResult.setContentMimeType(mimeType);
                    
                  this.searchResults.add(searchTextInExecutedURLsResult);
                }
              }
              
              
              
              if (checkStartSearch() == false)
              {
                return;
              }
              
              
              // Search URL-decoded, searchText in  HTTP Request Content
              if (decodedSearchText != null)
              {
                searchTextInLines = new SearchTextInLines(requestContentStr);
                searchTextInLines.setLimitMaxResults(this.remainingSearchResultsLimit);
                
                // Important: Do not ignore case on escaped / decoded text
                resultList = searchTextInLines.performSearch(decodedSearchText, false);
                
                for (SearchTextInLinesResult searchTextInLinesResult : resultList)
                {
                  if (checkContinueSearch() == false)
                  {
                    return;
                  }
                  
                  this.searchResultIdCounter++;
                  
                  SearchTextInExecutedURLsResult searchTextInExecutedURLsResult =
                    new SearchTextInExecutedURLsResult(
                      this.searchResultIdCounter, sessionElementIndex, urlSessionElement,
                    SearchTextInExecutedURLsResult.FOUND_IN_HTTP_REQUEST_CONTENT,
                    SearchTextInExecutedURLsResult.TEXT_CONVERSION_URL_DECODED,
                    searchTextInLinesResult);
                  
                  searchTextInExecutedURLsResult.setContentMimeType(mimeType);
                    
                  this.searchResults.add(searchTextInExecutedURLsResult);
                }
              }
              
              
              
              if (checkStartSearch() == false)
              {
                return;
              }
            
              
              // Search Base64-encoded, searchText in HTTP Request content
              if (base64SearchText != null)
              {
                searchTextInLines = new SearchTextInLines(requestContentStr);
                searchTextInLines.setLimitMaxResults(this.remainingSearchResultsLimit);
                
                // Important: Do not ignore case on Base64-encoded text
                resultList = searchTextInLines.performSearch(base64SearchText, false);
                
                for (SearchTextInLinesResult searchTextInLinesResult : resultList)
                {
                  if (checkContinueSearch() == false)
                  {
                    return;
                  }
                  
                  this.searchResultIdCounter++;
                  
                  SearchTextInExecutedURLsResult searchTextInExecutedURLsResult =
                    new SearchTextInExecutedURLsResult(
                      this.searchResultIdCounter, sessionElementIndex, urlSessionElement, 
                    SearchTextInExecutedURLsResult.FOUND_IN_HTTP_REQUEST_CONTENT,
                    SearchTextInExecutedURLsResult.TEXT_CONVERSION_BASE64_ENCODED,
                    searchTextInLinesResult);
                    
                  searchTextInExecutedURLsResult.setContentMimeType(mimeType);
                    
                  this.searchResults.add(searchTextInExecutedURLsResult);
                }
              }
            }
          }
        }
      }
    }

    
    // Reached after the request content section, whether or not its content was searched.
    if (checkStartSearch() == false)
    {
      return;
    }
    
    
    // Search in HTTP Response Header of last executed URLSessionElement
    if (searchOptions.isSearchInHttpResponseHeader())
    {
      if (lastHTTPResponse != null)
      {
        // A response without a header object skips this section, and no header text is built.
        HTTPResponseHeader httpResponseHeader = lastHTTPResponse.getHttpResponseHeader();
        
        // Build a pseudo text block from the header fields for search
        
        if (httpResponseHeader != null)
        {
          StringBuilder sb = new StringBuilder();
          
          // First line of HTTP Response Header
          sb.append(httpResponseHeader.getFirstResponseLine() + "\r\n");
          
          // Each field is written as a "name: value" line ending in CRLF, the same layout as the
          // request header text.
          ArrayList<HTTPHeaderField> headerFieldList = httpResponseHeader.getHeaderFieldList();
          
          for (HTTPHeaderField headerField : headerFieldList)
          {
            sb.append(headerField.getName() + ": " + headerField.getValue() + "\r\n");
          }
  
          // Built once and reused by all four passes of this section.
          String httpResponseHeaderString = sb.toString();
          
          
          // Search searchText in HTTP Response Header, plain text
          SearchTextInLines searchTextInLines = new SearchTextInLines(httpResponseHeaderString);
          searchTextInLines.setLimitMaxResults(this.remainingSearchResultsLimit);
          List<SearchTextInLinesResult> resultList = searchTextInLines.performSearch(this.searchText, searchOptions.isSearchIgnoreCase());
          
          for (SearchTextInLinesResult searchTextInLinesResult : resultList)
          {
            if (checkContinueSearch() == false)
            {
              return;
            }
            
            this.searchResultIdCounter++;
            
            SearchTextInExecutedURLsResult searchTextInExecutedURLsResult =
              new SearchTextInExecutedURLsResult(
                this.searchResultIdCounter, sessionElementIndex, urlSessionElement,
                SearchTextInExecutedURLsResult.FOUND_IN_HTTP_RESPONSE_HEADER,
                SearchTextInExecutedURLsResult.TEXT_CONVERSION_NONE,
                searchTextInLinesResult);
              
            this.searchResults.add(searchTextInExecutedURLsResult);
          }
          
          
          
          // Same between-pass check, guarding the variant passes over the response header text.
          if (checkStartSearch() == false)
          {
            return;
          }
            
          
          // Search URL-encoded, searchText in  HTTP Response Header
          if (encodedSearchText != null)
          {
            searchTextInLines = new SearchTextInLines(httpResponseHeaderString);
            searchTextInLines.setLimitMaxResults(this.remainingSearchResultsLimit);
            
            // Important: Do not ignore case on escaped / encoded text
            resultList = searchTextInLines.performSearch(encodedSearchText, false);
            
            for (SearchTextInLinesResult searchTextInLinesResult : resultList)
            {
              if (checkContinueSearch() == false)
              {
                return;
              }
              
              this.searchResultIdCounter++;
              
              SearchTextInExecutedURLsResult searchTextInExecutedURLsResult =
                new SearchTextInExecutedURLsResult(
                  this.searchResultIdCounter, sessionElementIndex, urlSessionElement,
                  SearchTextInExecutedURLsResult.FOUND_IN_HTTP_RESPONSE_HEADER,
                  SearchTextInExecutedURLsResult.TEXT_CONVERSION_URL_ENCODED,
                  searchTextInLinesResult);
                
              this.searchResults.add(searchTextInExecutedURLsResult);
            }
          }
          
          
          
          if (checkStartSearch() == false)
          {
            return;
          }
          
          
          // Search URL-decoded, searchText in  HTTP Response Header
          if (decodedSearchText != null)
          {
            searchTextInLines = new SearchTextInLines(httpResponseHeaderString);
            searchTextInLines.setLimitMaxResults(this.remainingSearchResultsLimit);
            
            // Important: Do not ignore case on escaped / decoded text
            resultList = searchTextInLines.performSearch(decodedSearchText, false);
            
            for (SearchTextInLinesResult searchTextInLinesResult : resultList)
            {
              if (checkContinueSearch() == false)
              {
                return;
              }
              
              this.searchResultIdCounter++;
              
              SearchTextInExecutedURLsResult searchTextInExecutedURLsResult =
                new SearchTextInExecutedURLsResult(
                  this.searchResultIdCounter, sessionElementIndex, urlSessionElement,
                  SearchTextInExecutedURLsResult.FOUND_IN_HTTP_RESPONSE_HEADER,
                  SearchTextInExecutedURLsResult.TEXT_CONVERSION_URL_DECODED,
                  searchTextInLinesResult);
                
              this.searchResults.add(searchTextInExecutedURLsResult);
            }
          }
          
          
          
          if (checkStartSearch() == false)
          {
            return;
          }
        
          
          // Search Base64-encoded, searchText in HTTP Response Header
          if (base64SearchText != null)
          {
            searchTextInLines = new SearchTextInLines(httpResponseHeaderString);
            searchTextInLines.setLimitMaxResults(this.remainingSearchResultsLimit);
            
            // Important: Do not ignore case on Base64-encoded text
            resultList = searchTextInLines.performSearch(base64SearchText, false);
            
            for (SearchTextInLinesResult searchTextInLinesResult : resultList)
            {
              if (checkContinueSearch() == false)
              {
                return;
              }
              
              this.searchResultIdCounter++;
              
              SearchTextInExecutedURLsResult searchTextInExecutedURLsResult =
                new SearchTextInExecutedURLsResult(
                  this.searchResultIdCounter, sessionElementIndex, urlSessionElement, 
                  SearchTextInExecutedURLsResult.FOUND_IN_HTTP_RESPONSE_HEADER,
                  SearchTextInExecutedURLsResult.TEXT_CONVERSION_BASE64_ENCODED,
                  searchTextInLinesResult);
                
              this.searchResults.add(searchTextInExecutedURLsResult);
            }
          }
        }
      }
    }


    
    // Last between-section check before the response body, so a spent budget or time stops the
    // element here.
    if (checkStartSearch() == false)
    {
      return;
    }
    
    
    // Search in HTTP Response Content of last executed URLSessionElement
    if (searchOptions.isSearchInHttpResponseContent())
    {
      if (lastHTTPResponse != null)
      {
        // A response without a content object skips the section.
        HTTPResponseContent httpResponseContent = lastHTTPResponse.getHttpResponseContent();
      
        if (httpResponseContent != null)
        {
          // Truncated bodies are skipped outright; only complete content is searched.
          if (httpResponseContent.isContentTruncated() == false)
          {
            // Stays null if getContent throws; the null test below then skips the section instead
            // of ending the whole search with an exception.
            byte[] content = null;
            
            try
            {
              content = httpResponseContent.getContent();
            }
            catch (Exception e)
            {
              // Ignore any exception here
            }
            
            
            // An empty body is skipped like a missing one.
            if (content != null &&
              content.length > 0)
            {
              // The MIME type comes from the response header and is attached to each content hit.
              String mimeType = lastHTTPResponse.getHttpResponseHeader().getContentMIMEType();
              
              boolean is90ASCIIContent = false;
              boolean isUTF8Content = false;
              
              // Detect human readable data heuristically (text, HTML, JSON, XML, ...)
              if (mimeType.startsWith("image/") ||
                mimeType.startsWith("video/") ||
                mimeType.startsWith("font/"))
              {
                // Consider images, videos and fonts as binary data here for some performance saving
              }
              else
              {
                // Runs on the whole body; only the UTF-8 check below is limited by size.
                is90ASCIIContent = Utils.is90HumanReadableASCII(content);
                
                if (content.length < 12)
                {
                  // Too short for an UTF-8 content detection
                }
                else
                {
                  // Do only rough UTF-8 detection on huge data to save CPU time
                  if (content.length > 1024)
                  {
                    // Do only rough UTF-8 detection on the first 1K data
                    byte[] contentFragment = new byte[1024];
                    // Same size rule as for requests: a 5000-byte body is judged by bytes 0 to
                    // 1023, while a body of 12 to 1024 bytes is tested whole.
                    System.arraycopy(content, 0, contentFragment, 0, 1024);
                    
                    // Do not make validation on first 1K content, because there may be a multi-byte
                    // sequence at byte position 1.025
                    isUTF8Content = Lib.isUTF8(contentFragment, true);
                  }
                  else
                  {
                    isUTF8Content = Lib.isUTF8(content, false);
                  }
                }
              }
              
              boolean isBinaryData = false;
              
              if (is90ASCIIContent ||
                isUTF8Content)
              {
                // Human readable text
                isBinaryData = false;
              }
              else
              {
                // Binary data
                isBinaryData = true;
              }
              
              

              // Optionally exclude search in binary data
              if (isBinaryData == false ||
                searchOptions.isExcludeSearchInBinaryData() == false)
              {
                // Decoded as UTF-8 whatever the binary verdict was, once the exclusion option
                // allowed the search; the string is shared by the four passes below.
                String responseContentStr = new String(content, StandardCharsets.UTF_8);
                
                // Line based text search
                
                // Search searchText in HTTP Response Content, plain text
                SearchTextInLines searchTextInLines = new SearchTextInLines(responseContentStr);
                searchTextInLines.setLimitMaxResults(this.remainingSearchResultsLimit);
                // Plain pass over the response body, following the ignore-case option.
                List<SearchTextInLinesResult> resultList = searchTextInLines.performSearch(this.searchText, searchOptions.isSearchIgnoreCase());
                
                for (SearchTextInLinesResult searchTextInLinesResult : resultList)
                {
                  if (checkContinueSearch() == false)
                  {
                    return;
                  }
                  
                  this.searchResultIdCounter++;
                  
                  SearchTextInExecutedURLsResult searchTextInExecutedURLsResult =
                    new SearchTextInExecutedURLsResult(
                      this.searchResultIdCounter, sessionElementIndex, urlSessionElement,
                      SearchTextInExecutedURLsResult.FOUND_IN_HTTP_RESPONSE_CONTENT,
                      SearchTextInExecutedURLsResult.TEXT_CONVERSION_NONE,
                      searchTextInLinesResult);
                  searchTextInExecutedURLsResult.setContentMimeType(mimeType);
                      
                  this.searchResults.add(searchTextInExecutedURLsResult);
                }
                
                
                
                if (checkStartSearch() == false)
                {
                  return;
                }
                
                
                // Search URL-encoded, searchText in  HTTP Response Content
                if (encodedSearchText != null)
                {
                  searchTextInLines = new SearchTextInLines(responseContentStr);
                  searchTextInLines.setLimitMaxResults(this.remainingSearchResultsLimit);
                  
                  // Important: Do not ignore case on escaped / encoded text
                  resultList = searchTextInLines.performSearch(encodedSearchText, false);
                  
                  for (SearchTextInLinesResult searchTextInLinesResult : resultList)
                  {
                    if (checkContinueSearch() == false)
                    {
                      return;
                    }
                    
                    this.searchResultIdCounter++;
                    
                    SearchTextInExecutedURLsResult searchTextInExecutedURLsResult =
                      new SearchTextInExecutedURLsResult(
                        this.searchResultIdCounter, sessionElementIndex, urlSessionElement,
                      SearchTextInExecutedURLsResult.FOUND_IN_HTTP_RESPONSE_CONTENT,
                      SearchTextInExecutedURLsResult.TEXT_CONVERSION_URL_ENCODED,
                      searchTextInLinesResult);
                    searchTextInExecutedURLsResult.setContentMimeType(mimeType);
                      
                    this.searchResults.add(searchTextInExecutedURLsResult);
                  }
                }
                
                
                
                if (checkStartSearch() == false)
                {
                  return;
                }
                
                
                // Search URL-decoded, searchText in  HTTP Response Content
                if (decodedSearchText != null)
                {
                  searchTextInLines = new SearchTextInLines(responseContentStr);
                  searchTextInLines.setLimitMaxResults(this.remainingSearchResultsLimit);
                  
                  // Important: Do not ignore case on escaped / decoded text
                  resultList = searchTextInLines.performSearch(decodedSearchText, false);
                  
                  for (SearchTextInLinesResult searchTextInLinesResult : resultList)
                  {
                    if (checkContinueSearch() == false)
                    {
                      return;
                    }
                    
                    this.searchResultIdCounter++;
                    
                    SearchTextInExecutedURLsResult searchTextInExecutedURLsResult =
                      new SearchTextInExecutedURLsResult(
                        this.searchResultIdCounter, sessionElementIndex, urlSessionElement,
                      SearchTextInExecutedURLsResult.FOUND_IN_HTTP_RESPONSE_CONTENT,
                      SearchTextInExecutedURLsResult.TEXT_CONVERSION_URL_DECODED,
                      searchTextInLinesResult);
                    searchTextInExecutedURLsResult.setContentMimeType(mimeType);
                      
                    this.searchResults.add(searchTextInExecutedURLsResult);
                  }
                }
                
                
                
                if (checkStartSearch() == false)
                {
                  return;
                }
              
                
                // Search Base64-encoded, searchText in HTTP Response content
                if (base64SearchText != null)
                {
                  searchTextInLines = new SearchTextInLines(responseContentStr);
                  searchTextInLines.setLimitMaxResults(this.remainingSearchResultsLimit);
                  
                  // Important: Do not ignore case on Base64-encoded text
                  resultList = searchTextInLines.performSearch(base64SearchText, false);
                  
                  for (SearchTextInLinesResult searchTextInLinesResult : resultList)
                  {
                    if (checkContinueSearch() == false)
                    {
                      return;
                    }
                    
                    this.searchResultIdCounter++;
                    
                    SearchTextInExecutedURLsResult searchTextInExecutedURLsResult =
                      new SearchTextInExecutedURLsResult(
                        this.searchResultIdCounter, sessionElementIndex, urlSessionElement, 
                      SearchTextInExecutedURLsResult.FOUND_IN_HTTP_RESPONSE_CONTENT,
                      SearchTextInExecutedURLsResult.TEXT_CONVERSION_BASE64_ENCODED,
                      searchTextInLinesResult);
                    searchTextInExecutedURLsResult.setContentMimeType(mimeType);
                      
                    this.searchResults.add(searchTextInExecutedURLsResult);
                  }
                }
              }
            }
          }
        }
      }
    }
  }
  
  
  
  // Returns false, if search should be stopped
  private boolean checkStartSearch()
  {
    // Used before each pass: checks both limits without taking any budget. The budget is tested
    // first, so when both limits have been hit only the result flag is set by this call.
    if (this.remainingSearchResultsLimit <= 0)
    {
      this.maxSearchResultsLimitReached = true;
      return false;
    }
    
    // Integer division floors the elapsed time: with a limit of 30, 30999 ms gives 30 and the
    // search goes on, 31000 ms gives 31 and it stops.
    if ((System.currentTimeMillis() - this.startSearchTimeStamp) / 1000 > this.maxSearchTimeLimit)
    {
      this.maxSearchTimeLimitReached = true;
      return false;
    }
    
    return true;
  }
  
  
  
  // Returns false, if search should be stopped
  private boolean checkContinueSearch()
  {
    // Used for each hit before it is kept: budget tested first, then lowered by one, then time
    // tested.
    if (this.remainingSearchResultsLimit <= 0)
    {
      this.maxSearchResultsLimitReached = true;
      return false;
    }
    // Count the result about to be added
    this.remainingSearchResultsLimit--;
    
    // The time test follows the decrement, so a hit refused for time has already taken one unit of
    // budget; with one unit left, this can set the result flag too at the next element's first
    // check.
    if ((System.currentTimeMillis() - this.startSearchTimeStamp) / 1000 > this.maxSearchTimeLimit)
    {
      this.maxSearchTimeLimitReached = true;
      return false;
    }
    
    // True tells the caller to keep the hit; the budget has already been lowered for it.
    return true;
  }
  
  
    
  /**
   * The configured cap, not the budget still left.
   */
  public int getMaxSearchResultsLimit()
  {
    return this.maxSearchResultsLimit;
  }
  

  /**
   * Read after executeSearch to tell whether the result list was cut off by the count limit or the
   * budget was used up exactly.
   */
  public boolean isMaxSearchResultsLimitReached()
  {
    return this.maxSearchResultsLimitReached;
  }
  
  
  public int getMaxSearchTimeLimit()
  {
    return this.maxSearchTimeLimit;
  }
  

  /**
   * Read after executeSearch to tell whether passes were stopped by elapsed time.
   */
  public boolean isMaxSearchTimeLimitReached()
  {
    return this.maxSearchTimeLimitReached;
  }
  
  
  
  /**
   * Returns the internal list itself, so changes made by the caller also change what toJsonObject
   * reports.
   */
  public List<SearchTextInExecutedURLsResult> getSearchResultsList()
  {
    return this.searchResults;
  }
  
  
  
  /**
   * Writes the summary numbers first, then one JSON object per result in list order, each produced
   * by the result itself.
   */
  public JsonObject toJsonObject()
  {
    JsonObject o = new JsonObject();
    // Count of kept results; each kept hit first lowered the budget, so with a non-negative limit
    // set before the search this count stays within maxSearchResultsLimit.
    o.add("numSearchResults", this.searchResults.size());
    o.add("maxSearchResultsLimit", this.maxSearchResultsLimit);
    o.add("maxSearchResultsLimitReached", this.maxSearchResultsLimitReached);
    o.add("maxSearchTimeLimit", this.maxSearchTimeLimit);
    o.add("maxSearchTimeLimitReached", this.maxSearchTimeLimitReached);
    
    // Array order matches result ids, since results were appended as their ids were assigned.
    JsonArray searchResultsArray = new JsonArray();
    for (SearchTextInExecutedURLsResult searchResult : this.searchResults)
    {
      searchResultsArray.add(searchResult.toJsonObject());
    }
    o.add("searchResultsArray", searchResultsArray);
    
    return o;
  }
  
}
