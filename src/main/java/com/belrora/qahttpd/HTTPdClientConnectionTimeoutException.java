package com.belrora.qahttpd;

import java.io.IOException;

/**
 * An HTTPdClientConnectionTimeoutException is a IOException, indicating that the client has timed out.
 */
public class HTTPdClientConnectionTimeoutException extends IOException {

  /**
   *  Create HTTPdClientConnectionTimeoutException object without message.
   */
  public HTTPdClientConnectionTimeoutException() {
    super();
  }
  
  /**
   * 
   * @param s Message text
   */
  public HTTPdClientConnectionTimeoutException(String s) {
    super(s);
  }
  
  /**
   * Keeps the lower-level cause. As an IOException, it is caught by any IOException handler not
   * placed before it.
   */
  public HTTPdClientConnectionTimeoutException(String message, Throwable cause) {
    super(message, cause);
  }
  
  /**
   * Wraps only a cause. Its message then comes from the cause's toString().
   */
  public HTTPdClientConnectionTimeoutException(Throwable cause) {
    super(cause);
  }
}
