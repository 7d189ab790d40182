package com.belrora.qahttpd;

/**
 * Interface of all QAHTTPd log adapters.
 * Log levels are ordered by value; a message is written only if its level is at or above the
 * adapter's current log level, and LOG_OFF at 20 is above every message level.
 */
public interface HTTPdLogAdapterInterface {

  /**
   * Example: at level WARN (8), messages at ERROR (9) and FATAL (10) are written, and those at
   * INFO (7) and DEBUG (4) are dropped.
   */
  public static final int LOG_DEBUG = 4;
  public static final int LOG_INFO = 7;
  public static final int LOG_WARN = 8;
  public static final int LOG_ERROR = 9;
  public static final int LOG_FATAL = 10;
  public static final int LOG_OFF = 20;

  /**
   * Converts a log level to its display name. An unknown value prints as a placeholder.
   * @param logLevel log level
   * @return name of the log level
   */
  public static String logLevelToString(int logLevel) {
    // Values between the named ones, such as 5, fall to the placeholder.
    switch (logLevel) {
      case LOG_DEBUG:
        return "DEBUG";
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
        return "???";
    }
  }

  /**
   * Converts a log level name (debug, info, warn, error, fatal, off; case is ignored) to its value.
   * @param s name of the log level
   * @return log level
   * @throws IllegalArgumentException if the name is unknown
   */
  public static int stringToLogLevel(String s) {
    // A null name throws NullPointerException. The display name "LOG OFF" of LOG_OFF is not
    // accepted here; only "off" is.
    switch (s.toLowerCase()) {
      case "debug":
        return LOG_DEBUG;
      case "info":
        return LOG_INFO;
      case "warn":
        return LOG_WARN;
      case "error":
        return LOG_ERROR;
      case "fatal":
        return LOG_FATAL;
      case "off":
        return LOG_OFF;
      default:
        // The message holds the rejected name, so a bad configuration value shows up in the error.
        throw new IllegalArgumentException("Invalid argument value: " + s);
    }
  }

  /**
   * Called once by the server when it starts.
   * @param httpdContext context of the server
   */
  public void init(QAHTTPdContext httpdContext);

  /**
   * Set the current log level. Messages below this level are dropped.
   * @param logLevel log level
   */
  public void setLogLevel(int logLevel);

  /**
   * Get the current log level.
   * @return log level
   */
  public int getLogLevel();

  /**
   * Log a message; the context is the name of the current thread.
   * @param logLevel log level of the message
   * @param message message
   */
  public void message(int logLevel, String message);

  /**
   * Log a message with a context.
   * @param logLevel log level of the message
   * @param context context of the message
   * @param message message
   */
  public void message(int logLevel, String context, String message);

  /**
   * Log a message and the stack trace of a throwable; the context is the name of the current thread.
   * @param logLevel log level of the message
   * @param message message
   * @param throwable throwable
   */
  public void message(int logLevel, String message, Throwable throwable);

  /**
   * Log a message with a context and the stack trace of a throwable.
   * @param logLevel log level of the message
   * @param context context of the message
   * @param message message
   * @param throwable throwable
   */
  public void message(int logLevel, String context, String message, Throwable throwable);

  /**
   * Log a request answered with a client error (4xx).
   * @param requestHeader lines of the request header
   * @param httpStatusCode HTTP status code
   */
  public void logHttpClientError(String[] requestHeader, int httpStatusCode);

  /**
   * Log a request answered with a server error (5xx).
   * @param requestHeader lines of the request header
   * @param httpStatusCode HTTP status code
   */
  public void logHttpServerError(String[] requestHeader, int httpStatusCode);

  /**
   * Clear the log, if the adapter keeps one.
   */
  public void clearLog();
}
