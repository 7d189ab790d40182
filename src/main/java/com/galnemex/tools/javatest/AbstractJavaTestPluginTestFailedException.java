package com.galnemex.tools.javatest;

/**
 * Thrown by a test plug-in when the whole test has failed; the test execution is aborted for all users.
 */
public class AbstractJavaTestPluginTestFailedException extends Exception {
	private static final long serialVersionUID = 1L;

	public AbstractJavaTestPluginTestFailedException(String message) {
		super(message);
	}

	/**
	 * Keeps the underlying failure as cause when the whole test is aborted.
	 */
	public AbstractJavaTestPluginTestFailedException(String message, Throwable cause) {
		super(message, cause);
	}
}
