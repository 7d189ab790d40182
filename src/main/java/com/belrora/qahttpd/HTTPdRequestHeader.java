package com.belrora.qahttpd;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicLong;

//-----------------------------------------------
// HTTPdRequestHeader
//-----------------------------------------------

/**
 * <p>Object for internal handling of a received and validated
 * HTTP request header.
 * </p>
 */
public class HTTPdRequestHeader {
        
	// used only for logging
	HTTPdLogAdapterInterface log = null;

    // HTTP request methods accepted in the first header line
    public final static HashSet<String> validHttpRequestMethodSet = new HashSet<String>();

	// unique request header Id generator
    private static final AtomicLong requestHeaderIdCounter = new AtomicLong();

	// time stamp of the first received byte from the client
    private long firstReceivedByteTimeStamp = -1;
	/**
	 * Set once the blank line ending the header has been read.
	 */
	private long requestHeaderFullyReceivedTimeStamp = -1;
	/**
	 * Taken from a shared AtomicLong, so ids stay unique across worker threads; the first instance
	 * gets 1.
	 */
	private final long requestHeaderId;
	
    /**
     * Raw lines in arrival order; index 0 is the request line. Also the lock for the lazily built
     * header and cookie maps.
     */
    private ArrayList<String> headerLineList = new ArrayList<String>();
    private String requestMethod = null;
    private String httpVersion = null;
    private String pathAndQuery = null;
    private String path = null;
    private String query = null;
    
    private LinkedHashMap<String,String> headerFieldMap = null;
    private LinkedHashMap<String,String> queryParamMap = null;
    private LinkedHashMap<String,String> cookieMap = null;
    
    private HTTPdAnonymousSession anonymousSession = null;
    private String newAnonymousSessionCookieValue = null;
    private HTTPdAuthenticatedSession authenticatedSession = null;
    private String newAuthenticatedSessionCookieValue = null;
    
    private boolean forceDeleteAuthenticatedSession = false;
    
    static {
        // Lookups upper-case the received method first, so every entry here must be upper case.
        validHttpRequestMethodSet.add("GET");
        validHttpRequestMethodSet.add("POST");
        validHttpRequestMethodSet.add("HEAD");
        validHttpRequestMethodSet.add("PUT");
        validHttpRequestMethodSet.add("PATCH");
        validHttpRequestMethodSet.add("DELETE");
        validHttpRequestMethodSet.add("TRACE");
        validHttpRequestMethodSet.add("OPTIONS");
        validHttpRequestMethodSet.add("CONNECT");

        // following methods are WEBDAV specific methods
        validHttpRequestMethodSet.add("PROPFIND");
        validHttpRequestMethodSet.add("PROPPATCH");
        validHttpRequestMethodSet.add("MKCOL");
        validHttpRequestMethodSet.add("COPY");
        validHttpRequestMethodSet.add("MOVE");
        validHttpRequestMethodSet.add("LOCK");
        validHttpRequestMethodSet.add("UNLOCK");
    }

    //------------------------------------------------------------------
    // Constructor
    //------------------------------------------------------------------
    
