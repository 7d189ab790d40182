/*
 * Runs one background consumer thread per alarm adapter. Producers call addAlarmEvent, which
 * pushes events onto an internal blocking deque. The thread started by startInternalThread takes
 * them off in arrival order and passes each to the subclass's processAlarmEvent. setContext must
 * run before startInternalThread or addAlarmEvent, because the loop and both methods use the log
 * it assigns.
 */
package com.belrora.qahttpd;

import java.util.concurrent.LinkedBlockingDeque;

public abstract class HTTPdSecurityIpBlacklistAbstractAlarmAdapter implements Runnable {
	
	public HTTPdLogAdapterInterface log;
	public String nickname;
	public QAHTTPdContext httpdContext;
	
	/**
	 * Events enter at the head and leave at the tail, so the deque works as a first-in, first-out
	 * queue.
	 */
	private volatile LinkedBlockingDeque<HTTPdSecurityIpBlacklistAlarmAdapterQueueElement> alarmQueue =
			new LinkedBlockingDeque<HTTPdSecurityIpBlacklistAlarmAdapterQueueElement>();
	
	void setContext(String nickname, QAHTTPdContext httpdContext) {
		this.nickname = nickname;
		this.httpdContext = httpdContext;
		this.log = httpdContext.getProperties().getLogAdapter();		
	}
	
	public abstract void init(String[] args) throws Exception;
	
	void startInternalThread() {
		Thread t = new Thread(this);
		t.setName("Alarm Adapter \"" + nickname + "\"");
		// A daemon thread, so this endless loop does not keep the JVM running at shutdown.
		t.setDaemon(true);
		t.start();
		log.message(7, "Alarm adapter \"" + nickname + "\" started");
	}

	@Override
	public void run() {
		while (true) {
			try {
				// Blocks while the queue is empty and resumes as soon as addAlarmEvent supplies an
				// event.
				HTTPdSecurityIpBlacklistAlarmAdapterQueueElement alarmAdapterQueueElement = alarmQueue.takeLast();
				log.message(4, "Start processing alarm event");
				processAlarmEvent(alarmAdapterQueueElement);
			} catch (Exception ex) {
				// Any exception from one event is logged here and the loop moves on to the next
				// event.
				log.message(9, "Error in alarm adapter", ex);
			}
		}
	}
	
	void addAlarmEvent(HTTPdSecurityIpBlacklistAlarmAdapterQueueElement alarmAdapterQueueElement) {
		alarmQueue.addFirst(alarmAdapterQueueElement);
		log.message(4, "Alarm event added to internal queue of alarm adapter \"" + nickname + "\"");
	}
	
	public abstract void processAlarmEvent(HTTPdSecurityIpBlacklistAlarmAdapterQueueElement alarmEvent) throws Exception;

}
