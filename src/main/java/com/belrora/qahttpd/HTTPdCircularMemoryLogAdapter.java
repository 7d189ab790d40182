package com.belrora.qahttpd;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.StringTokenizer;

/**      
 * An HTTPdCircularMemoryLogAdapter writes log messages to the circular buffer memory (first in first out).
 * This class can also be used as base class. 
 * See the method descriptions of HTTPdLogAdapterInterface for more information.
 */
public class HTTPdCircularMemoryLogAdapter implements HTTPdLogAdapterInterface {

  private QAHTTPdContext httpdContext = null;
  private QAHTTPdProperties httpdProperties = null;
  /**
   * Until init() copies the configured level, messages with a level below 20 are dropped.
   */
  private int currentLogLevel = 20;

  /**
   * SimpleDateFormat keeps mutable state. Here it is used only in writeMessage, which the message
   * methods call while holding writeLock.
   */
  private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

  /**
   * Guards memoryLogList and its capacity. Every change to the list and every copy of it happens
   * under this lock.
   */
  private final Integer writeLock = Integer.valueOf(0);
  private int maxMemoryLinesCapacity = MEMORY_LINES_CAPACITY_DEFAULT;
  private final ArrayList<String> memoryLogList = new ArrayList<String>();
  public static final int MEMORY_LINES_CAPACITY_DEFAULT = 2000;
  
  private static final HashSet<Character> logMessageSafeHashSet = new HashSet<>();
  static {
    // Allowed characters are tab, CR, LF and printable ASCII 32..126. Anything else, including
    // accented letters, is logged as '?'.
    logMessageSafeHashSet.add(Character.valueOf('\t'));
    logMessageSafeHashSet.add(Character.valueOf('\r'));
    logMessageSafeHashSet.add(Character.valueOf('\n'));
    for (int x = 32; x < 127; x++) {
      logMessageSafeHashSet.add(Character.valueOf((char)x));
    }
  }
  
  /**
   * Maps one char to one char, so the output is as long as the input. A surrogate pair becomes
   * "??", and a null message throws NullPointerException.
   */
  private static String toSafeMsg(String s) {
    char[] chars = s.toCharArray();
    StringBuilder sb = new StringBuilder(chars.length);
    for (char c : chars) {
      if (logMessageSafeHashSet.contains(Character.valueOf(c))) {
        sb.append(c);
      } else {
        // Replace invalid characters
        sb.append('?');
      }
    }
    return sb.toString();
  }
    
  /**
   * An HTTPdCircularMemoryLogAdapter writes log messages to the circular buffer memory (first in first out).
   * This can also be used as base class.
   * @see HTTPdLogAdapterInterface
   */  
  public HTTPdCircularMemoryLogAdapter() {
    // Empty constructor
  }

  /* (non-Javadoc)
   * @see com.belrora.qahttpd.HTTPdLogAdapterInterface#init(com.belrora.qahttpd.QAHTTPdContext)
   */
  @Override
  public void init(QAHTTPdContext httpdContext) {
    this.httpdContext = httpdContext;
    this.httpdProperties = httpdContext.getProperties();
    currentLogLevel = httpdProperties.getLogLevel(); 
  }

  /* (non-Javadoc)
   * @see com.belrora.qahttpd.HTTPdLogAdapterInterface#setLogLevel(int)
   */
  @Override
  public void setLogLevel(int currentLogLevel) {
    this.currentLogLevel = currentLogLevel;
  }
  
  /* (non-Javadoc)
   * @see com.belrora.qahttpd.HTTPdLogAdapterInterface#getLogLevel()
   */
  @Override
  public int getLogLevel() {
    return currentLogLevel;
  }

  /**
   * Set the maximum number of lines. Clears the current log.
   * @param maxMemoryLinesCapacity
   */
  public void setMaxMemoryLinesCapacity(int maxMemoryLinesCapacity) {
    // The capacity must be at least 1. With 0, writeMessage finds size 0 >= 0 and calls remove(0)
    // on an empty list, which throws.
    synchronized (writeLock) {
      this.maxMemoryLinesCapacity = maxMemoryLinesCapacity;
      memoryLogList.clear();
    }
  }
  
  /**
   * Get the maximum number of lines.
   * @return maximum number of lines
   */
  public int getMaxMemoryLinesCapacity() {
    return maxMemoryLinesCapacity;
  }
  
  /* (non-Javadoc)
   * @see com.belrora.qahttpd.HTTPdLogAdapterInterface#message(int, java.lang.String)
   */
  @Override
  public void message(int logLevel, String message) {
    message(logLevel, Thread.currentThread().getName(), message);
  }
    
