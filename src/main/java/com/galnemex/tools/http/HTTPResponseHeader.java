/*
 * Reads an HTTP response header byte by byte from a pushback stream, parses it, and then offers it
 * as typed values, rebuilt text, log lines and JSON. The constructor does all the reading. It
 * applies optional delays, reads the status line and splits it into version, code and text, then
 * reads "name: value" lines until an empty line ends the header. Each call to readLine adds the
 * bytes it consumes to headerSize, which is checked against the context's maximum response length.
 * The first byte of the status line is timestamped so the total receive time can be computed at
 * the end. The Content-Type helpers each use the first field whose name matches, ignoring case.
 */
package com.galnemex.tools.http;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.galnemex.tools.logging.LogAdapterInterface;

import java.io.IOException;
import java.io.PushbackInputStream;
import java.util.ArrayList;

public class HTTPResponseHeader {
   
   private final HTTPClientContext clientContext;
   private final long requestId;
   private final LogAdapterInterface log;

   private String firstResponseLine = null;
   /**
    * Fields are kept in arrival order and duplicates are kept, so lookups by name see the first
    * occurrence.
    */
   private final ArrayList<HTTPHeaderField> headerFieldList = new ArrayList<HTTPHeaderField>();
   private String receivedHttpVersion = "";
   /**
    * Stays -1 only until the status line parses, and parsing failures throw from the constructor.
    */
   private int httpStatusCode = -1;
   private String receivedHttpStatusText = "";
   /**
    * Running count of every byte consumed across all readLine calls, terminators included.
    */
   private int headerSize = 0;

   /**
    * Wall-clock and monotonic stamps of the first status-line byte; the nano value is used only to
    * measure elapsed time.
    */
   private long firstReceivedByteTimeStamp = -1L;
   private long firstReceivedByteNano = -1L;
   private long headerReceiveTimeMillis = -1L;

   HTTPResponseHeader(HTTPClientContext clientContext, long requestId, PushbackInputStream pin)
         throws IOException, HTTPProtocolViolationException, HTTPResponseTooLargeException, InterruptedException {
      this.clientContext = clientContext;
      this.requestId = requestId;
      this.log = clientContext.getLogAdapter();

      // HTTP header lines are terminated by CR, LF either (RFC 2616 requires CR,LF but we are kind to servers)
      long delayMillis = clientContext.getDelayHTTPResponseHeaderTimeMillis();
      long firstLineDelay = -1;
      long headerFieldsDelay = -1;
      if (delayMillis > 0) {
         // The delay is split with any odd millisecond going to the fields, e.g. 1001 ms gives 500
         // before the status line and 501 before the fields.
         firstLineDelay = delayMillis / 2;
         headerFieldsDelay = delayMillis - firstLineDelay;
      }

      if (firstLineDelay > 0) {
         log.message(4,
            "HTTP Request Id = " + requestId + ", response header: first line delayed by " + firstLineDelay + " ms");
         // An interrupt during the sleep ends construction with InterruptedException.
         Thread.currentThread().sleep(firstLineDelay);
      }
      // Only this call passes true, so the first-byte timestamps come from the status line.
      this.firstResponseLine = readLine(pin, true);
      parseFirstResponseLine();
      
      if (headerFieldsDelay > 0) {
         log.message(4,
            "HTTP Request Id = " + requestId + ", response header: header fields delayed by " + headerFieldsDelay + " ms");
         Thread.currentThread().sleep(headerFieldsDelay);
      }

      // A bare CR or LF line is read as empty and ends the loop, as does CRLF.
      String headerLine = readLine(pin, false);
      while (headerLine.length() > 0) {
         int colonIndex = headerLine.indexOf(":");
         if (colonIndex == -1) {
            throw new HTTPProtocolViolationException("Invalid HTTP response header field received. Colon delimiter absent: " + headerLine);
         }
         // Splitting at the first colon lets values contain colons, e.g. "X: a:b" yields name "X"
         // and value "a:b".
         String headerFieldName = headerLine.substring(0, colonIndex).trim();
         String headerFieldValue = headerLine.substring(colonIndex + 1).trim();
         this.headerFieldList.add(new HTTPHeaderField(headerFieldName, headerFieldValue));
         headerLine = readLine(pin, false);
      }
      // Measured from the status line's first byte, so the headerFieldsDelay sleep is included in
      // this time.
      this.headerReceiveTimeMillis = (System.nanoTime() - this.firstReceivedByteNano) / 1000000; // Nano time diff -> millis

      traceHTTPResponseHeader();
   }

