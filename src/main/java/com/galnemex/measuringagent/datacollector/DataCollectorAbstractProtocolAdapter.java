/*
 * Base class for protocol adapters. It holds the collector context and the HTTP log adapter, and
 * reads test job limits from the job properties. Each limit getter validates its value and throws
 * ProtocolAdapterErrorException when the value is missing or out of range.
 */
package com.galnemex.measuringagent.datacollector;

import com.belrora.qahttpd.HTTPdLogAdapterInterface;

public abstract class DataCollectorAbstractProtocolAdapter {
	private DataCollectorContext dataCollectorContext;
	public final HTTPdLogAdapterInterface log;
	
	/**
	 * The context must already have its HTTP context set, because the log adapter is read here and
	 * not later.
	 */
	public DataCollectorAbstractProtocolAdapter(DataCollectorContext dataCollectorContext) {
		this.dataCollectorContext = dataCollectorContext;
		this.log = dataCollectorContext.getHttpdContext().getLogAdapter();
	}
	
	public DataCollectorContext getDataCollectorContext() {
		return this.dataCollectorContext;
	}
	
	public int getProtocolType() {
		return this.dataCollectorContext.getProtocolType();
	}
	
	public int getConcurrentUsers() {
		// The fallback -1 means a missing property also fails the check below.
		int concurrentUsers = this.dataCollectorContext.getTestjobProperties().getPropertyAsInt("testjobConcurrentUsers", -1);
		if (concurrentUsers < 1) {
			throw new ProtocolAdapterErrorException("Invalid number of concurrent users: " + concurrentUsers);
		}
		return concurrentUsers;
	}
	
	public int getMaxTestDuration() {
		int maxTestDuration = this.dataCollectorContext.getTestjobProperties().getPropertyAsInt("testjobMaxTestDuration", -1);
		if (maxTestDuration < 1) {
			throw new ProtocolAdapterErrorException("Invalid max test duration " + maxTestDuration);
		}
		return maxTestDuration;
	}
	
	public int getMaxLoopsPerUser() {
		int maxLoopsPerUser = this.dataCollectorContext.getTestjobProperties().getPropertyAsInt("testjobMaxLoopsPerUser", -1);
		// Like users, duration and loops must be at least 1.
		if (maxLoopsPerUser < 1) {
			throw new ProtocolAdapterErrorException("Invalid number of max loops per user " + maxLoopsPerUser);
		}
		return maxLoopsPerUser;
	}
	
	public int getRampUpTime() {
		int rampUpTime = this.dataCollectorContext.getTestjobProperties().getPropertyAsInt("testjobRampUpTime", -1);
		// Ramp-up time alone may be 0. A value of 0 is accepted, while -1 (missing) throws.
		if (rampUpTime < 0) {
			throw new ProtocolAdapterErrorException("Invalid ramp up time " + rampUpTime);
		}
		return rampUpTime;
	}
	
	
	public abstract void initializeProtocol() throws Exception;
	
	public abstract void startProtocol() throws Exception;

	public abstract void stopProtocol() throws Exception;
}