    /**
     * <p>Constructor that processes the data from the {@link HTTPdConnection}.
     * If all goes well, the {@code HTTPdRequestHeader} is available
     * after calling the constructor.
     * All errors are reported via throwing {@link Exception}.
     * </p>
     * @param httpdProperties {@link QAHTTPdProperties}
     * @param connection {@link HTTPdConnection}
     * @param workerThread {@link HTTPdWorkerThread}
     * @throws HTTPdClientConnectionTimeoutException
     * @throws HTTPdClientConnectionCloseException
	 * @throws HTTPdInvalidRequestHeaderException
     */
    public HTTPdRequestHeader(QAHTTPdProperties httpdProperties, HTTPdConnection connection, HTTPdWorkerThread workerThread) throws IOException, HTTPdInvalidRequestHeaderException
    {
    	String headerLine = "";
    	this.requestHeaderId = requestHeaderIdCounter.incrementAndGet();
    	this.log = httpdProperties.getLogAdapter();
    	log.message(4, "=== WAITING FOR REQUEST HEADER ===");
    	
    	// Read first line of the request from input stream
    	try {
    		// Only this first read records the first-byte time stamp; an idle connection may time
    		// out while waiting here.
    		headerLine = readLine(connection.getCountingPushbackInputStream(), true);

    		// Set after the first line arrives, so time spent idle before the request is not
    		// counted as execution time.
    		workerThread.setStartExecutionTimestamp(System.currentTimeMillis());	    		

    		int lineCount = 0;
            // An empty line ends the header. readLine also returns an empty string at end of
            // stream, so a dropped connection ends the loop too.
            while (headerLine.length()>0) {
            	lineCount++;
                headerLineList.add(headerLine);
                if (lineCount == 1) {
					// An unknown method is rejected before any further line is read.
					verifyFirstHeaderLine(headerLine);
	                log.message(7, connection.getProtocolAsString() + " " + headerLine);
                }
                log.message(4, "Req Header --> " +  headerLine);
            	headerLine = readLine(connection.getCountingPushbackInputStream(), false);
            }
        } 
    	catch (SocketException se) { 
            // (probably) complete end of stream, ie socket closed from client side            
        	throw new HTTPdClientConnectionCloseException("Client has closed the socket - normal case");
        }
        catch (SocketTimeoutException ste) {
            // read timeout occurred on listening to the header line
        	throw new HTTPdClientConnectionTimeoutException("Read timeout occurred during waiting for receiving the HTTP request header - normal case");
        }
        // if we get here, we have a full header
    	requestHeaderFullyReceivedTimeStamp = System.currentTimeMillis();

        // Nothing came before the blank line or end of stream, e.g. the client connected and
        // closed, or sent a blank line first; treated as a close, not as a malformed request.
        if (headerLineList.size() == 0) {
        	throw new HTTPdClientConnectionCloseException("Client has closed the socket - normal case");
        }

        // the HTTP request method, e.g. GET or POST
        String firstRequestLine = headerLineList.get(0);
        // e.g. "get /a?b=1 HTTP/1.1" yields method GET, target "/a?b=1" and version "1.1".
        StringTokenizer strtok = new StringTokenizer(firstRequestLine, " \t");

        // get HTTP method
        if (strtok.hasMoreTokens()) {
            requestMethod = strtok.nextToken().toUpperCase();
            // get the complete request path including the query, if present
            if (strtok.hasMoreTokens()) {
                pathAndQuery = strtok.nextToken();
    
                // read HTTP version
                if (strtok.hasMoreTokens()) {
                    // Only the part after "/" is kept, so "HTTP/1.1" becomes "1.1"; a token
                    // without "/" leaves the version unset.
                    String protocolAndVersion = strtok.nextToken().toUpperCase();
                    int slashIndex = protocolAndVersion.indexOf("/");
                    if (slashIndex != -1) {
                        httpVersion = protocolAndVersion.substring(slashIndex + 1);
                    }
                }
            }
        }

        if (requestMethod == null) {
            throw new HTTPdInvalidRequestHeaderException("No HTTP request method in header. Received request line = \""+firstRequestLine+"\"");
        }
        if (pathAndQuery == null) {
            throw new HTTPdInvalidRequestHeaderException("No request path in header. Received request line = \""+firstRequestLine+"\"");
        }
        // A request line with only method and path is handled as 1.0.
        if (httpVersion == null) {
            // default protocol version if not explicitly defined
            httpVersion = "1.0";
        }
        // Only 1.0 and 1.1 pass; e.g. "HTTP/2.0" is rejected.
        if (!httpVersion.equalsIgnoreCase("1.0") && !httpVersion.equalsIgnoreCase("1.1")) {
            throw new HTTPdInvalidRequestHeaderException("Invalid HTTP protocol version in header: "+httpVersion+". Received request line = \""+firstRequestLine+"\"");
        }
        
        // Split at the first "?" before decoding, so an encoded "%3F" in the path cannot split it.
        // The query is kept undecoded.
        int queryIndex = pathAndQuery.indexOf("?");
        if (queryIndex != -1) {
            path = pathAndQuery.substring(0,queryIndex);
            query = pathAndQuery.substring(queryIndex+1);
        }
        else {
            path = pathAndQuery;
        }
        // e.g. "?x=1" yields path "/" and query "x=1".
        if (path == null || path.length() == 0) {
            path = "/";
        }
        // URLDecoder also turns "+" into a space, and a malformed escape such as "%G1" throws
        // IllegalArgumentException out of the constructor.
        path = decodeUrlPart(path);
        // Guarantees a non-null query, which getQueryParamMap locks on.
        if (query == null) {
            query = "";
        }	        
    }
            
