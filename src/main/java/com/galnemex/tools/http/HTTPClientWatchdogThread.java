package com.galnemex.tools.http;

import com.galnemex.tools.logging.LogAdapterInterface;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Supervises the processing time of each try of a request (sending the request and receiving the
 * response). When a try exceeds the request's processing timeout, the request gets an
 * HTTPTimeoutExceededException as error and its connection is closed, which aborts the blocked
 * processing thread with an IOException. A timeout of 0 disables the supervision of a request.<br>
 * Created and started by the client context. Package private.
 */
class HTTPClientWatchdogThread extends Thread {

	// Interval of the timeout checks
	private static final long CHECK_INTERVAL_MILLIS = 20;

	private final LogAdapterInterface log;
	/**
	 * Volatile, so the flag set by another thread is seen by the loop.
	 */
	private volatile boolean exitFlag = false;
	/**
	 * Start of the supervised try per request [Unix timestamp millis]. Guarded by its own monitor.
	 */
	private final HashMap<HTTPRequest, Long> supervisedRequestsMap = new HashMap<>();



	HTTPClientWatchdogThread(HTTPClientContext clientContext) {
		this.log = clientContext.getLogAdapter();
	}



	void setExitFlag() {
		exitFlag = true;
	}



	void addStartProcessingRequest(HTTPRequest httpRequest) {
		synchronized (supervisedRequestsMap) {
			// A second start for the same request replaces the entry, so each try is timed from
			// its own start.
			supervisedRequestsMap.put(httpRequest, System.currentTimeMillis());
		}
	}



	/**
	 * A request that is not (or no longer) supervised is ignored.
	 */
	void removeEndProcessingRequest(HTTPRequest httpRequest) {
		synchronized (supervisedRequestsMap) {
			supervisedRequestsMap.remove(httpRequest);
		}
	}



	@Override
	public void run() {
		log.message(4, "Thread started");
		try {
			while (!exitFlag) {
				try {
					// Timeouts are detected up to one interval late. A 100 ms timeout fires after
					// roughly 100 to 120 ms.
					Thread.sleep(CHECK_INTERVAL_MILLIS);
				} catch (InterruptedException ie) {
					// An interrupt ends the thread the same way as the exit flag.
					break;
				}

				// Collect timed out requests under the lock, abort them outside of it.
				ArrayList<HTTPRequest> timedOutRequestList = new ArrayList<>();
				// One timestamp is used for all entries of this pass.
				long now = System.currentTimeMillis();
				synchronized (supervisedRequestsMap) {
					Iterator<Map.Entry<HTTPRequest, Long>> iterator = supervisedRequestsMap.entrySet().iterator();
					while (iterator.hasNext()) {
						Map.Entry<HTTPRequest, Long> entry = iterator.next();
						long timeoutMillis = entry.getKey().getRequestSpecificProcessingTimeoutMillis();
						// A timeout of 0 or less is never supervised, and such an entry stays
						// until it is removed. The comparison is strict, so a 500 ms timeout fires
						// only once more than 500 ms have passed.
						if (timeoutMillis > 0 && now - entry.getValue() > timeoutMillis) {
							timedOutRequestList.add(entry.getKey());
							// Removed here, so each timed out try is aborted only once.
							iterator.remove();
						}
					}
				}

				for (HTTPRequest httpRequest : timedOutRequestList) {
					String message = "HTTP processing timeout of " + httpRequest.getRequestSpecificProcessingTimeoutMillis() + " ms exceeded for " + httpRequest.getHttpRequestMethod() + " " + httpRequest.getUrl();
					log.message(8, message);
					// The error is set before the connection is closed, so the processing thread
					// sees it when its blocked I/O fails and does not retry the request.
					httpRequest.setErrorException(new HTTPTimeoutExceededException(message));
					// Without a connection only the error is set.
					HTTPConnection httpConnection = httpRequest.getHTTPConnection();
					if (httpConnection != null) {
						try {
							httpConnection.disconnect();
						} catch (IOException ie) {
							log.message(8, "Failed to close network connection to " + httpConnection.getServerHost() + ":" + httpConnection.getServerPort(), ie);
						}
					}
				}
			}
		} catch (Throwable tr) {
			// Any unexpected error ends the loop, and timeouts are no longer enforced after it.
			log.message(10, "Internal error in " + getClass().getName(), tr);
		} finally {
			log.message(4, "Thread terminated");
		}
	}
}
