package com.belrora.qahttpd;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * One received HTTP request: reads the body in full at construction (fixed length or chunked),
 * decompresses it and, for multipart/form-data, decodes the parts before any getter is used.
 */
public class HTTPdRequest {



  private HTTPdLogAdapterInterface log = null;

  private final long requestId;
  /**
   * Shared by all instances so every request in the process gets a distinct, increasing id
   * starting at 1.
   */
  private static final AtomicLong requestIdCounter = new AtomicLong();

  private HTTPdRequestHeader requestHeader;
  private HTTPdConnection connection;
  private QAHTTPdProperties httpdProperties;
  private byte[] requestContent = new byte[0];
  private long requestContentReadTime = 0;

  // POST parameters are parsed lazily on first access and then re-used
  private LinkedHashMap<String, String> postParamMap = null;

  // Set only for multipart/form-data requests, otherwise null
  private HTTPdMultipartRequest multipartRequest = null;

  // Use this method to create a request into the webserver
  public HTTPdRequest(HTTPdRequestHeader requestHeader, HTTPdConnection connection,
                      QAHTTPdProperties httpdProperties) throws IOException {

    // Save reference to the log adapter
    log = httpdProperties.getLogAdapter();

    // Unique id of this request
    this.requestId = requestIdCounter.incrementAndGet();

    this.requestHeader = requestHeader;
    this.connection = connection;
    this.httpdProperties = httpdProperties;

    // Check if we have Content-Length header. If yes, extract it, otherwise it is probably a chunked transfer
    String contentLengthStr = requestHeader.getHeaderField("Content-Length");
    // Content-Length takes precedence; Transfer-Encoding is only looked at when it is absent.
    if (contentLengthStr != null) {
      // We have a non chunked content
      int contentLength = Integer.valueOf(contentLengthStr);

      // Sanity check content length value
      if (contentLength < 0) {
        // Integer.valueOf accepts a leading minus, so a negative length parses and must be
        // rejected here; a non-numeric value throws NumberFormatException instead.
        throw new IOException("HTTP protocol violation in web client request. Negative number received for " +
            "Content-Length: " + contentLength);
      }

      // Read the request content from the socket (if any)
      if (contentLength > 0) {
        // Check if content-length fits inside the remaining byte count
        if (contentLength > connection.getCountingPushbackInputStream().getRemainingByteCount()) {
          // Checked before allocating the array, so an oversized Content-Length never causes a
          // large allocation.
          throw new HTTPdRequestSizeLimitExceededException("HTTP request size limit of " +
              connection.getCountingPushbackInputStream().getMaxByteCountLimit()
              + " bytes exceeded");
        }
        long startTime = System.currentTimeMillis();
        readFixedRequestContent(contentLength);
        requestContentReadTime = System.currentTimeMillis() - startTime;
      }
    } else {
      // Request send header didn't have Content-Length
      // Check for a chunked Transfer-Encoding header
      String transferEncoding = requestHeader.getHeaderField("Transfer-Encoding");
      // With neither header the body stays the empty array and getContentLength() returns 0.
      if (transferEncoding != null) {
        // Only the exact value "chunked" (any case) is accepted; a list such as "gzip, chunked" is
        // rejected.
        if (!transferEncoding.equalsIgnoreCase("chunked")) {
          throw new IOException("HTTP protocol violation in web client request. Invalid value of transfer-encoding" +
              " field: " + transferEncoding);
        }
        long startTime = System.currentTimeMillis();
        readChunkedRequestContent();
        requestContentReadTime = System.currentTimeMillis() - startTime;
      }
    }

    // Content is always stored decompressed
    decompressRequestContent();

    // If this is a multipart request, decode it. Otherwise just dump the payload to the log
    if (isMultipartRequest()) {
      // Must run after decompression, since the multipart parser receives this request and works
      // on the stored content.
      multipartRequest = new HTTPdMultipartRequest(this, httpdProperties);
    } else {
      dumpRequestContent();
    }
  }

  public long getRequestId() {
    return requestId;
  }

  public long getRequestContentReadTime() {
    return requestContentReadTime;
  }


  public String getRemoteAddress() {
    return connection.getRemoteAddress();
  }

  public int getRemotePort() {
    return connection.getRemotePort();
  }

  public int getProtocol() {
    return connection.getProtocol();
  }