    //------------------------------------------------------------------
    // Helper method for reading the HTTP header lines
    //------------------------------------------------------------------

    private String readLine(HTTPdCountingPushbackInputStream pin, boolean onFirstLine) throws IOException
    {
        // Each byte is cast to a char, so header bytes above 0x7F are read as ISO-8859-1, not
        // decoded as UTF-8.
        StringBuilder sb = new StringBuilder(64);
        while (true) {
        	int i = pin.read();
        	// At end of stream the text read so far is returned, possibly an empty string.
        	if (i == -1) { // remote end has disconnected
        		break;
        	}
        	if (onFirstLine && firstReceivedByteTimeStamp == -1) {
        		// first byte ever received
        		firstReceivedByteTimeStamp = System.currentTimeMillis();
        	}
            // CR LF, a lone CR and a lone LF all end a line; the byte after a lone CR is pushed
            // back for the next line.
            if (i == '\r') {
                i = pin.read();
                if (i != '\n') {
                    pin.unread(i);
                }
                break;
            }
            if (i == '\n') {
                break;
            }
            sb.append((char)i);
        }
        
        return sb.toString();
    }
    
	private static void verifyFirstHeaderLine(String firstHeaderLine) throws HTTPdInvalidRequestHeaderException {
		// Needs at least two space-separated tokens, with the method first.
		StringTokenizer strtok = new StringTokenizer(firstHeaderLine, " ");
		if (strtok.countTokens() < 2) {
			throw new HTTPdInvalidRequestHeaderException("Invalid first line of HTTP request header: No space detected");
		}
		String httpRequestMethod = strtok.nextToken().toUpperCase();
		if (!validHttpRequestMethodSet.contains(httpRequestMethod)) {
			throw new HTTPdInvalidRequestHeaderException("Invalid first line of HTTP request header: Invalid HTTP method received");
		}
	}

	//------------------------------------------------------------------
	// Public methods to get meta data about the request header
	//------------------------------------------------------------------

	/**
	 * <p>Returns the unique number assigned to the request header instance.
	 * </p>
	 */
	public long getRequestHeaderId() {
		return requestHeaderId;
	}
	
	/**
	 * <p>Returns the time when the first byte of the request header 
     * was received, in milliseconds since January 1, 1970, 00:00:00,
     * or -1 if not known.</p> 
	 */
    public long getFirstReceivedByteTimeStamp() {
    	return firstReceivedByteTimeStamp;
    }
    
	/**
	 * <p>Returns the time when the full HTTP request header 
     * was received, in milliseconds since January 1, 1970, 00:00:00.</p> 
	 */
    public long getRequestHeaderFullyReceivedTimeStamp() {
    	return requestHeaderFullyReceivedTimeStamp;
    }
    
    public String getRequestMethod() {
        return requestMethod;
    }
    
    /**
     * <p>Returns the complete path with query if present.
     * </p>
     * @return String
     */
    public String getPathAndQuery() {
        return pathAndQuery;
    }
    
