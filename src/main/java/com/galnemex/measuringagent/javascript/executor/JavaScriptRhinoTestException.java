/*
 * Checked exception whose four constructors pass the message and cause unchanged to Exception.
 */
package com.galnemex.measuringagent.javascript.executor;

public class JavaScriptRhinoTestException extends Exception {
	public JavaScriptRhinoTestException() {
	}
	
	public JavaScriptRhinoTestException(String message) {
		super(message);
	}
	
	public JavaScriptRhinoTestException(String message, Throwable cause) {
		super(message, cause);
	}
	
    public JavaScriptRhinoTestException(Throwable cause) {
       super(cause);
    }
}
