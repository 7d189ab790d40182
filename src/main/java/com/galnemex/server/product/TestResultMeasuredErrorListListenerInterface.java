package com.galnemex.server.product;

import java.util.ArrayList;

/**
 * Listener for measured errors. isOld is true for the errors that already existed when the
 * listener was registered, and false for the errors added since the previous call.
 */
public interface TestResultMeasuredErrorListListenerInterface {
	/**
	 * An exception thrown here is rethrown by the wrapper as a RuntimeException.
	 */
	public void receiveTestResultMeasuredErrorListIncrementalUpdate(ArrayList<TestResultMeasuredError> measuredErrorList, boolean isOld) throws Exception;
}
