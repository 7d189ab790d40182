/*
 * Class with no members; it holds no settings in its current form.
 */
package com.galnemex.measuringagent.datacollector;

public class DataCollectorProductSettings {
}
