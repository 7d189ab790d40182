package com.belrora.qahttpd;

import java.io.UnsupportedEncodingException;

/**
 * One part of a multipart request. Name, filename and content type are "" when not sent, and value
 * is empty until set.
 */
public class HTTPdMultipartRequestParam {

    private String name = ""; // Name specified for the TEXT param
    private byte[] value = new byte[0]; // Typed value of param - bytes array
    private String filename = "";
    private String contentType = "";

    public HTTPdMultipartRequestParam(String name, String filename, String contentType) {
        this.name = name;
        this.filename = filename;
        this.contentType = contentType;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the array itself, so changes made by the caller show in this object.
     */
    public byte[] getValue() {
        return value;
    }

    public String getValueAsString() {
        try {
            return new String(value, "utf-8");
        }
        catch(UnsupportedEncodingException ue) {
            // This must not occur, as utf-8 must be always available
            throw new RuntimeException(ue);
        }
    }

    public String getValueAsString(String charsetName) {
        try {
            return new String(value, charsetName);
        }
        catch(UnsupportedEncodingException ue) {
            throw new RuntimeException(ue);
        }
    }

    //
    // Value can be Integer from 0x80000000 to 0x7FFFFFFF
    //
    // Returns -1 if value is not integer
    //
    public int getValueAsAsInt() {

        String paramValue = getValueAsString();
        if (paramValue.trim().length() == 0) {
            return -1;
        }

        try {
            // Untrimmed text is parsed, so " 5" fails and returns -1 even though the check above
            // passes.
            return Integer.valueOf(getValueAsString());
        } catch (NumberFormatException ne) {
            return -1;
        }
    }

    //
    // Value can be Long from 0x8000000000000000  to 0x7FFFFFFFFFFFFFFF
    //
    // Returns -1 if value is not Long
    //
    public long getValueAsAsLong() {

        String paramValue = getValueAsString();
        if (paramValue.trim().length() == 0) {
            return -1L;
        }

        try {
            return Long.valueOf(getValueAsString());
        } catch (NumberFormatException ne) {
            return -1L;
        }
    }

    //
    // Value can be Float from 1.40129846432481707e-45 to 3.40282346638528860e+38
    //
    public float getValueAsAsFloat() {

        String paramValue = getValueAsString();
        if (paramValue.trim().length() == 0) {
            return -1.0f;
        }

        try {
            return Float.valueOf(getValueAsString());
        } catch (NumberFormatException ne) {
            return -1.0f;
        }
    }

    //
    // Value can be Double from 4.94065645841246544e-324 to 1.79769313486231570e+308
    //
    public double getValueAsAsDouble() {

        String paramValue = getValueAsString();
        if (paramValue.trim().length() == 0) {
            return -1.0;
        }

        try {
            return Double.valueOf(getValueAsString());
        } catch (NumberFormatException ne) {
            return -1.0;
        }
    }

    public void setValue(byte[] value) {
        this.value = value;
    }

    public String getFilename() {
        return filename;
    }

    public String getContentType() {
        return contentType;
    }
}
