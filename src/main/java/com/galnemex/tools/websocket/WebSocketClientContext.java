/*
 * Holds the streams and sockets of one established connection and sends masked frames to the
 * server. Every sender and closeContext synchronize on the context, so frames written from
 * different threads cannot interleave and a close cannot run in the middle of a write. A timer can
 * bound each write by closing the plain socket when the write takes too long. A flag records that
 * the client has sent its close frame, which stops sendFrame and sendCloseFrame from sending more.
 * closeContext closes everything, sets the streams to null, and interrupts the reader thread.
 */
package com.galnemex.tools.websocket;

import com.belrora.qahttpd.websocket.Frame;
import com.belrora.qahttpd.websocket.Random;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.PushbackInputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.SSLSocket;

public class WebSocketClientContext
{
    /**
     * One daemon thread serves the frame send timeouts of all connections.
     */
    private static final Timer frameSendTimer = new Timer("WebSocketClientFrameSendTimeout", true);

    private SSLSocket sslSocket;
    private Socket socket;
    /**
     * Set after construction by setFrameSendTimeout; until then writes run without a timeout.
     */
    private long frameSendTimeoutMillis = 0;
    private Random random;
    /**
     * Volatile because the reader thread reads these fields without the lock while closeContext
     * sets them to null.
     */
    private volatile PushbackInputStream in;
    private volatile BufferedOutputStream out;
    private long maxPayloadLength;
    private boolean debugToStdout;
    private WebSocketClientThread clientThread;
    private volatile boolean closeFrameSentByClient = false;

    public WebSocketClientContext(SSLSocket sslSocket,
                                  Random random,
                                  final PushbackInputStream in, final BufferedOutputStream out,
                                  long maxPayloadLength,
                                  boolean debugToStdout)
    {
        this.sslSocket = sslSocket;
        this.random = random;
        this.in = in;
        this.out = out;
        this.maxPayloadLength = maxPayloadLength;
        this.debugToStdout = debugToStdout;
    }

    public void setClientThread(WebSocketClientThread clientThread)
    {
        this.clientThread = clientThread;
    }

    /**
     * The plain socket under the TLS socket is closed when a frame send exceeds the timeout;
     * 0 means no timeout.
     */
    public void setFrameSendTimeout(Socket socket, long frameSendTimeoutMillis)
    {
        this.socket = socket;
        this.frameSendTimeoutMillis = frameSendTimeoutMillis;
    }

    public PushbackInputStream getIn()
    {
        return this.in;
    }

    public BufferedOutputStream getOut()
    {
        return this.out;
    }

    SSLSocket getSSLSocket()
    {
        return this.sslSocket;
    }

    public long getMaxPayloadLength()
    {
        return this.maxPayloadLength;
    }

    public void setCloseFrameSentByClient()
    {
        synchronized (this)
        {
            this.closeFrameSentByClient = true;
        }
    }

    public boolean isCloseFrameSentByClient()
    {
        synchronized (this)
        {
            return this.closeFrameSentByClient;
        }
    }

    /**
     * Unlike sendFrame, these typed senders do not check closeFrameSentByClient; once the context
     * is closed sendTextFrame throws IOException, the others NullPointerException.
     */
    public void sendTextFrame(String payload) throws IOException
    {
        synchronized (this)
        {
            if (this.out == null)
            {
                throw new IOException("WebSocket connection closed");
            }
            Frame frame = new Frame();
            frame.setFin(true);
            frame.setOpcode(Frame.OPCODE_TEXT);
            frame.setPayload(payload.getBytes(StandardCharsets.UTF_8));
            // A new 4-byte masking key is drawn for every frame, since frames sent by a client
            // must be masked.
            frame.setMaskingKey(this.random.get4ByteRandom());
            byte[] frameData = frame.compileFrame();
            writeFrameData(frameData);
            printDebug(">> Frame send to server. Opcode = " + Frame.opcodeToString(frame.getOpcode()));
        }
    }

    public void sendBinaryFrame(byte[] payload) throws IOException
    {
        synchronized (this)
        {
            Frame frame = new Frame();
            frame.setFin(true);
            frame.setOpcode(Frame.OPCODE_BINARY);
            frame.setPayload(payload);
            frame.setMaskingKey(this.random.get4ByteRandom());
            byte[] frameData = frame.compileFrame();
            writeFrameData(frameData);
            printDebug(">> Frame send to server. Opcode = " + Frame.opcodeToString(frame.getOpcode()));
        }
    }

    public void sendPingFrame(byte[] payload) throws IOException
    {
        synchronized (this)
        {
            Frame frame = new Frame();
            frame.setFin(true);
            frame.setOpcode(Frame.OPCODE_PING);
            frame.setPayload(payload);
            frame.setMaskingKey(this.random.get4ByteRandom());
            byte[] frameData = frame.compileFrame();
            writeFrameData(frameData);
            printDebug(">> Frame send to server. Opcode = " + Frame.opcodeToString(frame.getOpcode()));
        }
    }

