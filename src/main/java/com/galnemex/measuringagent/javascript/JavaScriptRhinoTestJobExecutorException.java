package com.galnemex.measuringagent.javascript;

/**
 * Exception for JavaScript Rhino testjob executor
 */
public class JavaScriptRhinoTestJobExecutorException extends Exception {


    /** Constructor */
    public JavaScriptRhinoTestJobExecutorException() {
        super();
    }


    /** Constructor with message */
    public JavaScriptRhinoTestJobExecutorException(String message) {
        super(message);
    }


    /** Constructor with message and cause */
    public JavaScriptRhinoTestJobExecutorException(String message, Throwable cause) {
        super(message, cause);
    }


    /** Constructor with cause */
    public JavaScriptRhinoTestJobExecutorException(Throwable cause) {
        super(cause);
    }


}
