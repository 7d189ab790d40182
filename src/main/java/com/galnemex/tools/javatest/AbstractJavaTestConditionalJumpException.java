/*
 * Unchecked exception that carries an integer session status alongside its message and cause; the
 * status is 2 unless setSessionStatus changes it.
 */
package com.galnemex.tools.javatest;

public class AbstractJavaTestConditionalJumpException extends RuntimeException {
	private int sessionStatus = 2;


	public AbstractJavaTestConditionalJumpException() {
		super();
	}

	public AbstractJavaTestConditionalJumpException(String message) {
		super(message);
	}

	public AbstractJavaTestConditionalJumpException(String message, Throwable cause) {
		super(message, cause);
	}

	public AbstractJavaTestConditionalJumpException(Throwable cause) {
		super(cause);
	}


	public void setSessionStatus(int sessionStatus) {
		this.sessionStatus = sessionStatus;
	}

	public int getSessionStatus() {
		return sessionStatus;
	}
}
