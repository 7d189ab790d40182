/*
 * Keeps a shared list of client connections matched by protocol, host and port, lending out an
 * idle match or opening a new one, and totals the bytes all their streams move.
 * getConnectionFromPool searches the list for a matching connection not in use and claims it;
 * otherwise createNewConnectionInPool builds an HTTPConnection, passes it the pool's timeouts,
 * outbound address and SSL settings, connects it and only then adds it. Callers hand connections
 * back with returnConnectionToPool, either freeing them for reuse or removing and closing them,
 * and closePool disconnects everything. Every access to the list is synchronized on the list
 * itself. Each connection's streams call onReadDataStream and onWriteDataStream, which add to
 * atomic totals and forward to optional listeners.
 */
package com.galnemex.tools.http;

import com.galnemex.tools.lib.BufferedByteCountInputStreamCallbackInterface;
import com.galnemex.tools.lib.BufferedByteCountOutputStreamCallbackInterface;
import com.galnemex.tools.logging.LogAdapterInterface;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;

// +------------------+
// | ConnectionPool   |
// +------------------+
class HTTPConnectionPool implements BufferedByteCountInputStreamCallbackInterface, BufferedByteCountOutputStreamCallbackInterface
	{
	// Defaults
	static final int					DEFAULT_TCP_CONNECT_TIMEOUT_MILLIS 	= 10000;		// [10 sec.] (The timeout to open a network connection.)
	static final int	 				DEFAULT_SSL_HANDSHAKE_TIMEOUT_MILLIS	= 8000;			// [ 8 sec.] (Only for SSL connections after a successful connect. The timeout for the SSL handshake negotiation.)

	// Vars
	private final HTTPClientContext					clientContext;
	private final LogAdapterInterface				log;

	/**
	 * Every method that reads or changes this list does so inside synchronized(poolList).
	 */
	private final ArrayList<HTTPConnection> 		poolList=new ArrayList<HTTPConnection>();

	/**
	 * These settings are read only when a connection is created, so changing them affects only
	 * connections opened afterwards.
	 */
	private int									 	tcpConnectTimeoutMillis = DEFAULT_TCP_CONNECT_TIMEOUT_MILLIS;
	private int										sslHandshakeTimeoutMillis = DEFAULT_SSL_HANDSHAKE_TIMEOUT_MILLIS;
	private InetAddress								localOutboundAddress = null;

	private String	   							   	limitSSLVersion	 	= null;
	private TrustManager[]						  	trustManagers	 	= null;
	/**
	 * Keyed by "host|port", for example "server.local|443", and consulted only when the client
	 * context has no global key managers.
	 */
	private final HashMap<String, KeyManager[]>  	clientAuthKeyManagersMap = new HashMap<String, KeyManager[]>();

	/**
	 * Atomic so that streams of several connections can add their counts without taking a lock.
	 */
	private final AtomicLong							totalBytesSent=new AtomicLong();
	private final AtomicLong							totalBytesReceived=new AtomicLong();

	private HTTPClientCountBytesSentInterface		countBytesSentInterface = null;
	private HTTPClientCountBytesReceivedInterface 	countBytesReceivedInterface =null;
	
	// +-----------------------------------------------------------------+
	// | Create Pool                                                     |
	// +-----------------------------------------------------------------+
	HTTPConnectionPool(HTTPClientContext clientContext)
		{
		this.clientContext=clientContext;
		this.log=clientContext.getLogAdapter();
		}
	
	// +-----------------------------------------------------------------+
	// | Getter / Setter                                                 |
	// +-----------------------------------------------------------------+
	public HTTPClientContext getClientContext() {return(this.clientContext);}
	
	void setTCPConnectTimeoutMillis(int tcpConnectTimeoutMillis)
		{
		// Only negative values are rejected; zero is stored as given.
		if (tcpConnectTimeoutMillis < 0) throw new IllegalArgumentException("Invalid value for tcpConnectTimeoutMillis: " + tcpConnectTimeoutMillis);
		this.tcpConnectTimeoutMillis=tcpConnectTimeoutMillis;
	 	}

	int getTcpConnectTimeoutMillis() {return(this.tcpConnectTimeoutMillis);}

	void setSSLHandshakeTimeoutMillis(int sslHandshakeTimeoutMillis)
		{
		if (sslHandshakeTimeoutMillis < 0) throw new IllegalArgumentException("Invalid value for sslHandshakeTimeoutMillis: " + sslHandshakeTimeoutMillis);
		this.sslHandshakeTimeoutMillis=sslHandshakeTimeoutMillis;
		}

	int getSslHandshakeTimeoutMillis() {return(this.sslHandshakeTimeoutMillis);}

	void setLocalOutboundAddress(InetAddress localOutboundAddress)
		{
		this.localOutboundAddress=localOutboundAddress;
		}

	void setLimitSSLVersion(String limitSSLVersion)
		{
		this.limitSSLVersion=limitSSLVersion;
		}

	void setTrustManager(TrustManager[] trustManagers)
		{
		this.trustManagers=trustManagers;
		}

	void addClientAuthKeyManagers(String serverHost,
								  int serverPort,
								  KeyManager[] clientAuthKeyManagers)
		{
		// The key uses the host string exactly as given, so it is case-sensitive even though pool
		// matching is not; a second call for the same host and port replaces the earlier managers.
		String clientAuthKey=serverHost + "|" + serverPort;
		this.clientAuthKeyManagersMap.put(clientAuthKey, clientAuthKeyManagers);
		}

	void removeAllClientAuthKeyManagers()
		{
		// Affects only connections created later; open connections keep the managers they
		// connected with.
		this.clientAuthKeyManagersMap.clear();
		}

	void setCountTransmitBytesInterfaces(HTTPClientCountBytesSentInterface bytesSentInterface,
										 HTTPClientCountBytesReceivedInterface bytesReceivedInterface)
		{
		this.countBytesSentInterface=bytesSentInterface;
		this.countBytesReceivedInterface=bytesReceivedInterface;
		}
	
	// +-----------------------------------------------------------------+
	// | Get Connection from Pool                                        |
	// +-----------------------------------------------------------------+
	HTTPConnection getConnectionFromPool(String protocol,
										 String serverHost,
										 int serverPort) throws NoSuchAlgorithmException, KeyManagementException, IOException
		{
		// Check params
		if ((protocol.compareTo("http") != 0) && (protocol.compareTo("https") != 0)) throw new IllegalArgumentException("Invalid protocol");
		// Same host and port checks as the HTTPConnection constructor, done before any lock is
		// taken.
		if ((serverHost == null) || (serverHost.trim().length() == 0)) throw new IllegalArgumentException("Host is null or an empty string");
		if ((serverPort < 0) || (serverPort > 65535)) throw new IllegalArgumentException("Invalid port number: " + serverPort);
		
		HTTPConnection httpConnection;
		
		// The search and the in-use marking share one lock, so two threads cannot claim the same
		// connection; the lock is released before a new connection is created, so concurrent
		// callers for one host may each open their own.
		synchronized (this.poolList)
			{
		  	// Try to find an existing connection which is not in use
		  	for (Iterator<HTTPConnection> i=this.poolList.iterator(); i.hasNext(); )
				{
				httpConnection=i.next();
		
				// Protocol and host compare case-insensitively and the port exactly; the first
				// idle match in list order wins.
				if ((protocol.equalsIgnoreCase(httpConnection.getProtocol())) && (serverHost.equalsIgnoreCase(httpConnection.getServerHost())) && (serverPort == httpConnection.getServerPort()) && (httpConnection.isInUse() == false))
					{
					// Limit the use of connection in this pool (Set use flag true)
					httpConnection.setInUse(true);	
					// Counted only on this reuse path; a freshly created connection keeps a reuse
					// count of 0.
					httpConnection.incReuseCount();
					this.log.message(4, this.getClass().getSimpleName() + ": Get reused connection from pool to " + serverHost + ":" + serverPort);
					return(httpConnection);
					}
				}
			}
		
		// Create new connection in pool
		return(this.createNewConnectionInPool(protocol, serverHost, serverPort));
		}
		
	// +-----------------------------------------------------------------+
	// | Create new connection network and save it in the pool.          |
	// | This is only called in case no connection in the pool is        |
	// | reusable.                                                       |
	// +-----------------------------------------------------------------+
	HTTPConnection createNewConnectionInPool(String protocol,
											 String serverHost,
											 int serverPort) throws NoSuchAlgorithmException, KeyManagementException, IOException
		{
		// Create connection
		HTTPConnection httpConnection=new HTTPConnection(this, protocol, serverHost, serverPort);
		// The outbound address applies to both protocols; the SSL settings below apply only to
		// https.
		if (this.localOutboundAddress != null) httpConnection.setLocalOutboundAddress(this.localOutboundAddress);
		
		// Connect
		switch (protocol)
			{
			case "http":
				httpConnection.connectHTTP(this.tcpConnectTimeoutMillis);
				break;
		
			case "https":
				if (this.limitSSLVersion != null) httpConnection.setLimitSSLVersion(this.limitSSLVersion);
				if (this.trustManagers != null) httpConnection.setTrustManager(this.trustManagers);
				
				// Global key managers from the context take precedence, and the per-host map is
				// looked up only when they are null.
				if (this.clientContext.getGlobalClientAuthKeyManagers() != null)
					{
					// Set global Client Auth KeyManagers
					httpConnection.setClientAuthKeyManagers(this.clientContext.getGlobalClientAuthKeyManagers());
					}
				else
					{
					// Set individual Client Auth KeyManagers (if exists this needs to be set before connect)
					String clientAuthKey=serverHost + "|" + serverPort;
					// After addClientAuthKeyManagers("server.local", 443, km), an https connection
					// to server.local:443 gets km, while one to port 8443 gets none.
					KeyManager[] clientAuthKeyManagers=this.clientAuthKeyManagersMap.get(clientAuthKey);
					if (clientAuthKeyManagers != null) httpConnection.setClientAuthKeyManagers(clientAuthKeyManagers);
					}

				// If connecting throws, the connection is never added to the pool and the
				// exception goes to the caller.
				httpConnection.connectHTTPS(this.tcpConnectTimeoutMillis, this.sslHandshakeTimeoutMillis);
				break;
				
			default:
				// Not reachable, because the HTTPConnection constructor above already rejects any
				// other protocol.
				throw new RuntimeException("Internal error: invalid protocol");
			}		

		// Insert new connection into pool
		synchronized (this.poolList)
			{
			// Added and marked in use under one lock, so getConnectionFromPool never sees it idle
			// before this caller has it.
			this.poolList.add(httpConnection);
			httpConnection.setInUse(true);	
			this.log.message(4, this.getClass().getSimpleName() + ": Create new connection in pool to " + serverHost + ":" + serverPort);
			}
		
		return(httpConnection);
		}
	
	// +-----------------------------------------------------------------+
	// | Set reusable connection in poolList back to use = false         |
	// | A Pool might contain mix-mixture of reusable and non-reusable   |
	// | connections.                                                    |
	// | @return True, if the connection was set available (of found)    |
	// +-----------------------------------------------------------------+
	boolean returnConnectionToPool(HTTPConnection httpConnection, boolean closeConnection)
		{
		HTTPConnection connectionToClose=null;

		synchronized (this.poolList)
			{
			for (int x=0; x < this.poolList.size(); x++)
				{
				HTTPConnection poolConnection=this.poolList.get(x);
				
				// Matched by connection id rather than by object reference.
				if (httpConnection.getId() == poolConnection.getId())
					{
					if (closeConnection == false)
						{
						// Return connection to pool
						poolConnection.setInUse(false);
						this.log.message(4, this.getClass().getSimpleName() + ": Return reusable connection to pool to " + httpConnection.getServerHost() + ":" + httpConnection.getServerPort());
						return(true);
						}
					else
						{
						// Remove connection from pool, it is closed below
						connectionToClose = poolConnection;
						// Removal by index is followed at once by break, so the loop never
						// continues over the shifted list.
						this.poolList.remove(x);							
						this.log.message(4, this.getClass().getSimpleName() + ": Return connection to pool and remove connection to " + httpConnection.getServerHost() + ":" + httpConnection.getServerPort());
						break;
						}
					}
				}
			}
		
		// Close the connection
		if (connectionToClose != null)
			{
			try
				{
				this.log.message(4, this.getClass().getSimpleName() + ": Close connection to " + httpConnection.getServerHost() + ":" + httpConnection.getServerPort());
				// Closed after the lock is released, so a slow close does not hold up other pool
				// calls; a failed close is logged and the method still returns true because the
				// entry is already gone.
				connectionToClose.disconnect();
				}
			catch (IOException ie)
				{
				this.log.message(9, this.getClass().getSimpleName() + ": Failed to close network connection to " + httpConnection.getServerHost() + ":" + httpConnection.getServerPort(), ie);
				}
			return(true);
			}
		else
			{
			this.log.message(8, this.getClass().getSimpleName() + ": Connection to close not exists in pool to " + httpConnection.getServerHost() + ":" + httpConnection.getServerPort());
			// Returns false when no entry has this id, for example after closePool has cleared the
			// list.
			return(false);
			}
		}

	void closePool(boolean clearStatisticalData)
		{
		// The byte totals survive a close unless the caller passes true.
		this.closePool();
		
		if (clearStatisticalData == true)
			{
			this.totalBytesSent.set(0);
			this.totalBytesReceived.set(0);
			}
		}

	void closePool()
		{
		synchronized (this.poolList)
			{
			// Connections still in use are closed too; when their holders hand them back later,
			// returnConnectionToPool finds nothing and returns false.
			for (HTTPConnection httpConnection : this.poolList)
				{
				try
					{
					// Each disconnect runs while the list lock is held, so other pool calls wait
					// until all are closed.
					httpConnection.disconnect();
					}
				catch (SocketException se)
					{
					// Remote dropped the connection (Ignore)
					}
				catch (IOException ie)
					{
					this.log.message(9,"Failed to close network connection to " + httpConnection.getServerHost() + ":" + httpConnection.getServerPort(), ie);
					}
				}
			// The list is cleared even when some disconnects failed.
			this.poolList.clear();
			}
		}

	int getPoolSize()
		{
		synchronized (this.poolList)
			{
			return(this.poolList.size());
			}
		}
	
	// +-----------------------------------------------------------------+
	// | Return List of all Connections (copy of)                        |
	// +-----------------------------------------------------------------+
	HTTPConnection[] getAllConnections()
		{
		HTTPConnection[] httpConnectionList;
		
		synchronized (this.poolList)
			{
			// The array is a snapshot of the list, but the connection objects in it are the live
			// pooled ones.
			httpConnectionList=this.poolList.toArray(new HTTPConnection[0]);
			}
		
		return(httpConnectionList);
		}
	
	// +-----------------------------------------------------------------+
	// | Debug Output                                                    |
	// +-----------------------------------------------------------------+
	void dumpToStdout()
		{
		// Printing works from the snapshot, so the list lock is not held during output.
		HTTPConnection[] httpConnectionList=this.getAllConnections();
		
		System.out.println("--- vvv --- " + this.getClass().getSimpleName() + " --- vvv ---");
		
		for (HTTPConnection httpConnection : httpConnectionList)
			{
			httpConnection.dumpToStdout();
			}
		
		System.out.println("--- ^^^ --- " + this.getClass().getSimpleName() + " --- ^^^ ---");
		}
	
	// +-----------------------------------------------------------------+
	// | Callbacks from the byte counting input and output streams       |
	// | This is called any time when bytes from stream are transmitted  |
	// +-----------------------------------------------------------------+
	@Override
	public void onReadDataStream(int numBytes)
		{
		// Count bytes
		this.totalBytesReceived.addAndGet(numBytes);
		
		// Call callback 
		if (this.countBytesReceivedInterface != null) this.countBytesReceivedInterface.onHTTPClientReceivedBytes(numBytes);
		}
	
	/**
	 * Writes are handled like reads: they are added to the sent total, then passed to the optional
	 * listener.
	 */
	@Override
	public void onWriteDataStream(int numBytes)
		{
		// Count bytes
		this.totalBytesSent.addAndGet(numBytes);

		// Call callback 
		if (this.countBytesSentInterface != null) this.countBytesSentInterface.onHTTPClientSentBytes(numBytes);
		}

	/**
	 * Cumulative over every connection since the pool was created or since closePool(true) last
	 * reset the totals.
	 */
	public long getTotalBytesSent()
		{
		return(this.totalBytesSent.get());
		}
	
	public long getTotalBytesReceived()
		{
		return(this.totalBytesReceived.get());
		}
	}
