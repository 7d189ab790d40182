package com.galnemex.measuringagent.internal;

/***************************************************
 * General GALNEMEX product settings constants
 ***************************************************/
public class ProductSettings
{
	public static final String PRODUCT_NAME = "GALNEMEX_MeasuringAgent";
	public static final String PRODUCT_VERSION = "4.5.18";
	public static final String PRODUCT_RELEASE_DATE = "14 Sep 2026";

	public static final String PORTAL_TO_MEASURING_AGENT_SIGN_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAosyZEhUAzYStCK6yvrNCMO53gNIHW7QWTfq+JxGY9ZbcaBbc+NLlkyA1BQyxZ8LOUkCSahdQCdSDCoyuNAbh/aPTLIeLwgtAdcbFCQLztFRVnrcD90ejXenQeoARfe5pj5iV1OjJxUx770p4QyYeOdISW5/0HZl8EE4bjtAMppLH4Dbfv38QZo/lMbpxzDda0sBGq8loDKG00FRDUzYQTG+R43nGCt7BsPGaSAzmBuFrsWiGrExNwShQMPtB8LWJcyPm1cQSYzDFp3mojm40BJk42hHfaa5A1UqHvzPmNZSsUoLLsPtxcMhYau4A5u3G1Nyw2ECOgiIadzhQqtE18QIDAQAB";


	// Minimum required product version of GALNEMEX_JavaScriptProcessor
	public static final String MIN_REQUIRED_JAVASCRIPT_PROCESSOR_PRODUCT_VERSION = "1.0.6";


	// Fixed header field name and value for GALNEMEX User API v1 requests
	public static final String USER_API_V1_REQUEST_HEADER_FIELD_MAGIC_VALUE_NAME = "V1MagicValue";
	public static final String USER_API_V1_REQUEST_HEADER_FIELD_MAGIC_VALUE = "safeguardV1";


	// Name of the file which requests a testjob to suspend
	public static final String SUSPEND_TESTJOB_FILE_NAME = "GALNEMEX_Action_SuspendTest.txt";

	// Name of the file which requests a testjob to abort
	public static final String ABORT_TESTJOB_FILE_NAME = "GALNEMEX_Action_AbortTest.txt";



	/*************************************************************************************************************
	 * Compares product version 1 with product version 2
	 * Returns:
	 *  0 ONLY when 1 == 2
	 *  > 0 when ver 1 > ver 2
	 *  < 0 when ver 1 < ver 2
	 *************************************************************************************************************/
	public static int compareProductVersion(String versionA, String versionB)
	{
		// Version A
		String[] partsA = versionA.split("\\.");
		// Versions must have at least three numeric dot-separated parts, otherwise an exception is
		// thrown; extra parts are ignored.
		int majorNumberA = Integer.valueOf(partsA[0]);
		int minorNumberA = Integer.valueOf(partsA[1]);
		int patchNumberA = Integer.valueOf(partsA[2]);
		// Each part packs into a decimal slot, e.g. "4.5.18" gives 4 * 1000000 + 5 * 1000 + 18 =
		// 4005018; minor or patch values of 1000 or more overlap the next slot and compare
		// wrongly.
		Integer intA = majorNumberA * 1000000 + minorNumberA * 1000 + patchNumberA;

		// Version B
		String[] partsB = versionB.split("\\.");
		int majorNumberB = Integer.valueOf(partsB[0]);
		int minorNumberB = Integer.valueOf(partsB[1]);
		int patchNumberB = Integer.valueOf(partsB[2]);
		Integer intB = majorNumberB * 1000000 + minorNumberB * 1000 + patchNumberB;

		return intA.compareTo(intB);
	}

	/*************************************************************************************************************
	 * loadedProductVersion >= specificProductVersion ?
	 *************************************************************************************************************/
	public static boolean isEqualOrNewerProductVersion(String loadedProductVersion, String specificProductVersion)
	{
		// Equal versions count as new enough.
		int c = compareProductVersion(loadedProductVersion, specificProductVersion);
		return (c >= 0);
	}
}
