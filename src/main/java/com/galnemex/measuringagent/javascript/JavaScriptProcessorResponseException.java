package com.galnemex.measuringagent.javascript;

/*
 * exception in case of problems with sending of JavaScriptProcessor objects 
 * and receiving the responses for them
 */

public class JavaScriptProcessorResponseException extends Exception
{
    /**
     * Thrown for an invalid timeout or requestId, or when no response arrives within the timeout.
     */
    public JavaScriptProcessorResponseException()
    {
    }

    public JavaScriptProcessorResponseException(String message)
    {
        super(message);
    }

    public JavaScriptProcessorResponseException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public JavaScriptProcessorResponseException(Throwable cause)
    {
        super(cause);
    }

}
