package com.belrora.qahttpd;

import java.io.IOException;

import com.belrora.qahttpd.websocket.Frame;

/**
 * One upgraded WebSocket connection as seen by its processlet: the upgrade request and the
 * connection, and the methods to send frames. Sends are serialized on this object, so frames from
 * several threads never interleave.
 */
public class HTTPdWebSocketContext {

    private final HTTPdRequest httpdRequest;
    private final HTTPdConnection connection;

    protected HTTPdWebSocketContext(HTTPdRequest httpdRequest, HTTPdConnection connection) {
        this.httpdRequest = httpdRequest;
        this.connection = connection;
    }

    /**
     * The HTTP request that asked for the WebSocket upgrade, with its header, session and remote
     * address.
     */
    public HTTPdRequest getHttpdRequest() {
        return httpdRequest;
    }

    public HTTPdConnection getConnection() {
        return connection;
    }

    /**
     * Writes the frame and flushes it at once.
     */
    public void sendFrame(Frame frame) throws IOException {
        // The lock is this object, so a frame from the receiver thread and one from the worker are
        // written one after the other, never interleaved.
        synchronized (this) {
            connection.writeWebSocketFrame(frame);
        }
    }

    /**
     * Sends the text as one unfragmented, unmasked text frame in UTF-8.
     */
    public void sendTextFrame(String text) throws IOException {
        Frame frame = new Frame();
        frame.setFin(true);
        frame.setOpcode(Frame.OPCODE_TEXT);
        // FIN set with one frame means the whole text goes in one frame, however long. A null text
        // throws NullPointerException.
        frame.setPayload(text.getBytes("UTF-8"));
        sendFrame(frame);
    }
}
