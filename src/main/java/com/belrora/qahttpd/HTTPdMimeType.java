/*
 * Resolves a MIME type from the text after the last dot of a file name, using a fixed table filled
 * once when the class loads; a name with no extension or an unknown one gets
 * application/octet-stream.
 */
package com.belrora.qahttpd;

import java.util.HashMap;

/**
 * Maps file name extensions to MIME types.
 */
public class HTTPdMimeType {

  public static final String DEFAULT_MIME_TYPE = "application/octet-stream";

  /**
   * Keys are lower-case extensions without the dot; the map is only read after the static
   * initializer, so lookups take no lock.
   */
  private static final HashMap<String, String> mimeTypeMap = new HashMap<String, String>();
  static {
    mimeTypeMap.put("html", "text/html");
    mimeTypeMap.put("htm", "text/html");
    mimeTypeMap.put("css", "text/css");
    mimeTypeMap.put("txt", "text/plain");
    mimeTypeMap.put("log", "text/plain");
    mimeTypeMap.put("out", "text/plain");
    mimeTypeMap.put("csv", "text/csv");
    mimeTypeMap.put("js", "application/javascript");
    mimeTypeMap.put("json", "application/json");
    mimeTypeMap.put("xml", "application/xml");
    mimeTypeMap.put("xhtml", "application/xhtml+xml");
    mimeTypeMap.put("pdf", "application/pdf");
    mimeTypeMap.put("zip", "application/zip");
    mimeTypeMap.put("gz", "application/gzip");
    mimeTypeMap.put("jar", "application/java-archive");
    mimeTypeMap.put("png", "image/png");
    mimeTypeMap.put("jpg", "image/jpeg");
    mimeTypeMap.put("jpeg", "image/jpeg");
    mimeTypeMap.put("gif", "image/gif");
    mimeTypeMap.put("ico", "image/x-icon");
    mimeTypeMap.put("svg", "image/svg+xml");
    mimeTypeMap.put("webp", "image/webp");
    mimeTypeMap.put("woff", "font/woff");
    mimeTypeMap.put("woff2", "font/woff2");
    mimeTypeMap.put("ttf", "font/ttf");
    mimeTypeMap.put("mp4", "video/mp4");
    mimeTypeMap.put("mp3", "audio/mpeg");
  }

  /**
   * Get the MIME type of a file by its extension (case is ignored).
   * @param fileName file name or path
   * @return the MIME type, or application/octet-stream if the extension is unknown
   */
  public static String getMimeType(String fileName) {
    int dotIndex = fileName.lastIndexOf('.');
    // A dot before the last slash belongs to a directory, so "docs.v2/readme" has no extension and
    // gets the default type.
    if (dotIndex == -1 || dotIndex < fileName.lastIndexOf('/')) {
      return DEFAULT_MIME_TYPE;
    }
    // Lower-casing makes "PHOTO.JPG" map to image/jpeg; a name ending in a dot yields an empty
    // extension, which is not in the table, so the default is returned.
    String mimeType = mimeTypeMap.get(fileName.substring(dotIndex + 1).toLowerCase());
    return (mimeType != null) ? mimeType : DEFAULT_MIME_TYPE;
  }
}
