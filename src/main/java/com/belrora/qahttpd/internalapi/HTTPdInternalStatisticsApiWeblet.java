package com.belrora.qahttpd.internalapi;

import com.belrora.qahttpd.HTTPdRequest;
import com.belrora.qahttpd.HTTPdResponse;
import com.belrora.qahttpd.HTTPdWebletInterface;
import com.belrora.qahttpd.QAHTTPdContext;

import java.io.IOException;

import com.eclipsesource.json.JsonObject;

/** This weblet is used by the admin WEB site it displays the call handling statistics of the server */
public class HTTPdInternalStatisticsApiWeblet implements HTTPdWebletInterface {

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
      // Both checks run before the statistics are built, so refused calls cost no JSON work.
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
    // The JSON is built fresh on every call and nothing is cached.
    res.print(getJsonObject(httpdContext).toString());

  }

  /**
   * The timestamp is the server's epoch milliseconds at build time, so clients can work out rates
   * from two snapshots, e.g. a byte delta divided by the time delta.
   */
  private JsonObject getJsonObject(QAHTTPdContext httpdContext) {
    JsonObject jsonObject = new JsonObject();

    //Dynamic JSON construction
    jsonObject.add("objectTimeStamp", System.currentTimeMillis());
    jsonObject.add("totalBytesReceived",httpdContext.getTotalBytesReceived());
    jsonObject.add("totalBytesSent",httpdContext.getTotalBytesSent());

    // The array layouts come from the statistic objects themselves.
    jsonObject.add("statusCodeList",httpdContext.getHttpStatusCodeStatistic().getJsonArray());
        
    // Handling and processing times are reported separately, each as log10 time ranges.
    jsonObject.add("log10HandlingTimeRangeList",httpdContext.getHttpCallHandlingTimeStatistic().getJsonArray());
    
    jsonObject.add("log10ProcessingTimeRangeList",httpdContext.getHttpCallProcessingTimeStatistic().getJsonArray());

    return jsonObject;
  }

}