   /**
    * Returns the line without its terminator, accepting CRLF, a lone CR or a lone LF; end of
    * stream inside a line is an IOException.
    */
   private String readLine(PushbackInputStream pin, boolean onFirstLine) throws IOException, HTTPResponseTooLargeException {
      StringBuilder sb = new StringBuilder(64);

      while (true) {
         int i = pin.read();
         if (i == -1) {
            // End of stream reached:
            throw new IOException("Unexpected end of stream reached while receiving HTTP response header");
         }
         this.headerSize++;
         // A maximum of -1 disables the check; otherwise the byte that pushes the count past the
         // limit triggers the exception.
         if (clientContext.getMaxHTTPResponseLength() != -1 && this.headerSize > clientContext.getMaxHTTPResponseLength()) {
            throw new HTTPResponseTooLargeException("HTTP response too large: > " + clientContext.getMaxHTTPResponseLength() + " bytes");
         }
         if (onFirstLine && this.firstReceivedByteTimeStamp == -1) {
            this.firstReceivedByteTimeStamp = System.currentTimeMillis();
            this.firstReceivedByteNano = System.nanoTime();
         }
         if (i == '\r') {
            // After a CR the next byte is read to see whether it is the LF of a CRLF pair.
            i = pin.read();
            this.headerSize++;
            if (clientContext.getMaxHTTPResponseLength() != -1 && this.headerSize > clientContext.getMaxHTTPResponseLength()) {
               throw new HTTPResponseTooLargeException("HTTP response too large: > " + clientContext.getMaxHTTPResponseLength() + " bytes");
            }
            if (i != '\n') {
               // A byte other than LF is pushed back and uncounted, so the next readLine reads and
               // counts it once.
               pin.unread(i);
               this.headerSize--;
            }
            return sb.toString();
         }
         if (i == '\n') {
            return sb.toString();
         }
         // Each byte becomes one char from 0 to 255; multi-byte encodings are not decoded.
         sb.append((char) i);
      }
   }
   
   /**
    * E.g. "HTTP/1.1 200 OK" gives version "1.1", code 200 and text "OK". The line is uppercased
    * before splitting, so "Not Found" is stored as "NOT FOUND".
    */
   private void parseFirstResponseLine() throws HTTPProtocolViolationException {
      if (!this.firstResponseLine.toUpperCase().startsWith("HTTP/")) {
         throw new HTTPProtocolViolationException("First response header line does not start with \"HTTP/\"");
      }
      
      String remainingResponseLine = this.firstResponseLine.substring(5).toUpperCase();
      int spaceIndex = remainingResponseLine.indexOf(" ");
      if (spaceIndex == -1) {
         throw new HTTPProtocolViolationException("Failed to extract received HTTP version");
      }
      this.receivedHttpVersion = remainingResponseLine.substring(0, spaceIndex);
      // Trimming tolerates extra spaces between the version and the status code.
      remainingResponseLine = remainingResponseLine.substring(spaceIndex + 1).trim();

      spaceIndex = remainingResponseLine.indexOf(" ");
      try {
         if (spaceIndex == -1) {
            // e.g. "HTTP/1.1 200":
            this.httpStatusCode = Integer.parseInt(remainingResponseLine);
            remainingResponseLine = "";
         } else {
            // e.g. "HTTP/1.1 200 OK":
            this.httpStatusCode = Integer.parseInt(remainingResponseLine.substring(0, spaceIndex));
            remainingResponseLine = remainingResponseLine.substring(spaceIndex + 1).trim();
         }      
      } catch (NumberFormatException nex) {
         throw new HTTPProtocolViolationException("Failed to extract HTTP status code", nex);
      }
      
      // The status text stays empty when the line ends after the code.
      if (remainingResponseLine.length() > 0) {
         this.receivedHttpStatusText = remainingResponseLine;
      }
   }

