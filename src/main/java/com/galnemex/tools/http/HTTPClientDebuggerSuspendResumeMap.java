package com.galnemex.tools.http;

import com.galnemex.tools.logging.LogAdapterInterface;

import java.util.HashMap;
import java.util.concurrent.locks.LockSupport;

/**
 * Processing threads suspended by the client debugger, keyed by the id of the request each one
 * holds.<br>
 * A processing thread registers itself here before it starts to wait for its resume. A resume that
 * arrives in between must not be lost, so the resume waits until the thread really waits before
 * it wakes it up.<br>
 * Package private.
 */
class HTTPClientDebuggerSuspendResumeMap {

	private final LogAdapterInterface log;
	/**
	 * Guarded by its own monitor.
	 */
	private final HashMap<Long, HTTPClientProcessingThread> suspendedThreadsMap = new HashMap<>();



	HTTPClientDebuggerSuspendResumeMap(HTTPClientContext clientContext) {
		this.log = clientContext.getLogAdapter();
	}



	/**
	 * Registers a processing thread that is about to suspend. Called by the thread itself.<br>
	 *
	 * @param processingThread processing thread that holds the suspended request
	 */
	void addSuspendedClientProcessingThread(HTTPClientProcessingThread processingThread) {
		// The thread must hold a busy request. A second registration under the same id replaces
		// the first.
		long requestId = processingThread.getThreadBusyHTTPRequest().getId();
		synchronized (suspendedThreadsMap) {
			suspendedThreadsMap.put(requestId, processingThread);
		}
	}



	/**
	 * Resumes the processing thread that holds the suspended request.<br>
	 *
	 * @param requestId id of the suspended request
	 * @return false if no thread is suspended with this request, or if the thread has ended meanwhile
	 */
	boolean resumeSuspendedClientProcessingThread(long requestId) {
		HTTPClientProcessingThread processingThread;
		synchronized (suspendedThreadsMap) {
			// Removed before the wake-up, so a second resume for the same id returns false.
			processingThread = suspendedThreadsMap.remove(requestId);
		}
		if (processingThread == null) {
			log.message(4, "No suspended HTTP request with id " + requestId);
			return false;
		}

		// The thread registers before it waits, so it may not wait yet. A notify sent now would be
		// lost, therefore wait until it waits. A thread that ended (aborted) is not waited for.
		while (processingThread.isAlive() && !isWaitingForResume(processingThread)) {
			// Polls every 0.1 ms (100000 ns) until the thread waits or has ended.
			LockSupport.parkNanos(100000L);
		}
		// The thread ended while it was polled, so there is nothing to resume.
		if (!processingThread.isAlive()) {
			return false;
		}
		processingThread.resumeExecution();
		return true;
	}



	/**
	 * True if the thread waits in Object.wait() called directly by its run() method, which is
	 * where a suspended processing thread waits for its resume.
	 */
	private static boolean isWaitingForResume(HTTPClientProcessingThread processingThread) {
		if (processingThread.getState() != Thread.State.WAITING) {
			return false;
		}
		StackTraceElement[] stackTrace = processingThread.getStackTrace();
		// The top frame must be Object.wait or its native helper wait0.
		if (stackTrace.length == 0 || !stackTrace[0].getClassName().equals("java.lang.Object") || !(stackTrace[0].getMethodName().equals("wait") || stackTrace[0].getMethodName().equals("wait0"))) {
			return false;
		}
		// The first frame outside Object must be HTTPClientProcessingThread.run. A wait inside any
		// other method, such as a lock or a queue, does not count as waiting for the resume.
		for (StackTraceElement element : stackTrace) {
			if (!element.getClassName().equals("java.lang.Object")) {
				return element.getClassName().equals(HTTPClientProcessingThread.class.getName()) && element.getMethodName().equals("run");
			}
		}
		// Only Object frames are on the stack.
		return false;
	}
}
