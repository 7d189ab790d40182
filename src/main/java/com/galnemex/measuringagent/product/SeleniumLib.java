/*
 * Names the three supported web browser types and gathers them into a set for validity checks.
 */
package com.galnemex.measuringagent.product;

import java.util.Arrays;
import java.util.HashSet;

/**
 * Selenium utilities.
 */
public class SeleniumLib {
    public static final String WEB_BROWSER_TYPE_CHROME = "Chrome";
    public static final String WEB_BROWSER_TYPE_EDGE = "Edge";
    public static final String WEB_BROWSER_TYPE_FIREFOX = "Firefox";
    
    /**
     * Constructor.
     */
    private SeleniumLib() {
    }
    
    
    /**
     * Membership is an exact, case-sensitive string match, so "chrome" is rejected while "Chrome"
     * is accepted.
     */
    public static final HashSet<String>  VALID_WEB_BROWSER_TYPES_SET = new HashSet<>(Arrays.asList(
            WEB_BROWSER_TYPE_CHROME,
            WEB_BROWSER_TYPE_EDGE,
            WEB_BROWSER_TYPE_FIREFOX));
}
