package com.galnemex.tools.logging;

import java.util.ArrayList;

/**
 * LogAdapter that discards all log messages.
 * Its level is always LOG_OFF, so callers that compare the level (e.g. the HTTP trace) skip
 * building their messages.
 */
public class NullLogAdapter implements LogAdapterInterface {

    public NullLogAdapter() {
        // Nothing needs to be done.
    }

    // Initialize the log adapter.
    public void init(String[] args) {
        // Nothing needs to be done.
    }

    // The level is only verified; nothing is ever written.
    public void setLogLevel(int logLevel) {
        // An invalid level still throws IllegalArgumentException so a configuration error shows
        // up. A valid level is not stored.
        LogAdapterInterface.verifyLogLevel(logLevel);
    }

    // Get the current log level
    public int getLogLevel() {
        // Fixed at LOG_OFF whatever setLogLevel was given.
        return LOG_OFF;
    }

    /**
     * All message variants ignore their arguments, null ones included.
     */
    public void message(int logLevel, String message) {
        // Nothing needs to be done.
    }

    public void message(int logLevel, ArrayList<String> messageList) {
        // Nothing needs to be done.
    }

    public void message(int logLevel, String context, String message) {
        // Nothing needs to be done.
    }

    public void message(int logLevel, String context, ArrayList<String> messageList) {
        // Nothing needs to be done.
    }

    public void message(int logLevel, String message, Throwable throwable) {
        // Nothing needs to be done.
    }

    public void message(int logLevel, String context, String message, Throwable throwable) {
        // Nothing needs to be done.
    }

    public void messageStacktrace(int logLevel, String message) {
        // Nothing needs to be done.
    }

    public void messageStacktrace(int logLevel, String message, Throwable throwable) {
        // Nothing needs to be done.
    }

    // Clear the log
    public void clearLog() {
        // Nothing needs to be done.
    }

}
