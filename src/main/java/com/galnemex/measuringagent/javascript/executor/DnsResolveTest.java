/*
 * Runs A and AAAA lookups against a single DNS server and records what happened. The constructor
 * builds the resolver once. Each resolve call replaces that record type's list, appends timing and
 * per-address lines to a shared text log, and returns whether any record came back. The
 * getResolved methods turn the last list into JSON, so they are meaningful only after the matching
 * resolve call.
 */
package com.galnemex.measuringagent.javascript.executor;

import com.galnemex.tools.dns.DNSResolver;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.galnemex.tools.lib.Utils;

import java.util.ArrayList;

import org.xbill.DNS.AAAARecord;
import org.xbill.DNS.ARecord;

public class DnsResolveTest
{
   private final String dnsServer;
   /**
    * Stays null when the constructor cannot build a resolver for the given server; every querying
    * method checks it and then reports false or -1 instead of throwing.
    */
   private DNSResolver dnsResolver = null;
   /**
    * Collects lines from the constructor and from every resolve call across calls; only
    * clearResolveLog removes them.
    */
   private final ArrayList<String> resolveLog = new ArrayList<>();
   /**
    * Holds only the result of the most recent resolveRecordTypeA call, because that call clears it
    * first.
    */
   private final ArrayList<ARecord> aRecordList = new ArrayList<>();
   private final ArrayList<AAAARecord> aaaaRecordList = new ArrayList<>();


   public DnsResolveTest(String dnsServer)
   {
      this.dnsServer = dnsServer;

      try
      {
         dnsResolver = new DNSResolver(new String[] { dnsServer });
      }
      catch (Exception ex)
      {
         resolveLog.add("Invalid DNS server: " + dnsServer);
         resolveLog.addAll(Utils.getStackTraceLines(ex));
      }
   }


   /**
    * Try to resolve hostname.
    * On error, write the failure to the resolve log.
    * @return true = successful
    */
   public boolean resolveRecordTypeA(final String hostname)
   {
      // Cleared before the null check, so a call without a resolver also drops the records of an
      // earlier lookup, and getResolvedARecords then returns an empty array.
      aRecordList.clear();
      if (dnsResolver == null) return false;

      try
      {
         aRecordList.addAll(dnsResolver.resolveRecordTypeA(hostname));
         resolveLog.add("IPv4 DNS query time = " + dnsResolver.getResolveTimeMillis() + " ms");
         for (ARecord aRecord : aRecordList)
         {
            resolveLog.add(hostname + " IPv4 = " + aRecord.getAddress().getHostAddress() + ", TTL = " + aRecord.getTTL());
         }
         // An answer with no A records counts as a failure, though no failure line is logged for
         // it.
         return (aRecordList.size() > 0);
      }
      catch (Exception ex)
      {
         resolveLog.add("Failed to resolve hostname " + hostname + " to DNS A records on DNS server " + dnsServer);
         resolveLog.addAll(Utils.getStackTraceLines(ex));
         return false;
      }
   }


   /**
    * Each record becomes an object with resolvedIPAddress and TTL; with no prior successful lookup
    * the array is empty.
    */
   public JsonArray getResolvedARecords()
   {
      JsonArray resultArray = new JsonArray();

      for (ARecord aRecord : aRecordList)
      {
         JsonObject o = new JsonObject();
         o.add("resolvedIPAddress", aRecord.getAddress().getHostAddress());
         o.add("TTL", aRecord.getTTL());
         resultArray.add(o);
      }

      return resultArray;
   }


   /**
    * Try to resolve hostname.
    * On error, write the failure to the resolve log.
    * @return true = successful
    */
   public boolean resolveRecordTypeAAAA(final String hostname)
   {
      aaaaRecordList.clear();
      if (dnsResolver == null) return false;

      try
      {
         aaaaRecordList.addAll(dnsResolver.resolveRecordTypeAAAA(hostname));
         resolveLog.add("IPv6 DNS query time = " + dnsResolver.getResolveTimeMillis() + " ms");
         for (AAAARecord aaaaRecord : aaaaRecordList)
         {
            resolveLog.add(hostname + " IPv6 = " + aaaaRecord.getAddress().getHostAddress() + ", TTL = " + aaaaRecord.getTTL());
         }
         return (aaaaRecordList.size() > 0);
      }
      catch (Exception ex)
      {
         resolveLog.add("Failed to resolve hostname " + hostname + " to DNS AAAA records on DNS server " + dnsServer);
         resolveLog.addAll(Utils.getStackTraceLines(ex));
         return false;
      }
   }


   public JsonArray getResolvedAAAARecords()
   {
      JsonArray resultArray = new JsonArray();

      for (AAAARecord aaaaRecord : aaaaRecordList)
      {
         JsonObject o = new JsonObject();
         o.add("resolvedIPAddress", aaaaRecord.getAddress().getHostAddress());
         o.add("TTL", aaaaRecord.getTTL());
         resultArray.add(o);
      }

      return resultArray;
   }


   /**
    * Returns the live list, not a copy, so the caller sees later additions and the effect of
    * clearResolveLog.
    */
   public ArrayList<String> getResolveLog()
   {
      return resolveLog;
   }


   public void clearResolveLog()
   {
      resolveLog.clear();
   }


   public long getResolveTimeMillis()
   {
      if (dnsResolver == null) return -1;
      return dnsResolver.getResolveTimeMillis();
   }

}
