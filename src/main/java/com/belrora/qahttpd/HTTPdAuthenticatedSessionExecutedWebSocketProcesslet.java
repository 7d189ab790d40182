/*
 * Bundles a request header id, an authenticated session and a WebSocket receiver thread into one
 * immutable record. The final fields are set once in the constructor and read back through
 * package-private getters.
 */
package com.belrora.qahttpd;

class HTTPdAuthenticatedSessionExecutedWebSocketProcesslet {

	/**
	 * The requestHeaderId.
	 */
	private final long requestHeaderId;

	/**
	 * The authenticatedSession.
	 */
	private final HTTPdAuthenticatedSession authenticatedSession;

	/**
	 * The webSocketReceiverThread.
	 */
	private final HTTPdWebSocketReceiverThread webSocketReceiverThread;

	// -------------------------------------------------------------
	//
	// package protected constructor
	//
	// -------------------------------------------------------------

	HTTPdAuthenticatedSessionExecutedWebSocketProcesslet(long requestHeaderId, HTTPdAuthenticatedSession authenticatedSession,
			HTTPdWebSocketReceiverThread webSocketReceiverThread) {
		// Arguments are stored as given with no null check, so a null passed here comes back
		// unchanged from the matching getter.
		this.requestHeaderId = requestHeaderId;
		this.authenticatedSession = authenticatedSession;
		this.webSocketReceiverThread = webSocketReceiverThread;
	}

	// -------------------------------------------------------------
	//
	// authenticated session - getter
	//
	// -------------------------------------------------------------

	long getRequestHeaderId() {
		return this.requestHeaderId;
	}

	/**
	 * Returns the same live session object that was passed in, so changes made through it affect
	 * that shared session.
	 */
	HTTPdAuthenticatedSession getAuthenticatedSession() {
		return this.authenticatedSession;
	}

	HTTPdWebSocketReceiverThread getWebSocketReceiverThread() {
		return this.webSocketReceiverThread;
	}
}
