package com.galnemex.tools.http;

import com.galnemex.tools.logging.LogAdapterInterface;

import java.util.ArrayList;

/**
 * The processing threads of one HTTP client. They are started by the constructor and take the
 * requests from the pending request queue of the client context.<br>
 * Package private.
 */
class HTTPClientProcessingThreadPool {

	private final LogAdapterInterface log;
	private final ArrayList<HTTPClientProcessingThread> threadList = new ArrayList<>();



	/**
	 * Starts clientContext.getNumProcessingThreads() daemon threads. Their names take the creating
	 * thread's name as prefix.<br>
	 *
	 * @param clientContext HTTPClientContext object
	 */
	HTTPClientProcessingThreadPool(HTTPClientContext clientContext) {
		this.log = clientContext.getLogAdapter();
		// A creating thread named "main" gives the names "main-HTTPClientProcessing-1",
		// "main-HTTPClientProcessing-2", and so on.
		String threadNamePrefix = Thread.currentThread().getName() + "-HTTPClientProcessing-";
		for (int x = 0; x < clientContext.getNumProcessingThreads(); x++) {
			HTTPClientProcessingThread processingThread = new HTTPClientProcessingThread(clientContext);
			processingThread.setName(threadNamePrefix + (x + 1));
			processingThread.setDaemon(true);
			threadList.add(processingThread);
		}
		// All threads are created and added before any of them starts, so the list is complete
		// before a thread runs.
		for (HTTPClientProcessingThread processingThread : threadList) {
			processingThread.start();
		}
	}



	/**
	 * Stops all processing threads and waits until they have terminated, in total at most
	 * timeoutMillis.<br>
	 *
	 * @param timeoutMillis maximum wait time in milliseconds
	 */
	void stop(int timeoutMillis) {
		for (HTTPClientProcessingThread processingThread : threadList) {
			// The flag is set before the interrupt, so a thread woken from wait or sleep already
			// sees it.
			processingThread.setExitFlag();
			processingThread.interrupt();
		}
		// One deadline is shared by all joins. With 3 threads and 1000 ms the total wait is about
		// 1000 ms, not 3000 ms.
		long endTimestamp = System.currentTimeMillis() + timeoutMillis;
		try {
			for (HTTPClientProcessingThread processingThread : threadList) {
				long remainingMillis = endTimestamp - System.currentTimeMillis();
				// This also avoids join(0), which would wait without limit. Threads not joined are
				// still reported below.
				if (remainingMillis <= 0) {
					break;
				}
				processingThread.join(remainingMillis);
			}
		} catch (InterruptedException ie) {
			// Restores the interrupt flag, and the alive check below still runs.
			Thread.currentThread().interrupt();
		}
		for (HTTPClientProcessingThread processingThread : threadList) {
			if (processingThread.isAlive()) {
				log.message(8, "HTTP client processing thread " + processingThread.getName() + " not terminated within " + timeoutMillis + " ms");
			}
		}
	}



	/**
	 * Debug output with one line per thread. The request part appears only while the thread holds
	 * a request.
	 */
	void dumpToStdout() {
		System.out.println("--- vvv --- " + getClass().getSimpleName() + " --- vvv ---");
		for (HTTPClientProcessingThread processingThread : threadList) {
			String output = processingThread.getName() + " | " + HTTPClientProcessingThread.threadStateToString(processingThread.getThreadState());
			HTTPRequest httpRequest = processingThread.getThreadBusyHTTPRequest();
			if (httpRequest != null) {
				output += " | request id = " + httpRequest.getId() + ", " + httpRequest.getHttpRequestMethod() + " " + httpRequest.getUrl();
			}
			System.out.println(output);
		}
		System.out.println("--- ^^^ --- " + getClass().getSimpleName() + " --- ^^^ ---");
	}
}
