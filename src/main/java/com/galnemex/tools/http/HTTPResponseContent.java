package com.galnemex.tools.http;

import com.eclipsesource.json.JsonObject;
import com.galnemex.tools.logging.LogAdapterInterface;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipException;

/**
 * Reads the content of one HTTP response from a stream; the constructor blocks until the content
 * is received. The content is delimited by "Transfer-Encoding: chunked", by "Content-Length" or
 * by the end of the connection, and responses to HEAD and with status 1xx, 204 or 304 have none.
 * The content is stored as received (still gzip or deflate encoded, if so) up to the maximum
 * stored content length, and decoded by getContent().
 */
public class HTTPResponseContent {

   // How the content was delimited, see getContentReadMethod()
   static final int CONTENT_READ_METHOD_NO_CONTENT = 0;
   static final int CONTENT_READ_METHOD_CONTENT_LENGTH = 1;
   static final int CONTENT_READ_METHOD_CHUNKED = 2;
   static final int CONTENT_READ_METHOD_UNTIL_CLOSE = 3;   // the connection must be closed afterwards

   private final HTTPClientContext clientContext;
   private final LogAdapterInterface log;
   private final long requestId;
   private final HTTPResponseHeader responseHeader;

   private int contentReadMethod = CONTENT_READ_METHOD_NO_CONTENT;
   private long rawReceivedContentLength = 0L;   // bytes read from the stream, incl. chunk sizes and trailer
   private long contentLength = 0L;              // bytes of the content, without chunk sizes and trailer
   private final ArrayList<byte[]> storedContentFragmentList = new ArrayList<byte[]>();
   /**
    * Bytes kept in storedContentFragmentList. This never exceeds a non-negative maximum stored
    * content length.
    */
   private long storedContentLength = 0L;
   private boolean contentTruncated = false;

   private long startContentReceiveTimestamp = -1L;
   private long contentReceiveTimeMillis = -1L;

   /**
    * The stream must be positioned at the first content byte. Bytes after a content of known
    * length stay in the stream, so a following response can be read from it.
    */
   HTTPResponseContent(HTTPClientContext clientContext, PushbackInputStream pin, int bufferSize, HTTPRequestHeader requestHeader, HTTPResponseHeader responseHeader)
         throws IOException, HTTPProtocolViolationException, HTTPResponseTooLargeException, InterruptedException {
      this.clientContext = clientContext;
      this.log = clientContext.getLogAdapter();
      this.requestId = requestHeader.getRequestId();
      this.responseHeader = responseHeader;

      this.startContentReceiveTimestamp = System.currentTimeMillis();
      // The duration uses nanoTime, so changes of the wall clock do not affect it. Only the start
      // timestamp uses the wall clock.
      long startContentReceiveNano = System.nanoTime();

      int httpStatusCode = responseHeader.getHttpStatusCode();
      String transferEncoding = responseHeader.getHeaderField("Transfer-Encoding");
      String contentLengthHeaderField = responseHeader.getHeaderField("Content-Length");
      byte[] buffer = new byte[bufferSize];

      // These responses never carry content, whatever Content-Length or Transfer-Encoding say. No
      // byte is read here.
      if (requestHeader.getHttpRequestMethod().equals("HEAD") || (httpStatusCode >= 100 && httpStatusCode < 200) || httpStatusCode == 204 || httpStatusCode == 304) {
         this.contentReadMethod = CONTENT_READ_METHOD_NO_CONTENT;
      } else if (transferEncoding != null && transferEncoding.toLowerCase().contains("chunked")) {
         // Chunked takes precedence over a Content-Length field.
         this.contentReadMethod = CONTENT_READ_METHOD_CHUNKED;
         receiveChunkedContent(pin, buffer);
      } else if (contentLengthHeaderField != null) {
         this.contentReadMethod = CONTENT_READ_METHOD_CONTENT_LENGTH;
         long announcedContentLength;
         try {
            // Long.parseLong accepts a leading '-', so negative values must be rejected below.
            announcedContentLength = Long.parseLong(contentLengthHeaderField.trim());
         } catch (NumberFormatException nex) {
            throw new HTTPProtocolViolationException("Invalid Content-Length received: " + contentLengthHeaderField, nex);
         }
         if (announcedContentLength < 0) {
            throw new HTTPProtocolViolationException("Invalid Content-Length received: " + contentLengthHeaderField);
         }
         // An announced length above the limit fails before any content byte is read.
         long maxHTTPResponseLength = clientContext.getMaxHTTPResponseLength();
         // E.g. a 300-byte header, an announced length of 10000 and a limit of 10000: 10300 >
         // 10000, so this fails at once. The per-read check in addRawReceivedBytes still applies
         // afterwards.
         if (maxHTTPResponseLength != -1 && responseHeader.getHeaderSize() + announcedContentLength > maxHTTPResponseLength) {
            throw new HTTPResponseTooLargeException("HTTP response too large: > " + maxHTTPResponseLength + " bytes");
         }
         receiveContentBytes(pin, buffer, announcedContentLength);
      } else {
         this.contentReadMethod = CONTENT_READ_METHOD_UNTIL_CLOSE;
         receiveContentUntilClose(pin, buffer);
      }

      this.contentReceiveTimeMillis = (System.nanoTime() - startContentReceiveNano) / 1000000L;

      traceHTTPResponseContent();
   }

