package com.belrora.qahttpd;

/**
 * The thread executing the anonymous Sessions housekeeping periodically. 
 * This is executed once every 30 seconds.
 *
 */
class HTTPdAnonymousSessionMapHousekeepingThread extends Thread {

	public static final String THREAD_NAME = "ANON-SESSION HK";

	private volatile QAHTTPdContext httpdContext;
	private QAHTTPdProperties httpdProperties;
	private HTTPdLogAdapterInterface log = null;
	private HTTPdAnonymousSessionMap anonymousSessionMap = null;
	
	protected HTTPdAnonymousSessionMapHousekeepingThread(QAHTTPdContext httpdContext) {
		this.httpdContext = httpdContext;
		this.httpdProperties = httpdContext.getProperties();
		// keep reference to the log adapter locally
		this.log = httpdProperties.getLogAdapter();
		anonymousSessionMap = httpdContext.getAnonymousSessionMap();
	}
	

	@Override
	public void run() {		
		while(true) {
			try {
				// Sleeps before the first run, so housekeeping first happens 30 seconds after
				// start; an interrupt is caught below and the loop continues.
				Thread.sleep(30000L);
				anonymousSessionMap.executeHousekeeping(httpdContext);
			} catch (Throwable tr) {
				log.message(9, "Internal error in housekeeping thread for anonymous sessions", tr);
			}
		}
	}


}

// end of HTTPdAnonymousSessionMapHousekeepingThread.java
