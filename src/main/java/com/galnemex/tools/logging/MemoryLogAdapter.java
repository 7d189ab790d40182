package com.galnemex.tools.logging;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.StringTokenizer;

/**
 * LogAdapter that writes all log messages in a memory list.
 */
public class MemoryLogAdapter implements LogAdapterInterface {

    /**
     * This formatter is shared by all instances, but each instance locks only its own writeLock.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    /**
     * Default threshold is 7; lower-level messages are dropped until setLogLevel lowers it.
     */
    private int logLevel = 7;

    // synchronization lock during writing to log
    private final Integer writeLock = 0;

    private ArrayList<String> memoryList;

    public MemoryLogAdapter() {
        // The list has no upper bound and grows until clearLog or writeToStdoutAndClear empties
        // it.
        memoryList = new ArrayList<String>(256);
    }

    // Initialize the log adapter.
    public void init(String[] args) {
        // Nothing needs to be done.
    }

    // Set the logging level. All log messages with a lower logging level will not be written to the log.
    public void setLogLevel(int logLevel) {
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

        if(logLevel < this.logLevel) {
            // Nothing needs to be done.
            return;
        }

        String threadName = Thread.currentThread().getName();
        // The whole batch is written under one lock, so the lines stay together.
        synchronized(writeLock) {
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

        synchronized(writeLock) {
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

        synchronized(writeLock) {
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

        // The message and its trace are written under one lock, so they stay next to each other.
        synchronized(writeLock) {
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

        synchronized(writeLock) {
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

        synchronized(writeLock) {
            writeMessage(logLevel, Thread.currentThread().getName(), message);
            writeStackTrace(logLevel, Thread.currentThread().getName(), throwable);
            StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
            // Skip the frames of getStackTrace() and this method.
            for(int x=2;x<stackTraceElements.length;x++) {
                writeMessage(logLevel, Thread.currentThread().getName(), stackTraceElements[x].toString());
            }
        }
    }

    public void clearLog() {
        synchronized(writeLock) {
            memoryList.clear();
        }
    }

    // Print all log lines to stdout, then clear the log.
    public void writeToStdoutAndClear() {
        // Printing and clearing happen under one lock, so no line written in between is lost
        // without being printed.
        synchronized(writeLock) {
            for(String logLine : memoryList) {
                System.out.println(logLine);
            }

            memoryList.clear();
        }
    }

    // Get a copy of the log lines.
    public ArrayList<String> getLog() {
        ArrayList<String> cloneList;
        synchronized(writeLock) {
            // A copy is made under the lock, so the caller can iterate it safely while logging
            // goes on.
            cloneList = new ArrayList<String>(memoryList.size());
            cloneList.addAll(memoryList);
        }

        return cloneList;
    }

    // Get all log lines joined by CR LF.
    public String getLogAsString() {
        // Every line, including the last, ends with CR LF; an empty log gives "".
        StringBuilder sb = new StringBuilder(2048);
        synchronized(writeLock) {
            for(String logLine : memoryList) {
                sb.append(logLine);
                sb.append("\r\n");
            }
        }

        return sb.toString();
    }

    // write a message to the log.
    private void writeMessage(int logLevel, String context, String message) {

        StringBuilder sb = new StringBuilder(128);
        sb.append(sdf.format(new Date()));
        sb.append(" | ");
        sb.append(context);
        sb.append(" | ");
        sb.append(LogAdapterInterface.logLevelToString(logLevel));
        sb.append(" | ");
        sb.append(message);

        // Not synchronized here; every caller must hold writeLock.
        memoryList.add(sb.toString());
    }

    // Write the stack trace of the throwable line by line to the log.
    private void writeStackTrace(int logLevel, String context, Throwable throwable) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        throwable.printStackTrace(pw);
        pw.flush();
        sw.flush();

        String stackTraceString = sw.toString();

        // Splitting on CR and LF drops empty tokens, so blank lines in the trace are skipped.
        StringTokenizer strtok = new StringTokenizer(stackTraceString, "\r\n");
        while(strtok.hasMoreTokens()) {
            String token = strtok.nextToken();
            writeMessage(logLevel, context, token);
        }

        try {
            pw.close();
            sw.close();
        }catch(java.io.IOException ie) {
            ie.printStackTrace();
        }
    }

}