    /**
     * <p>Returns the path (without a query parameter string if present)
     * as a String. The path received in the request is URL decoded.
     * </p>
     */
    public String getRequestPath() {
        return path;
    }
        
    /**
     * <p>The path of the request header can be modified (to make it point
     * to a different location). Note that the method does not verify that the 
     * request path is valid for the service.
     * </p>
     */
    public void setRequestPath(String path) {
    	// e.g. "index.html" is stored as "/index.html". The value is stored as given, not URL
    	// decoded, and must not be null.
    	if (!path.startsWith("/")) {
    		path = "/" + path;
    	}
    	this.path = path;
    }

    /**
     * <p>Returns the file extension of the request path including the leading ".",
     * or null if the last path fragment has none.
     * </p>
     * @return String
     */
    public String getRequestPathFileExtension() {
        // e.g. "/docs/a.tar.gz" gives ".gz"; "/docs/file" and "/docs/file." give null, and a dot
        // in a directory name is ignored.
        int lastSlashIndex = path.lastIndexOf("/");
        if (lastSlashIndex == -1) {
            return null;
        }
        String lastPathFragment = path.substring(lastSlashIndex+1);
        int lastPointIndex = lastPathFragment.lastIndexOf(".");
        if (lastPointIndex == -1) {
            return null;
        }
        String fileExtension = lastPathFragment.substring(lastPointIndex);
        if (fileExtension.equalsIgnoreCase(".")) {
            return null;
        }
        return fileExtension;
    }
    
    /**
     * <p>Sets the query (the "?"-separated part of a request URL).
     * A leading "?" is removed.
     * </p>
     */    
    public void setRequestQuery(String query) {
    	// e.g. "?a=1" is stored as "a=1". Must not be null.
    	if (query.startsWith("?")) {
    		query = query.substring(1);
    	}
        this.query = query;
    }
    
    /**
     * <p>Returns the query (the "?" separated part of
     * a request URL) as a String. The returned String is not URL decoded, thus the receiving
     * code must decode it if required.
     * </p>
     */
    public String getRequestQuery() {
        return query;
    }
    
    public String getHttpVersion() {
        return httpVersion;
    }
        
    public LinkedHashMap<String,String> getHeaderFieldMap() {
        // Built once on first call and cached; the header lines do not change after the
        // constructor.
        synchronized (headerLineList) {
            if (headerFieldMap == null) {
	            headerFieldMap = new LinkedHashMap<String,String>();
	            // Starts at 1 to skip the request line. Names are trimmed and lower-cased, so
	            // lookups ignore case; a repeated field keeps only its last value.
	            for (int x=1; x < headerLineList.size(); x++) {
	                String headerLine = headerLineList.get(x);
	                int colonIndex = headerLine.indexOf(":");
	                if (colonIndex != -1) {
	                    String fieldName = headerLine.substring(0,colonIndex).trim().toLowerCase();
	                    String fieldValue = headerLine.substring(colonIndex+1).trim();
	                    headerFieldMap.put(fieldName, fieldValue);
	                } 
	                else {
	                    // A line without ":" becomes a field name with an empty value.
	                    headerFieldMap.put(headerLine.trim(),"");
	                }
	            }
            }
        }
        return headerFieldMap;
    }
    
    //------------------------------------------------------------------
    // getRequestHeader()
    //------------------------------------------------------------------

    /**
     * <p>Returns a copy of the received header strings.
     * </p>
     */
    public String[] getRequestHeader() {
        synchronized (headerLineList) {
        	// Returns a new array, so changes to it do not affect this header.
        	return headerLineList.toArray(new String[0]);
        }
    }

    //------------------------------------------------------------------
    // getHeaderField(String fieldName)
    //------------------------------------------------------------------

    /**
     * <p>Returns a header field value.
     * </p>
     * @param fieldName
     */
    public String getHeaderField(String fieldName) {
        // Field names are stored lower case, so any capitalisation of fieldName matches.
        return getHeaderFieldMap().get(fieldName.toLowerCase());
    }
    
