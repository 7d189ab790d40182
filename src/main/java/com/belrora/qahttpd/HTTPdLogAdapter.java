package com.belrora.qahttpd;

import java.io.PrintWriter;

/**
 * Default log adapter of QAHTTPd: writes the log to stdout, one flushed line per message.
 */
public class HTTPdLogAdapter extends HTTPdPrintWriterLogAdapter {

  public HTTPdLogAdapter() {
    super(new PrintWriter(System.out), true);
  }

  /**
   * Applies the log level of the server properties.
   */
  @Override
  public void init(QAHTTPdContext httpdContext) {
    // Applied here rather than in the constructor, since the properties come with the context.
    setLogLevel(httpdContext.getProperties().getLogLevel());
  }
}
