/*
 * Collects the distinct protocol/host/port combinations of an HTTP session's URL elements and
 * returns them sorted or as a JSON array. The constructor does all the work once: it parses each
 * URL, reduces it to a case-insensitive key and stores the first element seen for each key.
 * getDistinctList and toJsonArray only read that map, so later changes to the session do not show
 * up.
 */
package com.galnemex.server.httpsession.lib;

import com.galnemex.server.httpsession.AbstractSessionElement;
import com.galnemex.server.httpsession.HttpSession;
import com.galnemex.server.httpsession.URLSessionElement;
import com.galnemex.tools.lib.ParseURL;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import com.eclipsesource.json.JsonArray;

public class DistinctURLsProtocolHostPortList
{
  private final HashMap<String,DistinctURLsProtocolHostPortListElement> distinctMap = new HashMap<>();

  public DistinctURLsProtocolHostPortList(HttpSession httpSession, boolean activeOnly) throws MalformedURLException
  {
    // element type 10 selects the URL session elements
    ArrayList<AbstractSessionElement> sessionElementList = httpSession.getSessionElementList(AbstractSessionElement.TYPE_URL, activeOnly);
    for (AbstractSessionElement sessionElement : sessionElementList)
    {
      URLSessionElement urlSessionElement = (URLSessionElement)sessionElement;
      // A URL that cannot be parsed throws MalformedURLException out of the constructor, so no
      // partial list is ever returned.
      ParseURL parseURL = new ParseURL(urlSessionElement.getUrl());
      String protocol = parseURL.getProtocol();
      String host = parseURL.getHost();
      int port = parseURL.getPort();
      String key = protocol.toLowerCase() + "://" + host.toLowerCase() + ":" + port;
      if (distinctMap.containsKey(key) == false)
      {
        distinctMap.put(key, new DistinctURLsProtocolHostPortListElement(protocol, host, port));
      }
    }
  }

  public ArrayList<DistinctURLsProtocolHostPortListElement> getDistinctList()
  {
    // Create a sorted result list
    ArrayList<DistinctURLsProtocolHostPortListElement> resultList = new ArrayList<>(distinctMap.values());
    // Sorted on every call by the element's compareTo: protocol, then host ignoring case, then
    // port.
    Collections.sort(resultList);
    return resultList;
  }

  public JsonArray toJsonArray()
  {
    JsonArray jsonArray = new JsonArray();

    for (DistinctURLsProtocolHostPortListElement listElement : getDistinctList())
    {
      jsonArray.add(listElement.getJsonObject());
    }

    return jsonArray;
  }
}