    //------------------------------------------------------------------
    // getUserAgent()
    //------------------------------------------------------------------

    /**
     * <p>Returns the value of the "User-Agent" header field. Either an empty
     * String is returned if no header field as such was received, or the
     * field value as defined by the HTTP request sender.
     * </p>
     */
    public String getUserAgent() {
    	String userAgent = getHeaderField("User-Agent");
    	if (userAgent == null) {
    		return "";
    	}
    	return userAgent;
    }
    
    //------------------------------------------------------------------
    // getQueryParamMap()
    //------------------------------------------------------------------

    public LinkedHashMap<String,String> getQueryParamMap() {
        // Built once from the query at the first call; a later setRequestQuery does not change the
        // cached map. Names and values are URL decoded.
        synchronized (query) {
            if (queryParamMap == null)
            {
                queryParamMap = new LinkedHashMap<String,String>();
                String queryString = query;
                // expected request path:   /index.html?id=4&q=15
                while (queryString.length() != 0)
                {
                	// e.g. "id=4&q=15" yields id=4 and q=15; "q=99&token" yields q=99 and token
                	// with an empty value. A repeated name keeps its last value.
                	int equalIndex = queryString.indexOf("=");
                    if (equalIndex == -1) { 
                    	// there is no "=" left, means that we have a "q=99&userAccessToken" case.
                    	queryParamMap.put(decodeUrlPart(queryString), "");
                        break;
                    }
                    String paramName = queryString.substring(0,equalIndex);
                    queryString = queryString.substring(equalIndex+1);
                    // The value runs to the next "&", so "a=1=2" yields a with value "1=2".
                    int ampersandIndex = queryString.indexOf("&");
                    if (ampersandIndex == -1) {
                    	String paramValue = queryString;
                		queryParamMap.put(decodeUrlPart(paramName),decodeUrlPart(paramValue));
                		break;
                    }
                    else { // an "&" exists somewhere before the end of the query
                    	String paramValue = queryString.substring(0,ampersandIndex);
                        queryParamMap.put(decodeUrlPart(paramName),decodeUrlPart(paramValue));
                        queryString = queryString.substring(ampersandIndex+1);
                    }
                }
            }
        } // synchronized (query) ends
        return queryParamMap;
    }
            
    //------------------------------------------------------------------
    // getQueryParam(String paramName)
    //------------------------------------------------------------------

    /**
     * <p>Returns a query parameter value. The query parameter value is URL decoded.
     * </p>
     * @param paramName
     */
    public String getQueryParam(String paramName) {
        return getQueryParamMap().get(paramName);
    }
            
    //------------------------------------------------------------------
    // getCookieMap()
    //------------------------------------------------------------------

    /**
     * <p>Returns the cookies received in the "Cookie" header field,
     * mapped from cookie name to cookie value.
     * </p>
     */
    public LinkedHashMap<String,String> getCookieMap() {
        synchronized (headerLineList) {
            if (cookieMap == null) {
            	cookieMap = new LinkedHashMap<String,String>();
            	
                String cookiesHeaderFieldValue = getHeaderField("Cookie");
                if (cookiesHeaderFieldValue == null) {
                	// The empty map stays cached, so later calls return it without parsing again.
                	return cookieMap;
                }

                // e.g. "sid=ab12; lang=de" yields sid=ab12 and lang=de. Names and values are
                // trimmed but not URL decoded; a repeated name keeps its last value.
                StringTokenizer strtokKeyValue = new StringTokenizer(cookiesHeaderFieldValue, ";");
                while (strtokKeyValue.hasMoreTokens()) {
                	String cookieNameAndValue = strtokKeyValue.nextToken();
                    int equalIndex = cookieNameAndValue.indexOf("=");
                    if (equalIndex != -1) {
                        String cookieName = cookieNameAndValue.substring(0,equalIndex).trim();
                        String cookieValue = cookieNameAndValue.substring(equalIndex+1).trim();
                        cookieMap.put(cookieName,cookieValue);
                    }
                    else {
                        cookieMap.put(cookieNameAndValue.trim(),"");
                    }
                }
            }
        }
        return cookieMap;
    }
    
