package com.galnemex.tools.javatest;

/**
 * Thrown by a test plug-in when the current user has failed; the user thread is terminated, other users go on.
 */
public class AbstractJavaTestPluginUserFailedException extends Exception {
	private static final long serialVersionUID = 1L;

	public AbstractJavaTestPluginUserFailedException(String message) {
		super(message);
	}

	/**
	 * Keeps the underlying failure as cause when only this user thread ends.
	 */
	public AbstractJavaTestPluginUserFailedException(String message, Throwable cause) {
		super(message, cause);
	}
}