  // "HTTP/1.0" or "HTTP/1.1"
  public String getHttpVersion() {
    return requestHeader.getHttpVersion();
  }

  public String getPath() {
    return requestHeader.getRequestPath();
  }

  public String getMethod() {
    return requestHeader.getRequestMethod();
  }


  public String getContentType() {
    String contentType = requestHeader.getHeaderField("Content-Type");

    if (contentType == null) {
      return "";
    }
    // Content-Type can have a list or parameters: "text/html; charset=UTF-8". We want just the content type
    int semiIndex = contentType.indexOf(";");
    if (semiIndex != -1) {
      // For "text/html; charset=UTF-8" this yields "text/html"; the result is lowercased and
      // trimmed, and "" when the header is missing.
      contentType = contentType.substring(0, semiIndex);
    }
    return (contentType.toLowerCase().trim());
  }


  public boolean isMultipartRequest() {
    // Depends on the content already read, so an empty body is never treated as multipart whatever
    // its Content-Type.
    if (getContentLength() == 0) {
      return false;
    }
    return getContentType().equalsIgnoreCase("multipart/form-data");
  }

  // Return multipart request instance, or null if this is not a multipart request
  public HTTPdMultipartRequest getMultipartRequest() {
    return multipartRequest;
  }



  public String getContentTypeExtension() {

    String contentType = requestHeader.getHeaderField("Content-Type");

    if (contentType == null) {
      return "";
    }
    // Content-Type can have a list or parameters: "text/html; charset=UTF-8". We want just the stuff after the
    // content type (without leading or tailing whitespaces)
    int semiIndex = contentType.indexOf(";");
    if (semiIndex == -1) {
      return "";
    }
    // For "multipart/form-data; boundary=abc" this returns "boundary=abc"; "" when there is no
    // semicolon.
    return (contentType.substring(semiIndex + 1).trim());
  }


  // Return received content
  public byte[] getContent() {
    return requestContent;
  }

  // Return content size of received content
  public int getContentLength() {
    return requestContent.length;
  }

  // Return request header
  public HTTPdRequestHeader getRequestHeader() {
    return requestHeader;
  }


  // Look up a form-urlencoded POST parameter first, then fall back to the query parameter
  public String getParam(String parameterName) {
    String paramValue = null;
    if ((getMethod().equalsIgnoreCase("POST")) &&
        (getContentType().equalsIgnoreCase("application/x-www-form-urlencoded"))) {
      // Only form-urlencoded POST bodies are parsed; other bodies are never read as parameters.
      paramValue = getPostParam(parameterName);
    }
    // If the POST param was not found or this is GET request
    if (paramValue == null) {
      // A query parameter is used when the POST body lacks the name, so a body value wins when
      // both exist.
      paramValue = requestHeader.getQueryParam(parameterName);
    }
    return paramValue;
  }

  public String getParamAsString(String parameterName) {
    String paramValue = getParam(parameterName);
    if (paramValue == null) {
      return "";
    } else {
      return paramValue;
    }
  }

  public int getParamAsInt(String parameterName) {
    String paramValue = getParam(parameterName);
    if (paramValue == null) {
      // -1 also comes back for an unparsable value, so callers cannot tell a missing or bad value
      // from a real -1.
      return -1;
    }
    try {
      return Integer.valueOf(paramValue);
    } catch (NumberFormatException ne) {
      return -1;
    }
  }

  public long getParamAsLong(String parameterName) {
    String paramValue = getParam(parameterName);
    if (paramValue == null) {
      return -1;
    }
    try {
      return Long.valueOf(paramValue);
    } catch (NumberFormatException ne) {
      return -1;
    }
  }

  public float getParamAsFloat(String parameterName) {
    String paramValue = getParam(parameterName);
    if (paramValue == null) {
      return -1;
    }
    try {
      return Float.valueOf(paramValue);
    } catch (NumberFormatException ne) {
      return -1;
    }
  }

  public double getParamAsDouble(String parameterName) {
    String paramValue = getParam(parameterName);
    if (paramValue == null) {
      return -1;
    }
    try {
      return Double.valueOf(paramValue);
    } catch (NumberFormatException ne) {
      return -1;
    }
  }

