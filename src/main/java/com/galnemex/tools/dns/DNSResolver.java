package com.galnemex.tools.dns;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.xbill.DNS.AAAARecord;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.ExtendedResolver;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.Section;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

/**
 * Resolves DNS records by asking the given DNS server(s) directly (dnsjava), without the
 * resolver and the cache of the operating system or the JVM. Each query is timed.
 */
public class DNSResolver
{
    private final Resolver resolver;
    /**
     * Overwritten by every query, including ones that end with an IOException for a bad response
     * code.
     */
    private long resolveTimeMillis = -1;        // duration of the last query

    /**
     * @param dnsServers host names or IP addresses of the DNS servers, queried on port 53. With
     *                   more than one server, the next one is asked if a server does not answer.
     * @throws UnknownHostException if a DNS server address is invalid or cannot be resolved
     */
    public DNSResolver(String[] dnsServers) throws UnknownHostException
    {
        if ((dnsServers == null) || (dnsServers.length == 0)) throw new IllegalArgumentException("No DNS server");

        if (dnsServers.length == 1)
        {
            // The server name is resolved here, so a bad name throws UnknownHostException.
            resolver = new SimpleResolver(dnsServers[0]);
        }
        else
        {
            resolver = new ExtendedResolver(dnsServers);
        }
    }

    public List<ARecord> resolveRecordTypeA(String host) throws TextParseException, IOException
    {
        ArrayList<ARecord> resultList = new ArrayList<ARecord>();
        for (Record record : query(host, Type.A))
        {
            // The answer section also holds CNAME records, which are skipped. A name with no A
            // record gives an empty list.
            if (record instanceof ARecord) resultList.add((ARecord) record);
        }
        return resultList;
    }

    public List<AAAARecord> resolveRecordTypeAAAA(String host) throws TextParseException, IOException
    {
        ArrayList<AAAARecord> resultList = new ArrayList<AAAARecord>();
        for (Record record : query(host, Type.AAAA))
        {
            if (record instanceof AAAARecord) resultList.add((AAAARecord) record);
        }
        return resultList;
    }

    // duration of the last query in milliseconds, -1 if none was made yet
    public long getResolveTimeMillis()
    {
        return resolveTimeMillis;
    }

    /**
     * Sends one query for the absolute host name and returns the records of the answer section
     * (which also holds the CNAME records of the resolution chain).
     * A response code other than NOERROR (e.g. NXDOMAIN) is thrown as an IOException.
     */
    private List<Record> query(String host, int recordType) throws TextParseException, IOException
    {
        // Relative to the root, the name is taken as absolute, so no search domains are appended.
        Name name = Name.fromString(host, Name.root);
        Message queryMessage = Message.newQuery(Record.newRecord(name, recordType, DClass.IN));

        long startTimestamp = System.currentTimeMillis();
        // Throws IOException if no server answers in time.
        Message responseMessage = resolver.send(queryMessage);
        // This times the whole send. With several servers it includes waiting on those that did
        // not answer.
        resolveTimeMillis = System.currentTimeMillis() - startTimestamp;

        int rcode = responseMessage.getRcode();
        // NXDOMAIN and other failure codes throw. A NOERROR reply with no matching records returns
        // normally.
        if (rcode != Rcode.NOERROR)
        {
            throw new IOException("DNS query " + Type.string(recordType) + " " + name + " failed: " + Rcode.string(rcode));
        }
        return responseMessage.getSection(Section.ANSWER);
    }
}
