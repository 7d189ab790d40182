package com.belrora.qahttpd;

import java.util.ArrayList;
import java.util.List;

/**      
 * This class implements a log adapter, that combines multiple log adapters.
 */
public class HTTPdCombinedLogAdapter implements HTTPdLogAdapterInterface {

  /**
   * Not synchronized. Adding an adapter while another thread is logging through the list can throw
   * ConcurrentModificationException, so add adapters before logging starts.
   */
  private final ArrayList<HTTPdLogAdapterInterface> logAdapterList = new ArrayList<HTTPdLogAdapterInterface>();

  /**
   * An HTTPdCombinedLogAdapter writes log messages to all added log adapters.   
   */
  public HTTPdCombinedLogAdapter() {}

  public void addLogAdapter(HTTPdLogAdapterInterface logAdapter) {
    logAdapterList.add(logAdapter);
  }
  
  /**
   * Return copy of ArrayList of HTTPdLogAdapterInterface.
   * @return ArrayList of HTTPdLogAdapterInterface
   */
  public List<HTTPdLogAdapterInterface> getLogAdapters() {
    return new ArrayList<>(logAdapterList);
  }
  
  /**
   * Does not forward to the added adapters. Each one must be initialized separately.
   */
  public void init(QAHTTPdContext httpdContext) {
  }
  
  /**
   * Set log level for all log adapters.
   * @param currentLogLevel
   */
  public void setLogLevel(int currentLogLevel) {
    for (HTTPdLogAdapterInterface logAdapter : logAdapterList) {
      logAdapter.setLogLevel(currentLogLevel);
    }
  }

  /**
   * Get log level for the first log adapter.
   * Throws RuntimeException, if no log adapter is defined.
   * @return current log level
   */
  public int getLogLevel() {
    // Reports only the first adapter's level. Levels agree after setLogLevel, but can differ if
    // adapters were changed individually.
    if (logAdapterList.size() == 0) {
      throw new RuntimeException("No log adapters defined");
    }
    return logAdapterList.get(0).getLogLevel();
  }

  /**
   * Each adapter applies its own level filter. With no adapters added, messages are discarded.
   */
  public void message(int logLevel, String message) {
    for (HTTPdLogAdapterInterface logAdapter : logAdapterList) {
      logAdapter.message(logLevel, message);
    }
  }
    
  public void message(int logLevel, String context, String message) {
    for (HTTPdLogAdapterInterface logAdapter : logAdapterList) {
      logAdapter.message(logLevel, context, message);
    }
  }
    
  public void message(int logLevel, String message, Throwable throwable) {
    for (HTTPdLogAdapterInterface logAdapter : logAdapterList) {
      logAdapter.message(logLevel, message, throwable);
    }
  }
  
  public void message(int logLevel, String context, String message, Throwable throwable) {
    for (HTTPdLogAdapterInterface logAdapter : logAdapterList) {
      logAdapter.message(logLevel, context, message, throwable);
    }
  }
 
  public void logHttpClientError(String[] requestHeader, int httpStatusCode) {
    for (HTTPdLogAdapterInterface logAdapter : logAdapterList) {
      logAdapter.logHttpClientError(requestHeader, httpStatusCode);
    }
  }
 
  public void logHttpServerError(String[] requestHeader, int httpStatusCode) {
    for (HTTPdLogAdapterInterface logAdapter : logAdapterList) {
      logAdapter.logHttpServerError(requestHeader, httpStatusCode);
    }
  }

  public void clearLog() {
    for (HTTPdLogAdapterInterface logAdapter : logAdapterList) {
      logAdapter.clearLog();
    }
  }
  
}
