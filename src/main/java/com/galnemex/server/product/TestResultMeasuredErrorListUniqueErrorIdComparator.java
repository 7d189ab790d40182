package com.galnemex.server.product;

import java.util.Comparator;

/**
 * Orders measured errors by their unique error id, ascending.
 */
public class TestResultMeasuredErrorListUniqueErrorIdComparator implements Comparator<TestResultMeasuredError> {
	@Override
	public int compare(TestResultMeasuredError measuredError1, TestResultMeasuredError measuredError2) {
		// Long.compare avoids the overflow that subtracting two ids could cause.
		return Long.compare(measuredError1.getUniqueErrorId(), measuredError2.getUniqueErrorId());
	}
}
