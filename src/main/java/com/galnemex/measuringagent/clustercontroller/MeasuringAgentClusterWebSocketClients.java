/*
 * Drives one measuring agent cluster from the controller side: it owns one WebSocket client per
 * member, keyed by member id, and runs the connect, disconnect and action steps on the members at
 * once. Each step starts one daemon worker thread per chosen member, with a 10 ms pause between
 * starts, and hands every worker the same shared collections. It then joins the workers one after
 * another with a fixed timeout and wraps what the collections hold into a result object.
 * executeClusterAction has a send phase, then a receive phase only for members that have an entry
 * in its action id map. The member list is shared by reference with every result built here.
 */
package com.galnemex.measuringagent.clustercontroller;

import com.belrora.qahttpd.HTTPdLogAdapterInterface;
import com.galnemex.server.product.MeasuringAgentClusterMemberData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import com.eclipsesource.json.JsonObject;

public class MeasuringAgentClusterWebSocketClients
{
    /**
     * Passed to every client and worker thread, and used here to log interrupted joins at level 9.
     */
    private final HTTPdLogAdapterInterface log;

    private final long clusterId;
    private final List<MeasuringAgentClusterMemberData> clusterMemberDataList;
    /**
     * Filled only by the constructor; iteration over its values, and so the thread start order,
     * follows HashMap order, not list order.
     */
    private final HashMap<Long, MeasuringAgentWebSocketClient> webSocketClientMap = new HashMap<>();


    /**
     * Fails fast with IllegalArgumentException on the first repeated member id. For example, ids
     * 4, 7, 4 fail at the second 4, after clients for 4 and 7 were already built; that partial map
     * is discarded along with the unfinished object.
     */
    public MeasuringAgentClusterWebSocketClients(HTTPdLogAdapterInterface log, long clusterId, List<MeasuringAgentClusterMemberData> clusterMemberDataList)
    {
        this.log = log;
        this.clusterId = clusterId;
        this.clusterMemberDataList = clusterMemberDataList;

        // Create WebSocket clients
        HashSet<Long> clusterMemberIdSet = new HashSet<>();
        for (MeasuringAgentClusterMemberData clusterMemberData : clusterMemberDataList)
        {
            if (clusterMemberIdSet.contains(clusterMemberData.getClusterMemberId()) == true)
            {
                throw new IllegalArgumentException("Cluster member id " + clusterMemberData.getClusterMemberId() + " not unique");
            }
            clusterMemberIdSet.add(clusterMemberData.getClusterMemberId());

            // Create WebSocket client for each cluster member
            MeasuringAgentWebSocketClient webSocketClient = new MeasuringAgentWebSocketClient(log, clusterMemberData);
            // Keyed by member id, the same key later used to look up member-specific objects and
            // action ids.
            this.webSocketClientMap.put(clusterMemberData.getClusterMemberId(), webSocketClient);
        }
    }


