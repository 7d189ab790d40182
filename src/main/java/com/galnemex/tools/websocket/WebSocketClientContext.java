package com.galnemex.tools.websocket;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.PushbackInputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLSocket;

/**
 * One open WebSocket connection, returned by WebSocketClient.connect(). Sends lock on this
 * object, so frames sent by different threads never interleave on the stream. After the
 * connection is closed every send throws an IOException.
 */
public class WebSocketClientContext
{
    /**
     * Closes the socket of a frame send that exceeds the frame send timeout. One daemon thread
     * serves all connections.
     */
    private static final ScheduledThreadPoolExecutor sendTimeoutExecutor = new ScheduledThreadPoolExecutor(1, runnable -> {
        Thread thread = new Thread(runnable, "WebSocketClientFrameSendTimeout");
        thread.setDaemon(true);
        return thread;
    });
    static
    {
        sendTimeoutExecutor.setRemoveOnCancelPolicy(true);
    }

    private final SecureRandom secureRandom;
    private final long frameSendTimeoutMillis;  // 0 = no timeout
    private final long maxReceivePayloadLength;
    /**
     * The TLS socket is layered over the plain socket. Closing the plain socket ends reads and
     * writes that block in other threads at once, which closing the TLS socket would not (it waits
     * for a blocked write).
     */
    private final Socket plainSocket;
    private final SSLSocket sslSocket;
    /**
     * Set to null by closeContext(); volatile because the reader thread polls getIn().
     */
    private volatile PushbackInputStream in;
    private volatile BufferedOutputStream out;
    private volatile Thread clientThread = null;
    private boolean closeFrameSent = false;     // guarded by this
    private final Object closeLock = new Object();

    WebSocketClientContext(Socket plainSocket, SSLSocket sslSocket, PushbackInputStream in, BufferedOutputStream out, SecureRandom secureRandom, long frameSendTimeoutMillis, long maxReceivePayloadLength)
    {
        this.plainSocket = plainSocket;
        this.sslSocket = sslSocket;
        this.in = in;
        this.out = out;
        this.secureRandom = secureRandom;
        this.frameSendTimeoutMillis = frameSendTimeoutMillis;
        this.maxReceivePayloadLength = maxReceivePayloadLength;
    }

    void setClientThread(Thread clientThread)
    {
        this.clientThread = clientThread;
    }

    Thread getClientThread()
    {
        return this.clientThread;
    }

    PushbackInputStream getIn()
    {
        return this.in;
    }

    long getMaxReceivePayloadLength()
    {
        return this.maxReceivePayloadLength;
    }

    public void sendTextFrame(String text) throws IOException
    {
        sendFrame(new Frame(true, Frame.OPCODE_TEXT, text.getBytes(StandardCharsets.UTF_8)));
    }

    void sendPongFrame(byte[] payload) throws IOException
    {
        sendFrame(new Frame(true, Frame.OPCODE_PONG, payload));
    }

    /**
     * Sends the close frame once.
     *
     * @return true if the close frame was sent by this call, false if already sent or closed
     */
    boolean sendCloseFrame() throws IOException
    {
        synchronized (this)
        {
            if (this.out == null || this.closeFrameSent)
            {
                return false;
            }
            sendFrame(new Frame(true, Frame.OPCODE_CLOSE, new byte[0]));
            return true;
        }
    }

    boolean isCloseFrameSent()
    {
        synchronized (this)
        {
            return this.closeFrameSent;
        }
    }

    private void sendFrame(Frame frame) throws IOException
    {
        synchronized (this)
        {
            BufferedOutputStream outStream = this.out;
            if (outStream == null)
            {
                throw new IOException("WebSocket connection closed");
            }
            if (this.closeFrameSent)
            {
                throw new IOException("WebSocket connection closing, no frame can be sent after the close frame");
            }
            byte[] maskingKey = new byte[4];
            this.secureRandom.nextBytes(maskingKey);
            frame.setMaskingKey(maskingKey);
            byte[] frameData = frame.compileFrame();

            // A blocked write is ended by closing the socket.
            ScheduledFuture<?> timeoutFuture = null;
            AtomicBoolean timeoutExceeded = new AtomicBoolean(false);
            if (this.frameSendTimeoutMillis > 0)
            {
                timeoutFuture = sendTimeoutExecutor.schedule(() -> {
                    timeoutExceeded.set(true);
                    try
                    {
                        this.plainSocket.close();
                    }
                    catch (IOException ie)
                    {
                        // The connection is lost anyway
                    }
                }, this.frameSendTimeoutMillis, TimeUnit.MILLISECONDS);
            }
            try
            {
                outStream.write(frameData);
                outStream.flush();
            }
            catch (IOException ie)
            {
                if (timeoutExceeded.get())
                {
                    throw new IOException("WebSocket frame send timeout of " + this.frameSendTimeoutMillis + " ms exceeded", ie);
                }
                throw ie;
            }
            finally
            {
                if (timeoutFuture != null)
                {
                    timeoutFuture.cancel(false);
                }
            }
            if (frame.getOpcode() == Frame.OPCODE_CLOSE)
            {
                this.closeFrameSent = true;
            }
        }
    }

    /**
     * Closes the connection. Further calls do nothing. The reader thread is interrupted, which
     * then calls onClose of the listener. Does not wait for a send in progress, which fails.
     */
    void closeContext()
    {
        synchronized (this.closeLock)
        {
            if (this.in == null)
            {
                return;
            }
            this.in = null;
            this.out = null;
        }
        try
        {
            this.plainSocket.close();
        }
        catch (IOException ie)
        {
            // The connection is closed anyway
        }
        try
        {
            this.sslSocket.close();
        }
        catch (IOException ie)
        {
            // The connection is closed anyway
        }
        Thread readerThread = this.clientThread;
        if (readerThread != null && readerThread != Thread.currentThread())
        {
            readerThread.interrupt();
        }
    }
}
