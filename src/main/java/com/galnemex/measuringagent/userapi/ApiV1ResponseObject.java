/*
 * Collects name-value pairs into a JSON object and renders either the data wrapper or the error
 * wrapper. setError is a one-way switch: afterwards each add overload writes into the error
 * object, and toString leaves out the data object, so values added before setError never reach the
 * output.
 */
package com.galnemex.measuringagent.userapi;

import com.belrora.qahttpd.HTTPdLogAdapterInterface;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

/**
 * Response of the user API V1: {"data":{...}} or, after setError, {"error":{"code":N,"message":"..."}}.
 * Values added after setError go into the error object.
 */
public class ApiV1ResponseObject
{
    private boolean isError = false;
    private String errorText = "";
    private JsonObject errorObject = new JsonObject();
    private JsonObject dataObject = new JsonObject();


    /**
     * Callable once per object; a second call throws IllegalStateException before any field is
     * changed.
     */
    public void setError(HTTPdLogAdapterInterface log, long apiErrorCode)
    {
        if (isError == true)
        {
            throw new IllegalStateException("Method setError(..) twice called");    // Programming error produced
        }

        String apiV1ErrorText = ApiV1Errors.getErrorText(apiErrorCode);

        isError = true;
        errorText = apiV1ErrorText;
        // JsonObject.add does not replace existing names, so a later add("code", ...) appends a
        // second "code" member instead of overwriting this one.
        errorObject.add("code", apiErrorCode);
        errorObject.add("message", apiV1ErrorText);

        // Logged at level 8, e.g. code 5 gives: API V1 Error Response Code = 5 | "<text>".
        log.message(8, "API V1 Error Response Code = " + apiErrorCode + " | \"" + apiV1ErrorText + "\"");
    }


    public void add(String name, int value)
    {
        // Each add overload branches the same way on isError, so int, long, boolean, String and
        // JsonValue values follow one routing rule.
        if (isError == true)
        {
            errorObject.add(name, value);
        }
        else
        {
            dataObject.add(name, value);
        }
    }


    public void add(String name, long value)
    {
        if (isError == true)
        {
            errorObject.add(name, value);
        }
        else
        {
            dataObject.add(name, value);
        }
    }


    public void add(String name, boolean value)
    {
        if (isError == true)
        {
            errorObject.add(name, value);
        }
        else
        {
            dataObject.add(name, value);
        }
    }


    public void add(String name, String value)
    {
        if (isError == true)
        {
            errorObject.add(name, value);
        }
        else
        {
            dataObject.add(name, value);
        }
    }


    public void add(String name, JsonValue value)
    {
        if (isError == true)
        {
            errorObject.add(name, value);
        }
        else
        {
            dataObject.add(name, value);
        }
    }


    @Override
    public String toString()
    {
        // A fresh wrapper is built on each call, so toString changes no state and can be called
        // repeatedly.
        JsonObject outputObject = new JsonObject();

        if (isError == true)
        {
            outputObject.add("error", errorObject);
        }
        else
        {
            outputObject.add("data", dataObject);
        }

        return outputObject.toString();
    }


    public boolean isError()
    {
        return isError;
    }


    /**
     * The error message, or "" when there is no error.
     */
    public String getErrorText()
    {
        return errorText;
    }
}
