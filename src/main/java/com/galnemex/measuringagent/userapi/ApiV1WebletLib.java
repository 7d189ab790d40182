package com.galnemex.measuringagent.userapi;

import com.belrora.qahttpd.HTTPdRequest;
import com.belrora.qahttpd.HTTPdResponse;
import com.belrora.qahttpd.QAHTTPdContext;
import com.galnemex.measuringagent.clustercontroller.api.ApiWebletLib;

/**
 * Parses the JSON body of a user API V1 request and checks its userId and action, as the Cluster
 * Controller's /Api does. On bad input parseInputObject() sets status 400 and returns null.
 */
public class ApiV1WebletLib extends ApiWebletLib
{
    /**
     * Adds nothing to ApiWebletLib; all four arguments are passed on unchanged to the base class.
     */
    public ApiV1WebletLib(HTTPdRequest req, HTTPdResponse res, QAHTTPdContext httpdContext, String webletClassSimpleName)
    {
        super(req, res, httpdContext, webletClassSimpleName);
    }
}
