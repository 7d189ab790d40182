package com.belrora.qahttpd.internalapi;

import com.belrora.qahttpd.HTTPdRequest;
import com.belrora.qahttpd.HTTPdResponse;
import com.belrora.qahttpd.HTTPdSQLConnectionAdapterInstance;
import com.belrora.qahttpd.HTTPdSQLConnectionPoolStatistic;
import com.belrora.qahttpd.HTTPdWebletInterface;
import com.belrora.qahttpd.QAHTTPdContext;
import com.belrora.qahttpd.QAHTTPdProperties;

import java.io.IOException;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;

/** This weblet is used by the admin WEB site it displays all the SQL connection adapters with their nickname and settings, 
 * or one specific SQL connection adapter with their statistics with its nickname<br>
 * Parameters:<ul>
 * <li>nickname: the SQL adapter nickname, or "get-sql-adapter-list" to get a list with the SQL database adapters and their settings configured 
 * ("sqlAdapterList" object holding a list ("nickname" string and "settings" object))</li>
 * </ul>
 */
public class HTTPdInternalSQLAdapterApiWeblet implements HTTPdWebletInterface {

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
      // Both the adapter list and the single-adapter statistic sit behind the same two access
      // checks.
      res.setStatusCode(403);
      return;
    }
    
    //If this page is not enabled for the request's IP or for a previous admin authentication a session
    if (httpdContext.getProperties().isServerStatusPageEnabledIpOrAuthSession(req.getRemoteAddress() ,req) == false) {
      res.setStatusCode(403);
      return;
    }

    //Get parameters
    String nickname = req.getParamAsString("nickname");

    //Request for a list of all configured SQL database adapters
    if (nickname.compareTo("get-sql-adapter-list")==0) {
      // The reserved value "get-sql-adapter-list" is tested before any nickname lookup, so an
      // adapter given that nickname could never be queried on its own. If the parameter is missing
      // and comes back null, compareTo throws here.
      QAHTTPdProperties httpdProperties = httpdContext.getProperties();
      JsonObject jsonObject = new JsonObject();
      JsonArray sqlDatabaseAdapterArray = new JsonArray();
      
      //Process all SQL connection adapters
      for (HTTPdSQLConnectionAdapterInstance sqlConnectionAdapter : httpdProperties.getAllSQLConnectionAdapters()) {
        // Each entry holds the nickname and the pool settings JSON. With no adapters configured
        // the result is {"sqlAdapterList":[]}.
        JsonObject dbObject = new JsonObject();
        dbObject.add("nickname", sqlConnectionAdapter.getNickname());
        dbObject.add("settings", sqlConnectionAdapter.getConnectionPoolSettings().getJsonObject());
        sqlDatabaseAdapterArray.add(dbObject);
      }
      
      jsonObject.add("sqlAdapterList", sqlDatabaseAdapterArray);
      
      //Print
      res.setContentType("application/json");
      res.print(jsonObject.toString());
      return;
    }
    
    //Get SQL connection pool statistic
    HTTPdSQLConnectionPoolStatistic connectionPoolStatistic = httpdContext.getSQLConnectionPoolStatistic(nickname);
    // An unknown nickname answers 400, not 404.
    if (connectionPoolStatistic == null) {
      res.setStatusCode(400);
      return;
    }

    //Print the statistic as a JSON object
    res.setContentType("application/json");
    // Unlike the list branch, this uses println, so the body ends with a line terminator.
    res.println(connectionPoolStatistic.getJsonObject().toString());

  }

}
