package com.galnemex.tools.javatest;

/**
 * Thrown by a test plug-in when the current session has failed; the session is counted as failed and the next session loop is executed.
 */
public class AbstractJavaTestPluginSessionFailedException extends Exception {
	private static final long serialVersionUID = 1L;

	public AbstractJavaTestPluginSessionFailedException(String message) {
		super(message);
	}

	/**
	 * Keeps the underlying failure as cause, so the failed session can be traced to it.
	 */
	public AbstractJavaTestPluginSessionFailedException(String message, Throwable cause) {
		super(message, cause);
	}
}
