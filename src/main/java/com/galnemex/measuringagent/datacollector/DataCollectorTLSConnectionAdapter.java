/*
 * HTTPS connection adapter for the data collector's internal server. init binds an SSL server
 * socket, trying successive ports if the bind fails, and writes the port actually bound to the
 * file named by the first config argument. getNextConnection then blocks for clients and wraps
 * each accepted socket in an HTTPdConnection. shutdown closes the server socket. init must run
 * before the other two, since they use the socket and properties it sets.
 */
package com.galnemex.measuringagent.datacollector;

import com.belrora.qahttpd.HTTPdConnection;
import com.belrora.qahttpd.HTTPdConnectionAdapterInterface;
import com.belrora.qahttpd.HTTPdConnectionList;
import com.belrora.qahttpd.HTTPdLogAdapterInterface;
import com.belrora.qahttpd.QAHTTPdContext;
import com.belrora.qahttpd.QAHTTPdIpPortAdapter;
import com.belrora.qahttpd.QAHTTPdProperties;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.BindException;
import java.net.Socket;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;

public class DataCollectorTLSConnectionAdapter implements HTTPdConnectionAdapterInterface {
	private QAHTTPdContext httpdContext;
	private QAHTTPdIpPortAdapter ipPortAdapter;
	private HTTPdConnectionList connectionList;
	private QAHTTPdProperties httpdProperties;
	private HTTPdLogAdapterInterface log;
	/**
	 * Starts as the port requested by the ip/port adapter and is incremented after each failed
	 * bind, so it ends as the port really in use.
	 */
	private int internalServerPort = -1;
	private SSLServerSocket sslServerSocket = null;
	
	private static final String[] ENABLED_SSL_PROTOCOLS = new String[] { "TLSv1.1", "TLSv1.2" };
	/**
	 * A BindException is rethrown only when the count exceeds this, so at most 31 binds are
	 * attempted.
	 */
	private static final int MAX_BIND_TRIALS = 30;
	
	public DataCollectorTLSConnectionAdapter() {	
    }
	
    public int getProtocol() {
		return PROTOCOL_HTTPS;
	}
    
    // Init adapter
    public void init(QAHTTPdContext httpdContext, QAHTTPdIpPortAdapter ipPortAdapter, HTTPdConnectionList connectionList) throws IOException {
    	this.httpdContext = httpdContext;
    	this.ipPortAdapter = ipPortAdapter;
    	// configArgs[0] is used as the path of the port file written after a successful bind.
    	String[] configArgs = ipPortAdapter.getConfigArgs();
    	this.connectionList = connectionList;
 		
    	httpdProperties = httpdContext.getProperties();
    	log = httpdProperties.getLogAdapter();
    	internalServerPort = ipPortAdapter.getInternalServerPort(); 
    	
    	// This is a JVM-wide system property, set before the server socket is created so the TLS
    	// handshakes use 2048-bit ephemeral DH keys.
    	System.setProperty("jdk.tls.ephemeralDHKeySize", "2048");
    	 
    	// get SSL server factory
		SSLServerSocketFactory sslServerSocketfactory = ipPortAdapter.getSslServerSocketFactory();
			
  		// open TLS server socket, trying the next port if the bind fails
		log.message(7, HTTPdConnectionAdapterInterface.protocolToString(getProtocol()) + " server starting at port " + internalServerPort);
		int bindTrialCount = 0;
		do {
			bindTrialCount++;			
			try {
				if (ipPortAdapter.getBindAddress() == null) {
					// Without a bind address the socket listens on all local interfaces.
					sslServerSocket = (SSLServerSocket) sslServerSocketfactory.createServerSocket(internalServerPort, ipPortAdapter.getServerBacklog());
				} else {
					sslServerSocket = (SSLServerSocket) sslServerSocketfactory.createServerSocket(internalServerPort, ipPortAdapter.getServerBacklog(), ipPortAdapter.getBindAddress());
				}
				// Reports the possibly incremented port back to the ip/port adapter so it matches
				// the socket actually bound.
				ipPortAdapter.setInternalServerPort(internalServerPort);
				sslServerSocket.setEnabledProtocols(ENABLED_SSL_PROTOCOLS);
				
			} catch (BindException bex) {
				// Example: starting at 9000, ports 9000 through 9030 are tried; the failure at
				// 9030 is the 31st and is rethrown. Each earlier failure waits 1 second, so this
				// can take about 30 seconds.
				if (bindTrialCount > MAX_BIND_TRIALS) {
					throw bex;
				}
				log.message(8, HTTPdConnectionAdapterInterface.protocolToString(getProtocol()) + " server bind to port " +	internalServerPort + " failed. Try now bind to port " + (internalServerPort + 1) + " ...");  				
				internalServerPort++;
				
				// wait 1 second
				try {
					Thread.currentThread().sleep(1000);
				} catch (InterruptedException ie) {
					log.message(10, HTTPdConnectionAdapterInterface.protocolToString(getProtocol()) + " bind to port fatally failed due to InterruptedException");
					// An interrupt during the retry wait ends the whole JVM with status 1 instead
					// of returning an error to the caller.
					System.exit(1);
				}
				continue;
			}
						
			// write port of galnemex collector service to file
			File portFile = new File(configArgs[0]);
			try (PrintWriter pw = new PrintWriter(new FileWriter(portFile))) {
				pw.println("" + internalServerPort);
			}
			
			// done
			break;
		} while(true);
		log.message(4, HTTPdConnectionAdapterInterface.protocolToString(getProtocol()) + " server listening on port " +	internalServerPort);   
    }
    
    public HTTPdConnection getNextConnection() throws IOException {
    	// wait for client request
    	SSLSocket sslSocket  = (SSLSocket) sslServerSocket.accept();
        // Returns null when the context rejects the socket, so callers must handle a null
        // connection.
        if (!verifySocketAccept(sslSocket)) {
			return null;
        }
    	// The configured read timeout is in seconds; Socket.setSoTimeout expects milliseconds.
    	sslSocket.setSoTimeout(httpdProperties.getClientConnectionReadTimeoutSeconds() * 1000);
 	    	
    	// create connection for client request and return it
     	HTTPdConnection httpdConnection = new HTTPdConnection(connectionList, sslSocket, getProtocol(), 
			ipPortAdapter.getExternalServerPort(), internalServerPort, System.currentTimeMillis(), httpdContext);
    	    
    	log.message(4, HTTPdConnectionAdapterInterface.protocolToString(getProtocol()) + " client connected from " + 
			httpdConnection.getRemoteAddress() + " : " + httpdConnection.getRemotePort());
		return httpdConnection;
    }
    
    public boolean verifySocketAccept(Socket s) {
    	return httpdContext.verifySocketAccept(s);
    }
    
	// Shutdown adapter
    public void shutdown() throws IOException {
    	// Closing the server socket makes a thread blocked in accept fail with a SocketException.
    	sslServerSocket.close();
    }
}
