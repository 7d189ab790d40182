package com.galnemex.tools.logging;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.StringTokenizer;

/*
 * LogAdapter that writes all log messages in a memory list.
 * The memory list has a fixed maximum number of lines. When the maximum is reached writing the next message causes the
 * oldest message in the list to be deleted.
 */
public class CircularMemoryLogAdapter implements LogAdapterInterface {

    /**
     * This formatter is shared by all instances, but each instance locks only its own writeLock,
     * so two adapters can format at the same moment.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    // Log messages can only contain the following characters:
    //   The control codes: Tab, CR, LF
    //   ASCII characters 32 to 126
    private static final HashSet<Character> logMessageSafeHashSet;
    static {
        // The set holds 98 characters: Tab, CR, LF and the 95 printable ASCII codes from 32 to
        // 126.
        logMessageSafeHashSet = new HashSet<Character>();
        logMessageSafeHashSet.add('\t');
        logMessageSafeHashSet.add('\r');
        logMessageSafeHashSet.add('\n');
        // The upper bound is exclusive, so 127 (DEL) is left out of the set.
        for(int x=32;x<127;x++) {
            logMessageSafeHashSet.add((char)x );
        }
    }

    /**
     * Default threshold is 7; lower-level messages are dropped until setLogLevel lowers it.
     */
    private int logLevel = 7;

    // synchronization lock during writing to log
    private final Integer writeLock = 0;

    private final int maxMemoryLinesCapacity;

    private final ArrayList<String> memoryLogList;

    /**
     * The capacity is not checked. With 0, the first write calls remove(0) on an empty list and
     * throws IndexOutOfBoundsException; a negative value already makes the ArrayList constructor
     * throw IllegalArgumentException.
     */
    public CircularMemoryLogAdapter(int maxMemoryLinesCapacity) {
        this.maxMemoryLinesCapacity = maxMemoryLinesCapacity;

        memoryLogList = new ArrayList<>(maxMemoryLinesCapacity);
    }

    public int getMaxMemoryLinesCapacity() {
        return maxMemoryLinesCapacity;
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
        // The whole batch is written under one lock, so the lines stay together, although old
        // lines may be pushed out while it is written.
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

    // write a message to the log.
    public void writeMessage(int logLevel, String context, String message) {

        StringBuilder sb = new StringBuilder(128);
        sb.append(sdf.format(new Date()));
        sb.append(" | ");
        sb.append(context);
        sb.append(" | ");
        sb.append(LogAdapterInterface.logLevelToString(logLevel));
        sb.append(" | ");
        sb.append(toSafeMsg(message));

        // Drop the oldest line when the capacity is reached.
        if(memoryLogList.size() >= maxMemoryLinesCapacity) {
            memoryLogList.remove(0);
        }

        memoryLogList.add(sb.toString());
    }

    // Get a copy of the log lines.
    public ArrayList<String> getLog() {
        synchronized(writeLock) {
            // A copy is made under the lock, so the caller can iterate it while other threads keep
            // writing.
            ArrayList<String> list = new ArrayList<>(this.memoryLogList);
            return list;
        }
    }

    // Clear the log and start fresh.
    public void clearLog() {
        synchronized(writeLock) {
            memoryLogList.clear();
        }
    }

    // Write the stack trace of the throwable line by line to the log.
    private void writeStackTrace(int logLevel, String context, Throwable throwable) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        throwable.printStackTrace(pw);
        pw.flush();
        sw.flush();

        String stackTraceString = sw.toString();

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

    // Replace every character outside the safe set.
    private static String toSafeMsg(String s) {
        // A null message throws NullPointerException here, because toCharArray is called on it.
        char[] chars = s.toCharArray();
        StringBuilder sb = new StringBuilder(chars.length);
        for(char c : chars) {
            // Each char is boxed for the lookup. Each half of a surrogate pair is outside the set,
            // so one emoji becomes "??".
            if(logMessageSafeHashSet.contains(c)) {
                // safe character
                sb.append(c);
            }else {
                // Any char that is not in the safe set gets converted to a question mark.
                sb.append('?');
            }
        }

        return sb.toString();
    }

}
