package com.belrora.qahttpd.internalapi;

import com.belrora.qahttpd.HTTPdRequest;
import com.belrora.qahttpd.HTTPdResponse;
import com.belrora.qahttpd.HTTPdWebletInterface;
import com.belrora.qahttpd.QAHTTPdContext;

import java.io.IOException;

/** This weblet is used by the admin WEB site it displays the information of the IP blacklist thread */ 
public class HTTPdInternalSecurityInfoApiWeblet implements HTTPdWebletInterface {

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
      // Both access checks answer 403 with an empty body.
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
    // The body is the JSON state of the IP blacklist thread.
    res.print(httpdContext.getIpBlacklistThread().getJsonObject().toString());

  }

}
