package com.galnemex.measuringagent.datacollector.internalapi;

import com.belrora.qahttpd.HTTPdLogAdapterInterface;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

//  A response from the Internal-Api always is an object that has either an ""error": JsonValue" or a ""data": JsonValue".
//  Normally the method setSuccessData(..) needs to be called and its object will be used for the ""data": JsonValue"
//  Depending on the error flag the method "add(..)" adds its output either to the "dataObject" or to the separate "errorObject"
//
public class InternalApiResponseObject
{
    /**
     * Only one of errorObject and dataObject is ever emitted; this flag selects which one
     * getResponse() wraps and where add(..) writes.
     */
    private boolean isError = false;
    private JsonObject errorObject = new JsonObject();
    private JsonObject dataObject = new JsonObject();

    // set error
    private void setError(long errorCode, String errorText)
    {
        // A second error would overwrite code and message in the same errorObject, so a repeated
        // call is rejected instead.
        if (isError)
            throw new InternalApiInternalErrorException("Method setError(..) twice called");

        isError = true;
        errorObject.add("code", errorCode);
        errorObject.add("message", errorText);
    }

    // set error
    private void setError(long errorCode )
    {
        if (isError)
            throw new InternalApiInternalErrorException("Method setError(..) twice called");

        isError = true;
        errorObject.add("code", errorCode);
        errorObject.add("message", "");
    }

    // set error
    private void setError(String errorText)
    {
        if (isError)
            throw new InternalApiInternalErrorException("Method setError(..) twice called");

        isError = true;
        // Callers passing only a text get code 1 in the response.
        errorObject.add("code", 1L);    // hard-coded error code = 1
        errorObject.add("message", errorText);
    }

    // set error
    public void setError(HTTPdLogAdapterInterface log, long internalApiErrorCode)
    {
        // The text is looked up before setError(..) so the same text goes into the response and
        // into the log line.
        String internalApiErrorText = InternalApiErrors.getErrorText(internalApiErrorCode);

        setError(internalApiErrorCode, internalApiErrorText);

        // Logged only after setError(..) returned, so a rejected second call never produces this
        // log line.
        log.message(8, "Internal API Error Response Code = " + internalApiErrorCode + " | \"" + internalApiErrorText + "\"");
   }

    // set success data
    public void setSuccessData(JsonObject dataObject)
    {
        // This clears a previously set error flag, so calling it after setError(..) turns the
        // response back into a success and drops the error output.
        this.isError = false;
        // The caller's object is used directly, not copied; later add(..) calls and later changes
        // by the caller both show up in the response.
        this.dataObject = dataObject;
    }

    // set data
    public void add(String name, int value)
    {
        // Values added after setError(..) go into the error object beside "code" and "message",
        // not into the data.
        if (isError)
            errorObject.add(name, value );
        else
            dataObject.add(name, value );
    }

    public void add(String name, long value)
    {
        if (isError)
            errorObject.add(name, value );
        else
            dataObject.add(name, value );
    }

    public void add(String name, float value)
    {
        if (isError)
            errorObject.add(name, value );
        else
            dataObject.add(name, value );
    }

    public void add(String name, double value)
    {
        if (isError)
            errorObject.add(name, value );
        else
            dataObject.add(name, value );
    }

    public void add(String name, boolean value)
    {
        if (isError)
            errorObject.add(name, value );
        else
            dataObject.add(name, value );
    }

    public void add(String name, String value)
    {
        if (isError)
            errorObject.add(name, value );
        else
            dataObject.add(name, value );
    }

    public void add(String name, JsonValue value)
    {
        if (isError)
            errorObject.add(name, value );
        else
            dataObject.add(name, value );
    }

    public JsonObject getResponse()
    {
        // A new wrapper is built on every call, so the response reflects the state at call time;
        // the inner object is shared, not copied.
        JsonObject outputObject = new JsonObject();
        if (isError)
            outputObject.add("error", errorObject );
        else
            outputObject.add("data", dataObject );

        return outputObject;
    }

    @Override
    public String toString()
    {
        return getResponse().toString();
    }

    public boolean isError()
    {
        return isError;
    }

}
