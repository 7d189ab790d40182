package com.belrora.qahttpd;

import java.io.IOException;

import com.belrora.qahttpd.websocket.Frame;
import com.belrora.qahttpd.websocket.MaxPayloadLengthExceedException;

/**
 * Receives the frames of one upgraded WebSocket connection, while the worker thread runs the
 * execute method of the processlet. It enforces the inbound limits (payload per frame, traffic per
 * connection, frames per IP), answers ping and close frames, and hands every data frame to the
 * processlet. When receiving ends for any reason the connection is closed and the worker thread is
 * interrupted, which ends execute.
 */
public class HTTPdWebSocketReceiverThread extends Thread {

    private final HTTPdWebSocketProcessletInterface processlet;
    private final HTTPdWebSocketContext webSocketContext;
    private final QAHTTPdContext httpdContext;
    private final HTTPdWorkerThread workerThread;
    private final HTTPdLogAdapterInterface log;

    /**
     * Set by the worker thread when execute has ended, so a late end of receiving never interrupts
     * the worker while it already serves another connection.
     */
    private boolean executeEnded = false;

    protected HTTPdWebSocketReceiverThread(HTTPdWebSocketProcessletInterface processlet, HTTPdWebSocketContext webSocketContext,
            QAHTTPdContext httpdContext, HTTPdWorkerThread workerThread) {
        this.processlet = processlet;
        this.webSocketContext = webSocketContext;
        this.httpdContext = httpdContext;
        this.workerThread = workerThread;
        this.log = httpdContext.getLogAdapter();
    }

    public HTTPdWebSocketContext getWebSocketContext() {
        return webSocketContext;
    }

    /**
     * Called by the worker thread after execute has ended. After this returns, this thread no
     * longer interrupts the worker.
     */
    protected void setExecuteEnded() {
        // Uses the same lock as the finally block of run, so the flag is either seen there before
        // the interrupt or not at all.
        synchronized (this) {
            executeEnded = true;
        }
    }

    @Override
    public void run() {
        QAHTTPdProperties httpdProperties = httpdContext.getProperties();
        HTTPdSecurityIpBlacklistThread ipBlacklistThread = httpdContext.getIpBlacklistThread();
        HTTPdConnection connection = webSocketContext.getConnection();
        HTTPdCountingPushbackInputStream pin = connection.getCountingPushbackInputStream();
        HTTPdAuthenticatedSession authenticatedSession = webSocketContext.getHttpdRequest().getRequestHeader().getAuthenticatedSession();
        String remoteAddress = connection.getRemoteAddress();

        try {
            // From here on the byte limit of the counting stream is the inbound traffic limit of
            // the connection, counted from the end of the upgrade request.
            pin.setMaxByteCountLimit(pin.getByteCount() + httpdProperties.getSecurityMaxInboundWebSocketTrafficPerConnection());

            // The interrupt flag is checked only between frames.
            while (!isInterrupted()) {
                // Blocks until one whole frame is read. Breaking the payload or traffic limit ends
                // the loop through the catch blocks below.
                Frame frame = new Frame(pin, httpdProperties.getSecurityMaxInboundWebSocketPayloadLengthPerFrame());

                // Checked only after the frame is read; a rejected frame is discarded and the
                // connection closes in finally.
                if (!ipBlacklistThread.verifyNumberOfReceivedWebSocketFrames(remoteAddress)) {
                    ipBlacklistThread.incrementRejectedInboundWebSocketFrames();
                    log.message(8, "WebSocket frame rejected, too many frames received from " + remoteAddress);
                    return;
                }
                ipBlacklistThread.incrementAcceptedInboundWebSocketFrames();

                // Every frame, ping and pong included, counts as use of the session.
                if (authenticatedSession != null) {
                    authenticatedSession.updateLastUsedTimestamp();
                }

                log.message(4, "WebSocket frame received: " + Frame.opcodeToString(frame.getOpcode()) + ", payload length = " + frame.getPayloadLength());

                switch (frame.getOpcode()) {
                    case Frame.OPCODE_CLOSE:
                        // The close frame is answered with the status code received, then the
                        // connection ends.
                        Frame closeFrame = new Frame();
                        closeFrame.setFin(true);
                        closeFrame.setOpcode(Frame.OPCODE_CLOSE);
                        closeFrame.setPayload(frame.getPayload());
                        webSocketContext.sendFrame(closeFrame);
                        log.message(4, "WebSocket connection closed by client");
                        return;

                    case Frame.OPCODE_PING:
                        Frame pongFrame = new Frame();
                        pongFrame.setFin(true);
                        pongFrame.setOpcode(Frame.OPCODE_PONG);
                        // A pong must carry the ping's payload unchanged.
                        pongFrame.setPayload(frame.getPayload());
                        webSocketContext.sendFrame(pongFrame);
                        break;

                    case Frame.OPCODE_PONG:
                        break;

                    default:
                        // Runs on this thread, so a slow processReceivedFrame also delays reading
                        // further frames and answering pings.
                        processlet.processReceivedFrame(frame, webSocketContext, httpdContext);
                        break;
                }
            }
        } catch (MaxPayloadLengthExceedException e) {
            // Each limit breach and processlet rejection is reported for the remote address; the
            // connection then closes in finally.
            ipBlacklistThread.reportTooLargeInboundWebSocketPayload(remoteAddress);
            log.message(8, "WebSocket frame payload limit of " + httpdProperties.getSecurityMaxInboundWebSocketPayloadLengthPerFrame() + " bytes exceeded by " + remoteAddress);
        } catch (HTTPdRequestSizeLimitExceededException e) {
            ipBlacklistThread.reportTooLargeInboundWebSocketTraffic(remoteAddress);
            log.message(8, "WebSocket inbound traffic limit of " + httpdProperties.getSecurityMaxInboundWebSocketTrafficPerConnection() + " bytes per connection exceeded by " + remoteAddress);
        } catch (HTTPdWebSocketUnsupportedDataException e) {
            ipBlacklistThread.reportUnwantedWebSocketFrame(remoteAddress);
            log.message(8, "Unwanted WebSocket frame received from " + remoteAddress + ": " + e.getMessage());
        } catch (HTTPdWebSocketUnauthorizedAccessException e) {
            ipBlacklistThread.reportUnauthorizedWebSocketAccess(remoteAddress);
            log.message(8, "Unauthorized WebSocket access from " + remoteAddress + ": " + e.getMessage());
        } catch (InterruptedException e) {
            log.message(4, "WebSocket receiver interrupted");
        } catch (IOException e) {
            log.message(4, "WebSocket connection closed: " + e.getMessage());
        } catch (Throwable t) {
            // Runtime exceptions from the processlet land here, except
            // HTTPdWebSocketUnauthorizedAccessException, which the clause above catches.
            log.message(9, "Failed processing received WebSocket frame", t);
        } finally {
            // Runs on every exit path. The worker is interrupted only while execute still runs, so
            // it is never interrupted after setExecuteEnded.
            connection.close();
            synchronized (this) {
                if (!executeEnded) {
                    workerThread.interrupt();
                }
            }
        }
    }
}
