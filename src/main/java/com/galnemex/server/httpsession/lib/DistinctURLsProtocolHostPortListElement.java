/*
 * Holds one protocol/host/port triple, orders such triples and tells whether the port is the
 * default one for its protocol. The protocol is lowercased on construction, so the switch in
 * isDefaultPort and the JSON output always see one spelling, while the host keeps its case.
 */
package com.galnemex.server.httpsession.lib;

import com.eclipsesource.json.JsonObject;

public class DistinctURLsProtocolHostPortListElement implements Comparable<DistinctURLsProtocolHostPortListElement>
{
  private final String protocol; // lowercase
  private final String host; // not lowercased
  private final int port;

  public DistinctURLsProtocolHostPortListElement(String protocol, String host, int port)
  {
    this.protocol = protocol.toLowerCase();
    this.host = host;
    this.port = port;
  }

  public String getProtocol()
  {
    return protocol;
  }

  public String getHost()
  {
    return host;
  }

  public int getPort()
  {
    return port;
  }

  /**
   * Only http and ws (80) and https and wss (443) are known; any other protocol returns false even
   * on its usual port, e.g. ftp on 21.
   */
  public boolean isDefaultPort()
  {
    switch (protocol)
    {
      case "http":
      {
        return (port == 80);
      }
      case "https":
      {
        return (port == 443);
      }
      case "ws":
      {
        return (port == 80);
      }
      case "wss":
      {
        return (port == 443);
      }
      default:
      {
        return false;
      }
    }
  }

  public JsonObject getJsonObject()
  {
    JsonObject o = new JsonObject();
    o.add("protocol", protocol);
    o.add("host", host);
    o.add("port", port);
    o.add("isDefaultPort", isDefaultPort());
    return o;
  }

  @Override
  public int compareTo(DistinctURLsProtocolHostPortListElement otherInstance)
  {
    // Both strings compare ignoring case, so two elements whose hosts differ only in case are
    // ordered by port alone.
    int compareProtocol = this.protocol.compareToIgnoreCase(otherInstance.protocol);
    if (compareProtocol != 0)
    {
      return compareProtocol;
    }

    int compareHost = this.host.compareToIgnoreCase(otherInstance.host);
    if (compareHost != 0)
    {
      return compareHost;
    }

    return Integer.compare(this.port, otherInstance.port);
  }
}
