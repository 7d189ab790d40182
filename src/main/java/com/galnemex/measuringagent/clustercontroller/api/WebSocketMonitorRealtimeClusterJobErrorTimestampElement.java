/*
 * Immutable record of one cluster job error: its cluster-wide id, timestamp, member id and the
 * member's own unique error id. Ordering uses only the timestamp, so two errors with the same time
 * compare as 0 even though they are distinct objects.
 */
package com.galnemex.measuringagent.clustercontroller.api;

/*
 * This class stores the error id and error timestamp of an error of a cluster job.
 * Instances are ordered by error timestamp.
 */
public class WebSocketMonitorRealtimeClusterJobErrorTimestampElement implements Comparable<WebSocketMonitorRealtimeClusterJobErrorTimestampElement> {

    private final long clusterJobErrorId;
    private final long errorTimestamp;

    private final long clusterMemberId;

    private final long originalUniqueErrorId;

    public WebSocketMonitorRealtimeClusterJobErrorTimestampElement(long clusterJobErrorId, long errorTimestamp, long clusterMemberId, long originalUniqueErrorId) {
        this.clusterJobErrorId = clusterJobErrorId;
        this.errorTimestamp = errorTimestamp;
        this.clusterMemberId = clusterMemberId;
        this.originalUniqueErrorId = originalUniqueErrorId;
    }

    public long getClusterJobErrorId() {
        return clusterJobErrorId;
    }

    public long getErrorTimestamp() {
        return errorTimestamp;
    }

    public long getClusterMemberId() {
        return clusterMemberId;
    }

    public long getOriginalUniqueErrorId() {
        return originalUniqueErrorId;
    }

    @Override
    public int compareTo(WebSocketMonitorRealtimeClusterJobErrorTimestampElement otherInstance) {
        // Long.compare cannot overflow the way subtraction cast to int could: timestamps 100 and
        // 250 give a negative result, placing this element first.
        return Long.compare(this.errorTimestamp, otherInstance.errorTimestamp);
    }
}
