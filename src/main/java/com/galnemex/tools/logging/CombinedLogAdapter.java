package com.galnemex.tools.logging;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/*
 * Combines multiple log adapters. All log messages get written to all log adapters.
 */
public class CombinedLogAdapter implements LogAdapterInterface {

    /**
     * The list is not synchronized. Adapters should be added before logging starts from other
     * threads, because the loops below iterate it without a lock.
     */
    private final ArrayList<LogAdapterInterface> logAdapterList;

    public CombinedLogAdapter() {
        logAdapterList = new ArrayList<LogAdapterInterface>();
    }

    public void addLogAdapter(LogAdapterInterface logAdapter) {
        // Adding the same adapter twice makes every message get written to it twice.
        logAdapterList.add(logAdapter);
    }

    // Get a copy of the list of log adapters.
    public List<LogAdapterInterface> getLogAdapters() {
        // The copy lets callers iterate the adapters without affecting this list.
        ArrayList<LogAdapterInterface> list = new ArrayList<LogAdapterInterface>(logAdapterList);
        return list;
    }

    // Initialize the log adapter.
    @Override
    public void init(String[] args) {
        // Nothing needs to be done.
    }

    // Set the logging level. All log messages with a lower logging level will not be written to the log.
    @Override
    public void setLogLevel(int currentLogLevel) {
        // Each adapter checks the level itself, so a bad value may throw after earlier adapters
        // already took the new level.
        for(LogAdapterInterface logAdapter : logAdapterList) {
            logAdapter.setLogLevel(currentLogLevel);
        }
    }

    // Get the current log level
    @Override
    public int getLogLevel() throws RuntimeException {
        // With no adapters there is no level to report, so this throws instead of returning a
        // default.
        if(logAdapterList.size() == 0) {
            throw new RuntimeException("No log adapters defined");
        }
        // Only the first adapter's level is returned; adapters changed one by one may hold
        // different levels.
        return logAdapterList.get(0).getLogLevel();
    }

    // Log a message.
    @Override
    public void message(int logLevel, String message) {
        // Each adapter filters by its own level, so a message can reach some adapters and not
        // others.
        for(LogAdapterInterface logAdapter : logAdapterList) {
            logAdapter.message(logLevel, message);
        }
    }

    // Log multiple messages.
    @Override
    public void message(int logLevel, ArrayList<String> messageList) {
        for(LogAdapterInterface logAdapter : logAdapterList) {
            logAdapter.message(logLevel, messageList);
        }
    }

    // Log a message.
    @Override
    public void message(int logLevel, String context, String message) {
        for(LogAdapterInterface logAdapter : logAdapterList) {
            logAdapter.message(logLevel, context, message);
        }
    }

    // Log multiple messages.
    @Override
    public void message(int logLevel, String context, ArrayList<String> messageList) {
        for(LogAdapterInterface logAdapter : logAdapterList) {
            logAdapter.message(logLevel, context, messageList);
        }
    }

    // Log a message and a throwable.
    @Override
    public void message(int logLevel, String message, Throwable throwable) {
        for(LogAdapterInterface logAdapter : logAdapterList) {
            logAdapter.message(logLevel, message, throwable);
        }
    }

    // Log a message and a throwable.
    @Override
    public void message(int logLevel, String context, String message, Throwable throwable) {
        for(LogAdapterInterface logAdapter : logAdapterList) {
            logAdapter.message(logLevel, context, message, throwable);
        }
    }

    // Log a message and a stacktrace.
    @Override
    public void messageStacktrace(int logLevel, String message) {
        for(LogAdapterInterface logAdapter : logAdapterList) {
            logAdapter.messageStacktrace(logLevel, message);
        }
    }

    // Log a message and a stacktrace and a throwable.
    @Override
    public void messageStacktrace(int logLevel, String message, Throwable throwable) {
        for(LogAdapterInterface logAdapter : logAdapterList) {
            logAdapter.messageStacktrace(logLevel, message, throwable);
        }
    }

    // Clear the log
    @Override
    public void clearLog() throws IOException {
        // An IOException from one adapter stops the loop, and the adapters after it are not
        // cleared.
        for(LogAdapterInterface logAdapter : logAdapterList) {
            logAdapter.clearLog();
        }
    }

}
