package com.galnemex.tools.websocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PushbackInputStream;
import java.net.ProtocolException;
import java.nio.charset.StandardCharsets;

/**
 * Reader thread of one connection: calls onOpen, then reads frames and calls the listener, until
 * the connection is closed by either side, fails, or a callback throws. At the end the connection
 * is closed and onClose is called.<br>
 * Package private.
 */
class WebSocketClientThread extends Thread
{
    private final WebSocketClientContext clientContext;
    private final WebSocketClientListenerInterface clientListener;

    WebSocketClientThread(WebSocketClientContext clientContext, WebSocketClientListenerInterface clientListener)
    {
        this.clientContext = clientContext;
        this.clientListener = clientListener;
    }

    @Override
    public void run()
    {
        try
        {
            clientListener.onOpen(clientContext);
            readFrames();
        }
        catch (Throwable tr)
        {
            reportError(tr, null);
        }

        clientContext.closeContext();
        try
        {
            clientListener.onClose(clientContext);
        }
        catch (Throwable tr)
        {
            tr.printStackTrace();
        }
    }

    private void readFrames()
    {
        // A fragmented message is collected here until its last frame (FIN) is received.
        ByteArrayOutputStream messageBuffer = null;
        byte messageOpcode = -1;
        long messageStartNano = 0;

        while (true)
        {
            Frame frame = null;
            try
            {
                PushbackInputStream in = clientContext.getIn();
                if (in == null || Thread.currentThread().isInterrupted())
                {
                    break;  // closed by disconnect()
                }
                // The first byte is waited for separately, so the receive time starts when the
                // frame starts to arrive.
                int firstByte = in.read();
                if (firstByte == -1)
                {
                    break;  // closed by the server
                }
                in.unread(firstByte);
                long frameStartNano = System.nanoTime();
                frame = new Frame(in, clientContext.getMaxReceivePayloadLength());

                switch (frame.getOpcode())
                {
                    case Frame.OPCODE_TEXT:
                    case Frame.OPCODE_BINARY:
                        if (messageBuffer != null)
                        {
                            messageBuffer = null;
                            reportError(new ProtocolException("New message started before the fragmented message was completed, the fragmented message is dropped"), frame);
                        }
                        if (frame.isFin())
                        {
                            deliverMessage(frame.getOpcode(), frame.getPayload(), frameStartNano, frame);
                        }
                        else
                        {
                            messageBuffer = new ByteArrayOutputStream(frame.getPayload().length * 2);
                            messageBuffer.write(frame.getPayload(), 0, frame.getPayload().length);
                            messageOpcode = frame.getOpcode();
                            messageStartNano = frameStartNano;
                        }
                        break;

                    case Frame.OPCODE_CONTINUATION:
                        if (messageBuffer == null)
                        {
                            reportError(new ProtocolException("Continuation frame received without a started message"), frame);
                            break;
                        }
                        if (messageBuffer.size() + (long) frame.getPayload().length > clientContext.getMaxReceivePayloadLength())
                        {
                            throw new ProtocolException("Maximum message length of " + clientContext.getMaxReceivePayloadLength() + " bytes exceeded");
                        }
                        messageBuffer.write(frame.getPayload(), 0, frame.getPayload().length);
                        if (frame.isFin())
                        {
                            byte[] message = messageBuffer.toByteArray();
                            messageBuffer = null;
                            deliverMessage(messageOpcode, message, messageStartNano, frame);
                        }
                        break;

                    case Frame.OPCODE_PING:
                        if (!clientContext.isCloseFrameSent())
                        {
                            clientContext.sendPongFrame(frame.getPayload());
                        }
                        break;

                    case Frame.OPCODE_PONG:
                        break;

                    case Frame.OPCODE_CLOSE:
                        // The close is answered once; then the closing handshake is complete. The
                        // server may already have closed the connection, so the answer may fail.
                        try
                        {
                            clientContext.sendCloseFrame();
                        }
                        catch (IOException ie)
                        {
                            // The connection is closed anyway
                        }
                        return;
                }
            }
            catch (IOException ie)
            {
                // Not an error if the connection was closed by disconnect()
                if (clientContext.getIn() != null && !clientContext.isCloseFrameSent())
                {
                    reportError(ie, frame);
                }
                return;
            }
            catch (Throwable tr)
            {
                reportError(tr, frame);
                return;
            }
        }
    }

    private void deliverMessage(byte opcode, byte[] message, long messageStartNano, Frame frame) throws IOException, InterruptedException
    {
        if (opcode == Frame.OPCODE_TEXT)
        {
            long receiveTimeMillis = (System.nanoTime() - messageStartNano) / 1000000L;
            clientListener.onText(clientContext, new String(message, StandardCharsets.UTF_8), receiveTimeMillis);
        }
        else
        {
            // The callers exchange JSON text only.
            reportError(new ProtocolException("Unsupported message received: " + Frame.opcodeToString(opcode) + ", " + message.length + " bytes"), frame);
        }
    }

    private void reportError(Throwable error, Frame frame)
    {
        try
        {
            clientListener.onError(clientContext, error, frame);
        }
        catch (Throwable tr)
        {
            tr.printStackTrace();
        }
    }
}
