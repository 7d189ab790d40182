package com.belrora.qahttpd.internalapi;

import com.belrora.qahttpd.HTTPdRequest;
import com.belrora.qahttpd.HTTPdResponse;
import com.belrora.qahttpd.HTTPdWebletInterface;
import com.belrora.qahttpd.QAHTTPdContext;

import java.io.IOException;

/** This weblet is used by the admin WEB site it displays the HTTPd server's properties */
public class HTTPdInternalPropertiesApiWeblet implements HTTPdWebletInterface {

  /**
   * Only GET is listed.
   */
  @Override
  public String[] getAllowedHTTPRequestMethods() {
    return new String[] {"GET"};
  }

  @Override
  public void execute(HTTPdRequest req, HTTPdResponse res, QAHTTPdContext httpdContext) throws IOException {
    //If the server's status pages are not enabled
    if (httpdContext.getProperties().isServerStatusPageEnabled() == false) {
      // This weblet exposes the server's whole property set, so it is guarded by the same two
      // checks as the other status pages.
      res.setStatusCode(403);
      return;
    }
    
    //If this page is not enabled for the request's IP or for a previous admin authentication a session
    if (httpdContext.getProperties().isServerStatusPageEnabledIpOrAuthSession(req.getRemoteAddress() ,req) == false) {
      res.setStatusCode(403);
      return;
    }
    
    //Display properties
    res.setContentType("application/json");
    // The body is the properties' own JSON form, with no filtering applied here.
    res.print(httpdContext.getProperties().getJsonObject().toString());

  }

}