    /**
     * Starts a worker for every member whatever its current state, unlike disconnect and action,
     * which skip sockets that are not connected. Joins run one after another, so with 3 workers
     * that never finish the method returns after about 30 ms of start pauses plus 3 × 12 s = 36 s.
     * An interrupt during a start pause propagates as InterruptedException; an interrupt during a
     * join is only logged.
     */
    public MeasuringAgentClusterConnectResult connectAllClusterMembers()
            throws InterruptedException
    {
        long clusterConnectStartTimestamp = System.currentTimeMillis();

        HashSet<Long> connectSuccessfulClusterMemberSet = new HashSet<>();
        HashMap<Long, String> connectFailedClusterMemberMap = new HashMap<>();

        // Parallel connect all WebSockets of cluster members
        ArrayList<MeasuringAgentClusterWebSocketClientsConnectThread> connectThreadList = new ArrayList<>();
        for (MeasuringAgentWebSocketClient webSocketClient : this.webSocketClientMap.values())
        {
            MeasuringAgentClusterMemberData clusterMemberData = webSocketClient.getMeasuringAgentClusterMemberData();

            MeasuringAgentClusterWebSocketClientsConnectThread connectThread =
                    new MeasuringAgentClusterWebSocketClientsConnectThread(this.log,
                            webSocketClient,
                            connectSuccessfulClusterMemberSet,
                            connectFailedClusterMemberMap);

            // For example, cluster 5 and member 2 give a name starting "C-5 WebSocket Connect
            // Thread 2->", followed by the agent id, so the member can be found in thread dumps.
            connectThread.setName("C-" + this.clusterId + " WebSocket Connect Thread " +
                                                clusterMemberData.getClusterMemberId() + "->" + clusterMemberData.getAgentId());
            // Daemon, so a worker still blocked after its join timeout does not keep the JVM
            // alive.
            connectThread.setDaemon(true);
            connectThread.start();
            connectThreadList.add(connectThread);

            // Small pause between thread starts
            Thread.currentThread().sleep(10);
        }

        // Wait for all connect threads to be finished
        for (MeasuringAgentClusterWebSocketClientsConnectThread connectThread : connectThreadList)
        {
            try
            {
                // Waits at most 12 s for this worker and then moves on whether or not it finished;
                // the result is built from the shared set and map as they stand after the loop.
                connectThread.join(12000);
            }
            catch (InterruptedException iex)
            {
                // Catching the exception clears this thread's interrupt status, so the loop logs
                // the member and goes on joining the remaining workers normally.
                MeasuringAgentClusterMemberData clusterMemberData = connectThread.getMeasuringAgentClusterMemberData();
                this.log.message(9,
                                    "WebSocket connect to cluster member failed: " + clusterMemberData.getAgentHost() + ":" + clusterMemberData.getAgentPort(), iex);
            }
        }

        // The duration spans thread creation, the start pauses and all joins.
        MeasuringAgentClusterConnectResult measuringAgentClusterConnectResult =
                new MeasuringAgentClusterConnectResult(
                            this.clusterMemberDataList,
                            connectSuccessfulClusterMemberSet,
                            connectFailedClusterMemberMap,
                            clusterConnectStartTimestamp,
                            System.currentTimeMillis() - clusterConnectStartTimestamp);

        return(measuringAgentClusterConnectResult);
    }


    /**
     * Checks isWebSocketConnected once per client, and starts a worker only for clients where it
     * is true. Each join waits at most 5 s, so the worst case is about 5 s per connected member
     * plus the start pauses.
     */
    public MeasuringAgentClusterDisconnectResult disconnectAllClusterMembers()
            throws InterruptedException
    {
        long clusterDisconnectStartTimestamp = System.currentTimeMillis();

        HashSet<Long> disconnectSuccessfulClusterMemberSet = new HashSet<>();
        HashMap<Long, String> disconnectFailedClusterMemberMap = new HashMap<>();

        // Parallel disconnect all WebSockets of cluster members
        ArrayList<MeasuringAgentClusterWebSocketClientsDisconnectThread> disconnectThreadList = new ArrayList<>();
        for (MeasuringAgentWebSocketClient webSocketClient : this.webSocketClientMap.values())
        {
            if (webSocketClient.isWebSocketConnected() == true)
            {
                MeasuringAgentClusterMemberData clusterMemberData = webSocketClient.getMeasuringAgentClusterMemberData();

                MeasuringAgentClusterWebSocketClientsDisconnectThread disconnectThread =
                        new MeasuringAgentClusterWebSocketClientsDisconnectThread(this.log,
                                                                                    webSocketClient,
                                                                                    disconnectSuccessfulClusterMemberSet,
                                                                                    disconnectFailedClusterMemberMap);

                disconnectThread.setName("C-" + this.clusterId + " WebSocket Disconnect Thread " +
                                                clusterMemberData.getClusterMemberId() + "->" + clusterMemberData.getAgentId());
                disconnectThread.setDaemon(true);
                disconnectThread.start();
                disconnectThreadList.add(disconnectThread);

                // Small pause between thread starts
                Thread.currentThread().sleep(10);
            }
        }

        // Wait for all disconnect threads to be finished
        for (MeasuringAgentClusterWebSocketClientsDisconnectThread disconnectThread : disconnectThreadList)
        {
            try
            {
                // Shorter limit than the 12 s allowed for each connect worker.
                disconnectThread.join(5000);
            }
            catch (InterruptedException iex)
            {
                MeasuringAgentClusterMemberData clusterMemberData = disconnectThread.getMeasuringAgentClusterMemberData();
                this.log.message(9,
                                    "WebSocket disconnect from cluster member failed: " + clusterMemberData.getAgentHost() + ":" + clusterMemberData.getAgentPort(), iex);
            }
        }

        MeasuringAgentClusterDisconnectResult measuringAgentClusterDisconnectResult =
                new MeasuringAgentClusterDisconnectResult(
                        this.clusterMemberDataList,
                        disconnectSuccessfulClusterMemberSet,
                        disconnectFailedClusterMemberMap,
                        clusterDisconnectStartTimestamp,
                        System.currentTimeMillis() - clusterDisconnectStartTimestamp);

        return(measuringAgentClusterDisconnectResult);
    }


