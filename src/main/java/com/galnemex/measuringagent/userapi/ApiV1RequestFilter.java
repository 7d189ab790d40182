/*
 * For one exact path, looks up a header field named in ProductSettings and, if it is absent or
 * differs from the expected value, registers a 400 response through setAbortRequest; other paths
 * are left untouched.
 */
package com.galnemex.measuringagent.userapi;

import com.belrora.qahttpd.HTTPdAbstractRequestFilter;
import com.belrora.qahttpd.HTTPdConnection;
import com.belrora.qahttpd.HTTPdRequest;
import com.belrora.qahttpd.HTTPdResponse;
import com.belrora.qahttpd.QAHTTPdContext;
import com.galnemex.measuringagent.internal.ProductSettings;

/**
 * Answers a user API V1 request with 400 unless it carries the header field
 * "V1MagicValue: safeguardV1".
 */
public class ApiV1RequestFilter extends HTTPdAbstractRequestFilter
{
    @Override
    public void filterRequest(HTTPdConnection connection, HTTPdRequest req, QAHTTPdContext httpdContext, String[] configurationArgs)
    {
        // compareTo == 0 means an exact, case-sensitive match, so a path with a trailing slash
        // skips the check.
        if (req.getPath().compareTo("/com/galnemex/measuringagent/userapi/ApiV1") == 0)
        {
            String magicValue = req.getRequestHeader().getHeaderField(ProductSettings.USER_API_V1_REQUEST_HEADER_FIELD_MAGIC_VALUE_NAME);
            // The null test must come first: a missing field gives null, and calling compareTo on
            // it would throw.
            if ((magicValue == null) || (magicValue.compareTo(ProductSettings.USER_API_V1_REQUEST_HEADER_FIELD_MAGIC_VALUE) != 0))
            {
                HTTPdResponse abortResponse = new HTTPdResponse(req, connection, httpdContext);
                abortResponse.setStatusCode(400);
                setAbortRequest(abortResponse);
            }
        }
    }
}
