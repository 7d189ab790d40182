/*
 * Wraps one internal API HTTP request and its response. The constructor fixes the response's
 * content type. parseInputObject then checks the request content type, parses the UTF-8 body as
 * JSON, and requires a non-negative userId and a non-blank action. On any failure it logs at level
 * 8, sets status 400 and returns null. getUserId and getAction return -1 and "" until a parse has
 * got past the matching check.
 */
package com.galnemex.measuringagent.datacollector.internalapi;

import com.belrora.qahttpd.HTTPdLogAdapterInterface;
import com.belrora.qahttpd.HTTPdRequest;
import com.belrora.qahttpd.HTTPdResponse;
import com.belrora.qahttpd.QAHTTPdContext;

import java.nio.charset.StandardCharsets;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.ParseException;

public class InternalApiWebletLib
{
    private HTTPdRequest req;
    private HTTPdResponse res;
    private QAHTTPdContext httpdContext;
    private String webletClassSimpleName;
    private HTTPdLogAdapterInterface log;
    private JsonObject inputObject = null;
    private long userId = -1;
    private String action = "";

    // constructor
    public InternalApiWebletLib(HTTPdRequest req, HTTPdResponse res, QAHTTPdContext httpdContext, String webletClassSimpleName)
    {
        this.req = req;
        this.res = res;
        this.httpdContext = httpdContext;
        this.webletClassSimpleName = webletClassSimpleName;
        this.log = httpdContext.getLogAdapter();
        // Set here so that every response built through this helper carries the JSON content type,
        // including the 400 replies from parseInputObject.
        res.setContentType("application/json");
    }

    // parse inputObject from POST-Data, also checking content type, userId and action
    public JsonObject parseInputObject()
    {
        // The whole header must equal application/json apart from case, so a value with parameters
        // appended, such as a charset, is rejected.
        if (!req.getContentType().equalsIgnoreCase("application/json"))
        {
            log.message(8, "Wrong content type received in " + webletClassSimpleName);
            res.setStatusCode(400);
            return null;
        }

        try
        {
            inputObject = (JsonObject) Json.parse(new String(req.getContent(), StandardCharsets.UTF_8));

            // get/check userId
            long userId = inputObject.getLong("userId", -1);
            // getLong returns -1 when userId is absent, so this one test rejects both a missing
            // and a negative id, while 0 is accepted.
            if (userId<0)
            {
                log.message(8, "Absent userId in input data of " + webletClassSimpleName);
                res.setStatusCode(400);
                return null;
            }
            // Stored before the action check, so a request later rejected for a blank action still
            // leaves getUserId returning this id.
            this.userId = userId;

            // get/check action
            String action = inputObject.getString("action", "").trim();
            // Trimming first means an action made only of spaces counts as absent.
            if (action.length()==0)
            {
                log.message(8, "Absent action in input data of " + webletClassSimpleName);
                res.setStatusCode(400);
                return null;
            }
            this.action = action;

            return inputObject;

        }
        catch (ParseException pe)
        {
            log.message(8, "Malformed input data in " + webletClassSimpleName);
            res.setStatusCode(400);
            return null;
        }
    }

    public long getUserId() { return this.userId; }
    public String getAction() { return this.action; }

}
