package com.belrora.qahttpd;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * Class HTTPdResponseHeader.
 *
 */
public class HTTPdResponseHeader
  {
  private HTTPdRequestHeader requestHeader;
  private QAHTTPdProperties httpdProperties;
  private HTTPdLogAdapterInterface log;

  private String httpVersion;
  private int statusCode;
  private String statusCodeText;
  private ArrayList<HeaderField> headerFieldList;

  // Time stamp when the header was transmitted (-1 = not yet transmitted)
  private long responseHeaderReadyTimeStamp;
  private boolean forceDeleteAuthenticatedSession;
  
  /**
   * This is a static map of HTTP status code + status message.
   */
  private final static HashMap<Integer, String> statusCodeMap;
  static
    {
    statusCodeMap = new HashMap<> ();
    statusCodeMap.put (100, "Continue");
    statusCodeMap.put (101, "Switching Protocols");
    statusCodeMap.put (102, "Processing");
    statusCodeMap.put (200, "OK");
    statusCodeMap.put (201, "Created");
    statusCodeMap.put (202, "Accepted");
    statusCodeMap.put (203, "Non-Authoritative Information");
    statusCodeMap.put (204, "No Content");
    statusCodeMap.put (205, "Reset Content");
    statusCodeMap.put (206, "Partial Content");
    statusCodeMap.put (207, "Multi-Status");
    statusCodeMap.put (208, "Already Reported");
    statusCodeMap.put (226, "IM Used");
    statusCodeMap.put (300, "Multiple Choices");
    statusCodeMap.put (301, "Moved Permanently");
    statusCodeMap.put (302, "Found");
    statusCodeMap.put (303, "See Other");
    statusCodeMap.put (304, "Not Modified");
    statusCodeMap.put (305, "Use Proxy");
    statusCodeMap.put (306, "Switch Proxy");
    statusCodeMap.put (307, "Temporary Redirect");
    statusCodeMap.put (308, "Permanent Redirect");
    statusCodeMap.put (400, "Bad Request");
    statusCodeMap.put (401, "Unauthorized");
    statusCodeMap.put (402, "Payment Required");
    statusCodeMap.put (403, "Forbidden");
    statusCodeMap.put (404, "Not Found");
    statusCodeMap.put (405, "Method Not Allowed");
    statusCodeMap.put (406, "Not Acceptable");
    statusCodeMap.put (407, "Proxy Authentication Required");
    statusCodeMap.put (408, "Request Timeout");
    statusCodeMap.put (409, "Conflict");
    statusCodeMap.put (410, "Gone");
    statusCodeMap.put (411, "Length Required");
    statusCodeMap.put (412, "Precondition Failed");
    statusCodeMap.put (413, "Payload Too Large");
    statusCodeMap.put (414, "URI Too Long");
    statusCodeMap.put (415, "Unsupported Media Type");
    statusCodeMap.put (416, "Range Not Satisfiable");
    statusCodeMap.put (417, "Expectation Failed");
    statusCodeMap.put (418, "I'm a teapot");
    statusCodeMap.put (421, "Misdirected Request");
    statusCodeMap.put (422, "Unprocessable Entity");
    statusCodeMap.put (423, "Locked");
    statusCodeMap.put (424, "Failed Dependency");
    statusCodeMap.put (426, "Upgrade Required");
    statusCodeMap.put (428, "Precondition Required");
    statusCodeMap.put (429, "Too Many Requests");
    statusCodeMap.put (431, "Request Header Fields Too Large");
    statusCodeMap.put (451, "Unavailable For Legal Reasons");
    statusCodeMap.put (500, "Internal Server Error");
    statusCodeMap.put (501, "Not Implemented");
    statusCodeMap.put (502, "Bad Gateway");
    statusCodeMap.put (503, "Service Unavailable");
    statusCodeMap.put (504, "Gateway Timeout");
    statusCodeMap.put (505, "HTTP Version Not Supported");
    statusCodeMap.put (506, "Variant Also Negotiates");
    statusCodeMap.put (507, "Insufficient Storage");
    statusCodeMap.put (508, "Loop Detected");
    statusCodeMap.put (510, "Not Extended");
    statusCodeMap.put (511, "Network Authentication Required");
    }


  /**
   * Inner (non-static) class; instances exist only in this header's list, and replaceHeaderField
   * mutates value in place.
   */
  class HeaderField
    {
    String name, value;


    HeaderField (String name, String value)
      {
      this.name = name;
      this.value = value;
      }

    
    String getName()
      {
      return name;
      }

    
    String getValue()
      {
      return value;
      }

    
    String getLine()
      {
      return name + ": " + value;
      }
    }


  /**
   * Create a new HTTP header object and initialize with default values.
   *
   * @param requestHeader HTTP request header
   * @param setContentLanguage true if Content-Language header field shall be added
   * @param httpdProperties
   *
   */
  public HTTPdResponseHeader (HTTPdRequestHeader requestHeader, boolean setContentLanguage,
                                                                  QAHTTPdProperties httpdProperties)
    {
    forceDeleteAuthenticatedSession = false;
    headerFieldList = new ArrayList<> ();
    responseHeaderReadyTimeStamp = -1;
    this.requestHeader = requestHeader;
    this.httpdProperties = httpdProperties;
    this.log = httpdProperties.getLogAdapter();
    // Defaults...
    this.httpVersion = "1.1";
    this.statusCode = 200;  // 200-299 OK
    this.statusCodeText = "OK";
    if (setContentLanguage && httpdProperties.getContentLanguage() != null)
      {
      this.addHeaderField ("Content-Language", httpdProperties.getContentLanguage());
      }
    // The CSP property is trimmed and must not be null; a blank value adds no header.
    if (httpdProperties.getSecurityHttpResponseHeaderContentSecurityPolicy().trim().length() > 0)
      {
      this.addHeaderField ("Content-Security-Policy",
              httpdProperties.getSecurityHttpResponseHeaderContentSecurityPolicy().trim());
      }
    // Now we have pre-configured the header with default values.
    // Application code must add appropriate headers to the object.
    }


  /**
   * Create a new HTTP header object and initialize with default values.
   *
   * @param requestHeader HTTP request header
   * @param connection
   * @param httpdProperties
   *
   */
  public HTTPdResponseHeader (HTTPdRequestHeader requestHeader, HTTPdConnection connection,
                                                                  QAHTTPdProperties httpdProperties)
    {
    forceDeleteAuthenticatedSession = false;
    headerFieldList = new ArrayList<> ();
    responseHeaderReadyTimeStamp = -1;
    this.requestHeader = requestHeader;
    this.httpdProperties = httpdProperties;
    this.log = httpdProperties.getLogAdapter();
    // Defaults
    this.httpVersion = requestHeader.getHttpVersion();
    this.statusCode = 200;  // 200-299 OK
    this.statusCodeText = "OK";
    switch (httpVersion)
      {
      case "1.0":
        // We will always close the connection after response if HTTP/1.0 is used.
        addHeaderField ("Connection", "close");
        break;
      case "1.1":
        // Keep-Alive timeout hint is reduced by the time the connection has already been open
        long connectionEstablishedSinceMillis = System.currentTimeMillis() - connection.getEstablishConnectionTimestamp();
        int keepAliveConnectionTimeoutHintSeconds =
                httpdProperties.getKeepAliveConnectionTimeoutHint() - (int) Math.round (connectionEstablishedSinceMillis/1000);
        // The hint is clamped to at least 1 so a long-open connection never advertises zero or a
        // negative timeout.
        if (keepAliveConnectionTimeoutHintSeconds < 1)
          {
          keepAliveConnectionTimeoutHintSeconds = 1;
          }
        addHeaderField ("Connection", "Keep-Alive");
        addHeaderField ("Keep-Alive", "timeout=" + keepAliveConnectionTimeoutHintSeconds 
                                + ", max=100");
        break;
      default:
        throw new RuntimeException ("Unsupported HTTP protocol version = " + httpVersion);
      }
    if (httpdProperties.getContentLanguage() != null)
      {
      this.addHeaderField ("Content-Language", httpdProperties.getContentLanguage());
      }
    if (httpdProperties.getSecurityHttpResponseHeaderContentSecurityPolicy().trim().length() > 0)
      {
      this.addHeaderField ("Content-Security-Policy",
              httpdProperties.getSecurityHttpResponseHeaderContentSecurityPolicy().trim());
      }
    // Now we have pre-configured the header with default values.
    // Application code must add appropriate headers to the object.
    }


  /**
   * Set HTTP status code to be used in the header.
   * Default value will be 200 (OK).
   *
   * @param statusCode HTTP status code
   *
   */
  public void setStatusCode (int statusCode)
    {
    this.statusCode = statusCode;
    // Setting a code always resets any custom status text, so setStatusCodeText must be called
    // after setStatusCode.
    this.statusCodeText = statusCodeToText (statusCode);
    }


  /**
   * Get HTTP status code that will be used in the header.
   * @return status code
   *
   */
  public int getStatusCode ()
    {
    return this.statusCode;
    }


  /**
   * Set a custom HTTP status message to be used in the header.
   * Default value is a standard message for selected HTTP status code.
   *
   * @param statusCodeText message to be used instead of standard text message
   *
   */
  public void setStatusCodeText (String statusCodeText)
    {
    this.statusCodeText = statusCodeText;
    }


  /**
   * Get status code message that corresponds to the specified code.
   *
   * @param statusCode existing status code
   *
   * @return message text for the status code or "???" if status code is invalid
   *
   */
  public static String statusCodeToText (int statusCode)
    {
    String statusCodeText = statusCodeMap.get (statusCode);
    if (statusCodeText == null)
      {
      // Unknown codes still produce a status line, e.g. "HTTP/1.1 299 ???".
      statusCodeText = "???";
      }
    return statusCodeText;
    }


  /**
   * Set HTTP version to be used in the response header.
   *
   * @param httpVersion
   */
  public void setHttpVersion (String httpVersion)
    {
    this.httpVersion = httpVersion;
    }


  /**
   * Add/set a HTTP header field.
   *
   * @param name example "Content-Length"
   * @param value example "500"
   *
   */
  public void addHeaderField (String name, String value)
    {
    // Appends without checking for an existing field; use replaceHeaderField or removeHeaderField
    // to change a value.
    HeaderField headerField = new HeaderField (name, value);
    headerFieldList.add (headerField);
    }


  /**
   * Get value for the specified header field name.
   *
   * @param name for example "Cookie" (not case sensitive)
   *
   * @return header value or null if not set
   *
   */
  public String getHeaderField (String name)
    {
    // Returns only the first match when a name occurs more than once.
    for (HeaderField headerField : headerFieldList)
      {
      if (headerField.getName().equalsIgnoreCase (name))
        {
        return headerField.getValue();
        }
      }
    return null;
    }


  /**
   * Replace value for the specified header field name.
   * Do NOT use this method unless you do know what you are doing.
   *
   * @param name for example "Cookie" (not case sensitive)
   * @param newValue new value of the header field
   *
   * @throws IllegalArgumentException if the header field did not already exist
   *
   */
  public void replaceHeaderField (String name, String newValue)
    {
    // Only the first matching field is replaced; later duplicates keep their old value.
    for (HeaderField headerField : headerFieldList)
      {
      if (headerField.getName().equalsIgnoreCase (name))
        {
        headerField.value = newValue;
        return;
        }
      }
    throw new IllegalArgumentException ("No header field found to replace: " + name);
    }


  /**
   * Removes a header field on the specified name (case insensitive).
   *
   * @param name of the header field to remove
   *
   */
  public void removeHeaderField (String name)
    {
    boolean elementRemoved = true;
    // Restarts the scan after every removal so index shifts from ArrayList.remove cannot skip
    // adjacent matches; ends after a full pass with no match.
    while (elementRemoved)
      {
      // Loop again until no matching fields are found (just in case.)
      elementRemoved = false;
      for (int x=0; x<headerFieldList.size(); x++)
        {
        if (headerFieldList.get (x).getName().equalsIgnoreCase (name))
          {
          headerFieldList.remove (x);
          elementRemoved = true;
          break;
          }
        }
      }
    }


  /**
   * Disable client cache by adding these header fields to the response header:
   * + Cache-Control: no-cache, no-store, must-revalidate
   * + Pragma: no-cache
   * + Expires: 0
   * 
   */
  public void setDisableClientCache()
    {
    addHeaderField ("Cache-Control", "no-cache, no-store, must-revalidate");
    addHeaderField ("Pragma", "no-cache");
    addHeaderField ("Expires", "0");
    }
  
  public void setForceDeleteAuthenticatedSession()
    {
    this.forceDeleteAuthenticatedSession = true;
    }
  
  /**
   * This method will build and automatically transmit the response header to the client.
   *
   * @param con
   *
   * @throws IOException if I/O error occurs
   *
   */
  public void transmit (HTTPdConnection con)
          throws IOException
    {
    // Write/renew the response cookie for anonymous sessions.
    if (requestHeader.getNewAnonymousSessionCookieValue() != null)
      {
      String cookieExtensions = "; path=/";
      if (httpdProperties.isAnonymousSessionsSecureOnly())
        {
        cookieExtensions += "; Secure";
        }
      addHeaderField ("Set-Cookie", httpdProperties.getAnonymousSessionCookieName() + "=" + requestHeader.getNewAnonymousSessionCookieValue() + cookieExtensions);
      }
    
    // Write/renew the response cookie for authenticated sessions.
    if (requestHeader.getNewAuthenticatedSessionCookieValue() != null) 
      {
        String cookieExtensions = "; path=/";
        if (httpdProperties.isAuthenticatedSessionsSecureOnly()) 
          {
            cookieExtensions += "; Secure";
          }
        addHeaderField ("Set-Cookie", httpdProperties.getAuthenticatedSessionCookieName() + "=" + requestHeader.getNewAuthenticatedSessionCookieValue() + cookieExtensions);
      } 
    else 
      {
        if (forceDeleteAuthenticatedSession || requestHeader.isForceDeleteAuthenticatedSession()) 
          {
            String cookieExtensions = "; path=/";
            if (httpdProperties.isAuthenticatedSessionsSecureOnly()) 
              {
                cookieExtensions += "; Secure";
              }
            // An empty value with Max-Age=0 and an epoch Expires makes the client drop the cookie;
            // path and Secure must match the original cookie for it to be replaced.
            cookieExtensions += "; Max-Age=0; Expires=Thu, 01 Jan 1970 00:00:00 GMT";
            addHeaderField ("Set-Cookie", httpdProperties.getAuthenticatedSessionCookieName() + "=" + cookieExtensions);
          }
      }    
    StringBuilder sb = new StringBuilder (512);
    sb.append ("HTTP/");
    sb.append (httpVersion);
    sb.append (" ");
    sb.append (statusCode);
    sb.append (" ");
    sb.append (statusCodeText);
    sb.append ("\r\n");
    for (HeaderField headerField : headerFieldList)
      {
      sb.append (headerField.getLine());
      sb.append ("\r\n");
      }
    sb.append ("\r\n");
    String responseHeader = sb.toString();
    // Just logging...
    switch (log.getLogLevel())
      {
      case 4:
        // Splitting on CR and LF as delimiters drops the blank final line, so only real header
        // lines are logged.
        StringTokenizer strtok = new StringTokenizer (responseHeader, "\r\n");
        while (strtok.hasMoreTokens())
          {
          String line = strtok.nextToken();
          // Session cookie values are not written to the log
          if (line.regionMatches (true, 0, "Set-Cookie:", 0, 11))
            {
            line = "Set-Cookie: ***";
            }
          log.message (4, "Res Header <-- " + line);
          }
        break;
      
      case 7:
        strtok = new StringTokenizer (responseHeader, "\r\n");
        if (strtok.hasMoreTokens())
          {
          // Level 7 logs only the status line plus length, encoding and type in brackets.
          log.message (7, strtok.nextToken() + " [" + getExtraLogInfo() + "]");
          }
        break;
      }
    // Error reporting happens before sending, so it occurs even if the write below fails.
    if (statusCode >= 400 && statusCode <= 499)
      {
      logHttpClientError (requestHeader, statusCode);
      }
    if (statusCode >= 500 && statusCode <= 599)
      {
      logHttpServerError (requestHeader, statusCode);
      }
    // Transmit the HTTP header
    responseHeaderReadyTimeStamp = System.currentTimeMillis();
    con.writeHeader (responseHeader.getBytes ("UTF-8"));
    // Flushed so the header reaches the client even before the body is written.
    con.flush();
    }
  
  
  /**
   * Get content length + mime type for concise logging.
   *
   * @return string of extra log information
   *
   */
  private String getExtraLogInfo()
    {
    StringBuilder sb = new StringBuilder ("");
    String contentLength = null;
    String contentCompressed = null;
    String contentType = null;
    for (HeaderField headerField : headerFieldList)
      {
      if (headerField.getName().equalsIgnoreCase ("Content-Length"))
        {
        contentLength = headerField.getValue();
        }
      if (headerField.getName().equalsIgnoreCase ("Content-Encoding"))
        {
        contentCompressed = headerField.getValue();
        }
      if (headerField.getName().equalsIgnoreCase ("Content-Type"))
        {
        contentType = headerField.getValue();
        }
      }
    if (contentLength != null)
      {
      sb.append (contentLength);
      }
    if (contentCompressed != null)
      {
      if (sb.length() > 0)
        {
        sb.append (' ');
        }
      sb.append (contentCompressed);
      }
    if (contentType != null)
      {
      if (sb.length() > 0)
        {
        sb.append (' ');
        }
      // Parameters such as "; charset=utf-8" are cut, e.g. "text/html; charset=utf-8" logs as
      // "text/html".
      int semiIndex = contentType.indexOf (";");
      if (semiIndex == -1)
        {
        sb.append (contentType);
        }
      else
        {
        sb.append (contentType.substring(0, semiIndex));
        }
      }
    return sb.toString();
    }


  /**
   * Report a HTTP client error 4xx code to the log adapter.
   *
   * @param requestHeader the processed HTTP request
   * @param httpStatusCode HTTP 4xx status code in the response
   *
   */
  private void logHttpClientError (HTTPdRequestHeader requestHeader, int httpStatusCode)
    {
    log.logHttpClientError (requestHeader.getRequestHeader(), httpStatusCode);
    }


  /**
   * Report a HTTP server error 5xx code to the log adapter.
   *
   * @param requestHeader the processed HTTP request
   * @param httpStatusCode HTTP 5xx status code in the response
   *
   */
  private void logHttpServerError (HTTPdRequestHeader requestHeader, int httpStatusCode)
    {
    log.logHttpServerError (requestHeader.getRequestHeader(), httpStatusCode);
    }


  /**
   * Return the time stamp for when the response header was actually transmitted
   * to the client. A value of -1 means that the header has not yet been transmitted.
   *
   * @return timestamp for when the response header was transmitted
   *
   */
  public long getResponseHeaderReadyTimeStamp()
    {
    return responseHeaderReadyTimeStamp;
    }
  }
