/*
 * Holds the error count of one error type, raises it one at a time, and writes it as JSON under
 * long or short keys chosen by useShortNames.
 */
package com.galnemex.server.product;

import com.eclipsesource.json.JsonObject;

/**
 * The number of errors of one error type within one TestResultErrorTypeDistributionArrayElement.
 * Instances order by the number of errors, then by error type.
 */
public class TestResultErrorTypeDistributionArrayElementData implements Comparable<TestResultErrorTypeDistributionArrayElementData> {
	private final String errorType;
	private int numErrors;
	//---
	public TestResultErrorTypeDistributionArrayElementData(final String errorType, final int numErrors) {
		this.errorType = errorType;
		this.numErrors = numErrors;
	}
	//---
	public void incNumErrors() {
		numErrors++;
	}
	//---
	public JsonObject toJsonObject(final boolean useShortNames) {
		final JsonObject jsonObject = new JsonObject();
		if(!useShortNames) {
			jsonObject.add("errorType", errorType);
			jsonObject.add("numErrors", numErrors);
		} else {
			jsonObject.add("eT", errorType);
			jsonObject.add("nE", numErrors);
		}
		return jsonObject;
	}
	//---
	@Override
	public int compareTo(TestResultErrorTypeDistributionArrayElementData otherElementData) {
		// Ascending by count: 3 errors against 5 gives a negative result, so the smaller count
		// sorts first.
		final int result = Integer.compare(numErrors, otherElementData.numErrors);
		if(result != 0) {
			return result;
		}
		// Only on an equal count does the error type decide, alphabetically by String.compareTo.
		return errorType.compareTo(otherElementData.errorType);
	}
}