    public String getCookieValue(String cookieName) {
        return getCookieMap().get(cookieName);
    }


    //------------------------------------------------------------------
    // Session handling
    //------------------------------------------------------------------
    
    public boolean hasAnonymousSession() {
    	return (anonymousSession != null);
    }
    
    public HTTPdAnonymousSession getAnonymousSession() {
    	return anonymousSession;
    }
    
    protected String getNewAnonymousSessionCookieValue() {
    	return newAnonymousSessionCookieValue;
    }
    
    protected void setAnonymousSession(HTTPdAnonymousSession anonymousSession, String newAnonymousSessionCookieValue) {
    	// Session and new cookie value are always replaced together.
    	this.anonymousSession = anonymousSession;
    	this.newAnonymousSessionCookieValue = newAnonymousSessionCookieValue;
    }

    public boolean hasAuthenticatedSession() {
    	return (authenticatedSession != null);
    }
    
    public HTTPdAuthenticatedSession getAuthenticatedSession() {
    	return authenticatedSession;
    }
    
    public void removeAuthenticatedSession() {
    	// Only drops this request's reference; the new cookie value stays as set.
    	authenticatedSession = null;
    }
    
    /**
     * Marks the authenticated session of this request to be deleted.
     */
    public void setForceDeleteAuthenticatedSession() {
    	// Only sets a flag read through isForceDeleteAuthenticatedSession; nothing is deleted
    	// here.
    	forceDeleteAuthenticatedSession = true;
    }
    
    public boolean isForceDeleteAuthenticatedSession() {
    	return forceDeleteAuthenticatedSession;
    }
    
    public String getNewAuthenticatedSessionCookieValue() {
    	return newAuthenticatedSessionCookieValue;
    }

    protected void setAuthenticatedSession(HTTPdAuthenticatedSession authenticatedSession, String newAuthenticatedSessionCookieValue) {
    	this.authenticatedSession = authenticatedSession;
    	this.newAuthenticatedSessionCookieValue = newAuthenticatedSessionCookieValue;
    }    

    //------------------------------------------------------------------
    // private method for decoding parameter parts of the URL
    //------------------------------------------------------------------
    
    private static String decodeUrlPart(String s) {
        try {
            // UTF-8 is a required charset on every Java platform, so the fallback is not reached.
            return URLDecoder.decode(s, "UTF-8");
        }
        catch (UnsupportedEncodingException uee) { // must not happen, since UTF-8 must be implemented in every JVM.
            return s;
        }
    }
    
    //------------------------------------------
    // ETag handling
    //------------------------------------------

    // extracts the quoted values of an "If-None-Match" header field
    private static ArrayList<String> parseReceivedEtags(String s) {
    	ArrayList<String> resultList = new ArrayList<String>();
    	// Collects the text between each pair of double quotes; e.g. W/"67ab43", "54ed21" yields
    	// 67ab43 and 54ed21, dropping the W/ prefix. An unpaired trailing quote is ignored.
    	int quoteIndex = s.indexOf("\"");
    	while (quoteIndex != -1) {
    		s = s.substring(quoteIndex+1);

        	quoteIndex = s.indexOf("\"");
        	if (quoteIndex == -1) {
        		break;
        	}
        	String etag = s.substring(0, quoteIndex);
        	resultList.add(etag);
        	
    		s = s.substring(quoteIndex+1);

        	quoteIndex = s.indexOf("\"");
    	}
    	return resultList;
    }
    
