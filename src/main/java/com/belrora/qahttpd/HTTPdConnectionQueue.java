package com.belrora.qahttpd;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * First-in first-out queue of accepted connections, between the accept listener threads that add
 * them and the worker threads that take them.
 */
public class HTTPdConnectionQueue {

    /**
     * Without a capacity bound, add never waits for room, so listener threads are not held up by
     * busy workers.
     */
    private final LinkedBlockingQueue<HTTPdConnection> connectionQueue = new LinkedBlockingQueue<HTTPdConnection>();

    public void addConnection(HTTPdConnection connection) {
        connectionQueue.add(connection);
    }

    /**
     * Blocks until a connection is queued. Interrupting the waiting worker thread ends the wait
     * with InterruptedException, which is how idle workers are stopped.
     */
    public HTTPdConnection getConnection() throws InterruptedException {
        return connectionQueue.take();
    }

    /**
     * A snapshot only; workers may take connections at the same time.
     */
    public int getSize() {
        return connectionQueue.size();
    }
}
