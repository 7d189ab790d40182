package com.belrora.qahttpd;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.StringTokenizer;

//
// Logger to print log into any PrintWriter
//
public class HTTPdPrintWriterLogAdapter implements HTTPdLogAdapterInterface {

    //
    // PrintWriter has methods:
    // - flush,
    // - println (with system-specific default line break writer),
    // - no exceptions methods (i.e. no IOException)
    //
    private final PrintWriter printWriter;

    /**
     * Flushing after every line makes output show at once, at the cost of more writes.
     */
    private final boolean flushEachLine;

    private int currentLogLevel = 20;

    //
    // Threads and Date should be synchronized
    //
    private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    /**
     * All writes of this adapter lock on this object, and callers may take it through getWriteLock
     * to group lines.
     */
    private final  Integer writeLock;

    //
    // Set of safe chars
    // 0x0A - \n
    // 0x0D = \r
    //
    // 0x20 = SPACE starts printable chars
    //
    private static final HashSet<Character> logMessageSafeHashSet = new HashSet<Character>();
    static {

        // Anything outside tab, CR, LF and 0x20..0x7E becomes '?' in log output.
        logMessageSafeHashSet.add('\t');
        logMessageSafeHashSet.add('\r');
        logMessageSafeHashSet.add('\n');

        for (int x = 0x20; x < 0x7F; x++) {
            logMessageSafeHashSet.add((char) x);
        }
    }

    //
    // Converts message to safe for log message
    //
    private static String toSafeMsg(String s) {

        char[] chars = s.toCharArray();
        StringBuilder sb = new StringBuilder(chars.length);

        for (char c : chars) {

            if (HTTPdPrintWriterLogAdapter.logMessageSafeHashSet.contains(c)) {
                sb.append(c);
            }
            else {
                sb.append('?');
            }
        }

        return sb.toString();
    }

    public HTTPdPrintWriterLogAdapter(PrintWriter printWriter, boolean flushEachLine) {

        // The boxed 0 may be a cached Integer shared with other adapters, so their writes can lock
        // each other.
        this.writeLock = 0; // Shared object for all threads attached to one log adapter
        this.printWriter = printWriter;
        this.flushEachLine = flushEachLine;
    }

    @Override
    public void init(QAHTTPdContext httpdContext) {
        // Nothing to do
    }

    @Override
    public void setLogLevel(int currentLogLevel) {

        this.currentLogLevel = currentLogLevel;
    }

    @Override
    public int getLogLevel() {
        return currentLogLevel;
    }

    //
    // Returns the lock object used to serialize writes.
    //
    public Integer getWriteLock() {

        return writeLock;
    }

    @Override
    public void message(int logLevel, String message) {
        // Map from abstract Log Adapter to this specific Log Adapter
        //
        message(logLevel, Thread.currentThread().getName(), message);
    }

    @Override
    public void message(int logLevel, String context, String message) {

        // Messages below the current level are dropped; higher numbers mean more important.
        if (logLevel < currentLogLevel) {
            return;
        }

        //
        // writeLock is used to synchronize writes of this appender.
        //
        synchronized (writeLock) {
            writeMessage(logLevel, context, message);
        }
    }

    @Override
    public void message(int logLevel, String message, Throwable throwable) {

        // Map from abstract Log Adapter to this specific Log Adapter
        //
        message(logLevel, Thread.currentThread().getName(),  message, throwable);
    }

    //
    // Prints the message and the stackTrace in log, one line of the stackTrace per log line.
    //
    @Override
    public void message(int logLevel, String context, String message, Throwable throwable) {

        if (logLevel < currentLogLevel) {
            return;
        }

        // The StackTrace is created outside of the lock
        //
        StringWriter sw = new StringWriter(512);
        PrintWriter pw = new PrintWriter(sw);
        throwable.printStackTrace(pw);
        pw.close();
        try {
            sw.close(); // Do nothing actually
        }
        catch(IOException ie) {
            ie.printStackTrace();
        }

        // Get StringTokenizer as array of lines
        ArrayList<String> stacktraceList = new ArrayList<String>();
        String stacktrace = sw.toString();
        // CR and LF are both delimiters, so blank lines are dropped and each trace line becomes
        // its own log line.
        StringTokenizer strtok = new StringTokenizer(stacktrace, "\r\n");
        while (strtok.hasMoreTokens()) {
            stacktraceList.add(strtok.nextToken());
        }

        //
        // writeLock is used to synchronize writes of this appender.
        //
        synchronized (writeLock) {

            writeMessage(logLevel, context, message);
            for (String s : stacktraceList) {
                writeMessage(logLevel, context, s);
            }
        }
    }

    @Override
    public void logHttpClientError(String[] requestHeader, int httpStatusCode) {

        // Only request line and status are logged, at level 8, and only when the current level is
        // above 7.
        if (currentLogLevel > 7) {

            if ((requestHeader.length > 0) && (requestHeader[0] != null)) {
                message(8, requestHeader[0]);
                message(8, "" + httpStatusCode + " " + HTTPdResponseHeader.statusCodeToText(httpStatusCode));
            }
        }
    }

    @Override
    public void logHttpServerError(String[] requestHeader, int httpStatusCode) {

        if (currentLogLevel > 7) {
            if ((requestHeader.length > 0) && (requestHeader[0] != null)) {
                message(8, requestHeader[0]);
                message(8, "" + httpStatusCode + " " + HTTPdResponseHeader.statusCodeToText(httpStatusCode));
            }
        }
    }

    /**
     * Callers are expected to hold writeLock; the shared date format depends on this.
     */
    public void writeMessage(int logLevel, String context, String message) {

        // date | context | log level | message
        String sb = HTTPdPrintWriterLogAdapter.sdf.format(new Date()) + " | " + context + " | "
              + HTTPdLogAdapterInterface.logLevelToString(logLevel) + " | "
              + toSafeMsg(message);

        printWriter.println(sb);
        if (flushEachLine) {
            printWriter.flush();
        }
    }

    //
    // Do nothing, because PrintWriter can not be cleared.
    //
    @Override
    public void clearLog() {
        // Nothing to do
    }
}
