/*
 * Callback receiving a measured OS CPU load and the CPU count.
 */
package com.belrora.qahttpd;

public interface HTTPdOsCpuLoadMeasuringInterface {

    public void onMeasuredOsCpuLoad(long cpuLoad, int cpuCount) throws Exception;
}
