package com.belrora.qahttpd;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Static helper methods used all over QAHTTPd.
 */
public class HTTPdUtils {

  private static final char[] HEX_CHARS = "0123456789abcdef".toCharArray();

  private HTTPdUtils() {}

  /**
   * Convert bytes to a lower case hex string, two chars per byte.
   * @param bytes the bytes
   * @return the hex string
   */
  public static String bytesToHex(byte[] bytes) {
    char[] hexChars = new char[bytes.length * 2];
    for (int x = 0; x < bytes.length; x++) {
      // & 0xFF turns the signed byte into 0..255, so v >>> 4 indexes 0..15 only; byte -1 becomes
      // 255 and gives "ff".
      int v = bytes[x] & 0xFF;
      hexChars[x * 2] = HEX_CHARS[v >>> 4];
      hexChars[x * 2 + 1] = HEX_CHARS[v & 0x0F];
    }
    return new String(hexChars);
  }

  /**
   * Convert a long to 8 bytes, big-endian.
   * @param value the long value
   * @return 8 bytes
   */
  public static byte[] longToBytes(long value) {
    byte[] bytes = new byte[8];
    for (int x = 7; x >= 0; x--) {
      // The cast keeps the low 8 bits, and filling from index 7 down puts the most significant
      // byte first: 1L gives 00 00 00 00 00 00 00 01.
      bytes[x] = (byte) value;
      value >>>= 8;
    }
    return bytes;
  }

  /**
   * Convert 8 bytes, big-endian, to a long.
   * @param bytes 8 bytes
   * @return the long value
   */
  public static long bytesToLong(byte[] bytes) {
    long value = 0;
    for (int x = 0; x < 8; x++) {
      // & 0xFF keeps a negative byte from sign-extending over the bits already shifted in. Only
      // the first 8 bytes are read; a shorter array throws ArrayIndexOutOfBoundsException.
      value = (value << 8) | (bytes[x] & 0xFF);
    }
    return value;
  }

  /**
   * Find the first occurrence of a byte pattern in data, starting at fromIndex.
   * @param data the data to search
   * @param fromIndex index where the search starts
   * @param pattern the byte pattern
   * @return index of the first occurrence, or -1 if not found
   */
  public static int byteArrayIndexOf(byte[] data, int fromIndex, byte[] pattern) {
    // A negative fromIndex counts as 0. The last start tried is data.length - pattern.length, so
    // data[x + y] never runs past the end. An empty pattern matches at the start index if that is
    // at most data.length.
    for (int x = Math.max(fromIndex, 0); x <= data.length - pattern.length; x++) {
      int y = 0;
      while (y < pattern.length && data[x + y] == pattern[y]) {
        y++;
      }
      if (y == pattern.length) {
        return x;
      }
    }
    return -1;
  }

  /**
   * Escape a string for use inside a JSON string value. null stays null.
   * @param s the string
   * @return the escaped string
   */
  public static String escapeJson(String s) {
    if (s == null) {
      return null;
    }
    StringBuilder sb = new StringBuilder(s.length() + 16);
    for (char c : s.toCharArray()) {
      switch (c) {
        case '"':  sb.append("\\\""); break;
        case '\\': sb.append("\\\\"); break;
        case '\b': sb.append("\\b"); break;
        case '\f': sb.append("\\f"); break;
        case '\n': sb.append("\\n"); break;
        case '\r': sb.append("\\r"); break;
        case '\t': sb.append("\\t"); break;
        default:
          if (c < 0x20) {
            sb.append(String.format("\\u%04x", (int) c));
          } else {
            sb.append(c);
          }
      }
    }
    return sb.toString();
  }

  /**
   * Format a time interval as minutes and seconds, "MM:SS" (minutes may have more digits).
   * @param millis interval in milliseconds
   * @return the formatted interval
   */
  public static String formatIntervalMMSS(long millis) {
    // Partial seconds are cut off and minutes do not wrap: 3725000 ms is 3725 s and gives "62:05".
    long seconds = millis / 1000L;
    return String.format("%02d:%02d", seconds / 60L, seconds % 60L);
  }

