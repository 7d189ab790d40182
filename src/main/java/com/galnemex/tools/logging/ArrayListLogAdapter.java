package com.galnemex.tools.logging;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.StringTokenizer;

/*
 * Log adapter that writes to an ArrayList object.
 */
public class ArrayListLogAdapter implements LogAdapterInterface {

    /**
     * SimpleDateFormat is not thread safe; it is only used inside writeMessage, which every caller
     * reaches while holding the logList lock, but that lock is per instance and this formatter is
     * shared by all instances.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    /**
     * Default threshold: only messages with a level of 4 or higher are kept until setLogLevel
     * changes it.
     */
    private int logLevel = 4;

    private final ArrayList<String> logList;

    public ArrayListLogAdapter(ArrayList<String> logList) {
        // The caller's list is stored, not copied, so lines written here show up in the caller's
        // list and clearLog empties it. Code outside this class that reads the list should lock on
        // the list itself to match this class.
        this.logList = logList;
    }

    // Initialize the log adapter.
    public void init(String[] args) {
        // Nothing needs to be done.
    }

    // Set the logging level. All log messages with a lower logging level will not be written to the log.
    public void setLogLevel(int logLevel) {
        // Invalid levels are rejected before the field is changed, so the adapter never holds a
        // level that verifyLogLevel refuses.
        LogAdapterInterface.verifyLogLevel(logLevel);

        this.logLevel = logLevel;
    }

    // Get the current log level
    public int getLogLevel() {
        return logLevel;
    }

    // Log a message.
    public void message(int logLevel, String message) {
        this.message(logLevel, Thread.currentThread().getName(), message);
    }

    // Log multiple messages.
    public void message(int logLevel, ArrayList<String> messageList) {
        LogAdapterInterface.verifyLogLevel(logLevel);

        // The level is checked before the lock is taken, so messages below the threshold never
        // wait on other writers.
        if(logLevel < this.logLevel) {
            // Nothing needs to be done.
            return;
        }

        // The thread name is read once, so every line of the batch carries the same context.
        String threadName = Thread.currentThread().getName();
        // The whole batch is written under one lock, so lines from other threads cannot be mixed
        // into it.
        synchronized(logList) {
            for(String message : messageList) {
                writeMessage(logLevel, threadName, message);
            }
        }
    }

    // Log a message.
    public void message(int logLevel, String context, String message) {
        LogAdapterInterface.verifyLogLevel(logLevel);

        if(logLevel < this.logLevel) {
            // Nothing needs to be done.
            return;
        }

        synchronized(logList) {
            writeMessage(logLevel, context, message);
        }
    }

    // Log multiple messages.
    public void message(int logLevel, String context, ArrayList<String> messageList) {
        LogAdapterInterface.verifyLogLevel(logLevel);

        if(logLevel < this.logLevel) {
            // Nothing needs to be done.
            return;
        }

        synchronized(logList) {
            for(String message : messageList) {
                writeMessage(logLevel, context, message);
            }
        }
    }

    // Log a message and a throwable.
    public void message(int logLevel, String message, Throwable throwable) {
        this.message(logLevel, Thread.currentThread().getName(), message, throwable);
    }

    // Log a message and a throwable.
    public void message(int logLevel, String context, String message, Throwable throwable) {
        LogAdapterInterface.verifyLogLevel(logLevel);

        if(logLevel < this.logLevel) {
            // Nothing needs to be done.
            return;
        }

        // The message and its stack trace lines are written under one lock, so they stay next to
        // each other in the list.
        synchronized(logList) {
            writeMessage(logLevel, context, message);
            writeStackTrace(logLevel, context, throwable);
        }
    }

    // Log a message and a stacktrace.
    public void messageStacktrace(int logLevel, String message) {
        LogAdapterInterface.verifyLogLevel(logLevel);

        if(logLevel < this.logLevel) {
            // Nothing needs to be done.
            return;
        }

        synchronized(logList) {
            writeMessage(logLevel, Thread.currentThread().getName(), message);
            StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
            // Skip the frames of getStackTrace() and this method.
            for(int x=2;x<stackTraceElements.length;x++) {
                writeMessage(logLevel, Thread.currentThread().getName(), stackTraceElements[x].toString());
            }
        }
    }

    // Log a message and a stacktrace and a throwable.
    public void messageStacktrace(int logLevel, String message, Throwable throwable) {
        LogAdapterInterface.verifyLogLevel(logLevel);

        if(logLevel < this.logLevel) {
            // Nothing needs to be done.
            return;
        }

        synchronized(logList) {
            writeMessage(logLevel, Thread.currentThread().getName(), message);
            writeStackTrace(logLevel, Thread.currentThread().getName(), throwable);
            StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
            // Skip the frames of getStackTrace() and this method.
            for(int x=2;x<stackTraceElements.length;x++) {
                writeMessage(logLevel, Thread.currentThread().getName(), stackTraceElements[x].toString());
            }
        }
    }

    // Clear the log
    public void clearLog() {
        synchronized(logList) {
            logList.clear();
        }
    }

    // Write a message to the log.
    private void writeMessage(int logLevel, String context, String message) {

        StringBuilder sb = new StringBuilder(128);
        sb.append(sdf.format(new Date()));
        sb.append(" | ");
        sb.append(context);
        sb.append(" | ");
        sb.append(LogAdapterInterface.logLevelToString(logLevel));
        sb.append(" | ");
        sb.append(message);

        // Not synchronized here; every caller must already hold the logList lock.
        logList.add(sb.toString());
    }

    // Write the stack trace of the throwable line by line to the log.
    private void writeStackTrace(int logLevel, String context, Throwable throwable) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        throwable.printStackTrace(pw);
        pw.flush();
        sw.flush();

        String stackTraceString = sw.toString();

        // Splitting on both CR and LF drops empty tokens, so a CR LF pair gives one line and blank
        // lines in the trace are skipped.
        StringTokenizer strtok = new StringTokenizer(stackTraceString, "\r\n");
        while(strtok.hasMoreTokens()) {
            String token = strtok.nextToken();
            writeMessage(logLevel, context, token);
        }

        // Closing a StringWriter has no effect; the catch is there only because close declares
        // IOException.
        try {
            pw.close();
            sw.close();
        }catch(java.io.IOException ie) {
            ie.printStackTrace();
        }
    }

}