  // contentLength is total length to read from the connection socket
  private void readFixedRequestContent(int contentLength) throws IOException {
    // Allocate byte array to hold the content
    requestContent = new byte[contentLength];

    // Read all Content from the socket
    int len;
    int readBytes = 0;
    // read may return fewer bytes than asked, so loop until the whole declared length is in.
    while ((readBytes < contentLength)) {
      len = connection.getCountingPushbackInputStream().read(requestContent, readBytes, contentLength - readBytes);
      if (len == -1) {
        throw new IOException("Connection closed by web client during receiving request content");
      }
      readBytes += len;
    }
  }

  // Chunked transfer coding: a series of chunks, each with its own hex size line, terminated by a zero-size chunk
  private void readChunkedRequestContent() throws IOException {

    int requestContentSize = 0; // total accumulated data length over all chunks
    byte[] chunkData;
    StringBuilder sb;
    byte b;
    int chunkSize;
    LinkedList<byte[]> chunkByteArrayList = new LinkedList<>();

    while (true) {

      // Read fragment length tag
      sb = new StringBuilder();
      b = readChunkByte();
      // The size line is read up to CR; any chunk extension after the hex digits would stay in the
      // string and make parseInt fail.
      while (b != 13) { // \r
        sb.append((char) b);
        b = readChunkByte();
      }

      // Now \r was read, next char must be \n
      b = readChunkByte();
      if (b != 10) { // \n
        throw new IOException("HTTP protocol violation in web client request. Missing \\n after \\r in chunked " +
            "request content data");
      }

      // Convert hex string to int
      chunkSize = Integer.parseInt(sb.toString(), 16);

      // Sanity check
      if (chunkSize < 0) {
        throw new IOException("HTTP protocol violation in web client request. Negative number received for " +
            "chunk size: " + chunkSize);
      }

      log.message(4, "Req Content --> chunked request data fragment, size = " +
          chunkSize);

      // Detect the empty chunk - which means the end of chunked content
      if (chunkSize == 0) {
        break;
      }

      // Check if content-length will still fit inside the remaining byte count
      // The remaining byte count already shrinks as earlier chunks are read, so each chunk is checked against it.
      if (chunkSize > connection.getCountingPushbackInputStream().getRemainingByteCount()) {
        throw new HTTPdRequestSizeLimitExceededException("HTTP request size limit of " +
            connection.getCountingPushbackInputStream().getMaxByteCountLimit()
            + " bytes exceeded");
      }

      // Read the data fragment
      chunkData = new byte[chunkSize];
      int len;
      int readBytes = 0;
      while (readBytes < chunkSize) {
        len = connection.getCountingPushbackInputStream().read(chunkData, readBytes, chunkSize - readBytes);
        if (len == -1) {
          throw new IOException("Connection closed by web client during receiving request content");
        }
        readBytes += len;
      }
      // int total; the size limit check above bounds it by the remaining byte count.
      requestContentSize += chunkSize;
      chunkByteArrayList.add(chunkData);

      // There must be \r\n aka 13, 10 after chunk data before next chunk header starts
      b = readChunkByte();
      // Each chunk's data must be followed directly by CRLF before the next size line.
      if (b != 13) {
        throw new IOException("HTTP protocol violation in web client request. Missing \\r in chunked request " +
            "content data");
      }
      b = readChunkByte();
      if (b != 10) {
        throw new IOException("HTTP protocol violation in web client request. Missing \\n after \\r in chunked " +
            "request content data");
      }
    } // while (true)

    // There must be \r\n aka 13, 10 after zero-length chunk data
    b = readChunkByte();
    // Only the CRLF right after the zero-size chunk is accepted; trailer header fields would fail
    // here.
    if (b != 13) {
      throw new IOException("HTTP protocol violation in web client request. Missing \\r at end of receiving chunked " +
              "content data");
        }
        b = readChunkByte();
        if (b != 10) {
          throw new IOException("HTTP protocol violation in web client request. Missing \\n after \\r at end of " +
              "receiving chunked content data");
    }
    log.message(4, "Req Content --> chunked request data fully received, total size = " +
        requestContentSize);

    // Now join all fragments into single byte array
    requestContent = new byte[requestContentSize];
    int copyOffset = 0;
    Iterator<byte[]> iterator = chunkByteArrayList.iterator();
    while (iterator.hasNext()) {
      byte[] data = iterator.next();
      System.arraycopy(data, 0, requestContent, copyOffset, data.length);
      copyOffset += data.length;
    }
  }