    public void sendPongFrame(byte[] payload) throws IOException
    {
        synchronized (this)
        {
            Frame frame = new Frame();
            frame.setFin(true);
            frame.setOpcode(Frame.OPCODE_PONG);
            frame.setPayload(payload);
            frame.setMaskingKey(this.random.get4ByteRandom());
            byte[] frameData = frame.compileFrame();
            writeFrameData(frameData);
            printDebug(">> Frame send to server. Opcode = " + Frame.opcodeToString(frame.getOpcode()));
        }
    }

    public boolean sendCloseFrame() throws IOException
    {
        synchronized (this)
        {
            if (this.out == null)
            {
                return false;
            }
            if (closeFrameSentByClient)
            {
                // CloseFrame nur 1x
                return false;
            }
            Frame frame = new Frame();
            frame.setFin(true);
            frame.setOpcode(Frame.OPCODE_CLOSE);
            // The close frame carries no status code and no reason.
            frame.setPayload(new byte[]{});
            frame.setMaskingKey(this.random.get4ByteRandom());
            byte[] frameData = frame.compileFrame();
            writeFrameData(frameData);
            printDebug(">> Frame send to server. Opcode = " + Frame.opcodeToString(frame.getOpcode()));
            // Set only after the write has succeeded, so a failed write leaves the flag false.
            closeFrameSentByClient = true;
            return true;
        }
    }

    public boolean sendFrame(final Frame frame) throws IOException
    {
        synchronized (this)
        {
            if (this.out == null)
            {
                return false;
            }
            if (closeFrameSentByClient)
            {
                // Nach dem CloseFrame wird nichts mehr gesendet
                return false;
            }
            // The caller's frame is changed: its masking key is replaced before it is compiled.
            frame.setMaskingKey(this.random.get4ByteRandom());
            byte[] frameData = frame.compileFrame();
            writeFrameData(frameData);
            printDebug(">> Frame send to server. Opcode = " + Frame.opcodeToString(frame.getOpcode()));
            // A close frame sent this way also sets the flag, so later sendFrame and
            // sendCloseFrame calls return false.
            if (frame.getOpcode() == Frame.OPCODE_CLOSE)
            {
                closeFrameSentByClient = true;
            }
            return true;
        }
    }

    /**
     * Writes under the frame send timeout: if the write blocks longer, the plain socket is closed,
     * which ends the write with an IOException.
     */
    private void writeFrameData(byte[] frameData) throws IOException
    {
        TimerTask sendTimeoutTask = null;
        // A task is armed only for a positive timeout, so a negative value acts like 0.
        if (this.frameSendTimeoutMillis > 0)
        {
            // Copied to a final local for the anonymous task. this.socket is null only if
            // setFrameSendTimeout was never called, and then the timeout is 0 and no task is made.
            final Socket timedSocket = this.socket;
            sendTimeoutTask = new TimerTask()
            {
                public void run()
                {
                    try
                    {
                        timedSocket.close();
                    }
                    catch (IOException ie)
                    {
                        // the connection is lost anyway
                    }
                }
            };
            // With 5000 ms, a write still blocked after 5 s has its socket closed by the timer
            // thread. A write that finishes after 2 s cancels the task first.
            frameSendTimer.schedule(sendTimeoutTask, this.frameSendTimeoutMillis);
        }
        try
        {
            this.out.write(frameData);
            this.out.flush();
        }
        finally
        {
            if (sendTimeoutTask != null)
            {
                // Cancelling in finally keeps a finished send from closing the socket later. A
                // task that is already running still completes.
                sendTimeoutTask.cancel();
            }
        }
    }

    public void closeContext() throws IOException
    {
        synchronized (this)
        {
            // Because the fields are nulled as they close, a second call finds nothing and neither
            // interrupts again nor logs.
            boolean wasClosed = false;
            if (this.in != null)
            {
                this.in.close();
                this.in = null;
                wasClosed = true;
            }
            if (this.out != null)
            {
                this.out.close();
                this.out = null;
                wasClosed = true;
            }
            if (this.sslSocket != null)
            {
                this.sslSocket.close();
                this.sslSocket = null;
                wasClosed = true;
            }

            if (wasClosed)
            {
                // The interrupt makes the reader thread leave its loop at the next check. A read
                // already blocked on the socket ends through the closes above instead.
                this.clientThread.interrupt();
                printDebug("IP connection closed");
            }
        }
    }

    public boolean isDebugToStdout()
    {
        return this.debugToStdout;
    }

    /**
     * Takes the same lock as WebSocketClient.printDebug, so lines from both classes do not
     * interleave.
     */
    public void printDebug(String message)
    {
        if (!isDebugToStdout())
        {
            return;
        }
        synchronized (WebSocketClient.sdf)
        {
            System.out.println(WebSocketClient.sdf.format(new java.util.Date()) + " | " + Thread.currentThread().getName() + " | " + message);
        }
    }
}
