package com.belrora.qahttpd;

import java.io.IOException;

import com.belrora.qahttpd.websocket.Frame;

/**
 * Interface for WebSocket processlets: classes in a loadable class path that serve a WebSocket
 * connection upgraded at their URL path. Each connection gets its own instance. The server calls
 * onOpen, then runs execute on the worker thread until it is interrupted, while a receiver thread
 * hands every received data frame to processReceivedFrame; onClose is called last.
 */
public interface HTTPdWebSocketProcessletInterface {

    /**
     * Called once after the upgrade, before any frame is received.
     */
    default void onOpen(HTTPdWebSocketContext webSocketContext, QAHTTPdContext httpdContext) throws IOException {
    }

    /**
     * Called by the receiver thread for each received text, binary or continuation frame. Control
     * frames (close, ping, pong) are handled by the server.
     */
    void processReceivedFrame(Frame frame, HTTPdWebSocketContext webSocketContext, QAHTTPdContext httpdContext)
            throws IOException, InterruptedException, HTTPdWebSocketUnsupportedDataException, HTTPdWebSocketUnauthorizedAccessException;

    /**
     * Runs on the worker thread for the lifetime of the connection. The thread is interrupted when
     * the connection ends.
     */
    void execute(HTTPdWebSocketContext webSocketContext, QAHTTPdContext httpdContext)
            throws IOException, InterruptedException, HTTPdWebSocketUnsupportedDataException, HTTPdWebSocketUnauthorizedAccessException;

    /**
     * Called once after execute has ended.
     */
    default void onClose(HTTPdWebSocketContext webSocketContext, QAHTTPdContext httpdContext) throws IOException {
    }
}