  // Read next chunk byte from the request input stream
  private byte readChunkByte() throws IOException {
    int i = connection.getCountingPushbackInputStream().read();
    if (i == -1) {
      throw new IOException("Connection closed by web client during receiving request content");
    } else {
      // The int 0..255 is narrowed to a signed byte; callers only compare against 13 and 10, which
      // are unaffected.
      return (byte) i;
    }
  }

  // Request content is always stored decompressed. This method will decompress content if compression is set
  private void decompressRequestContent() throws IOException {

    if (requestContent.length == 0) {
      return; // Skip if there is no content to decompress
    }

    String contentEncoding = requestHeader.getHeaderField("Content-Encoding");
    if (contentEncoding != null) {
      contentEncoding = contentEncoding.toLowerCase();
      switch (contentEncoding) {
        case "gzip":
          // Decompressed size is capped by the configured maximum request size, bounding how far a
          // small gzip body can expand.
          requestContent = HTTPdUtils.gUnZip(requestContent, httpdProperties.getSecurityMaxRequestSize());
          break;
        default:
          // Any encoding other than gzip, "identity" included, makes construction fail.
          throw new IOException("Unsupported content-encoding algorithm: " + contentEncoding);
      }
    }

  }

  private void dumpRequestContent() {
    // Dump content in log, but only in debug mode
    if (log.getLogLevel() == 4) {
      if (requestContent.length == 0) {
        return;
      }
      StringBuilder sb = new StringBuilder(requestContent.length);
      for (int x = 0; x < requestContent.length; x++) {
        byte b = requestContent[x];
        // Non-printable bytes are shown as '.' so binary bodies yield one log line without control
        // characters.
        if ((b >= 32) && (b <= 126)) {
          sb.append((char) b);
        } else {
          sb.append('.');
        }
      }
      log.message(4, "Req Content --> Data = " + sb.toString());
    }
  }


  // This method expects application/x-www-form-urlencoded
  public LinkedHashMap<String, String> getPostParamMap() {

    // Locks on the content array, which is no longer replaced after construction, so concurrent
    // callers build the map once.
    synchronized (requestContent) {

      if (postParamMap == null) {
        postParamMap = new LinkedHashMap<>();

        // This is the string to parse
        String postParamString;
        try {
          postParamString = new String(requestContent, "UTF-8");
        } catch (UnsupportedEncodingException ue) {
          throw new RuntimeException(ue);  // should never happen
        }

        int ampersandIndex;
        int equalIndex;

        // Loop and parse it out
        while (postParamString.length() != 0) {

          // Search for the equal sign
          equalIndex = postParamString.indexOf("=");

          // If no equal anymore, we are done
          if (equalIndex == -1) {
            // A trailing name without '=' maps to "", e.g. "a=1&flag" gives a="1", flag="".
            postParamMap.put(decodePostParam(postParamString), ""); // MUST decode name
            break;
          }

          String paramName = postParamString.substring(0, equalIndex);
          // Splitting on the first '=' keeps later '=' inside the value: "k=a=b" gives k="a=b".
          // Duplicate names keep the last value, at the first name's position.
          postParamString = postParamString.substring(equalIndex + 1);

          // Search for more ampersands, as the rest of it may be value for more fields
          ampersandIndex = postParamString.indexOf("&");

          // If no more ampersand, this must be the last field
          if (ampersandIndex == -1) {
            String paramValue = postParamString;
            postParamMap.put(decodePostParam(paramName), decodePostParam(paramValue)); // MUST decode value
            break;
          }

          // There are more fields, the value ends at the ampersand
          String paramValue = postParamString.substring(0, ampersandIndex);
          postParamMap.put(decodePostParam(paramName), decodePostParam(paramValue)); // MUST decode value

          postParamString = postParamString.substring(ampersandIndex + 1);
        }
      }
    }

    return postParamMap;
  }

  public String getPostParam(String paramName) {
    return getPostParamMap().get(paramName);
  }

  private static String decodePostParam(String s) {
    try {
      // URLDecoder also turns '+' into a space, as form encoding requires; malformed '%' escapes
      // throw IllegalArgumentException to the caller.
      return URLDecoder.decode(s, "UTF-8");
    } catch (UnsupportedEncodingException uee) {
      return s;  // should never be executed
    }
  }

}
