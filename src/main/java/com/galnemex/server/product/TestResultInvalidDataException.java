package com.galnemex.server.product;

/**
 * Thrown when test result data is invalid, for example a missing product version, an unknown
 * statistic type or a statistic id that was not declared. It is unchecked, so the constructors
 * and setters of the test result model can throw it without declaring it.
 */
@SuppressWarnings("serial")
public class TestResultInvalidDataException extends RuntimeException {
	/**
	 * Carries only a message, which names the invalid or missing field.
	 */
	public TestResultInvalidDataException(String message) {
		super(message);
	}
}