  /**
   * Format an uptime as days, hours, minutes and seconds, "DDD HH:MM:SS".
   * @param millis uptime in milliseconds
   * @return the formatted uptime
   */
  public static String formatUptimeDDDHHMMSS(long millis) {
    long seconds = millis / 1000L;
    // Example: 90061000 ms is 90061 s, one day plus 3661 s, and gives "001 01:01:01". Days above
    // 999 just get more digits.
    return String.format("%03d %02d:%02d:%02d", seconds / 86400L, (seconds / 3600L) % 24L, (seconds / 60L) % 60L, seconds % 60L);
  }

  /**
   * Compress data with gzip.
   * @param data uncompressed data
   * @return gzip compressed data
   * @throws IOException if compressing fails
   */
  public static byte[] gZip(byte[] data) throws IOException {
    ByteArrayOutputStream bout = new ByteArrayOutputStream(data.length / 2 + 64);
    // Closing the gzip stream writes the trailer, so bout may only be read after this block.
    try (GZIPOutputStream gzout = new GZIPOutputStream(bout)) {
      gzout.write(data);
    }
    return bout.toByteArray();
  }

  /**
   * Decompress gzip data. Decompressing stops as soon as the output exceeds maxSize.
   * @param data gzip compressed data
   * @param maxSize maximum size of the decompressed data in bytes
   * @return decompressed data
   * @throws HTTPdRequestSizeLimitExceededException if the decompressed data exceeds maxSize
   * @throws IOException if the data is no valid gzip data
   */
  public static byte[] gUnZip(byte[] data, long maxSize) throws IOException {
    // The capacity is only a first guess; bout grows as needed.
    ByteArrayOutputStream bout = new ByteArrayOutputStream(data.length * 2);
    try (GZIPInputStream gzin = new GZIPInputStream(new ByteArrayInputStream(data))) {
      byte[] buffer = new byte[8192];
      long size = 0;
      int len;
      while ((len = gzin.read(buffer)) != -1) {
        size += len;
        // Checked before writing, so bout never holds more than maxSize bytes; at most one more 8
        // KB chunk is read past the limit.
        if (size > maxSize) {
          throw new HTTPdRequestSizeLimitExceededException("Decompressed request content exceeds the size limit of " + maxSize + " bytes");
        }
        bout.write(buffer, 0, len);
      }
    }
    return bout.toByteArray();
  }

  /**
   * Match a string against a pattern in which '*' stands for any sequence of chars (also '/' and '.').
   * All other chars must match exactly.
   * @param s the string
   * @param pattern the pattern
   * @return true if the whole string matches the pattern
   */
  public static boolean matchToWildcardString(String s, String pattern) {
    // Only the most recent '*' is backtracked, which is enough because '*' matches any sequence.
    // An empty pattern matches only the empty string.
    int si = 0;
    int pi = 0;
    int starIndex = -1;
    int starMatch = 0;
    while (si < s.length()) {
      // A '*' first matches nothing; its position and the start of its match are kept for
      // backtracking.
      if (pi < pattern.length() && pattern.charAt(pi) == '*') {
        starIndex = pi++;
        starMatch = si;
      } else if (pi < pattern.length() && pattern.charAt(pi) == s.charAt(si)) {
        pi++;
        si++;
      } else if (starIndex != -1) {
        // let the last '*' take one more char
        pi = starIndex + 1;
        si = ++starMatch;
      } else {
        return false;
      }
    }
    // Trailing '*' may match the empty rest, so "a*" matches "a".
    while (pi < pattern.length() && pattern.charAt(pi) == '*') {
      pi++;
    }
    return pi == pattern.length();
  }
}