   /**
    * Rebuilds the header from the parsed parts with ": " and CRLF separators, ending in a blank
    * line. Trimmed whitespace means it can differ byte-wise from what was received.
    */
   public String getAsString() {
      StringBuilder sb = new StringBuilder(2048);
      sb.append(getFirstResponseLine());
      sb.append("\r\n");
      for (String headerField : getHeaderFields()) {
         sb.append(headerField);
         sb.append("\r\n");
      }
      sb.append("\r\n"); // end of header
      return sb.toString();
   }

   public String getFirstResponseLine() {
      return firstResponseLine;
   }

   public String getReceivedHttpVersion() {
      return receivedHttpVersion;
   }

   public int getHttpStatusCode() {
      return httpStatusCode;
   }

   public String getReceivedHttpStatusText() {
      return receivedHttpStatusText;
   }

   public ArrayList<HTTPHeaderField> getHeaderFieldList() {
      return headerFieldList;
   }

   /**
    * Builds a new list on each call, so changing the result does not affect the stored fields.
    */
   public ArrayList<String> getHeaderFields() {
      ArrayList<String> resultList = new ArrayList<String>();
      for (HTTPHeaderField headerField : this.headerFieldList) {
         resultList.add(headerField.getName() + ": " + headerField.getValue());
      }
      return resultList;
   }

   /**
    * Same layout as getAsString but without the status line and without the closing blank line.
    */
   public String getSyntheticHeaderFields() {
      // Header fields only, without the first line "HTTP/1.1..."
      StringBuilder sb = new StringBuilder(2048);
      for (String headerField : getHeaderFields()) {
         sb.append(headerField);
         sb.append("\r\n");
      }
      return sb.toString();
   }

   /**
    * @param fieldName Header field name that should be extracted and returned.
    * @return Value of the header field with the given field name or null. If the same header field
    *         name occurs multiple times, the value of the first occurence is returned.
    */
   public String getHeaderField(String fieldName) {
      for (HTTPHeaderField headerField : headerFieldList) {
         // The name comparison ignores case, matching HTTP's case-insensitive field names.
         if (headerField.getName().equalsIgnoreCase(fieldName)) {
            return headerField.getValue();
         }
      }
      return null;
   }

   /**
    * @return Complete "Content-Type" string from the HTTP response header or empty string if header field is missing.
    */
   public String getRawContentType() {
      String contentTypeHeaderField = getHeaderField("Content-Type");
      if (contentTypeHeaderField == null) {
         return "";
      } else {
         return contentTypeHeaderField;
      }
   }

   /**
    * @return MIME type extracted from the "Content-Type" header field or empty string if header field is missing.
    */
   public String getContentMIMEType() {
      String contentTypeHeaderField = getHeaderField("Content-Type");
      if (contentTypeHeaderField == null) {
         return "";
      }

      // Parameters after the first semicolon are dropped, e.g. "Text/HTML; charset=utf-8" gives
      // "text/html".
      int semicolonIndex = contentTypeHeaderField.indexOf(";");
      if (semicolonIndex == -1) {
         return contentTypeHeaderField.trim().toLowerCase();
      } else {
         return contentTypeHeaderField.substring(0, semicolonIndex).trim().toLowerCase();
      }
   }

