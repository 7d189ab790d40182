package com.belrora.qahttpd.internalapi;

import com.belrora.qahttpd.HTTPdRequest;
import com.belrora.qahttpd.HTTPdResponse;
import com.belrora.qahttpd.HTTPdWebletInterface;
import com.belrora.qahttpd.QAHTTPdContext;

import java.io.IOException;

/** This weblet is used by the admin WEB site it displays information about the currently opened connections */
public class HTTPdInternalClientConnectionsApiWeblet implements HTTPdWebletInterface {

  /**
   * Only GET is listed, as for the other status weblets.
   */
  @Override
  public String[] getAllowedHTTPRequestMethods() {
    return new String[] {"GET"};
  }

  @Override
  public void execute(HTTPdRequest req, HTTPdResponse res, QAHTTPdContext httpdContext) throws IOException {
    //If the server's status pages are not enabled
    if (httpdContext.getProperties().isServerStatusPageEnabled() == false) {
      // Both access checks answer with the same 403, so a client cannot tell which one refused it.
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
    // Connections are reported grouped per remote IP, as built by the connection list.
    res.print(httpdContext.getConnectionList().getConnectionsPerIpMapJsonObject().toString());

  }

}
