package com.belrora.qahttpd;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;

/**
 * Registry of the open client connections of one server, counted per remote IP address. Every
 * access locks the connection set.
 */
public class HTTPdConnectionList {

    /**
     * The monitor of this set guards both the set and the per-IP map, so the total and the per-IP
     * counts always change together.
     */
    private final HashSet<HTTPdConnection> connectionSet = new HashSet<HTTPdConnection>();

    // <remote IP address, number of open connections>
    private final HashMap<String, Integer> connectionsPerIpMap = new HashMap<String, Integer>();

    public void addConnection(HTTPdConnection connection) {
        synchronized (connectionSet) {
            // Only a newly added connection is counted, so adding the same connection twice counts
            // it once.
            if (connectionSet.add(connection)) {
                connectionsPerIpMap.merge(connection.getRemoteAddress(), 1, Integer::sum);
            }
        }
    }

    /**
     * Removing a connection that is not in the list changes nothing. An IP address whose last
     * connection is removed leaves the per-IP map.
     */
    public void removeConnection(HTTPdConnection connection) {
        synchronized (connectionSet) {
            if (connectionSet.remove(connection)) {
                // The set held this connection, so its address has a count of at least 1 here, as
                // long as the connection reports the same remote address it had when added.
                int count = connectionsPerIpMap.get(connection.getRemoteAddress()) - 1;
                if (count > 0) {
                    connectionsPerIpMap.put(connection.getRemoteAddress(), count);
                } else {
                    connectionsPerIpMap.remove(connection.getRemoteAddress());
                }
            }
        }
    }

    public int getConnectionsCount() {
        synchronized (connectionSet) {
            return connectionSet.size();
        }
    }

    public int getConnectionsOfIpCount(String ipAddress) {
        synchronized (connectionSet) {
            Integer count = connectionsPerIpMap.get(ipAddress);
            return (count == null) ? 0 : count;
        }
    }

    /**
     * The open connections per remote IP address, sorted by address, for the server status pages.
     */
    public JsonObject getConnectionsPerIpMapJsonObject() {
        JsonObject jsonObject = new JsonObject();
        // The time stamp is taken before the lock, so it is at or just before the moment the
        // counts are read.
        jsonObject.add("objectTimeStamp", System.currentTimeMillis());
        JsonArray connectionsPerIpArray = new JsonArray();
        synchronized (connectionSet) {
            jsonObject.add("openConnections", connectionSet.size());
            String[] ipAddresses = connectionsPerIpMap.keySet().toArray(new String[0]);
            Arrays.sort(ipAddresses);
            for (String ipAddress : ipAddresses) {
                JsonObject ipObject = new JsonObject();
                ipObject.add("ipAddress", ipAddress);
                ipObject.add("connections", connectionsPerIpMap.get(ipAddress).intValue());
                connectionsPerIpArray.add(ipObject);
            }
        }
        jsonObject.add("connectionsPerIpList", connectionsPerIpArray);
        return jsonObject;
    }
}
