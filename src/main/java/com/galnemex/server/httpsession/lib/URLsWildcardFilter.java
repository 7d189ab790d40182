/*
 * Decides whether a URL passes a filter text made of include and exclude wildcard patterns.
 * setUrlFilter splits the text into the two lists, replacing any earlier ones, and matchFilter
 * tests a URL string against them. The URLSessionElement overload first rebuilds the element's URL
 * into that string form.
 */
package com.galnemex.server.httpsession.lib;

import com.galnemex.server.httpsession.URLSessionElement;
import com.galnemex.tools.lib.ParseURL;
import com.galnemex.tools.lib.Utils;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class URLsWildcardFilter
{
  private String urlFilter;
  private final ArrayList<String> includeList = new ArrayList<>();
  private final ArrayList<String> excludeList = new ArrayList<>();


  public URLsWildcardFilter(String urlFilter)
  {
    setUrlFilter(urlFilter);
  }

  public String getUrlFilter()
  {
    return urlFilter;
  }

  public void setUrlFilter(String urlFilter)
  {
    this.urlFilter = urlFilter;
    this.includeList.clear();
    this.excludeList.clear();

    StringTokenizer strtok = new StringTokenizer(urlFilter, ",; \t");
    while (strtok.hasMoreTokens())
    {
      String filterToken = strtok.nextToken().trim();
      if (filterToken.length() > 0)
      {
        if (filterToken.startsWith("!"))
        {
          this.excludeList.add(filterToken.substring(1));
        }
        else
        {
          this.includeList.add(filterToken);
        }
      }
    }
  }


  /**
   * A URL matches only if some include pattern matches and no exclude pattern does; with an empty
   * include list nothing matches, whatever the excludes are.
   */
  public boolean matchFilter(String absoluteUrl)
  {
    boolean match = false;

    // Check if the URL matches an entry of the include wildcard list
    for (String includeUrlWildcard : includeList)
    {
      if (Utils.matchToWildcardString(absoluteUrl, includeUrlWildcard) == true)
      {
        match = true;
        break;
      }
    }

    if (match == true)
    {
      // Now check if the url should be excluded on its exclude wildcard list
      for (String excludeUrlWildcard : excludeList)
      {
        if (Utils.matchToWildcardString(absoluteUrl, excludeUrlWildcard) == true)
        {
          match = false;
          break;
        }
      }
    }

    return match;
  }


  public boolean matchFilter(URLSessionElement urlSessionElement) throws MalformedURLException
  {
    ParseURL parseURL = new ParseURL(urlSessionElement.getUrl());
    String protocol = parseURL.getProtocol();
    int port = parseURL.getPort();
    String absoluteUrl = protocol + "://" + parseURL.getHost(); // URL host can be upper or lowercase
    if ((protocol.equalsIgnoreCase("http") == true) && (port != 80))
    {
      absoluteUrl += ":" + port;
    }
    else if ((protocol.equalsIgnoreCase("https") == true) && (port != 443))
    {
      absoluteUrl += ":" + port;
    }
    absoluteUrl += parseURL.getRawPath(); // the path keeps its original case

    return matchFilter(absoluteUrl);
  }
}
