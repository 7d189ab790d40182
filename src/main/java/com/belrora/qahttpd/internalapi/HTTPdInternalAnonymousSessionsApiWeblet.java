package com.belrora.qahttpd.internalapi;

import com.belrora.qahttpd.HTTPdRequest;
import com.belrora.qahttpd.HTTPdResponse;
import com.belrora.qahttpd.HTTPdWebletInterface;
import com.belrora.qahttpd.QAHTTPdContext;

import java.io.IOException;

/** This weblet is used by the admin WEB site it displays information about the HTTPd anonymous sessions */
public class HTTPdInternalAnonymousSessionsApiWeblet implements HTTPdWebletInterface {

  /**
   * Only GET is listed; other methods are left to the server to refuse before execute runs.
   */
  @Override
  public String[] getAllowedHTTPRequestMethods() {
    return new String[] {"GET"};
  }

  @Override
  public void execute(HTTPdRequest req, HTTPdResponse res, QAHTTPdContext httpdContext) throws IOException {
    //If the server's status pages are not enabled
    if (httpdContext.getProperties().isServerStatusPageEnabled() == false) {
      // The global switch is checked before the per-IP or session check, so a disabled status page
      // answers 403 whatever the caller's address.
      res.setStatusCode(403);
      return;
    }
    
    //If this page is not enabled for the request's IP or for a previous admin authentication a session 
    if (httpdContext.getProperties().isServerStatusPageEnabledIpOrAuthSession(req.getRemoteAddress() ,req) == false) {
      res.setStatusCode(403);
      return;
    }

    //Print statistics
    res.setContentType("application/json");
    // The body is the anonymous session map's JSON rendered as one string, with no wrapping
    // object.
    res.print(httpdContext.getAnonymousSessionMap().getJsonObject().toString());

  }

}
