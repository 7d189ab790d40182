/*
 * Builds and sends the header of one HTTP/1.1 request: the first line, then the header fields in
 * list order, then an empty line. The constructor derives the first line from the method and the
 * URL's raw path, and seeds Host, Connection, Accept and Accept-Encoding. Callers then edit the
 * ordered field list. Name lookups ignore case, and each edit touches only the first matching
 * field. The same "Name: value" CRLF format is used by send, getAsString and getHeaderSize, so the
 * computed size matches the bytes written. send also records when sending started and how long it
 * took, optionally slowing the output by a given delay.
 */
package com.galnemex.tools.http;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.galnemex.tools.lib.ParseURL;
import com.galnemex.tools.lib.Utils;
import com.galnemex.tools.logging.LogAdapterInterface;
import com.galnemex.tools.text.SearchAndReplaceTextInContent;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class HTTPRequestHeader {
    /**
     * Supplied by the client context and used only for the level-4 delay messages in send.
     */
    private final LogAdapterInterface   log;
    private final long                  requestId;
    private final String                httpRequestMethod;
    /**
     * Replaced by replaceParseUrl, which rebuilds firstRequestLine from it at the same time.
     */
    private ParseURL                    parseURL;
    /**
     * Stored without a trailing CRLF; each writer appends "\r\n".
     */
    private String                      firstRequestLine;
    /**
     * Ordered list that can hold duplicate names. It may be swapped for another list instance by
     * setHeaderFieldList or setSyntheticHeaderFields.
     */
    private ArrayList<HTTPHeaderField>  headerFieldList;
    /**
     * Wall-clock start time of the last send call; stays -1 until send has run.
     */
    private long                        startHeaderSendTimestamp;
    /**
     * Duration of the last send call in milliseconds, measured with nanoTime; stays -1 until send
     * has run.
     */
    private long                        headerSendTimeMillis;

    // Create a new HTTPRequestHeader object and fill in the mandatory HTTP headers.
    //
    HTTPRequestHeader(HTTPClientContext httpClientContext, long requestId, String httpRequestMethod, ParseURL parseURL) throws MalformedURLException
    {
        this.headerFieldList = new ArrayList<HTTPHeaderField>();
        this.startHeaderSendTimestamp  = -1L;
        this.headerSendTimeMillis      = -1L;

        this.log = httpClientContext.getLogAdapter();
        this.requestId = requestId;

        // The method is upper-cased once here, so "get" is stored and sent as "GET".
        this.httpRequestMethod  = httpRequestMethod.toUpperCase();
        this.parseURL           = parseURL;

        this.firstRequestLine = httpRequestMethod.toUpperCase() + " " + parseURL.getRawPath() + " HTTP/1.1";

        // Default ports are left out of Host: http on port 80 gives just the host, while https on
        // port 8443 gives "host:8443".
        String hostValue = parseURL.getHost();
        int port = parseURL.getPort();
        // The switch matches only the lowercase strings "http" and "https"; any other protocol
        // value ends construction with MalformedURLException.
        switch (parseURL.getProtocol()) {
        case "http":
            if (port != 80) {
                hostValue += ":" + port;
            }
            break;
        case "https":
            if (port != 443) {
                hostValue += ":" + port;
            }
            break;
        default:
            throw new MalformedURLException("Invalid protocol: " + parseURL.getProtocol());
        }

        // These four defaults always come first in the list, ahead of any fields that callers add
        // later.
        this.headerFieldList.add(new HTTPHeaderField("Host", hostValue));
        this.headerFieldList.add(new HTTPHeaderField("Connection", "keep-alive"));
        this.headerFieldList.add(new HTTPHeaderField("Accept", "*/*"));
        this.headerFieldList.add(new HTTPHeaderField("Accept-Encoding", "gzip, deflate"));
    }

    //---------------------------------------------------------------------------
    // @return The ID of the HTTPRequest/HTTPRequestHeader item.
    //
    public long getRequestId() {
        return this.requestId;
    }

    //---------------------------------------------------------------------------
    // @return A string with the HTTP request header fields, terminated with an additional empty line.
    //
    public String getAsString() {
        // Produces the same text that send writes without a delay, since getHeaderFields uses the
        // same "Name: value" format.
        StringBuilder sb = new StringBuilder(2048);
        sb.append(this.getFirstRequestLine());
        sb.append("\r\n");
        for (String headerField : this.getHeaderFields()) {
            sb.append(headerField);
            sb.append("\r\n");
        }
        sb.append("\r\n");
        return sb.toString();
    }

    //---------------------------------------------------------------------------
    // IMPORTANT:
    // This method is only intended for synthetic HTTP requests.
    // All header fields are returned in a single string, separated by linefeeds.
    //
    public String getSyntheticHeaderFields()
    {
        // Unlike getAsString, the first request line and the closing empty line are left out.
        StringBuilder sb = new StringBuilder(2048);
        for (String headerField : this.getHeaderFields()) {
            sb.append(headerField);
            sb.append("\r\n");
        }
        return sb.toString();
    }

    //---------------------------------------------------------------------------
    // IMPORTANT:
    // This method is only intended for synthetic HTTP requests.
    // All header fields have to be passed in a single string, separated by linefeeds.
    //
    public void setSyntheticHeaderFields(String syntheticHeaderFields)
    {
        // Empties the list object currently held (including any reference a caller got from
        // getHeaderFieldList) before a new list replaces it.
        this.headerFieldList.clear();
        ArrayList<HTTPHeaderField> newHeaderFiledList = new ArrayList<HTTPHeaderField>();
        // StringTokenizer treats CR and LF as separate delimiters and skips empty tokens, so blank
        // lines and either line-ending style are accepted.
        for (StringTokenizer strtok = new StringTokenizer(syntheticHeaderFields, "\r\n"); strtok.hasMoreTokens(); ) {
            String token = strtok.nextToken().trim();
            // A line without a colon becomes a field whose name is the whole trimmed line and
            // whose value is empty. The split is at the first colon, so values may contain colons.
            String fieldName = token;
            String fieldValue = "";
            int colonIndex = token.indexOf(":");
            if (colonIndex != -1) {
                fieldName = token.substring(0, colonIndex).trim();
                fieldValue = token.substring(colonIndex + 1).trim();
            }
            newHeaderFiledList.add(new HTTPHeaderField(fieldName, fieldValue));
        }
        this.setHeaderFieldList(newHeaderFiledList);
    }

    //---------------------------------------------------------------------------
    // Add a new request header field or replace the value of an existing field.
    //
    public boolean addOrReplaceHeaderField(String fieldName, String fieldValue)
    {
        // If field already exists, set its new value and return.
        for (HTTPHeaderField httpHeaderField : this.headerFieldList) {
            // Name matching ignores case; only the first match is updated, and any later
            // duplicates keep their old values.
            if (httpHeaderField.getName().equalsIgnoreCase(fieldName)) {
                httpHeaderField.setValue(fieldValue);
                // Returns false when an existing value was replaced and true when a new field was
                // appended at the end.
                return false;
            }
        }

        // Add new field.
        this.headerFieldList.add(new HTTPHeaderField(fieldName, fieldValue));
        return true;
    }

    //---------------------------------------------------------------------------
    // Automatically update the Origin field when URL was changed.
    // @param oldUrl: Old URL (before change).
    // @param newUrl: New URL (after change).
    // @return false if no Origin header field exists or if Origin header field was not changed.
    // @throws MalformedURLException if oldUrl or newUrl is invalid.
    //
    public boolean updateOriginHeaderField(String oldUrl, String newUrl) throws MalformedURLException
    {
        // Works only on a field that is already present; it never adds an Origin header.
        String originValue = this.getHeaderField("Origin");
        if (originValue == null) {
            return false;
        }

        // Calculate old origin string (excluding ports 80 and 443).
        ParseURL oldParseURL = new ParseURL(oldUrl);
        // Origin is built as protocol, "://", host, plus ":port" only for non-default ports: https
        // with port 443 gives no suffix, http with port 8080 gives ":8080".
        String oldOrigin = oldParseURL.getProtocol() + "://" + oldParseURL.getHost();
        if ( (oldParseURL.getProtocol().equalsIgnoreCase("http") && oldParseURL.getPort() != 80 ) ||
             (oldParseURL.getProtocol().equalsIgnoreCase("https") && oldParseURL.getPort() != 443) ) {
            oldOrigin += ":" + oldParseURL.getPort();
        }

        // Calculate new origin string (excluding ports 80 and 443).
        ParseURL newParseURL = new ParseURL(newUrl);
        String newOrigin = newParseURL.getProtocol() + "://" + newParseURL.getHost();
        if ( (newParseURL.getProtocol().equalsIgnoreCase("http") && newParseURL.getPort() != 80  ) ||
             (newParseURL.getProtocol().equalsIgnoreCase("https") && newParseURL.getPort() != 443) ) {
            newOrigin += ":" + newParseURL.getPort();
        }

        // Do nothing if old and new origin are equal.
        if (oldOrigin.equalsIgnoreCase(newOrigin)) {
            return false;
        }

        // Replace origin value (old origin url replaced by new origin url).
        SearchAndReplaceTextInContent searchAndReplaceTextInContent = new SearchAndReplaceTextInContent(originValue, oldOrigin, newOrigin, -1);
        if (searchAndReplaceTextInContent.getNumReplaces() == 0) {
            return false;
        }
        String newOriginValue = searchAndReplaceTextInContent.getResultContent();
        this.addOrReplaceHeaderField("Origin", newOriginValue);
        return true;
    }

    //---------------------------------------------------------------------------
    public boolean hasHeaderField(String fieldName)
    {
        for (HTTPHeaderField httpHeaderField : this.headerFieldList) {
            if (httpHeaderField.getName().equalsIgnoreCase(fieldName)) {
                return true;
            }
        }
        return false;
    }

    //---------------------------------------------------------------------------
    public boolean removeHeaderField(String fieldName)
    {
        // Index loop so the match can be removed in place; only the first field with that name
        // (ignoring case) is removed.
        for (int x = 0; x < this.headerFieldList.size(); x++) {
            HTTPHeaderField httpHeaderField = this.headerFieldList.get(x);
            if (httpHeaderField.getName().equalsIgnoreCase(fieldName)) {
                this.headerFieldList.remove(x);
                return true;
            }
        }
        return false;
    }

    //---------------------------------------------------------------------------
    // Get Request Header Field (e.g. "Content-Type: text/plain").
    // @param fieldName: Name of Request Header Field.
    // @return Value of Header Field or null if not exists.
    //
    public String getHeaderField(String fieldName)
    {
        // Returns the value of the first field whose name matches ignoring case, so earlier
        // duplicates hide later ones.
        for (HTTPHeaderField httpHeaderField : this.headerFieldList) {
            if (httpHeaderField.getName().equalsIgnoreCase(fieldName)) {
                return httpHeaderField.getValue();
            }
        }
        return null;
    }

    //---------------------------------------------------------------------------
    // Send Request Header to output stream.
    //
    void send(BufferedOutputStream bout, long delayMillis) throws IOException, InterruptedException
    {
        // Wall-clock time is kept for reporting, while the duration below uses nanoTime so clock
        // changes do not affect it.
        this.startHeaderSendTimestamp = System.currentTimeMillis();
        long startHeaderSendNano = System.nanoTime();

        // A zero or negative delay writes the whole header and flushes once, which is the path
        // dumpToStdout uses with -1.
        if (delayMillis < 1L) {
            bout.write((this.firstRequestLine + "\r\n").getBytes(StandardCharsets.UTF_8));
            for (HTTPHeaderField httpHeaderField : this.headerFieldList) {
                bout.write((httpHeaderField.getName() + ": " + httpHeaderField.getValue() + "\r\n").getBytes(StandardCharsets.UTF_8));
            }
            bout.write(("\r\n").getBytes(StandardCharsets.UTF_8));
            bout.flush();
        }
        // If delayMillis is less or equal 100 ms, do not create fragments, but instead delay first line
        // and delay all headers. For larger delays > 100 ms spread the delay over request header fragments (below).
        else if (delayMillis <= 100L) {
            // Delay first line.
            long firstLineDelay = delayMillis / 2L;
            // The extra 1 ms is kept back for the terminator sleep below. For 100 ms this gives 50
            // + 49 + 1 = 100 ms; for 1 ms both of the first two delays are 0 and only the
            // terminator waits.
            long headerFieldsDelay = delayMillis - (firstLineDelay + 1L);

            if (firstLineDelay > 0L) {
                this.log.message(4, "HTTP Request Id = " + this.requestId + ", request header: first line delayed by " + firstLineDelay + " ms");
                Thread.sleep(firstLineDelay);
            }
            bout.write((this.firstRequestLine + "\r\n").getBytes(StandardCharsets.UTF_8));
            // Flushing after each part makes the server receive them as separate timed pieces
            // instead of one buffered block.
            bout.flush();

            // Delay header fields.
            if (headerFieldsDelay > 0L) {
                this.log.message(4, "HTTP Request Id = " + this.requestId + ", request header: header fields delayed by " + headerFieldsDelay + " ms");
                Thread.sleep(headerFieldsDelay);
            }
            for (HTTPHeaderField httpHeaderField : this.headerFieldList) {
                bout.write((httpHeaderField.getName() + ": " + httpHeaderField.getValue() + "\r\n").getBytes(StandardCharsets.UTF_8));
            }
            bout.flush();

            // Delay last empty line (to terminate header) by 1 ms.
            this.log.message(4, "HTTP Request Id = " + this.requestId + ", request header: header fields terminator delayed by 1 ms");
            Thread.sleep(1);
            bout.write(("\r\n").getBytes(StandardCharsets.UTF_8));
            bout.flush();
        }
        else {
            // The complete header is built in memory first so it can be cut into byte fragments
            // regardless of where the line ends fall.
            ByteArrayOutputStream byteArrayOutStream = new ByteArrayOutputStream(1024);

            // Write request header into array.
            byteArrayOutStream.write((this.firstRequestLine + "\r\n").getBytes(StandardCharsets.UTF_8));
            for (HTTPHeaderField httpHeaderField : this.headerFieldList) {
                byteArrayOutStream.write((httpHeaderField.getName() + ": " + httpHeaderField.getValue() + "\r\n").getBytes(StandardCharsets.UTF_8));
            }
            byteArrayOutStream.write(("\r\n").getBytes(StandardCharsets.UTF_8));
            byteArrayOutStream.flush();
            byte[] requestHeaderBytes = byteArrayOutStream.toByteArray();
            byteArrayOutStream.close();

            // Split into fragments with maximum size 50 bytes.
            // All fragments except the last one are delayed by (delayMillis / numFragments) ms.
            // The last fragment is delayed by (delayMillis / numFragments) + (delayMillis % numFragments) ms.
            List<byte[]> fragmentList = Utils.splitByteArrayToFragments(requestHeaderBytes, 50);
            // Example: 250 ms over 3 fragments gives 83 ms each; the remainder 1 goes to the last
            // one, which waits 84 ms, for a total of 250 ms.
            long delayPerFragment          =   delayMillis / fragmentList.size();
            long delayPerFragmentRemainder =   delayMillis % fragmentList.size();

            // Write request header fragments to output stream.
            for (int x = 0; x < fragmentList.size(); x++) {
                // All fragments except the last one are delayed by (delayMillis / numFragments) ms.
                if (x < (fragmentList.size() - 1)) {
                    this.log.message(4, "HTTP Request Id = " + this.requestId + ", request header fragment[" + x + "]: delayed by " + delayPerFragment + " ms");
                    Thread.sleep(delayPerFragment);
                }
                // The last fragment is delayed by (delayMillis / numFragments) + (delayMillis % numFragments) ms.
                else {
                    this.log.message(4, "HTTP Request Id = " + this.requestId + ", request header fragment[" + x + "]: delayed by " + (delayPerFragment + delayPerFragmentRemainder) + " ms");
                    Thread.sleep(delayPerFragment + delayPerFragmentRemainder);
                }
                bout.write(fragmentList.get(x));
                bout.flush();
            }
        }
        // Covers all sleeps and writes, so with a delay the measured time is at least roughly
        // delayMillis.
        this.headerSendTimeMillis = (System.nanoTime() - startHeaderSendNano) / 1000000L;
    }

    //---------------------------------------------------------------------------
    // @return Request header size in bytes.
    //
    public int getHeaderSize()
    {
        // Counts UTF-8 bytes, not characters, in the same format send writes, so non-ASCII values
        // add more than one byte each.
        int headerSize = (this.firstRequestLine + "\r\n").getBytes(StandardCharsets.UTF_8).length;
        for (HTTPHeaderField httpHeaderField : this.headerFieldList) {
            headerSize += (httpHeaderField.getName() + ": " + httpHeaderField.getValue() + "\r\n").getBytes(StandardCharsets.UTF_8).length;
        }
        headerSize += ("\r\n").getBytes(StandardCharsets.UTF_8).length;
        return headerSize;
    }

    //---------------------------------------------------------------------------
    public String getHttpRequestMethod() {
        return this.httpRequestMethod;
    }

    //---------------------------------------------------------------------------
    public String getFirstRequestLine() {
        return this.firstRequestLine;
    }

    //---------------------------------------------------------------------------
    public void replaceParseUrl(ParseURL replaceParseURL) {
        this.parseURL = replaceParseURL;
        // Only the first line is rebuilt; Host and all other fields are left unchanged.
        this.firstRequestLine = this.httpRequestMethod.toUpperCase() + " " + parseURL.getRawPath() + " HTTP/1.1";
    }

    //---------------------------------------------------------------------------
    public ArrayList<HTTPHeaderField> getHeaderFieldList() {
        // Returns the live list, not a copy, so changes made through it affect what send writes.
        return this.headerFieldList;
    }

    //---------------------------------------------------------------------------
    public void setHeaderFieldList(ArrayList<HTTPHeaderField> headerFieldList) {
        this.headerFieldList = headerFieldList;
    }

    //---------------------------------------------------------------------------
    public ArrayList<String> getHeaderFields() {
        // Builds a new list of "Name: value" strings with no CRLF, kept in field order.
        ArrayList<String> resultList = new ArrayList<String>();
        for (HTTPHeaderField headerField : this.headerFieldList) {
            resultList.add(headerField.getName() + ": " + headerField.getValue());
        }
        return resultList;
    }

    //---------------------------------------------------------------------------
    public void setHeaderFields(ArrayList<String> headerFields) {
        // The list is cleared before parsing, so an exception on a bad entry leaves only the
        // entries parsed before it.
        this.headerFieldList.clear();
        for (String headerField : headerFields) {
            int colonIndex = headerField.indexOf(":");
            // Unlike setSyntheticHeaderFields, a line with no colon or with an empty name is
            // rejected here instead of being accepted.
            if (colonIndex == -1) {
                throw new IllegalArgumentException("Invalid format of HTTP Header field: " + headerField);
            }
            String name  = headerField.substring(0, colonIndex).trim();
            String value = headerField.substring(colonIndex+1).trim();
            if (name.length() == 0) {
                throw new IllegalArgumentException("Invalid format of HTTP Header field: " + headerField);
            }
            this.headerFieldList.add(new HTTPHeaderField(name, value));
        }
    }

    //---------------------------------------------------------------------------
    public HTTPContentType getContentType()
    {
        // Passes null to HTTPContentType when no Content-Type field exists.
        return new HTTPContentType( this.getHeaderField("Content-Type") );
    }

    //---------------------------------------------------------------------------
    public long getStartHeaderSendTimestamp() {
        return this.startHeaderSendTimestamp;
    }

    //---------------------------------------------------------------------------
    public long getHeaderSendTimeMillis() {
        return this.headerSendTimeMillis;
    }

    //---------------------------------------------------------------------------
    public void dumpToStdout() throws IOException, InterruptedException
    {
        ByteArrayOutputStream baOut  = new ByteArrayOutputStream(1024);
        BufferedOutputStream  bout   = new BufferedOutputStream(baOut);

        // A negative delay selects the undelayed branch of send; as a side effect this also
        // overwrites both timing fields.
        this.send(bout, -1L);

        String  outString = new String(baOut.toByteArray(), StandardCharsets.UTF_8);
        System.out.println( outString );

        bout.close();
        baOut.close();
    }

    //---------------------------------------------------------------------------
    public JsonObject toJsonObject()
    {
        JsonObject o = new JsonObject();
            // The JSON keeps field order and duplicates in an array of name/value objects, and
            // adds the parsed content type.
            o.add("firstHeaderLine", this.firstRequestLine);
            JsonArray requestHeaderFieldsArray = new JsonArray();
            for (HTTPHeaderField httpHeaderField : this.headerFieldList) {
                JsonObject ho = new JsonObject();
                ho.add("name", httpHeaderField.getName());
                ho.add("value", httpHeaderField.getValue());
                requestHeaderFieldsArray.add(ho);
            }
            o.add("requestHeaderFieldsArray", requestHeaderFieldsArray);

            o.add("contentTypeObject", this.getContentType().toJsonObject());

        return o;
    }
}
