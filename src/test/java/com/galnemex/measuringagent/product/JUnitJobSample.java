package com.galnemex.measuringagent.product;

import static org.junit.Assert.fail;

import com.galnemex.tools.javatest.AbstractJUnitTest;

import org.junit.Test;

/**
 * Test data of TestjobExecutionTest (not run by the build): the JUnit 4 tests of its JUnit4 and Selenium4byJUnit4
 * jobs, run by the uploaded JUnit4MainRunner in the threads User-n. Every user's first test adds a sample; the second
 * test fails for user 2.
 */
public class JUnitJobSample {
	@Test
	public void step() throws Exception {
		AbstractJUnitTest api = new AbstractJUnitTest();
		api.openAllPurposeInterface();
		// Statistic 1 must be declared before registerSampleStart and addSampleLong use it.
		api.declareStatistic(1, "sample-event-time-chart", "Step", "", "ms", "ms", 1, true, "");
		api.registerSampleStart(1);
		Thread.sleep(20);
		api.addSampleLong(1, 20);
		api.closeAllPurposeInterface();
		// "target" comes from "-target local" in the job's additional arguments, so the line reads
		// "local" there; TestjobExecutionTest asserts this.
		System.out.println("user " + AbstractJUnitTest.getUserNumber() + " input field " + AbstractJUnitTest.getUserInputField("target", "none")
				+ " DISPLAY=" + System.getenv("DISPLAY") + " driver=" + System.getProperty("webdriver.chrome.driver"));
	}

	@Test
	public void secondUserFails() {
		// Exactly one user fails this test on each loop.
		if (AbstractJUnitTest.getUserNumber() == 2) {
			fail("user 2 fails");
		}
	}
}
