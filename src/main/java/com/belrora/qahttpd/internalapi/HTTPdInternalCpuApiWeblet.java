package com.belrora.qahttpd.internalapi;

import com.belrora.qahttpd.HTTPdRequest;
import com.belrora.qahttpd.HTTPdResponse;
import com.belrora.qahttpd.HTTPdWebletInterface;
import com.belrora.qahttpd.QAHTTPdContext;
import com.belrora.qahttpd.QAHTTPdProperties;

import java.io.IOException;

/** This weblet is used by the admin WEB site it displays the CPU statistics of the server.<br>
 * <strong>The internal CPU and GC measurement has to be enabled</strong>
 */
public class HTTPdInternalCpuApiWeblet implements HTTPdWebletInterface {

  /**
   * Only GET is listed.
   */
  @Override
  public String[] getAllowedHTTPRequestMethods() {
    return new String[] {"GET"};
  }

  @Override
  public void execute(HTTPdRequest req, HTTPdResponse res, QAHTTPdContext httpdContext) throws IOException {
    
    //Only if the internal CPU and GC measurement is enabled
    if (QAHTTPdProperties.isMeasureInternalCpuAndGc()==false) {
      // Answers 501 when measurement is off, and this comes before the access checks, so any
      // caller can learn that measurement is disabled.
      res.setStatusCode(501);
      return;
    }
    
    //If the server's status pages are not enabled
    if (httpdContext.getProperties().isServerStatusPageEnabled() == false) {
      // Access checks run only after the measurement check has passed.
      res.setStatusCode(403);
      return;
    }
    
    //If this page is not enabled for the request's IP or for a previous admin authentication a session
    if (httpdContext.getProperties().isServerStatusPageEnabledIpOrAuthSession(req.getRemoteAddress() ,req) == false) {
      res.setStatusCode(403);
      return;
    }

    //Get parameters
    String statistic = req.getParamAsString("statistic");

    //Print statistics
    switch (statistic) {
      // The parameter value must match exactly and is case sensitive. A switch on a null String
      // throws NullPointerException, so a missing parameter fails here unless getParamAsString
      // never returns null.
      case "OsCpuLoad":
        res.setContentType("application/json");
        res.print(QAHTTPdContext.getOsCpuLoadStatistic().getJsonObject().toString());
        break;
      case "JvmProcessCpuLoad":
        res.setContentType("application/json");
        res.print(QAHTTPdContext.getJvmProcessCpuLoadStatistic().getJsonObject().toString());
        break;
      case "NumGcRuns":
        res.setContentType("application/json");
        res.print(QAHTTPdContext.getNumGcRunsStatistic().getJsonObject().toString());
        break;
      // An unknown statistic name answers 400 with no body and no content type set.
      default:
        res.setStatusCode(400);
        return;
    }
    

  }

}
