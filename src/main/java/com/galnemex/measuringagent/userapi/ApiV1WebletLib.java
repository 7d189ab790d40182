package com.galnemex.measuringagent.userapi;

import com.belrora.qahttpd.HTTPdLogAdapterInterface;
import com.belrora.qahttpd.HTTPdRequest;
import com.belrora.qahttpd.HTTPdResponse;
import com.belrora.qahttpd.QAHTTPdContext;

import java.nio.charset.StandardCharsets;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.ParseException;

/**
 * Parses the JSON body of a user API V1 request and checks its userId and action. On bad input
 * parseInputObject() sets status 400 and returns null.
 */
public class ApiV1WebletLib
{
    private final HTTPdRequest req;
    private final HTTPdResponse res;
    private final String webletClassSimpleName;

    private HTTPdLogAdapterInterface log;

    private JsonObject inputObject = null;
    private long userId = -1;
    private String action = "";


    public ApiV1WebletLib(HTTPdRequest req, HTTPdResponse res, QAHTTPdContext httpdContext, String webletClassSimpleName)
    {
        this.req = req;
        this.res = res;
        this.webletClassSimpleName = webletClassSimpleName;

        log = httpdContext.getLogAdapter();

        res.setContentType("application/json");
    }


    public JsonObject parseInputObject()
    {
        if (req.getContentType().equalsIgnoreCase("application/json") == false)
        {
            log.message(8, "Wrong content type received in " + webletClassSimpleName);
            res.setStatusCode(400);
            return null;
        }

        try
        {
            inputObject = (JsonObject)Json.parse(new String(req.getContent(), StandardCharsets.UTF_8));

            long userId = inputObject.getLong("userId", -1);
            if (userId < 0)
            {
                log.message(8, "Absent userId in input data of " + webletClassSimpleName);
                res.setStatusCode(400);
                return null;
            }

            this.userId = userId;

            String action = inputObject.getString("action", "").trim();
            if (action.length() == 0)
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


    public long getUserId()
    {
        return userId;
    }


    public String getAction()
    {
        return action;
    }
}
