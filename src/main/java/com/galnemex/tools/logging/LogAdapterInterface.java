package com.galnemex.tools.logging;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

/**
 * Common interface of all log adapters.
 * Log levels are ordered by value; a message is written only if its level is at or above the
 * adapter's threshold, and LOG_OFF at 20 is above every message level.
 */
public interface LogAdapterInterface {

    /**
     * Only the numeric order matters: TRACE at 6 lies between DEBUG and INFO, so a DEBUG threshold
     * also writes the HTTP trace.
     */
    public static final int LOG_DEBUG = 4;
    public static final int LOG_TRACE = 6;      // HTTP request and response trace
    public static final int LOG_INFO = 7;
    public static final int LOG_WARN = 8;
    public static final int LOG_ERROR = 9;
    public static final int LOG_FATAL = 10;
    /**
     * As a threshold, LOG_OFF lies above FATAL and so suppresses every message.
     */
    public static final int LOG_OFF = 20;

    /**
     * The single source of valid levels; a new level constant must also be added here or
     * verifyLogLevel rejects it.
     */
    public static final HashSet<Integer> logLevelSet = new HashSet<Integer>(Arrays.asList(LOG_DEBUG, LOG_TRACE, LOG_INFO, LOG_WARN, LOG_ERROR, LOG_FATAL, LOG_OFF));

    // Throws an IllegalArgumentException if the log level is unknown.
    public static void verifyLogLevel(int logLevel) {
        // Validity comes from logLevelSet alone, not from the switch below, so both must list the
        // same levels.
        if(logLevelSet.contains(logLevel) == false) {
            throw new IllegalArgumentException("Invalid value for log level: " + logLevel);
        }
    }

    // Convert a log level to its display text.
    public static String logLevelToString(int logLevel) {
        switch(logLevel) {
            case LOG_DEBUG:
                return "DEBUG";
            case LOG_TRACE:
                return "TRACE";
            case LOG_INFO:
                return "INFO";
            case LOG_WARN:
                return "WARN";
            case LOG_ERROR:
                return "ERROR";
            case LOG_FATAL:
                return "FATAL";
            case LOG_OFF:
                return "LOG OFF";
            default:
                // Unknown values give "???" here instead of an exception, unlike verifyLogLevel.
                return "???";
        }
    }

    public void init(String[] args);

    public void setLogLevel(int logLevel);
    public int getLogLevel();

    public void message(int logLevel, String message);
    public void message(int logLevel, ArrayList<String> messageList);

    public void message(int logLevel, String context, String message);
    public void message(int logLevel, String context, ArrayList<String> messageList);

    public void message(int logLevel, String message, Throwable throwable);
    public void message(int logLevel, String context, String message, Throwable throwable);

    public void messageStacktrace(int logLevel, String message);
    public void messageStacktrace(int logLevel, String message, Throwable throwable);

    /**
     * Declared with IOException for adapters that write to storage. NullLogAdapter narrows it to
     * no exception.
     */
    public void clearLog() throws IOException;
}
