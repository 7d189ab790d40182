/*
 * Holds the product name, version string and release date as public constants.
 */
package com.galnemex.tools;

public class ProductSettings {
	public static final String PRODUCT_NAME = "DKFQStools";
	public static final String PRODUCT_VERSION = "2.3.15";
	public static final String PRODUCT_RELEASE_DATE = "20 Feb 2026";
}
