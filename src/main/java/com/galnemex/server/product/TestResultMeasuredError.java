/*
 * Holds one error record for a simulated user and loop number, with its severity limited to three
 * values and its optional log and context text kept GZIP-compressed in memory. Instances come from
 * the validating field constructor, a deep copy, or a JSON object in long-key or short-key form.
 * toJsonObject writes only the metadata plus presence flags, while toFullJsonObject adds the
 * decompressed log and context so the JSON constructor can rebuild them. setErrorLog and
 * setErrorContext compress through gzip, the getters decompress through gunzip, and
 * convertToPartialStoredError drops both blobs. compareTo orders records by timestamp.
 */
package com.galnemex.server.product;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import com.eclipsesource.json.JsonObject;

import org.apache.commons.io.IOUtils;

public class TestResultMeasuredError implements Comparable<TestResultMeasuredError> {
    public static final String ERROR_SEVERITY_WARNING = "warning";
    public static final String ERROR_SEVERITY_ERROR = "error";
    public static final String ERROR_SEVERITY_FATAL = "fatal";

    /**
     * Both validating constructors use this set; contains() also rejects null and any case
     * variant, so "Warning" fails.
     */
    private static final HashSet<String> validErrorSeveritySet = new HashSet<>(Arrays.asList(ERROR_SEVERITY_WARNING, ERROR_SEVERITY_ERROR, ERROR_SEVERITY_FATAL));

    /**
     * -1 marks an id not yet assigned; setUniqueErrorId moves the current value into
     * originalUniqueErrorId before replacing it.
     */
    private long uniqueErrorId = -1;
    private long statisticId = -1;
    private boolean isFullyStoredError = true;                  // set to false when errorLog and errorContext are dropped
    private int simulatedUserNo = -1;                           // 1..n
    private long occurredOnUserLoopNo = -1;
    private String errorSubject = "";
    private String errorSeverity = "";                          // warning, error or fatal
    private String errorType = "";
    /**
     * GZIP bytes of the UTF-8 log text, or null when no log is set; null is what hasErrorLog and
     * the JSON presence flags test.
     */
    private byte [] errorLogGZIP = null;
    private byte [] errorContextGZIP = null;
    private long timestamp = -1;
    private long clusterMemberId = -1;
    private long originalUniqueErrorId = -1;                    // if set then it holds the previous uniqueErrorId


    /**
     * Every check runs before any field is assigned. errorType starts as "" and the log and
     * context as null until their setters run. Rules: simulatedUserNo must be at least 1 (0
     * fails), the subject must be non-null, and the severity must be one of the three constants.
     * Only a timestamp of exactly -1 is rejected, so 0 or other negative values pass.
     */
    public TestResultMeasuredError(long uniqueErrorId, long statisticId, int simulatedUserNo,
                                   long occurredOnUserLoopNo, String errorSubject, String errorSeverity,
                                   long timestamp) throws TestResultInvalidDataException {
        if (simulatedUserNo < 1) {
            throw new TestResultInvalidDataException("Invalid simulated user number (1..n)");
        }
        if (errorSubject == null) {
            throw new TestResultInvalidDataException("Error Subject is null");
        }
        if (validErrorSeveritySet.contains(errorSeverity) == false) {
            throw new TestResultInvalidDataException("Invalid value for Error Severity");
        }
        if (timestamp == -1) {
            throw new TestResultInvalidDataException("Invalid Time Stamp of Error");
        }

        this.uniqueErrorId = uniqueErrorId;
        this.statisticId = statisticId;
        this.simulatedUserNo = simulatedUserNo;
        this.occurredOnUserLoopNo = occurredOnUserLoopNo;
        this.errorSubject = errorSubject;
        this.errorSeverity = errorSeverity;
        this.timestamp = timestamp;
    }

