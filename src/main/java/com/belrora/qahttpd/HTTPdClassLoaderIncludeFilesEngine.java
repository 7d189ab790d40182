/*
 * Expands include markers of the form <!--$include name $--> in a document held as bytes,
 * replacing each marker with the bytes of a classpath resource that sits in the same directory as
 * the document's own resource. execute scans the input for each start marker and its matching end
 * marker, copies the text between markers unchanged, and writes each loaded include file in place
 * of its marker into one output stream. getDocumentOutputData then returns the combined result.
 * State lives in instance fields, so each instance serves one document and one execute call.
 */
package com.belrora.qahttpd;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * The HTTPdClassLoaderIncludeFilesEngine is not thread safe!
 */
public class HTTPdClassLoaderIncludeFilesEngine {

  private static final byte[] STARTING_PATTERN_BYTES = "<!--$include".getBytes();
  private static final byte[] ENDING_PATTERN_BYTES= "$-->".getBytes();

  private HTTPdRequest request;
  private QAHTTPdContext httpdContext;
  private HTTPdLogAdapterInterface log;
  private String classLoaderResource;
  private byte[] documentInputData;
  /**
   * Output buffer, assigned only once execute has found at least one start marker; it stays null
   * when no marker exists.
   */
  private ByteArrayOutputStream bout = null;

  public HTTPdClassLoaderIncludeFilesEngine(HTTPdRequest request, QAHTTPdContext httpdContext, String classLoaderResource, byte[] documentInputData) {
    this.request = request;
    this.httpdContext = httpdContext;
    // The log adapter is resolved once here and used for every include processed by this instance.
    this.log = httpdContext.getProperties().getLogAdapter();
    this.classLoaderResource = classLoaderResource;
    this.documentInputData = documentInputData;
  }

  /**
   * Returns false and produces no output when the document has no start marker. Returns true after
   * every marker is expanded, throws RuntimeException when an end marker is missing, and throws
   * IOException when an include fails the classpath check.
   */
  public boolean execute() throws IOException {

    int startingPatternIndex = HTTPdUtils.byteArrayIndexOf(documentInputData, 0, STARTING_PATTERN_BYTES);
    if (startingPatternIndex == -1) {
      return false;
    }

    try {

      // Processor start

      int endingPatternIndex = -1;
      // Start of the next unchanged input span, i.e. just past the previous end marker, or 0
      // before the first marker.
      int lastEndingPatternIndex = 0;

      bout = new ByteArrayOutputStream(documentInputData.length);

      // Find include file markers.
      // <!--$include include_file_name.inc $-->
      while (startingPatternIndex != -1) {

        endingPatternIndex = HTTPdUtils.byteArrayIndexOf(documentInputData, startingPatternIndex, ENDING_PATTERN_BYTES);
        if (endingPatternIndex == -1) {
          // Bad document template / missing end of include file marker
          throw new RuntimeException("Missing end of include file marker '" + (new String(ENDING_PATTERN_BYTES)) + "'");
        }

        // The span from marker start to end-marker start must be at least 16 bytes, the 12-byte
        // start pattern plus the 4-byte end pattern.
        if ((endingPatternIndex - startingPatternIndex) < STARTING_PATTERN_BYTES.length + ENDING_PATTERN_BYTES.length) {
          // Can't happen
          throw new RuntimeException("Internal error");
        }

        byte[] parsedIncludeFileBytes = Arrays.copyOfRange(documentInputData, startingPatternIndex + STARTING_PATTERN_BYTES.length, endingPatternIndex);
        String parsedIncludeFile = new String(parsedIncludeFileBytes, "UTF-8").trim();
        // The include name resolves against the directory of the current resource, so
        // "web/page.html" with "head.inc" becomes "web/head.inc".
        String includeFileResource = classLoaderResource.substring(0, classLoaderResource.lastIndexOf('/')) + "/" + parsedIncludeFile;
        log.message(4, "Processing include file " + parsedIncludeFile + " for request path " + request.getPath());

        // The classpath check runs before any bytes are loaded, so a rejected include aborts the
        // whole document.
        if (!httpdContext.getProperties().isLoadableClasspath(includeFileResource)) {
          throw new IOException("Security check failed: Include file is not in loadable classpath");
        }

        BufferedInputStream bin = new BufferedInputStream(ClassLoader.getSystemClassLoader().getResourceAsStream(includeFileResource));
        byte[] includeFileData = null;
        try {
          ByteArrayOutputStream inBout = new ByteArrayOutputStream(4096);
          byte[] inBuffer = new byte[4096];
          int inLen = bin.read(inBuffer);
          while (inLen != -1) {
            inBout.write(inBuffer, 0, inLen);
            inLen = bin.read(inBuffer);
          }
          inBout.close();
          includeFileData = inBout.toByteArray();
        } finally {
          if (bin != null) {
            bin.close();
          }
        }

        // Output parsed template file to new byte array
        bout.write(Arrays.copyOfRange(documentInputData, lastEndingPatternIndex, startingPatternIndex));
        bout.write(includeFileData);
        lastEndingPatternIndex = endingPatternIndex + ENDING_PATTERN_BYTES.length;
        // The search resumes from the current end marker, so included file contents are never
        // scanned for further markers.
        startingPatternIndex = HTTPdUtils.byteArrayIndexOf(documentInputData, endingPatternIndex, STARTING_PATTERN_BYTES);
      }

      // Stream rest
      bout.write(Arrays.copyOfRange(documentInputData, lastEndingPatternIndex, documentInputData.length));
    
    } finally {
      // Closing a ByteArrayOutputStream has no effect on its data, so toByteArray still works
      // afterwards.
      if (bout != null) {
        bout.close();
      }
    }

    return true;
  }

  /**
   * Call only after execute returned true; bout is still null if no marker was found.
   */
  public byte[] getDocumentOutputData() {
    return bout.toByteArray();
  }

}
