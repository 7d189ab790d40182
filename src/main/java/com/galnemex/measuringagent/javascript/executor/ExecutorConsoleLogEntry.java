/*
 * Represents one immutable console log line with a millisecond timestamp, a type from a fixed set
 * and a message. Every constructor rejects unknown types, so any instance carries a valid type.
 * Entries can be rebuilt from the JSON that toJsonObject writes, and compareTo orders them by
 * timestamp for sorting.
 */
package com.galnemex.measuringagent.javascript.executor;

import com.eclipsesource.json.JsonObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class ExecutorConsoleLogEntry implements Comparable<ExecutorConsoleLogEntry>
{
   public static final String LOG_TYPE_SCRIPT_DEBUG = "ScriptDebug";
   public static final String LOG_TYPE_SCRIPT_OUTPUT = "ScriptOutput";
   public static final String LOG_TYPE_INFO = "Info";
   public static final String LOG_TYPE_WARNING = "Warning";
   public static final String LOG_TYPE_ERROR = "Error";
   /**
    * Membership is exact and case-sensitive, so "warning" is rejected.
    */
   public static final Set<String> VALID_LOG_TYPES_SET = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(LOG_TYPE_SCRIPT_DEBUG,
                                                                                                                       LOG_TYPE_SCRIPT_OUTPUT,
                                                                                                                       LOG_TYPE_INFO,
                                                                                                                       LOG_TYPE_WARNING,
                                                                                                                       LOG_TYPE_ERROR)));

   private final long timestamp;
   private final String logType;
   private final String message;


   public ExecutorConsoleLogEntry(final String logType, final String message) throws IllegalArgumentException
   {
      if (!VALID_LOG_TYPES_SET.contains(logType)) throw new IllegalArgumentException("Invalid logType = '" + logType + "'");
      if (message == null) throw new IllegalArgumentException("message is null");

      // The timestamp is taken at construction, so the time an entry was created, not when it was
      // stored, decides its sort order.
      this.timestamp = System.currentTimeMillis();
      this.logType = logType;
      this.message = message;
   }


   public ExecutorConsoleLogEntry(final long timestamp, final String logType, final String message) throws IllegalArgumentException
   {
      if (!VALID_LOG_TYPES_SET.contains(logType)) throw new IllegalArgumentException("Invalid logType = '" + logType + "'");
      if (message == null) throw new IllegalArgumentException("message is null");

      this.timestamp = timestamp;
      this.logType = logType;
      this.message = message;
   }


   /**
    * Throws IllegalArgumentException if invalid JSON object is given.
    */
   public ExecutorConsoleLogEntry(final JsonObject o) throws IllegalArgumentException
   {
      // Missing fields fall back to defaults that the checks below turn into errors: -1 for
      // timestamp and an empty logType. A stored timestamp of exactly -1 is rejected the same way.
      timestamp = o.getLong("timestamp", -1);
      logType = o.getString("logType", "");
      // A missing message becomes an empty string rather than an error, unlike the other
      // constructors, which reject a null message.
      message = o.getString("message", "");
      
      if (timestamp == -1) throw new IllegalArgumentException("No timestamp in JSON object");
      if (!VALID_LOG_TYPES_SET.contains(logType)) throw new IllegalArgumentException("No or invalid logType = '" + logType + "' in JSON object");
   }


   public long getTimestamp() { return timestamp; }
   public String getLogType() { return logType; }
   public String getMessage() { return message; }


   @Override
   public int compareTo(final ExecutorConsoleLogEntry otherInstance)
   {
      // Orders by timestamp only; two entries with equal timestamps compare as 0 whatever their
      // type or message.
      return Long.compare(timestamp, otherInstance.timestamp);
   }


   public JsonObject toJsonObject()
   {
      JsonObject o = new JsonObject();
      o.add("timestamp", timestamp);
      o.add("logType", logType);
      o.add("message", message);
      return o;
   }

}