    /**
     * Validates the request, sends it to every connected member in parallel, then waits in
     * parallel for each member's reply. The request must carry a userId other than -1 and a
     * non-blank action, or IllegalArgumentException is thrown before any thread starts. The
     * member-specific map may be null or lack ids. clusterMemberResponseTimeoutMillis goes to each
     * send worker and also sets the receive join limit.
     */
    public MeasuringAgentClusterActionResult executeClusterAction(JsonObject jsonObject, HashMap<Long, JsonObject> clusterMemberSpecificObjectMap, long clusterMemberResponseTimeoutMillis)
            throws InterruptedException
    {
        long clusterActionStartTimestamp = System.currentTimeMillis();

        // -1 is also the default for a missing key, so an explicit userId of -1 is rejected as
        // well.
        long userId = jsonObject.getLong("userId", -1);
        if (userId == -1)
        {
            throw new IllegalArgumentException("'userId' required in JSON object");
        }

        // Trimmed so an action made only of spaces counts as missing; the trimmed text is used for
        // log lines and receive workers, while the untouched jsonObject goes to the send workers.
        String action = jsonObject.getString("action", "").trim();
        if (action.length() == 0)
        {
            throw new IllegalArgumentException("'action' required in JSON object");
        }

        HashSet<Long> actionSuccessfulClusterMemberSet = new HashSet<>();
        // This failure map is passed to both send and receive workers and ends up in the result.
        HashMap<Long, String> actionFailedClusterMemberMap = new HashMap<>();
        // Passed to every send worker; after the send phase, only members with an entry here get a
        // receive worker, and that entry supplies the action id it waits for.
        HashMap<Long, Long> clusterMemberActionIdMap = new HashMap<>();

        // Parallel send action to all WebSockets of cluster members
        ArrayList<MeasuringAgentClusterWebSocketClientsSendActionThread> sendActionThreadList = new ArrayList<>();
        for (MeasuringAgentWebSocketClient webSocketClient : this.webSocketClientMap.values())
        {
            // Members whose socket is not connected get no send worker.
            if (webSocketClient.isWebSocketConnected() == true)
            {
                MeasuringAgentClusterMemberData clusterMemberData = webSocketClient.getMeasuringAgentClusterMemberData();

                // Get JsonObject defining cluster member specific action
                JsonObject clusterMemberSpecificObject = null;
                if (clusterMemberSpecificObjectMap != null)
                {
                    // Null when the map is null or has no entry for this member id; every worker
                    // gets the same shared jsonObject.
                    clusterMemberSpecificObject = clusterMemberSpecificObjectMap.get(clusterMemberData.getClusterMemberId());
                }

                MeasuringAgentClusterWebSocketClientsSendActionThread sendActionThread =
                        new MeasuringAgentClusterWebSocketClientsSendActionThread(this.log,
                                                                                    webSocketClient,
                                                                                    jsonObject,
                                                                                    clusterMemberSpecificObject,
                                                                                    clusterMemberResponseTimeoutMillis,
                                                                                    clusterMemberActionIdMap,
                                                                                    actionFailedClusterMemberMap);

                sendActionThread.setName("C-" + this.clusterId + " WebSocket Send Action Thread " +
                                                    clusterMemberData.getClusterMemberId() + "->" + clusterMemberData.getAgentId());
                sendActionThread.setDaemon(true);
                sendActionThread.start();
                sendActionThreadList.add(sendActionThread);

                // Small pause between thread starts
                Thread.currentThread().sleep(10);
            }
        }

        // Wait for all send action threads to be finished
        for (MeasuringAgentClusterWebSocketClientsSendActionThread sendActionThread : sendActionThreadList)
        {
            try
            {
                // Allows up to 120 s per send worker, joined in turn.
                sendActionThread.join(120000);
            }
            catch (InterruptedException iex)
            {
                MeasuringAgentClusterMemberData clusterMemberData = sendActionThread.getMeasuringAgentClusterMemberData();
                this.log.message(9,
                                    "WebSocket send cluster action '" + action + "' to cluster member failed: " + clusterMemberData.getAgentHost() + ":" + clusterMemberData.getAgentPort(), iex);
            }
        }

        // Wait for response of all cluster members
        HashMap<Long, JsonObject> jsonResponseClusterMemberMap = new HashMap<>();
        ArrayList<MeasuringAgentClusterWebSocketClientsReceiveActionThread> receiveActionThreadList = new ArrayList<>();
        // Iterates all clients, not just the connected ones; an entry in clusterMemberActionIdMap
        // is what selects a member here.
        for (MeasuringAgentWebSocketClient webSocketClient : this.webSocketClientMap.values())
        {
            MeasuringAgentClusterMemberData clusterMemberData = webSocketClient.getMeasuringAgentClusterMemberData();

            if (clusterMemberActionIdMap.containsKey(clusterMemberData.getClusterMemberId()) == true)
            {
                // Read only after the containsKey check, because get on a missing id returns null,
                // and unboxing null into long would throw NullPointerException.
                long actionId = clusterMemberActionIdMap.get(clusterMemberData.getClusterMemberId());

                // Gets the trimmed action name and the member's action id, plus the success set,
                // failure map and response map that make up the result.
                MeasuringAgentClusterWebSocketClientsReceiveActionThread receiveActionThread =
                        new MeasuringAgentClusterWebSocketClientsReceiveActionThread(this.log,
                                                                                    webSocketClient,
                                                                                    action,
                                                                                    actionId,
                                                                                    actionSuccessfulClusterMemberSet,
                                                                                    actionFailedClusterMemberMap,
                                                                                    jsonResponseClusterMemberMap);

                receiveActionThread.setName("C-" + this.clusterId + " WebSocket Receive Action Thread " +
                                                            clusterMemberData.getClusterMemberId() + "->" + clusterMemberData.getAgentId());
                receiveActionThread.setDaemon(true);
                receiveActionThread.start();
                receiveActionThreadList.add(receiveActionThread);

                // Small pause between thread starts
                Thread.currentThread().sleep(10);
            }
        }

        // Wait for all receive action threads to be finished
        for (MeasuringAgentClusterWebSocketClientsReceiveActionThread receiveActionThread : receiveActionThreadList)
        {
            try
            {
                // The join limit is the response timeout plus 5 s of slack; for example, 30000 ms
                // gives 35000 ms per worker.
                receiveActionThread.join(clusterMemberResponseTimeoutMillis + 5000);
            }
            catch (InterruptedException iex)
            {
                MeasuringAgentClusterMemberData clusterMemberData = receiveActionThread.getMeasuringAgentClusterMemberData();
                this.log.message(9,
                                    "WebSocket receive cluster action '" + action + "' from cluster member failed: " + clusterMemberData.getAgentHost() + ":" + clusterMemberData.getAgentPort(), iex);
            }
        }

        // The duration covers validation, both phases and all joins.
        MeasuringAgentClusterActionResult measuringAgentClusterActionResult =
                new MeasuringAgentClusterActionResult(
                        this.clusterMemberDataList,
                        actionSuccessfulClusterMemberSet,
                        actionFailedClusterMemberMap,
                        jsonResponseClusterMemberMap,
                        clusterActionStartTimestamp,
                        System.currentTimeMillis() - clusterActionStartTimestamp);

        return(measuringAgentClusterActionResult);
    }

}