    /**
     * Deep copy: strings are rebuilt with new String and each GZIP array is copied into a fresh
     * array of the same length, so the two instances never share a byte array; null blobs stay
     * null.
     */
    public TestResultMeasuredError(TestResultMeasuredError instanceToClone) {
        uniqueErrorId = instanceToClone.uniqueErrorId;
        statisticId = instanceToClone.statisticId;
        isFullyStoredError = instanceToClone.isFullyStoredError;
        simulatedUserNo = instanceToClone.simulatedUserNo;
        occurredOnUserLoopNo = instanceToClone.occurredOnUserLoopNo;
        errorSubject = new String(instanceToClone.errorSubject);
        errorSeverity = new String(instanceToClone.errorSeverity);
        errorType = new String(instanceToClone.errorType);
        if (instanceToClone.errorLogGZIP != null) {
            errorLogGZIP = new byte[instanceToClone.errorLogGZIP.length];
            System.arraycopy(instanceToClone.errorLogGZIP, 0, errorLogGZIP, 0, instanceToClone.errorLogGZIP.length);
        }
        if (instanceToClone.errorContextGZIP != null) {
            errorContextGZIP = new byte[instanceToClone.errorContextGZIP.length];
            System.arraycopy(instanceToClone.errorContextGZIP, 0, errorContextGZIP, 0, instanceToClone.errorContextGZIP.length);
        }
        timestamp = instanceToClone.timestamp;
        clusterMemberId = instanceToClone.clusterMemberId;
        originalUniqueErrorId = instanceToClone.originalUniqueErrorId;
    }

    /**
     * Reads either the long keys or the short keys that toJsonObject and toFullJsonObject write,
     * defaulting missing numbers to -1 and missing strings to "". The log and context are read
     * only when their presence flag is true, and they are recompressed through the setters; a true
     * flag with no text key stores a compressed empty string. Validation runs only after all
     * fields are read.
     */
    public TestResultMeasuredError(JsonObject statisticObject, boolean useShortNames) throws TestResultInvalidDataException,IOException {
        if (useShortNames == false) {
            uniqueErrorId = statisticObject.getLong("uniqueErrorId", -1); 
            statisticId = statisticObject.getLong("statisticId", -1);
            isFullyStoredError = statisticObject.getBoolean("isFullyStoredError", true);
            simulatedUserNo = statisticObject.getInt("simulatedUserNo", -1);
            occurredOnUserLoopNo = statisticObject.getLong("occurredOnUserLoopNo", -1);
            errorSubject = statisticObject.getString("errorSubject", "");
            errorSeverity = statisticObject.getString("errorSeverity", "");
            errorType = statisticObject.getString("errorType", "");
            boolean hasErrorLog = statisticObject.getBoolean("hasErrorLog", false);
            if (hasErrorLog == true) {
                String errorLog = statisticObject.getString("errorLog", "");
                setErrorLog(errorLog);
            }
            boolean hasErrorContext = statisticObject.getBoolean("hasErrorContext", false);
            if (hasErrorContext == true) {
                String errorContext = statisticObject.getString("errorContext", "");
                setErrorContext(errorContext);
            }
            timestamp = statisticObject.getLong("timestamp", -1);
            clusterMemberId = statisticObject.getLong("clusterMemberId", -1); 
            originalUniqueErrorId = statisticObject.getLong("originalUniqueErrorId", -1);
        }
        else {
            uniqueErrorId = statisticObject.getLong("eID", -1); 
            statisticId = statisticObject.getLong("sID", -1);
            isFullyStoredError = statisticObject.getBoolean("iFS", true);
            simulatedUserNo = statisticObject.getInt("usN", -1);
            occurredOnUserLoopNo = statisticObject.getLong("loN", -1);
            errorSubject = statisticObject.getString("eSU", "");
            errorSeverity = statisticObject.getString("eSE", "");
            errorType = statisticObject.getString("eTY", "");
            boolean hasErrorLog = statisticObject.getBoolean("hEL", false);
            if (hasErrorLog == true) {
                String errorLog = statisticObject.getString("EL", "");
                setErrorLog(errorLog);
            }
            boolean hasErrorContext = statisticObject.getBoolean("hEC", false);
            if (hasErrorContext == true) {
                String errorContext = statisticObject.getString("EC", "");
                setErrorContext(errorContext);
            }
            timestamp = statisticObject.getLong("tim", -1);
            clusterMemberId = statisticObject.getLong("cmId", -1);
            originalUniqueErrorId = statisticObject.getLong("oeID", -1);
        }

        // do some validation
        if (simulatedUserNo < 1) {
            throw new TestResultInvalidDataException("Invalid simulated user number (1..n)");
        }
        if (errorSubject == null) {
            throw new TestResultInvalidDataException("Error Subject is null");
        }
        if (validErrorSeveritySet.contains(errorSeverity) == false) {
            throw new TestResultInvalidDataException("Invalid value for Error Severity");
        }
        if (timestamp == -1) {
            throw new TestResultInvalidDataException("Invalid Time Stamp of Error");
        }
    }

