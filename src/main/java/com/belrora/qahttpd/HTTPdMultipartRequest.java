package com.belrora.qahttpd;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Parses a multipart/form-data request body once, in the constructor; the parts are then read
 * through getParam and getParamList.
 */
public class HTTPdMultipartRequest {

    private HTTPdRequest httpdRequest;
    private QAHTTPdProperties httpdProperties;

    private HTTPdLogAdapterInterface log = null;

    private byte[] requestContent;
    private int contentOffset = 0;

    private ArrayList<HTTPdMultipartRequestParam> paramList = null;

    public HTTPdMultipartRequest(HTTPdRequest httpdRequest, QAHTTPdProperties httpdProperties) throws HTTPdMultipartRequestException {

        this.httpdRequest = httpdRequest;
        this.httpdProperties = httpdProperties;
        log = httpdProperties.getLogAdapter();

        extractParams();
    }

    /**
     * Returns the first part whose name matches exactly, case-sensitive, or null if none does.
     */
    public HTTPdMultipartRequestParam getParam(String name) {

        for (HTTPdMultipartRequestParam param : paramList) {
            if (param.getName().compareTo(name) == 0) {
                return param;
            }
        }

        return null;
    }

    public ArrayList<HTTPdMultipartRequestParam> getParamList() {
        return paramList;
    }

    //
    // Note, we read bytes from byte array.
    // Reading of data BYTES is safe to do, and is not limited by encoding usage.
    // Reading of data STRING is not safe to do, and must be uses charset
    // to decode bytes into string.
    //
    private void extractParams() throws HTTPdMultipartRequestException {

        //
        // Extract request params. We can extract them only once.
        //
        paramList = new ArrayList<>();

        //
        // Check content-type == multipart/form-data
        //
        String contentType = httpdRequest.getContentType();
        // Only the bare media type is compared; the boundary is read separately from the
        // content-type extension.
        if (!contentType.equalsIgnoreCase("multipart/form-data")) {
            throw new HTTPdMultipartRequestException("Invalid content-type for multipart request: \"" + contentType + "\"");
        }

        //
        // Extract boundary - see RFC 1867.
        // The value is exactly after "boundary="
        //
        // Example of content-type header:
        // Content-Type: multipart/form-data; boundary=---------------------------0123456789012
        //
        // Note, boundary can be enclosed in quotes or in double quotes.
        // We restrict ourselves to only simplest types of header.
        //
        String contentTypeExtension = httpdRequest.getContentTypeExtension();
        if (!contentTypeExtension.toLowerCase().startsWith("boundary")) {
            throw new HTTPdMultipartRequestException("Invalid content-type extension for multipart request: \"" + contentTypeExtension + "\"");
        }

        int equalIndex = contentTypeExtension.indexOf("=");
        if (equalIndex == -1) {
            throw new HTTPdMultipartRequestException("Invalid content-type extension for multipart request, equal char is missing: \"" + contentTypeExtension + "\"");
        }

        // Everything after the first '=' is taken, so quotes around the boundary stay part of it
        // and will not match the body.
        String boundary = contentTypeExtension.substring(equalIndex + 1).trim();
        if (boundary.length() == 0) {
            throw new HTTPdMultipartRequestException("Invalid content-type extension for multipart request, no value for boundary: \"" + contentTypeExtension + "\"");
        }

        log.message(4, "Extracted multipart boundary = \"" + boundary + "\"");
        // Boundary lines in the body carry two leading dashes, so the search pattern is "--" plus
        // the header value.
        boundary = "--" + boundary;
        log.message(4, "Applied multipart boundary (see RFC 1867) = \"" + boundary + "\"");

        byte[] searchBoundary;
        try {
            searchBoundary = boundary.getBytes("utf-8");
        }
        catch(UnsupportedEncodingException ue) {
            throw new RuntimeException(ue);
        }

        //
        // Inspect request - all values
        //
        requestContent  = httpdRequest.getContent();

        // Each pass reads one part: its boundary line, its header lines, then its data up to the
        // next boundary.
        while (contentOffset < requestContent.length) {

            //
            // Skip first line, it is a boundary
            //
            String boundaryLine = readLine();
            // The closing boundary also passes through here; its trailing "--" ends the parsing.
            log.message(4, "Req Content --> Received multipart boundary = \"" + boundaryLine + "\"");
            if (boundaryLine.equals(boundary + "--")) {
                break;
            }

            //
            // Process parameters of boundary
            //
            String paramName = "";
            String paramFileName = "";
            String paramContentType = "";

            //
            // Process parameters : from simple string like "key: value" and
            // to multiple sub-parameters like:
            //
            // Content-Disposition: form-data; name="key-1"; filename="hello.txt"
            // Content-Type: text/plain
            //
            while (true) {

                // Running out of content while reading headers ends this part, and the part is
                // still added with empty data.
                if (contentOffset >= requestContent.length) {

                    //
                    // Considered as End of multipart
                    //
                    log.message(4, "Req Content --> End of multipart request content. Total " + contentOffset + " bytes processed");
                    break;
                }

                String paramLine = readLine();
                // An empty line separates a part's headers from its data.
                if (paramLine.length() == 0) {

                    //
                    // Considered as start of data
                    //
                    break;
                }

                //
                // Process param parts
                //
                log.message(4, "Req Content --> Multipart field parameter = \"" + paramLine + "\"");
                if (paramLine.toLowerCase().startsWith("content-disposition")) {

                    //
                    // Extract all sub parameters: name, filename
                    //
                    int semicolonIndex = paramLine.indexOf(";");
                    while (semicolonIndex != -1) {

                        // Each pass drops everything up to and including the next ';', so the next
                        // token starts right after it.
                        paramLine = paramLine.substring(semicolonIndex + 1);

                        int paramEqualIndex = paramLine.indexOf("=");
                        if (paramEqualIndex != -1) {

                            String tokenName = paramLine.substring(0, paramEqualIndex).trim();

                            paramLine = paramLine.substring(paramEqualIndex + 1);
                            StringBuilder sb = new StringBuilder();

                            boolean inQuotes = false;
                            // Only the text between the first pair of double quotes is kept; an
                            // unquoted value gives "".
                            for (int x = 0; x < paramLine.length(); x++) {

                                char c = paramLine.charAt(x);

                                if (c == '\"') {
                                    if (inQuotes) {
                                        break;
                                    }
                                    else {
                                        inQuotes = true;
                                        continue;
                                    }
                                }

                                if (inQuotes) {
                                    sb.append(c);
                                }
                            }

                            String tokenValue = sb.toString();
                            if (tokenName.equalsIgnoreCase("name")) {
                                paramName = tokenValue;
                            }

                            if (tokenName.equalsIgnoreCase("filename")) {
                                paramFileName = tokenValue;
                            }
                        }

                        // This searches what is left after the '=', so a ';' inside a quoted value
                        // starts another token.
                        semicolonIndex = paramLine.indexOf(";");
                    }
                }

                // The Content-Disposition branch shortens paramLine, so this check only matches a
                // line that started with content-type.
                if (paramLine.toLowerCase().startsWith("content-type")) {

                    //
                    // If the colon is missing, paramContentType stays "".
                    //
                    int colonIndex = paramLine.indexOf(":");
                    if (colonIndex != -1) {
                        paramContentType = paramLine.substring(colonIndex + 1).trim();
                    }
                }
            } // while (params in multipart request)

            //
            // Param has been gathered
            //
            HTTPdMultipartRequestParam requestParam = new HTTPdMultipartRequestParam(paramName, paramFileName, paramContentType);

            //
            // Calculate length of data and extract it
            //

            int endOfDataIndex = indexOf(requestContent, searchBoundary);
            if (endOfDataIndex != -1) {

                // The part's data runs from the current offset to the start of the next boundary,
                // with CR LF in front of it.
                int dataLen = endOfDataIndex - contentOffset;
                // Fewer than 2 bytes means there is no room for the CR LF that must come before
                // the boundary.
                if (dataLen < 2) {
                    throw new HTTPdMultipartRequestException("Invalid multipart content, <CR><LF> expected before boundary");
                }
                // Example: offset 100 and boundary at 110 give dataLen 10, so the 8 bytes 100..107
                // are copied.
                byte[] paramData = new byte[dataLen - 2]; // Exclude ending CR LF
                System.arraycopy(requestContent, contentOffset, paramData, 0, dataLen - 2);

                //
                // Output content data if final loglevel = 4
                //
                int logLevel = log.getLogLevel();
                if (logLevel == 4) {
                    log.message(4,"Req Content --> Multipart field data: " + (dataLen - 2) + " bytes = \"" + getDataDump(paramData) + "\"");
                }

                // The offset moves to the start of the boundary so that the next pass reads it as
                // a line.
                contentOffset += dataLen; // Next offset is end of data
                requestParam.setValue(paramData);
            }

            paramList.add(requestParam);
        }
    }

