package com.belrora.qahttpd;

import java.io.IOException;

/**
 * An HTTPdClientConnectionCloseException is a IOException, indicating that the client has closed the connection.
 */
public class HTTPdClientConnectionCloseException extends IOException {

  /**
   * Create HTTPdClientConnectionCloseException object without message.
   */
  public HTTPdClientConnectionCloseException() {
    super();
  }
  
  /**
   * 
   * @param s Message text
   */
  public HTTPdClientConnectionCloseException(String s) {
    super(s);
  }
  
  /**
   * Keeps the lower-level cause. As an IOException, it is caught by any IOException handler not
   * placed before it.
   */
  public HTTPdClientConnectionCloseException(String message, Throwable cause) {
    super(message, cause);
  }

  /**
   * Wraps only a cause. Its message then comes from the cause's toString().
   */
  public HTTPdClientConnectionCloseException(Throwable cause) {
    super(cause);
  }
  
}
