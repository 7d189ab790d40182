package com.belrora.qahttpd;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.script.ScriptException;

/**
 * Class HTTPdResponse.
 *
 */
public class HTTPdResponse
  {
  private HTTPdRequest httpRequest;
  private HTTPdRequestHeader requestHeader;
  private HTTPdConnection connection;
  private QAHTTPdContext httpdContext;
  private QAHTTPdProperties httpdProperties;
  private HTTPdResponseHeader responseHeader;
  private ByteArrayOutputStream responseContentBa;
  private String contentType;
  private String lastUsedCharset;


  /**
   * Create new HTTP response object and initialize some default values.
   *
   * @param httpRequest
   * @param connection
   * @param httpdContext
   *
   */
  public HTTPdResponse (HTTPdRequest httpRequest, HTTPdConnection connection, QAHTTPdContext httpdContext)
    {
    // Content is buffered in memory until transmit, so its full length is known for
    // Content-Length.
    responseContentBa = new ByteArrayOutputStream (512);
    lastUsedCharset = null;
    this.contentType = "text/html";  // default content type.
    this.httpRequest = httpRequest;
    // The header copy is taken now, so the same request header drives gzip negotiation and session
    // cookies at transmit time.
    this.requestHeader = httpRequest.getRequestHeader();
    this.connection = connection;
    this.httpdContext = httpdContext;
    this.httpdProperties = httpdContext.getProperties();
    this.responseHeader = new HTTPdResponseHeader (this.requestHeader, connection, this.httpdProperties);
    }


  /**
   * Set HTTP status code to be used in the header.
   * Default value is 200.
   *
   * @param statusCode HTTP status code
   *
   */
  public void setStatusCode (int statusCode)
    {
    responseHeader.setStatusCode (statusCode);
    }


    /**
   * Set a custom HTTP status message to be used in the header.
   * Default value is a standard message for selected HTTP status code.
   *
   * @param statusCodeText message to be used instead of standard text message
   *
   */
  public void setStatusCodeText (String statusCodeText)
    {
    responseHeader.setStatusCodeText (statusCodeText);
    }


/**
 * Set Content-Type for the HTTP response header.
 *
 * @param contentType for example "text/html"
 *
 */
public void setContentType (String contentType)
  {
  this.contentType = contentType;
  }


  /**
   * Add/append the specified text to the response content.
   * The content is added using UTF-8 encoding.
   *
   * @param s text message to be added to the response content
   *
   */
  public void print (String s)
    {
    print (s, "UTF-8");
    }


/**
 * Add/append the specified text to the response content + adding a
 * carriage return+line feed (CR+LF) at the end of text.
 *
 * @param s text message to be added to the response content
 *
 */
public void println (String s)
  {
  print (s + "\r\n", "UTF-8");
  }


/**
 * Add/append the specified text to the response content using
 * the specified charset.
 *
 * @param s text message to be added to the response content
 * @param charsetName for example "UTF-8"
 *
 * @throws RuntimeException if the specified charset is not supported
 *
 */
public void print (String s, String charsetName)
  {
  try {
    byte[] b = s.getBytes (charsetName);
    this.appendContent (b);
    lastUsedCharset = charsetName;
    }
  catch (UnsupportedEncodingException uce)
    {
    throw new RuntimeException (uce);
    }
  }


/**
 * Add/append the specified text to the response content using
 * the specified charset + adding a carriage return+line feed (CR+LF) at the end of text.
 *
 * @param s text message to be added to the response content
 * @param charsetName for example "UTF-8"
 *
 * @throws RuntimeException if the specified charset is not supported
 *
 */
public void println (String s, String charsetName)
  {
  print (s + "\r\n", charsetName);
  }


/**
 * Add the specified bytes to the response content.
 *
 * @param b data to be added to the response content
 *
 * @throws RuntimeException if an IOException occurs
 *
 */
public void appendContent (byte[] b)
  {
  try {
    responseContentBa.write (b);
    }
  catch (IOException ie)
    {
    throw new RuntimeException ("Failed to append content", ie);
    }
  }


/**
 * Add the specified bytes to the response content.
 *
 * @param b data to be added to the response content
 * @param off index in the byte array where the appending shall start
 * @param len number of bytes to be appended
 *
 * @throws RuntimeException if an IOException occurs
 *
 */
public void appendContent (byte[] b, int off, int len)
  {
  try {
    responseContentBa.write (b, off, len);
    }
  catch (Exception ex)
    {
    throw new RuntimeException ("Failed to append content", ex);
    }
  }


/**
 * This method shall be called when the response is complete.
 * The method automatically calculates Content-Length from the added
 * content, executes server-side JavaScript (Nashorn) for matching mime
 * types, gzips the content if requested by the HTTP request and
 * finally writes everything to the current connection.
 *
 * @throws IOException
 * @throws ScriptException
 *
 */
public void transmit()
        throws IOException, ScriptException
  {
  // The charset suffix reflects only the charset of the last print call; bytes added through
  // appendContent never set it, so raw content gets no charset parameter.
  String contentTypeField = contentType;
  if (lastUsedCharset != null)
    {
    contentTypeField += "; charset=" + lastUsedCharset.toLowerCase();
    }
  responseHeader.addHeaderField ("Content-Type", contentTypeField);
  // The buffer is copied once here; later steps may replace this array (script output, gzip) but
  // never touch the buffer again.
  byte[] responseContent = responseContentBa.toByteArray();
  if (responseContent.length > 0)
    {
    // Script and compression checks use the bare content type, not contentTypeField, so a charset
    // suffix never affects the mime type match.
    boolean mayContainNashornScript = httpdProperties.isServerSideNashornScriptMimeType (this.contentType);
    if (mayContainNashornScript)
      {
      // Execute Nashorn scripting
      HTTPdScriptingEngine scriptingEngine = new HTTPdScriptingEngine (
              this.connection,
              this.httpRequest,
              this.httpdContext,
              responseContent);
      // If execute returns false the original bytes are sent unchanged.
      if (scriptingEngine.execute())
        {
        // Get modified response data
        responseContent = scriptingEngine.getDocumentOutputData();
        }
      }
    // Gzip runs after scripting so the script sees plain content, and before Content-Length so the
    // length counts compressed bytes, e.g. 5000 raw bytes gzipped to 1200 gives "Content-Length:
    // 1200".
    if (requestHeader.acceptEncodingGzip() && httpdProperties.isContentCompressionMimeType (this.contentType))
      {
      responseContent = HTTPdUtils.gZip (responseContent);
      responseHeader.addHeaderField ("Content-Encoding", "gzip");
      }
    // Add Content-Length header field to the response header
    responseHeader.addHeaderField ("Content-Length", "" + responseContent.length);
    }
  else
    {
    // Empty content skips scripting and gzip entirely; no Content-Encoding is added for an empty
    // body.
    responseHeader.addHeaderField ("Content-Length", "0");
    }
  // Disable client cache by default
  responseHeader.setDisableClientCache();
  // Transmit the response (header+content) to the client
  responseHeader.transmit (connection);
  connection.writeContent (responseContent);
  }


/**
 * Return the current response header object.
 *
 * @return HTTPdResponseHeader
 *
 */
public HTTPdResponseHeader getResponseHeader()
  {
  return responseHeader;
  }
  }
