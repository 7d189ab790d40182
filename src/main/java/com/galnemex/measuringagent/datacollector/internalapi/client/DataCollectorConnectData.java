/*
 * Holds a fixed host and port pair, set once by the constructor and only read back through the
 * getters.
 */
package com.galnemex.measuringagent.datacollector.internalapi.client;

//------------------------------------------------------------------------------------
//Host and port at which a Data Collector serves its API
//------------------------------------------------------------------------------------
public class DataCollectorConnectData {
    private final String host;
    private final int port;

    //------------------------------------------------------------------------------------
    // constructor
    //------------------------------------------------------------------------------------
    public DataCollectorConnectData(String host, int port) {
        // Values are stored as passed, so a null host or a port outside 0 to 65535 is not rejected
        // here.
        this.host = host;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

} // of class DataCollectorConnectData
