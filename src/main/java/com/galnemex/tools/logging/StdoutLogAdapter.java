package com.galnemex.tools.logging;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.StringTokenizer;

/**
 * LogAdapter that writes all log messages to stdout.
 */
public class StdoutLogAdapter implements LogAdapterInterface {

    /**
     * This formatter is shared by all instances, while each instance locks only its own
     * stdoutWriteLock.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    /**
     * Default threshold is 7; lower-level messages are dropped until setLogLevel lowers it.
     */
    private int logLevel = 7;

    // synchronization lock during writing to stdout
    private final Integer stdoutWriteLock = 0;

    public StdoutLogAdapter() {
        // Nothing needs to be done.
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
        // The batch is printed under one lock, so its lines are not split up by other writers
        // using this adapter.
        synchronized(stdoutWriteLock) {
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

        synchronized(stdoutWriteLock) {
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

        synchronized(stdoutWriteLock) {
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

        // The message and its trace are printed under one lock, so they come out next to each
        // other.
        synchronized(stdoutWriteLock) {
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

        synchronized(stdoutWriteLock) {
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

        synchronized(stdoutWriteLock) {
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
    public void clearLog() throws IOException {
        // Nothing needs to be done.
    }

    // write a message to the log.
    private void writeMessage(int logLevel, String context, String message) {

        // One line is built from seven print calls. This is only kept whole because every caller
        // holds stdoutWriteLock.
        System.out.print(sdf.format(new Date()));
        System.out.print(" | ");
        System.out.print(context);
        System.out.print(" | ");
        System.out.print(LogAdapterInterface.logLevelToString(logLevel));
        System.out.print(" | ");
        System.out.println(message);
    }

    // Write the stack trace of the throwable line by line to the log.
    private void writeStackTrace(int logLevel, String context, Throwable throwable) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        throwable.printStackTrace(pw);
        pw.flush();
        sw.flush();

        String stackTraceString = sw.toString();

        // Splitting on CR and LF drops empty tokens, so blank trace lines are not printed.
        StringTokenizer strtok = new StringTokenizer(stackTraceString, "\r\n");
        while(strtok.hasMoreTokens()) {
            String token = strtok.nextToken();
            writeMessage(logLevel, context, token);
        }

        // Closing a StringWriter has no effect; the catch is only there for the declared
        // IOException.
        try {
            pw.close();
            sw.close();
        }catch(java.io.IOException ie) {
            ie.printStackTrace();
        }
    }

}
