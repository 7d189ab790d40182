package com.galnemex.measuringagent.clustercontroller.api;

import java.util.ArrayList;
import java.util.Collections;

/*
 * This class stores a list of ClusterJobErrorTimestampElements and is used to get the previous / next error
 * from one of the cluster jobs.
 *
 * Note: All methods in this class synchronize on the list.
 */
public class WebSocketMonitorRealtimeClusterJobErrorTimestampList {

    private final ArrayList<WebSocketMonitorRealtimeClusterJobErrorTimestampElement> clusterJobErrorTimestampList = new ArrayList<>();


    /**
     * Appending does not keep the order. Callers must call sort() before the previous, next, first
     * or last lookups are meaningful.
     */
    public void add(WebSocketMonitorRealtimeClusterJobErrorTimestampElement clusterJobErrorTimestampElement) {
        synchronized (clusterJobErrorTimestampList) {
            clusterJobErrorTimestampList.add(clusterJobErrorTimestampElement);
        }
    }


    /*
     * Sorts the list by error timestamp.
     */
    public void sort() {
        synchronized (clusterJobErrorTimestampList) {
            Collections.sort(clusterJobErrorTimestampList);
        }
    }

    public void clear() {
        synchronized (clusterJobErrorTimestampList) {
            clusterJobErrorTimestampList.clear();
        }
    }

    /*
     * Returns -1 if the list is empty.
     */
    public long getFirstClusterJobErrorId() {
        synchronized (clusterJobErrorTimestampList) {
            if (clusterJobErrorTimestampList.size() == 0) return -1L;
            return clusterJobErrorTimestampList.get(0).getClusterJobErrorId();
        }
    }

    // Returns -1 if the id is not found or has no predecessor.
    public long getPreviousClusterJobErrorId(long clusterJobErrorId) {
        synchronized (clusterJobErrorTimestampList) {
            // Stays -1 when the matching id is the first element, so the first error returns -1.
            long previousClusterJobErrorId = -1L;
            for (WebSocketMonitorRealtimeClusterJobErrorTimestampElement clusterJobErrorTimestampElement : clusterJobErrorTimestampList) {
                // Returns at the first match, so if an id appears more than once, only its first
                // occurrence counts.
                if (clusterJobErrorTimestampElement.getClusterJobErrorId() == clusterJobErrorId)
                    return previousClusterJobErrorId;
                previousClusterJobErrorId = clusterJobErrorTimestampElement.getClusterJobErrorId();
            }
            return -1L;
        }
    }

    // Returns -1 if the id is not found or has no successor.
    public long getNextClusterJobErrorId(long clusterJobErrorId) {
        synchronized (clusterJobErrorTimestampList) {
            for (int x = 0; x < clusterJobErrorTimestampList.size(); x++) {
                if (clusterJobErrorTimestampList.get(x).getClusterJobErrorId() == clusterJobErrorId) {
                    // A match in the last position has no successor and returns -1.
                    if (x < (clusterJobErrorTimestampList.size() - 1))
                        return clusterJobErrorTimestampList.get(x + 1).getClusterJobErrorId();
                    return -1L;
                }
            }
            return -1L;
        }
    }

    /*
     * Returns null if the list is empty.
     */
    public WebSocketMonitorRealtimeClusterJobErrorTimestampElement getLastClusterJobErrorElement() {
        synchronized (clusterJobErrorTimestampList) {
            if (clusterJobErrorTimestampList.size() == 0) return null;
            // Returns the element with the latest timestamp only if sort() has run since the last
            // add.
            return clusterJobErrorTimestampList.get(clusterJobErrorTimestampList.size() - 1);
        }
    }
}