    /**
     * Reads bytes up to CR LF and moves contentOffset past them. A bare LF stays in the line, and
     * running out before CR LF throws.
     */
    private String readLine() throws HTTPdMultipartRequestException {

        ByteArrayOutputStream lineBytes = new ByteArrayOutputStream(64);
        while (true) {

            if (contentOffset >= requestContent.length) {
                throw new HTTPdMultipartRequestException("Invalid multipart content line, unexpected end of content");
            }

            byte b = requestContent[contentOffset];
            contentOffset++;

            if (b == '\r') {
                if (contentOffset >= requestContent.length) {
                    throw new HTTPdMultipartRequestException("Invalid multipart content line, <LF> expected after <CR>");
                }

                b = requestContent[contentOffset];

                contentOffset++;
                if (b != '\n') {
                    throw new HTTPdMultipartRequestException("Invalid multipart content line, <LF> expected after <CR>");
                }

                return new String(lineBytes.toByteArray(), StandardCharsets.UTF_8);
            }

            //
            // Bytes are collected and decoded as UTF-8 at the end of the line
            //
            lineBytes.write(b);
        }
    }

    // outerArray - big array
    // smallerArray - will be searched in OuterArray
    private int indexOf(byte[] outerArray, byte[] smallerArray) {

        // Searching starts at contentOffset, not 0, so earlier boundaries are never found again.
        for(int i = contentOffset; i < outerArray.length - smallerArray.length+1; ++i) {
            boolean found = true;
            for(int j = 0; j < smallerArray.length; ++j) {
                if (outerArray[i+j] != smallerArray[j]) {
                    found = false;
                    break;
                }
            }
            if (found) return i;
        }
        return -1;
    }

    //
    // Replace all non-printable chars of bytes array with dots in resulted string
    //
    private String getDataDump(byte[] b) {
        StringBuilder sb = new StringBuilder(64);

        for (int x = 0; x < b.length; x++) {
            // Byte is signed, so bytes of 0x80 and above are negative and print as dots; 126 ('~')
            // also becomes a dot.
            if (b[x] >= 32 && b[x] < 126) {
                sb.append((char) b[x]);
            }
            else {
                sb.append('.');
            }
        }

        return sb.toString();
    }
}
