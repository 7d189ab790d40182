package com.galnemex.tools.websocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PushbackInputStream;

/**
 * One WebSocket frame (RFC 6455), either read from a stream by the constructor or built with the
 * setters and serialized by compileFrame(). The payload is always held unmasked; a masking key is
 * only applied when the frame is compiled.
 *
 * <pre>
 * byte 0:    FIN (bit 7), RSV1-3 (bits 6-4), opcode (bits 3-0)
 * byte 1:    MASK (bit 7), payload length 0..125, or 126 (2 length bytes follow) or 127 (8 length bytes follow)
 * [2 or 8 bytes extended payload length, big endian]
 * [4 bytes masking key, if MASK is set]
 * payload, xor-ed with the masking key bytes in turn if MASK is set
 * </pre>
 */
public class Frame
{
    static final byte OPCODE_CONTINUATION = 0;
    static final byte OPCODE_TEXT = 1;
    static final byte OPCODE_BINARY = 2;
    static final byte OPCODE_CLOSE = 8;
    static final byte OPCODE_PING = 9;
    static final byte OPCODE_PONG = 10;

    private boolean fin = false;
    private byte opcode = 0;
    private byte[] maskingKey = null;
    private byte[] payload = new byte[0];

    Frame(boolean fin, byte opcode, byte[] payload)
    {
        this.fin = fin;
        this.opcode = opcode;
        this.payload = payload;
    }

    /**
     * Reads one frame. Throws IOException when the stream ends inside the frame, on an unknown
     * opcode, or when the payload length exceeds maxPayloadLength.
     */
    Frame(PushbackInputStream in, long maxPayloadLength) throws IOException
    {
        int b0 = readByte(in);
        this.fin = (b0 & 0x80) != 0;
        this.opcode = (byte) (b0 & 0x0F);
        switch (this.opcode)
        {
            case OPCODE_CONTINUATION:
            case OPCODE_TEXT:
            case OPCODE_BINARY:
            case OPCODE_CLOSE:
            case OPCODE_PING:
            case OPCODE_PONG:
                break;
            default:
                throw new IOException("Invalid opcode received: 0x" + String.format("%02X", this.opcode));
        }

        int b1 = readByte(in);
        boolean masked = (b1 & 0x80) != 0;
        long payloadLength = b1 & 0x7F;
        int numExtendedLengthBytes = (payloadLength == 126) ? 2 : ((payloadLength == 127) ? 8 : 0);
        if (numExtendedLengthBytes > 0)
        {
            payloadLength = 0;
            for (int x = 0; x < numExtendedLengthBytes; x++)
            {
                payloadLength = (payloadLength << 8) + readByte(in);
            }
        }
        // Eight length bytes can give a negative value; the payload is held in one array.
        if (payloadLength < 0 || payloadLength > Integer.MAX_VALUE || payloadLength > maxPayloadLength)
        {
            throw new IOException("Unsupported payload length received: " + payloadLength + " (maximum is " + Math.min(maxPayloadLength, Integer.MAX_VALUE) + " bytes)");
        }

        byte[] receivedMaskingKey = null;
        if (masked)
        {
            receivedMaskingKey = new byte[4];
            for (int x = 0; x < 4; x++)
            {
                receivedMaskingKey[x] = (byte) readByte(in);
            }
        }

        this.payload = new byte[(int) payloadLength];
        int offset = 0;
        // read may return fewer bytes than requested
        while (offset < payloadLength)
        {
            int numBytes = in.read(this.payload, offset, (int) payloadLength - offset);
            if (numBytes == -1)
            {
                throw new IOException("Network connection unexpectedly closed while reading the payload");
            }
            offset += numBytes;
        }
        if (receivedMaskingKey != null)
        {
            this.payload = xorData(this.payload, receivedMaskingKey);
        }
    }

    private static int readByte(PushbackInputStream in) throws IOException
    {
        int i = in.read();
        if (i == -1)
        {
            throw new IOException("Network connection unexpectedly closed while reading a frame");
        }
        return i;
    }

    boolean isFin()
    {
        return this.fin;
    }

    byte getOpcode()
    {
        return this.opcode;
    }

    byte[] getPayload()
    {
        return this.payload;
    }

    /**
     * Client frames must be masked with a new 4 byte key for each frame.
     */
    void setMaskingKey(byte[] maskingKey)
    {
        if (maskingKey.length != 4)
        {
            throw new IllegalArgumentException("The masking key must contain 4 bytes (passed = " + maskingKey.length + " bytes)");
        }
        this.maskingKey = maskingKey.clone();
    }

    /**
     * Serializes the frame in wire order, with the payload masked if a masking key is set.
     */
    byte[] compileFrame()
    {
        ByteArrayOutputStream bout = new ByteArrayOutputStream(this.payload.length + 14);
        bout.write((this.fin ? 0x80 : 0) | this.opcode);
        int maskBit = (this.maskingKey != null) ? 0x80 : 0;
        if (this.payload.length < 126)
        {
            bout.write(maskBit | this.payload.length);
        }
        else if (this.payload.length < 65536)
        {
            bout.write(maskBit | 126);
            bout.write(this.payload.length >> 8);
            bout.write(this.payload.length);
        }
        else
        {
            bout.write(maskBit | 127);
            long length = this.payload.length;
            for (int shift = 56; shift >= 0; shift -= 8)
            {
                bout.write((int) (length >> shift));
            }
        }
        if (this.maskingKey != null)
        {
            bout.write(this.maskingKey, 0, 4);
            bout.write(xorData(this.payload, this.maskingKey), 0, this.payload.length);
        }
        else
        {
            bout.write(this.payload, 0, this.payload.length);
        }
        return bout.toByteArray();
    }

    // Masks and unmasks: each payload byte is xor-ed with the key bytes in turn.
    private static byte[] xorData(byte[] data, byte[] key)
    {
        byte[] result = new byte[data.length];
        for (int x = 0; x < data.length; x++)
        {
            result[x] = (byte) (data[x] ^ key[x % 4]);
        }
        return result;
    }

    static String opcodeToString(byte opcode)
    {
        switch (opcode)
        {
            case OPCODE_CONTINUATION: return "Continuation Frame";
            case OPCODE_TEXT: return "Text Frame";
            case OPCODE_BINARY: return "Binary Frame";
            case OPCODE_CLOSE: return "Connection Close";
            case OPCODE_PING: return "Ping";
            case OPCODE_PONG: return "Pong";
            default: return "???";
        }
    }
}