    /**
     * Null is rejected; an empty string is accepted and is also the default.
     */
    public void setErrorType(String errorType) throws TestResultInvalidDataException {
        if (errorType == null) {
            throw new TestResultInvalidDataException("Error Type is null");
        }
        this.errorType = errorType;
    }

    /**
     * Replaces any previous log. hasErrorLog becomes true even when the text is an empty string,
     * because the compressed form is still a non-null array.
     */
    public void setErrorLog(String errorLog) throws IOException {
        errorLogGZIP = gzip(errorLog);
    }

    public void setErrorContext(String errorContext) throws IOException {
        errorContextGZIP = gzip(errorContext);
    }

    public long getUniqueErrorId() {
        return uniqueErrorId;
    }

    /**
     * Keeps one step of history. With id 5, setting 9 gives an original of 5; setting 12 next
     * gives an original of 9, so only the id just replaced is kept.
     */
    public void setUniqueErrorId(long uniqueErrorId) {
        originalUniqueErrorId = this.uniqueErrorId;
        this.uniqueErrorId = uniqueErrorId;
    }

    public long getStatisticId() {
        return statisticId;
    }

    public boolean isFullyStoredError() {
        return isFullyStoredError;
    }

    // converts this storage-instance to only a partial stored (that means errorLog and errorContext are empty)
    public void convertToPartialStoredError() {
        // Clearing the flag as well means later JSON output reports false for it and for both
        // presence flags.
        isFullyStoredError = false;
        errorLogGZIP = null;
        errorContextGZIP = null;
    }

    public int getSimulatedUserNo() {
        return simulatedUserNo;
    }

    public long getOccurredOnUserLoopNo() {
        return occurredOnUserLoopNo;
    }

    public String getErrorSubject() {
        return errorSubject;
    }

    public String getErrorSeverity() {
        return errorSeverity;
    }

    public String getErrorSeverityCapitalize() {           // Returns severity with first letter upper case
        // Relies on the constructors having limited severity to a non-empty constant, since
        // substring(0,1) throws on an empty string; for example, "fatal" becomes "Fatal".
        return errorSeverity.substring(0,1).toUpperCase() + errorSeverity.substring(1);
    }

    public String getErrorType() {
        return errorType;
    }

    public boolean hasErrorLog() {
        return errorLogGZIP != null;
    }

    /**
     * Returns null when no log is stored, whereas getErrorContext returns "" in the same case, so
     * callers must test the two differently.
     */
    public String getErrorLog() throws IOException {
        if (errorLogGZIP == null) {
            return null;
        }
        return gunzip(errorLogGZIP);
    }

    public boolean hasErrorContext() {
        return errorContextGZIP != null;
    }

