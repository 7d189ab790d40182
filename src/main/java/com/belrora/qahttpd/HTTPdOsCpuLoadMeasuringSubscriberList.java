/*
 * Keeps CPU-load callbacks in one list guarded by a single lock shared by add, remove and
 * snapshot.
 */
package com.belrora.qahttpd;

import java.util.ArrayList;
import java.util.List;

public class HTTPdOsCpuLoadMeasuringSubscriberList {

    private final ArrayList<HTTPdOsCpuLoadMeasuringInterface> subscriberList = new ArrayList<HTTPdOsCpuLoadMeasuringInterface>();

    public void addSubscriber(HTTPdOsCpuLoadMeasuringInterface measuringInterface) {

        synchronized (subscriberList) {
            // Duplicates are not checked, so one subscriber added twice is stored twice.
            subscriberList.add(measuringInterface);
        }
    }

    public List<HTTPdOsCpuLoadMeasuringInterface> getAllSubscribers() {

        synchronized (subscriberList) {
            // Returns a copy, so callers can iterate without the lock while others add or remove.
            return new ArrayList<HTTPdOsCpuLoadMeasuringInterface>(subscriberList);
        }
    }

    public boolean removeSubscriber(HTTPdOsCpuLoadMeasuringInterface measuringInterface) {

        synchronized (subscriberList) {
            // Removes only the first equal entry.
            return subscriberList.remove(measuringInterface);
        }
    }
}