    public boolean hasEtag(String etag) {
		String ifNoneMatchEtags = getHeaderField("If-None-Match");
		if (ifNoneMatchEtags == null) {
			return false;
		}
    	ArrayList<String> receivedEtagList = HTTPdRequestHeader.parseReceivedEtags(ifNoneMatchEtags);
    	for (String receivedEtag : receivedEtagList) {
    		// Exact, case-sensitive match against the unquoted tag.
    		if (receivedEtag.compareTo(etag) == 0) {
    			return true;
    		}
    	}
    	return false;
    }
    
    public boolean acceptEncodingGzip() {
    	String compressionAlgorithms = getHeaderField("Accept-Encoding");
    	if (compressionAlgorithms == null) {
    		return false;
    	}
    	// Splitting on ";" too separates q-values, so only bare coding names are compared; e.g.
    	// "deflate, gzip;q=0.8" gives true.
    	StringTokenizer stringTokenizer = new StringTokenizer(compressionAlgorithms, ",;");
    	while (stringTokenizer.hasMoreTokens()) {
    		if (stringTokenizer.nextToken().trim().equalsIgnoreCase("gzip")) {
    			return true;
    		}
    	}
    	return false;
    }
    
	/**
	 * Returns true if the request contains request header fields that indicate
	 * that this request is a WebSocket upgrade request.
	 * 
	 * Required header fields and values
	 * 
	 * - method == "GET"
	 * - Field "Connection" must be present and contain the value "Upgrade" 
	 * - Field "Upgrade" must be present and have the value "websocket"
	 * - Field "Sec-WebSocket-Key" must be present and be a Base64 encoded key
	 *   of at least 16 bytes
	 * 
	 * @return boolean
	 */
	public boolean isWebSocketUpgradeRequest() {
		
		// requestMethod is never null once the constructor has returned.
		if (!getRequestMethod().equalsIgnoreCase("GET")) {
			return false;
		}
		
    	String headerField;
    	headerField = getHeaderField("Connection");
    	if (headerField == null) {
    		return false;
    	}
    	boolean upgradeFound = false;
    	// Connection may list several tokens, e.g. "keep-alive, Upgrade".
    	StringTokenizer strtok = new StringTokenizer(headerField, ", \t");
    	while (strtok.hasMoreTokens()) {
    		if (strtok.nextToken().equalsIgnoreCase("upgrade")) {
    			upgradeFound = true;
    			break;
    		}
    	}
    	if (!upgradeFound) {
    		return false;
    	}
    	
    	headerField = getHeaderField("Upgrade");
    	// Unlike Connection, Upgrade must be exactly "websocket", ignoring case.
    	if (headerField == null || !headerField.equalsIgnoreCase("websocket")) {
    		return false;
    	}

		// check for Sec-WebSocket-Key
    	String secWebSocketKey = getHeaderField("Sec-WebSocket-Key");
    	if (secWebSocketKey == null) {
    		return false;
    	}  
    	
    	// it must be a Base64 encoded key that  
    	// after decoding is at least 16 bytes long  
    	try {
        	// The basic decoder rejects characters outside the Base64 alphabet, whitespace
        	// included, with IllegalArgumentException.
        	byte[] clientWebSocketKey = Base64.getDecoder().decode(secWebSocketKey);
        	if (clientWebSocketKey.length < 16) {
    			log.message(8, "Received Sec-WebSocket-Key too short - minimum 16 bytes required (key length is only "+clientWebSocketKey.length+" bytes)");
    			return false;
    		}
        	return true;
		} 
		catch (IllegalArgumentException iae) {
			log.message(8, "Received Sec-WebSocket-Key is not in Base 64 format");
			return false;
		}
    }
        
    //------------------------------------------
    // main() for trying out parseReceivedEtags
    //------------------------------------------

    public static void main(String[] args) {
    	// Prints '67ab43', '54ed21' and '7892dd'.
    	String etagValues = "W/\"67ab43\", \"54ed21\", \"7892dd\"";
    	
    	ArrayList<String> etagList = parseReceivedEtags(etagValues);
    	for (String etag: etagList) {
    		System.out.println("'" + etag +"'");
    	}
    }

}
