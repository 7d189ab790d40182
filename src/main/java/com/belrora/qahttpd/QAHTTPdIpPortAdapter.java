/*
 * Describes one listening endpoint: the external and internal ports, optional bind address,
 * backlog, TLS socket factory, extra arguments and listener-thread count, together with a
 * connection adapter created from a class name. The adapter is instantiated once, in the
 * constructor, through reflection. getJsonObject reports these settings, including the adapter's
 * protocol, for status output.
 */
package com.belrora.qahttpd;

import java.net.InetAddress;

import javax.net.ssl.SSLServerSocketFactory;

import com.eclipsesource.json.JsonObject;

public class QAHTTPdIpPortAdapter {
	private int externalServerPort = -1;
	private int internalServerPort = -1;
	/**
	 * A null value is reported by getJsonObject as [all addresses].
	 */
	InetAddress bindAddress = null;
	private int serverBacklog = -1;
	private String connectionAdapterClassName = null;
	private SSLServerSocketFactory sslServerSocketFactory = null;
	private String[] configArgs = null;
	private int numberOfListenerThreads = 0;
	private HTTPdConnectionAdapterInterface connectionAdapter = null;

	public QAHTTPdIpPortAdapter(
			int externalServerPort, int internalServerPort, InetAddress bindAddress,
			int serverBacklog, String connectionAdapterClassName, SSLServerSocketFactory sslServerSocketFactory,
			String[] configArgs, int numberOfListenerThreads) throws ClassNotFoundException {
		this.externalServerPort = externalServerPort;
		this.internalServerPort = internalServerPort;
		this.bindAddress = bindAddress;
		this.serverBacklog = serverBacklog;
		this.connectionAdapterClassName = connectionAdapterClassName;
		this.sslServerSocketFactory = sslServerSocketFactory;
		this.configArgs = configArgs;
		this.numberOfListenerThreads = numberOfListenerThreads;

		// Class.forName throws ClassNotFoundException directly for an unknown name; any failure
		// while creating the instance through the no-argument constructor, such as a missing
		// constructor or a class that does not implement the interface, is also rethrown as
		// ClassNotFoundException with the cause kept.
		Class<?> connectionAdapterClass = Class.forName(connectionAdapterClassName);
		try {
			this.connectionAdapter = (HTTPdConnectionAdapterInterface)connectionAdapterClass.getDeclaredConstructor().newInstance();
		} catch (Throwable tr) {
			throw new ClassNotFoundException("Error loading connection adapter", tr);
		}
	}

	public int getExternalServerPort() {
		return externalServerPort;
	}
	public int getInternalServerPort() {
		return internalServerPort;
	}
	/**
	 * The only setter here; every other value is fixed by the constructor apart from the
	 * package-visible bindAddress field.
	 */
	public void setInternalServerPort(int internalServerPort) {
		this.internalServerPort = internalServerPort;
	}
	public InetAddress getBindAddress() {
		return bindAddress;
	}
	public int getServerBacklog() {
		return serverBacklog;
	}
	public String getConnectionAdapterClassName() {
		return connectionAdapterClassName;
	}
	public SSLServerSocketFactory getSslServerSocketFactory() {
		return sslServerSocketFactory;
	}
	public String[] getConfigArgs() {
		return configArgs;
	}
	public HTTPdConnectionAdapterInterface getConnectionAdapter() {
		return this.connectionAdapter;
	}
	public int getNumberOfListenerThreads() {
		return this.numberOfListenerThreads;
	}

	public JsonObject getJsonObject() {
		JsonObject jsonObject = new JsonObject();

		jsonObject.add("externalServerPort", externalServerPort);
		jsonObject.add("internalServerPort", internalServerPort);
		// The protocol is read from the adapter instance, not stored in a field, and turned into
		// text by the interface's protocolToString.
		jsonObject.add("protocol", HTTPdConnectionAdapterInterface.protocolToString(connectionAdapter.getProtocol()));

		String bindAddressStr = "[all addresses]";
		if (bindAddress != null) {
			bindAddressStr = bindAddress.getHostAddress();
		}
		jsonObject.add("bindAddress", bindAddressStr);

		jsonObject.add("serverBacklog", serverBacklog);

		jsonObject.add("connectionAdapterClassName", connectionAdapterClassName);

		jsonObject.add("numberOfListenerThreads", this.numberOfListenerThreads);

		return jsonObject;
	}

}