    public String getErrorContext() throws IOException {
        if (errorContextGZIP == null) {
            return "";
        }
        return gunzip(errorContextGZIP);
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setClusterMemberId(long clusterMemberId) {
        this.clusterMemberId = clusterMemberId;
    }

    public long getClusterMemberId() {
        return clusterMemberId;
    }

    public long getOriginalUniqueErrorId() {
        return originalUniqueErrorId;
    }

    // returns an instance of JsonObject with only error data (without error log and context)
    public JsonObject toJsonObject(boolean useShortNames) {
        JsonObject jsonObject = new JsonObject();

        if (useShortNames == false) {
            jsonObject.add("uniqueErrorId", uniqueErrorId);
            jsonObject.add("statisticId", statisticId);
            jsonObject.add("isFullyStoredError", isFullyStoredError);
            jsonObject.add("simulatedUserNo", simulatedUserNo);
            jsonObject.add("occurredOnUserLoopNo", occurredOnUserLoopNo);
            jsonObject.add("errorSubject", errorSubject);
            jsonObject.add("errorSeverity", errorSeverity);
            jsonObject.add("errorType", errorType);
            jsonObject.add("timestamp", timestamp);
            // Only presence flags are written here and the blobs are never decompressed, which is
            // why this method declares no IOException.
            jsonObject.add("hasErrorLog", errorLogGZIP != null);
            jsonObject.add("hasErrorContext", errorContextGZIP != null);
            jsonObject.add("clusterMemberId", clusterMemberId);
            jsonObject.add("originalUniqueErrorId", originalUniqueErrorId);
        }
        else {
            // Short keys map one for one to the long ones and must match the keys the JSON
            // constructor reads in its short-key branch.
            jsonObject.add("eID", uniqueErrorId);
            jsonObject.add("sID", statisticId);
            jsonObject.add("iFS", isFullyStoredError);
            jsonObject.add("usN", simulatedUserNo);
            jsonObject.add("loN", occurredOnUserLoopNo);
            jsonObject.add("eSU", errorSubject);
            jsonObject.add("eSE", errorSeverity);
            jsonObject.add("eTY", errorType);
            jsonObject.add("tim", timestamp);
            jsonObject.add("hEL", errorLogGZIP != null);
            jsonObject.add("hEC", errorContextGZIP != null);
            jsonObject.add("cmId", clusterMemberId);
            jsonObject.add("oeID", originalUniqueErrorId);
        }

        return jsonObject;
    }

    // returns an instance of JsonObject with error data INCLUDING error log and context
    public JsonObject toFullJsonObject(boolean useShortNames) throws IOException {
        // Builds on toJsonObject so the presence flags are written alongside the text. The text
        // keys errorLog/errorContext or EL/EC are added only when a blob exists, matching the
        // flags the JSON constructor checks before reading them.
        JsonObject jsonObject = toJsonObject(useShortNames);

        if (useShortNames == false) {
            if (errorLogGZIP != null) {
                jsonObject.add("errorLog", getErrorLog());
            }
            if (errorContextGZIP != null) {
                jsonObject.add("errorContext", getErrorContext());
            }
        }
        else {
            if (errorLogGZIP != null) {
                jsonObject.add("EL", getErrorLog());
            }
            if (errorContextGZIP != null) {
                jsonObject.add("EC", getErrorContext());
            }
        }

        return jsonObject;
    }

    /**
     * Prints every field to standard output and decompresses the log and context, so it throws
     * IOException when a blob is not valid GZIP data.
     */
    public void dump() throws IOException {
        System.out.println("uniqueErrorId = " + uniqueErrorId);
        System.out.println("statisticId = " + statisticId);
        System.out.println("isFullyStoredError = " + isFullyStoredError);
        System.out.println("simulatedUserNo = " + simulatedUserNo);
        System.out.println("occurredOnUserLoopNo = " + occurredOnUserLoopNo);
        System.out.println("errorSubject = " + errorSubject);
        System.out.println("errorSeverity = " + errorSeverity);
        System.out.println("errorType = " + errorType);
        System.out.println("timestamp = " + timestamp);
        System.out.println("clusterMemberId = " + clusterMemberId);
        System.out.println("originalUniqueErrorId = " + originalUniqueErrorId);
        if (errorLogGZIP == null) {
            System.out.println("errorLogGZIP = " + "null");
        }
        else {
            System.out.println("errorLogGZIP = " + getErrorLog());
        }
        if (errorContextGZIP == null) {
            System.out.println("errorContextGZIP = " + "null");
        }
        else {
            System.out.println("errorContextGZIP = " + getErrorContext());
        }
    }

    /**
     * Orders only by timestamp, so equal timestamps give 0. Collections.sort is stable and keeps
     * such records in their prior relative order, which the timestamp-sorted copy in the list
     * class relies on.
     */
    @Override
    public int compareTo(TestResultMeasuredError otherInstance) {
        // sorting by timestamp.
        return Long.compare(timestamp, otherInstance.timestamp);
    }


    /**
     * Compresses the UTF-8 bytes of s into an in-memory buffer.
     */
    private static byte[] gzip(String s) throws IOException {
        // try-with-resources is like finally { }, but then with close is called automatically
        try (ByteArrayOutputStream bout = new ByteArrayOutputStream(4096);
             GZIPOutputStream gzipOutputStream = new GZIPOutputStream(bout)) {
            IOUtils.write(s, gzipOutputStream, StandardCharsets.UTF_8);
            // The explicit close writes the GZIP trailer before toByteArray is read; without it
            // the returned bytes would be cut short and gunzip would fail. The try-with-resources
            // block closes the stream again afterward.
            gzipOutputStream.close();
            return bout.toByteArray();
        }
    }

    /**
     * Reverses gzip and decodes the decompressed bytes as UTF-8; input that is not GZIP data fails
     * with IOException.
     */
    private static String gunzip(byte[] b) throws IOException {
        // try-with-resources is like finally { }, but then with close is called automatically
        try (ByteArrayInputStream bin = new ByteArrayInputStream(b);
             GZIPInputStream gzipInputStream = new GZIPInputStream(bin)) {
            return IOUtils.toString(gzipInputStream, StandardCharsets.UTF_8);
        }
    }

}
