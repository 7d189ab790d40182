/*
 * Runs the receive side of one connection. It calls the listener's onOpen, then reads frames from
 * the context's input stream in a loop and passes them to the listener callbacks. Fragmented text
 * and binary messages are gathered in a buffer and delivered whole with the final fragment; text
 * also gets the time since its first byte arrived. The loop ends on end of stream, an IOException,
 * an interrupt, or any other Throwable after onError; the context is then closed and onClose is
 * called. If onOpen fails, the context is closed and onClose is never called.
 */
package com.galnemex.tools.websocket;

import com.belrora.qahttpd.websocket.Frame;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PushbackInputStream;
import java.nio.charset.StandardCharsets;

public class WebSocketClientThread extends Thread
{
    private WebSocketClientContext clientContext;
    private WebSocketClientListenerInterface clientListener;

    public WebSocketClientThread(WebSocketClientContext clientContext,
                                 WebSocketClientListenerInterface clientListener)
    {
        this.clientContext = clientContext;
        this.clientListener = clientListener;
    }

    @Override
    public void run()
    {
        clientContext.printDebug("[Thread started]");

        try
        {
            clientListener.onOpen(this.clientContext);
        }
        catch (Exception onOpenEx)
        {
            onOpenEx.printStackTrace();
            try
            {
                clientContext.closeContext();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
            clientContext.printDebug("[Thread terminated]");
            return;
        }

        // bOut collects the fragments of the message in progress. A size of 0 is treated as no
        // message being open.
        ByteArrayOutputStream bOut = new ByteArrayOutputStream(256);
        // -1 marks that no text or binary message is open; the final continuation frame uses this
        // value to choose between onText and onBinary.
        byte lastTextOrBinaryOpcode = -1;
        long messageStartMillis = 0;
        for ( ;; )
        {
            Frame frame = null;
            try
            {
                // The interrupt set by closeContext is checked here, before the thread blocks on
                // the next read.
                if (Thread.currentThread().isInterrupted())
                {
                    // normaler Abbruch nach interrupt
                    break;
                }

                PushbackInputStream in = this.clientContext.getIn();
                // A null stream means closeContext has already run.
                if (in == null)
                {
                    break;
                }

                // The first byte is waited for on its own, so the receive time of a message starts
                // when its first frame begins to arrive.
                int firstByte = in.read();
                if (firstByte == -1)
                {
                    break;
                }
                in.unread(firstByte);
                // Only the first frame of a message starts the clock, and later fragments keep
                // that start. Example: the first fragment arrives at 1000 ms and the final one is
                // complete at 1250 ms, so onText gets 250.
                if (bOut.size() == 0)
                {
                    messageStartMillis = System.currentTimeMillis();
                }

                // Parses one whole frame from the stream, limited by the maximum payload length
                // taken from the context.
                frame = new Frame(in, this.clientContext.getMaxPayloadLength());

                clientContext.printDebug("<< Frame received from server. Opcode = " + Frame.opcodeToString(frame.getOpcode()));

                boolean isFin = frame.isFin();

                // Nur diese operationen werden verarbeitet
                switch (frame.getOpcode())
                {
                    case Frame.OPCODE_CONTINUE:
                        // Bytes are appended even when no message is open. In that case the final
                        // fragment reports onError, and the collected bytes are dropped by the
                        // reset below.
                        bOut.writeBytes(frame.getPayload());
                        if (isFin)
                        {
                            switch (lastTextOrBinaryOpcode)
                            {
                                case Frame.OPCODE_TEXT:
                                    // All fragments are decoded together, so a UTF-8 character
                                    // split across frames is rebuilt.
                                    clientListener.onText(clientContext, bOut.toString(StandardCharsets.UTF_8), System.currentTimeMillis() - messageStartMillis);
                                    break;

                                case Frame.OPCODE_BINARY:
                                    clientListener.onBinary(clientContext, bOut.toByteArray());
                                    break;

                                default:
                                    clientListener.onError(clientContext,
                                                           new WebSocketClientException("Invalid continuation frame received from server"), frame);
                            }
                            bOut = new ByteArrayOutputStream(256);
                            lastTextOrBinaryOpcode = -1;
                        }
                        break;

                    case Frame.OPCODE_TEXT:
                        lastTextOrBinaryOpcode = Frame.OPCODE_TEXT;
                        if (isFin)
                        {
                            // When nothing is buffered, the single frame is delivered directly.
                            // Otherwise bytes left in the buffer from earlier frames are placed
                            // before this payload.
                            if (bOut.size() == 0)
                            {
                                clientListener.onText(clientContext, new String(frame.getPayload(), StandardCharsets.UTF_8), System.currentTimeMillis() - messageStartMillis);
                            }
                            else
                            {
                                bOut.writeBytes(frame.getPayload());
                                clientListener.onText(clientContext, bOut.toString(StandardCharsets.UTF_8), System.currentTimeMillis() - messageStartMillis);
                                bOut = new ByteArrayOutputStream(256);
                            }
                            lastTextOrBinaryOpcode = -1;
                        }
                        else
                        {
                            bOut.writeBytes(frame.getPayload());
                        }
                        break;

                    case Frame.OPCODE_BINARY:
                        lastTextOrBinaryOpcode = Frame.OPCODE_BINARY;
                        if (isFin)
                        {
                            if (bOut.size() == 0)
                            {
                                clientListener.onBinary(clientContext, frame.getPayload());
                            }
                            else
                            {
                                bOut.writeBytes(frame.getPayload());
                                clientListener.onBinary(clientContext, bOut.toByteArray());
                                bOut = new ByteArrayOutputStream(256);
                            }
                            lastTextOrBinaryOpcode = -1;
                        }
                        else
                        {
                            bOut.writeBytes(frame.getPayload());
                        }
                        break;

                    case Frame.OPCODE_PING:
                        if (isFin)
                        {
                            // The listener's default onPing answers with a pong carrying the same
                            // payload.
                            clientListener.onPing(clientContext, frame.getPayload());
                        }
                        else
                        {
                            // PING Frames ohne FIN werden als Fehler gemeldet
                            clientListener.onError(clientContext, new WebSocketClientException("Ping frame without FIN bit received"), frame);
                        }
                        break;

                    case Frame.OPCODE_PONG:
                        if (isFin)
                        {
                            clientListener.onPong(clientContext, frame.getPayload());
                        }
                        else
                        {
                            // PONG Frames ohne FIN werden als Fehler gemeldet
                            clientListener.onError(clientContext, new WebSocketClientException("Pong frame without FIN bit received"), frame);
                        }
                        break;

                    case Frame.OPCODE_CLOSE:
                        // The client replies to the server's close only if it did not start the
                        // close itself. The loop keeps reading until the stream ends or the
                        // context is closed.
                        if (!clientContext.isCloseFrameSentByClient())
                        {
                            clientContext.sendCloseFrame();
                        }
                        break;

                    default:
                        clientListener.onError(clientContext,
                                               new WebSocketClientException("Invalid frame opcode " + frame.getOpcode() + " received from server"), frame);

                }
            }
            catch (IOException ie)
            {
                // normaler Abbruch
                break;
            }
            catch (InterruptedException inex)
            {
                // normaler Abbruch
                break;
            }
            catch (Throwable tr)
            {
                // An exception thrown by onError itself is only printed, and the loop still ends.
                try
                {
                    clientListener.onError(this.clientContext, tr, frame);
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
                break;
            }
        }


        try
        {
            // If disconnect already closed everything, closeContext does nothing and onClose still
            // runs. If closeContext throws, onClose is skipped.
            clientContext.closeContext();
            clientListener.onClose(this.clientContext);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        clientContext.printDebug("[Thread terminated]");
    }
}