   private void receiveContentBytes(PushbackInputStream pin, byte[] buffer, long length) throws IOException, HTTPResponseTooLargeException, InterruptedException {
      long remaining = length;
      while (remaining > 0) {
         checkInterrupted();
         // Never reads past the announced length, so bytes of a following response are not
         // consumed. The minimum is at most buffer.length, so the cast to int cannot overflow.
         int numBytes = pin.read(buffer, 0, (int) Math.min(buffer.length, remaining));
         if (numBytes == -1) {
            // A connection closed before the announced length counts as an error, not as a shorter
            // content.
            throw new IOException("Unexpected end of stream reached while receiving HTTP response content");
         }
         addRawReceivedBytes(numBytes);
         storeContent(buffer, numBytes);
         remaining -= numBytes;
      }
   }

   private void receiveChunkedContent(PushbackInputStream pin, byte[] buffer) throws IOException, HTTPProtocolViolationException, HTTPResponseTooLargeException, InterruptedException {
      while (true) {
         // e.g. "1a2f" or "1a2f;name=value"
         String chunkSizeLine = readLine(pin);
         int semicolonIndex = chunkSizeLine.indexOf(";");
         String chunkSizeString = (semicolonIndex == -1) ? chunkSizeLine.trim() : chunkSizeLine.substring(0, semicolonIndex).trim();
         long chunkSize;
         try {
            // Hexadecimal, e.g. "1a2f" = 6703 bytes. A value beyond the long range also ends in
            // NumberFormatException.
            chunkSize = Long.parseLong(chunkSizeString, 16);
         } catch (NumberFormatException nex) {
            throw new HTTPProtocolViolationException("Invalid chunk size received: " + chunkSizeLine, nex);
         }
         if (chunkSize < 0) {
            throw new HTTPProtocolViolationException("Invalid chunk size received: " + chunkSizeLine);
         }
         // The last chunk has size 0 and no data. The lines after it are the trailer.
         if (chunkSize == 0) {
            break;
         }
         receiveContentBytes(pin, buffer, chunkSize);
         // The chunk data must be followed directly by CR LF (or a bare LF), i.e. an empty line.
         if (readLine(pin).length() != 0) {
            throw new HTTPProtocolViolationException("Chunk data not terminated by CR LF");
         }
      }
      // The trailer fields (if any) are read and dropped, up to the empty line.
      while (readLine(pin).length() > 0) {
         // Trailer lines also count against the response length limit, through readLine().
         checkInterrupted();
      }
   }

   private void receiveContentUntilClose(PushbackInputStream pin, byte[] buffer) throws IOException, HTTPResponseTooLargeException, InterruptedException {
      while (true) {
         checkInterrupted();
         // The content ends only when the server closes the connection.
         int numBytes = pin.read(buffer, 0, buffer.length);
         if (numBytes == -1) {
            break;
         }
         addRawReceivedBytes(numBytes);
         storeContent(buffer, numBytes);
      }
   }

   /**
    * Reads a line of the chunked framing. The line ends at LF; a CR before it is dropped.
    */
   private String readLine(PushbackInputStream pin) throws IOException, HTTPResponseTooLargeException {
      StringBuilder sb = new StringBuilder(16);
      while (true) {
         int i = pin.read();
         if (i == -1) {
            throw new IOException("Unexpected end of stream reached while receiving chunked HTTP response content");
         }
         // Framing bytes count against the limit too. With a limit set, an endless line therefore
         // fails once the limit is reached.
         addRawReceivedBytes(1);
         if (i == '\n') {
            int length = sb.length();
            if (length > 0 && sb.charAt(length - 1) == '\r') {
               sb.setLength(length - 1);
            }
            return sb.toString();
         }
         // Each byte becomes one char (0-255), which is enough for the ASCII framing.
         sb.append((char) i);
      }
   }