   /**
    * @return CHARSET extracted from the "Content-Type" header field or empty string if charset is missing or header field is missing.
    */
   public String getContentTypeCharset() {
      String contentTypeHeaderField = getHeaderField("Content-Type");
      if (contentTypeHeaderField == null) {
         return "";
      }

      // Only the first parameter after the type is examined, e.g. "text/html; boundary=x;
      // charset=utf-8" returns "" because its first key is "boundary".
      int semicolonIndex = contentTypeHeaderField.indexOf(";");
      if (semicolonIndex == -1) {
         return "";
      } else {
         String contentTypeExtension = contentTypeHeaderField.substring(semicolonIndex + 1).trim();
         int equalIndex = contentTypeExtension.indexOf("=");
         if (equalIndex == -1) {
            return "";
         }
         String key = contentTypeExtension.substring(0, equalIndex).trim();
         if (!key.equalsIgnoreCase("charset")) {
            return "";
         }

         // Everything after the first '=' is returned, trimmed and uppercased, e.g. "text/html;
         // charset=utf-8" gives "UTF-8".
         return contentTypeExtension.substring(equalIndex + 1).trim().toUpperCase();
      }
   }

   public long getFirstReceivedByteTimeStamp() {
      return this.firstReceivedByteTimeStamp;
   }

   public long getHeaderReceiveTimeMillis() {
      return this.headerReceiveTimeMillis;
   }

   public int getHeaderSize() {
      return this.headerSize;
   }
   
   private void traceHTTPResponseHeader() {
      // Levels above 6 log nothing; level 6 logs only when response-header tracing is on; lower
      // levels always log.
      if (log.getLogLevel() > 6) {
         return;
      }
      if (log.getLogLevel() == 6 && !clientContext.isTraceResponseHeader()) {
         return;
      }
      
      ArrayList<String> messageList = new ArrayList<String>();
      messageList.add("HTTP response header | " + getFirstResponseLine());
      for (String responseHeaderField : getHeaderFields()) {
         messageList.add("HTTP response header | " +  responseHeaderField);
      }
      // All lines go out in one call at level 6, status line first and then the fields in arrival
      // order.
      log.message(6, messageList);
   }

   public void dumpToStdout() {
      // Prints the raw status line, then its parsed parts, then each field, ending with an empty
      // line.
      System.out.println(firstResponseLine);
      System.out.println("HTTP version = " + receivedHttpVersion + ", status code = " + httpStatusCode + ", status text = " + receivedHttpStatusText);
      for (HTTPHeaderField headerField : headerFieldList) {
         System.out.println(headerField.getName() + ": " + headerField.getValue());
      }
      System.out.println();
   }

   public JsonObject toJsonObject() {
      JsonObject o = new JsonObject();

      o.add("firstHeaderLine", this.firstResponseLine); // e.g. "HTTP/1.1 200 OK"
      o.add("receivedHttpVersion", this.receivedHttpVersion);
      o.add("httpStatusCode", this.httpStatusCode);
      o.add("receivedHttpStatusText", this.receivedHttpStatusText);
      // An array of name/value objects keeps field order and duplicates, which a plain JSON object
      // keyed by name would lose.
      JsonArray responseHeaderFieldsArray = new JsonArray();
      for (HTTPHeaderField httpHeaderField : headerFieldList) {
         JsonObject ho = new JsonObject();
         ho.add("name", httpHeaderField.getName());
         ho.add("value", httpHeaderField.getValue());
         responseHeaderFieldsArray.add(ho);
      }
      o.add("responseHeaderFieldsArray", responseHeaderFieldsArray);
      // The derived Content-Type values are added too, and each is "" when the field or charset is
      // absent.
      o.add("rawContentType", getRawContentType());
      o.add("contentMIMEType", getContentMIMEType());
      o.add("contentCharset", getContentTypeCharset());

      return o;
   }

}
