package com.belrora.qahttpd.internalapi;

import com.belrora.qahttpd.HTTPdRequest;
import com.belrora.qahttpd.HTTPdResponse;
import com.belrora.qahttpd.HTTPdWebletInterface;
import com.belrora.qahttpd.QAHTTPdContext;

import java.io.IOException;

/** This weblet is used by the admin WEB site it displays the toplevel status information (QAHTTPdContext.getServerStatusJsonObject()) */
public class HTTPdInternalServerStatusApiWeblet implements HTTPdWebletInterface {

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
      // This uses the same two-step access check as every other status weblet.
      res.setStatusCode(403);
      return;
    }
    
    //If this page is not enabled for the request's IP or for a previous admin authentication a session
    if (httpdContext.getProperties().isServerStatusPageEnabledIpOrAuthSession(req.getRemoteAddress() ,req) == false) {
      res.setStatusCode(403);
      return;
    }
    
    //Print
    res.setContentType("application/json");
    // The body is the context's top-level status JSON as it stands at the time of the call.
    res.print(httpdContext.getServerStatusJsonObject().toString());

  }

}