   /**
    * The interrupt flag is left set, so the processing thread also sees it after the request
    * failed.
    */
   private void checkInterrupted() throws InterruptedException {
      if (Thread.currentThread().isInterrupted()) {
         throw new InterruptedException("Receiving of HTTP response content interrupted");
      }
   }

   private void addRawReceivedBytes(int numBytes) throws HTTPResponseTooLargeException {
      // Counted before the check, so the check includes the bytes just read. E.g. with a limit of
      // 1000 and a 200-byte header, the 801st content byte fails.
      this.rawReceivedContentLength += numBytes;
      // Like the header check: -1 means no limit, and the limit applies to header and content.
      long maxHTTPResponseLength = clientContext.getMaxHTTPResponseLength();
      if (maxHTTPResponseLength != -1 && responseHeader.getHeaderSize() + this.rawReceivedContentLength > maxHTTPResponseLength) {
         throw new HTTPResponseTooLargeException("HTTP response too large: > " + maxHTTPResponseLength + " bytes");
      }
   }

   /**
    * Keeps the bytes up to the maximum stored content length (negative means no limit) and marks
    * the content as truncated when bytes had to be dropped.
    */
   private void storeContent(byte[] buffer, int numBytes) {
      this.contentLength += numBytes;
      int numBytesToStore = numBytes;
      long maxStoredContentLength = clientContext.getMaxStoredHTTPResponseContentLength();
      // E.g. a maximum of 100, 90 stored and 30 read: 10 are kept and the content is marked
      // truncated. Once the maximum is reached, later reads store nothing but still count in
      // contentLength.
      if (maxStoredContentLength >= 0 && this.storedContentLength + numBytes > maxStoredContentLength) {
         numBytesToStore = (int) Math.max(0L, maxStoredContentLength - this.storedContentLength);
         this.contentTruncated = true;
      }
      if (numBytesToStore > 0) {
         // Copied, because the caller reuses the buffer for the next read.
         this.storedContentFragmentList.add(Arrays.copyOf(buffer, numBytesToStore));
         this.storedContentLength += numBytesToStore;
      }
   }

   /**
    * @return 0 = no content, 1 = Content-Length, 2 = chunked, 3 = read until the connection was closed
    */
   public int getContentReadMethod() {
      return this.contentReadMethod;
   }

   /**
    * @return Number of bytes received for the content from the network, including the chunked framing.
    */
   public long getRawReceivedContentLength() {
      return this.rawReceivedContentLength;
   }

   // Unix timestamp [ms]
   public long getStartContentReceiveTimestamp() {
      return this.startContentReceiveTimestamp;
   }

   public long getContentReceiveTimeMillis() {
      return this.contentReceiveTimeMillis;
   }

   public boolean hasContent() {
      // Based on the received bytes, so it is also true for truncated content.
      return this.contentLength > 0;
   }

   public boolean isContentTruncated() {
      return this.contentTruncated;
   }

   /**
    * @return The content, decoded according to the "Content-Encoding" header field (gzip, deflate).
    * @throws HTTPContentTruncatedException if not the whole content was stored
    * @throws HTTPContentTooLargeException if the content exceeds 2^31-1 bytes
    * @throws IOException if the content cannot be decoded
    */
   public byte[] getContent() throws HTTPContentTooLargeException, HTTPContentTruncatedException, IOException {
      if (this.contentTruncated) {
         throw new HTTPContentTruncatedException("HTTP response content truncated: " + this.storedContentLength + " of " + this.contentLength + " bytes stored");
      }
      if (this.storedContentLength > Integer.MAX_VALUE) {
         throw new HTTPContentTooLargeException("Content larger than 2^31-1 bytes");
      }
      byte[] content = new byte[(int) this.storedContentLength];
      int offset = 0;
      for (byte[] contentFragment : this.storedContentFragmentList) {
         System.arraycopy(contentFragment, 0, content, offset, contentFragment.length);
         offset += contentFragment.length;
      }
      // Empty content is returned undecoded, since GZIPInputStream throws on empty input.
      if (content.length == 0) {
         return content;
      }

      String contentEncoding = responseHeader.getHeaderField("Content-Encoding");
      if (contentEncoding == null) {
         return content;
      }
      // Several encodings are listed in the order they were applied, so they are removed from the
      // last to the first.
      String[] contentEncodings = contentEncoding.toLowerCase().split(",");
      for (int x = contentEncodings.length - 1; x >= 0; x--) {
         switch (contentEncodings[x].trim()) {
            // Empty entries, e.g. from a leading comma, are skipped.
            case "":
            case "identity":
               break;
            case "gzip":
            case "x-gzip":
               content = readDecodedContent(new GZIPInputStream(new ByteArrayInputStream(content)));
               break;
            case "deflate":
               content = inflate(content);
               break;
            default:
               // An unknown encoding fails the whole decoding instead of returning the still
               // encoded bytes.
               throw new IOException("Unsupported Content-Encoding received: " + contentEncoding);
         }
      }
      return content;
   }