  /* (non-Javadoc)
   * @see com.belrora.qahttpd.HTTPdLogAdapterInterface#message(int, java.lang.String, java.lang.String)
   */
  @Override
  public void message(int logLevel, String context, String message) {
    // The level is checked before taking the lock, so filtered messages never wait on writers.
    if (logLevel < currentLogLevel) {
      return;
    }
    synchronized (writeLock) {
      writeMessage(logLevel, context, message);
    }
  }
    
  /* (non-Javadoc)
   * @see com.belrora.qahttpd.HTTPdLogAdapterInterface#message(int, java.lang.String, java.lang.Throwable)
   */
  @Override
  public void message(int logLevel, String message, Throwable throwable) {
    message(logLevel, Thread.currentThread().getName(), message, throwable);
  }
  
  /* (non-Javadoc)
   * @see com.belrora.qahttpd.HTTPdLogAdapterInterface#message(int, java.lang.String, java.lang.String, java.lang.Throwable)
   */
  @Override
  public void message(int logLevel, String context, String message, Throwable throwable) {

    if (logLevel < currentLogLevel) {
      return;
    }

    // The stack trace is built outside the lock. StringTokenizer splits on CR and LF and drops
    // empty lines, so each trace line becomes its own log entry.
    StringWriter sw = new StringWriter(512);
    PrintWriter pw = new PrintWriter(sw);
    throwable.printStackTrace(pw);
    pw.close();
    try { sw.close(); } catch (IOException ie) { ie.printStackTrace(); }
    ArrayList<String> stacktraceList = new ArrayList<String>();
    String stacktrace = sw.toString();
    StringTokenizer strtok = new StringTokenizer(stacktrace, "\r\n");
    while (strtok.hasMoreTokens()) {
      stacktraceList.add(strtok.nextToken());
    }

    // The message and all of its trace lines are written under one lock, so lines from other
    // threads cannot interleave with them.
    synchronized (writeLock) {
      writeMessage(logLevel, context, message);
      for (String s : stacktraceList) {
        writeMessage(logLevel, context, s);
      }
    }
  }
 
  /* (non-Javadoc)
   * @see com.belrora.qahttpd.HTTPdLogAdapterInterface#logHttpClientError(java.lang.String[], int)
   */
  @Override
  public void logHttpClientError(String[] requestHeader, int httpStatusCode) {

    // Lines are written only when the current level is exactly 8. At 7 or below this guard
    // returns, and above 8 message() drops level 8.
    if ((currentLogLevel <= 7) || (requestHeader.length == 0) || (requestHeader[0] == null)) {
      return;
    }
    message(8, requestHeader[0]);
    message(8, httpStatusCode + " " + HTTPdResponseHeader.statusCodeToText(httpStatusCode));
  }
 
  /* (non-Javadoc)
   * @see com.belrora.qahttpd.HTTPdLogAdapterInterface#logHttpServerError(java.lang.String[], int)
   */
  @Override
  public void logHttpServerError(String[] requestHeader, int httpStatusCode) {

    if ((currentLogLevel <= 7) || (requestHeader.length == 0) || (requestHeader[0] == null)) {
      return;
    }
    message(8, requestHeader[0]);
    message(8, httpStatusCode + " " + HTTPdResponseHeader.statusCodeToText(httpStatusCode));
  }

  /**
   * Write log message. Typically used internally.
   * @param logLevel
   * @param context
   * @param message
   */
  public void writeMessage(int logLevel, String context, String message) {

    // Line format is "timestamp | context | level name | message". Only the message is passed
    // through toSafeMsg; the context is appended as given.
    StringBuilder outputStringBuild = new StringBuilder(1024);
    outputStringBuild.append(sdf.format(new Date())).append(" | ").
            append(context).append(" | ").
            append(HTTPdLogAdapterInterface.logLevelToString(logLevel)).append(" | ").
            append(toSafeMsg(message));

    // When the list is full, the oldest line is dropped. remove(0) shifts every remaining entry,
    // so a write at capacity 2000 moves 1999 references. The caller must hold writeLock.
    if (memoryLogList.size() >= maxMemoryLinesCapacity) {
      memoryLogList.remove(0);
    }
    memoryLogList.add(outputStringBuild.toString());
  }

  /**
   * Return copy of the current log as ArrayList of String.
   * @return ArrayList of the current log messages.
   */
  public ArrayList<String> getLog() {
    ArrayList<String> list = null;
    synchronized (writeLock) {
      // Copy list object, the strings are immutable and can be persisted.
      list = new ArrayList<>(memoryLogList);
    }
    return list;
  }
  
  /* (non-Javadoc)
   * @see com.belrora.qahttpd.HTTPdLogAdapterInterface#clearLog()
   */
  @Override
  public void clearLog() {
    synchronized (writeLock) {
      memoryLogList.clear();
    }
  }
  
}
