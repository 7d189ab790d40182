/*
 * Gathers console log entries from concurrent callers, counts warnings and errors, and caps how
 * many entries are kept. Writers synchronize on the entry list, while the counters are atomic and
 * are updated without that lock. Readers get a copy sorted by timestamp, optionally clearing the
 * log in the same locked step, and the JSON methods build on those copies.
 */
package com.galnemex.measuringagent.javascript.executor;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Collects console log entries and counts warnings and errors.
 * The number of stored entries is limited to CONSOLE_MAX_LOG_ENTRIES unless the limit is explicitly ignored.
 */
public class ExecutorConsoleLog
{
   /**
    * Public, mutable and read on every add, so changing it affects all logs from then on.
    */
   public static int CONSOLE_MAX_LOG_ENTRIES = 10000;

   private final ArrayList<ExecutorConsoleLogEntry> logEntriesList = new ArrayList<>();
   private final AtomicLong numberOfWarnings = new AtomicLong();
   private final AtomicLong numberOfErrors = new AtomicLong();


   public ExecutorConsoleLog()
   {
      super();
   }


   public void addLogEntry(final String logType, final String message)
   {
      addLogEntry(logType, message, false);  // by default do not ignore max capacity.
   }


   public void addLogEntry(final String logType, final String message, boolean ignoreMaxLogCapacity)
   {
      // Counters rise before the capacity check, so a warning or error dropped by truncation is
      // still counted; a null logType fails in this switch, and an unknown one fails when the
      // entry is built.
      switch (logType)
      {
         case ExecutorConsoleLogEntry.LOG_TYPE_WARNING:
            numberOfWarnings.incrementAndGet();
            break;

         case ExecutorConsoleLogEntry.LOG_TYPE_ERROR:
            numberOfErrors.incrementAndGet();
            break;

         default:
      }

      ExecutorConsoleLogEntry logEntry = new ExecutorConsoleLogEntry(logType, message);
      synchronized(logEntriesList)
      {
         if (!ignoreMaxLogCapacity)
         {
            // When the list holds exactly the limit, a truncation warning is stored in place of
            // the new entry, leaving limit+1 entries. With limit 10000, the 10001st call stores
            // the warning and every later limited call returns at the next branch.
            if (logEntriesList.size() == CONSOLE_MAX_LOG_ENTRIES)
            {
               ExecutorConsoleLogEntry warnLogEntry = new ExecutorConsoleLogEntry(ExecutorConsoleLogEntry.LOG_TYPE_WARNING,
                                                                                  "Max. capacity of console log entries reached ("
                                                                                  + CONSOLE_MAX_LOG_ENTRIES + ") - log truncated");
               logEntriesList.add(warnLogEntry);
               return;
            }
            else if (logEntriesList.size() > CONSOLE_MAX_LOG_ENTRIES) return;
         }
         logEntriesList.add(logEntry);
      }
   }


   public long getNumberOfWarnings()
   {
      return numberOfWarnings.get();
   }


   public long getNumberOfErrors()
   {
      return numberOfErrors.get();
   }


   public ArrayList<ExecutorConsoleLogEntry> getLogEntries()
   {
      final ArrayList<ExecutorConsoleLogEntry> resultList;
      synchronized (logEntriesList)
      {
         resultList = new ArrayList<>(logEntriesList);
      }

      // The sort runs on the copy outside the lock; Collections.sort is stable, so entries from
      // the same millisecond keep insertion order.
      Collections.sort(resultList);
      return resultList;
   }


   public ArrayList<ExecutorConsoleLogEntry> getLogEntriesAndClearLog()
   {
      final ArrayList<ExecutorConsoleLogEntry> resultList;
      synchronized (logEntriesList)
      {
         resultList = new ArrayList<>(logEntriesList);
         // Copy and clear happen under one lock, so no entry added in between is lost or returned
         // twice.
         logEntriesList.clear();
      }

      Collections.sort(resultList);
      return resultList;
   }


   public JsonArray toJsonArray()
   {
      JsonArray a = new JsonArray();

      for (ExecutorConsoleLogEntry logEntry : getLogEntries())
      {
         a.add(logEntry.toJsonObject());
      }

      return a;
   }


   public JsonObject toJsonObject()
   {
      JsonObject o = new JsonObject();
      o.add("numberOfWarnings", getNumberOfWarnings());
      o.add("numberOfErrors", getNumberOfErrors());
      o.add("consoleLogEntriesArray", toJsonArray());
      return o;
   }

}