   /**
    * "deflate" should be a zlib stream, but some servers send raw deflate data.
    */
   private static byte[] inflate(byte[] content) throws IOException {
      // Both inflaters are ended in finally blocks. InflaterInputStream.close() does not end an
      // inflater that was passed in.
      Inflater inflater = new Inflater(false);
      try {
         return readDecodedContent(new InflaterInputStream(new ByteArrayInputStream(content), inflater));
      } catch (ZipException zex) {
         Inflater rawInflater = new Inflater(true);
         try {
            return readDecodedContent(new InflaterInputStream(new ByteArrayInputStream(content), rawInflater));
         } finally {
            rawInflater.end();
         }
      } finally {
         inflater.end();
      }
   }

   private static byte[] readDecodedContent(InputStream in) throws IOException {
      ByteArrayOutputStream bout = new ByteArrayOutputStream(16384);
      byte[] buffer = new byte[16384];
      long decodedLength = 0;
      try {
         int numBytes;
         while ((numBytes = in.read(buffer)) != -1) {
            decodedLength += numBytes;
            // The limit of a Java array (less a few bytes).
            if (decodedLength > Integer.MAX_VALUE - 8) {
               throw new HTTPContentTooLargeException("Decoded content larger than 2^31-1 bytes");
            }
            bout.write(buffer, 0, numBytes);
         }
      } finally {
         // Closed even on failure. For a GZIPInputStream this also ends its own inflater.
         in.close();
      }
      return bout.toByteArray();
   }

   private void traceHTTPResponseContent() {
      // Traced at log level 6 or below, only for the MIME types listed in the context.
      if (log.getLogLevel() > 6) {
         return;
      }
      HashSet<String> traceResponseContentTypesSet = clientContext.getTraceResponseContentTypesSet();
      if (traceResponseContentTypesSet == null || !traceResponseContentTypesSet.contains(responseHeader.getContentMIMEType())) {
         return;
      }
      // Truncated content would make getContent() throw, so it is not traced.
      if (!hasContent() || this.contentTruncated) {
         return;
      }
      try {
         // An empty charset falls back to UTF-8.
         String charset = responseHeader.getContentTypeCharset().replace("\"", "");
         if (charset.length() == 0) {
            charset = "UTF-8";
         }
         // An unknown charset or a decoding error ends in the catch below, so tracing never fails
         // the response.
         log.message(6, "HTTP response content | " + new String(getContent(), charset));
      } catch (Exception ex) {
         log.message(8, "HTTP Request Id = " + this.requestId + ", failed to trace HTTP response content", ex);
      }
   }

   /**
    * The decoded content is included Base64 encoded, unless it was truncated.
    */
   public JsonObject toJsonObject() throws HTTPContentTooLargeException, HTTPContentTruncatedException, IOException {
      JsonObject o = new JsonObject();
      o.add("contentReadMethod", this.contentReadMethod);
      o.add("rawReceivedContentLength", this.rawReceivedContentLength);
      o.add("contentLength", this.contentLength);
      o.add("hasContent", hasContent());
      o.add("contentTruncated", this.contentTruncated);
      // The check keeps getContent() from throwing for truncation. It can still throw for size or
      // decoding errors.
      if (hasContent() && !this.contentTruncated) {
         o.add("contentB64", Base64.getEncoder().encodeToString(getContent()));
      }
      return o;
   }
}
