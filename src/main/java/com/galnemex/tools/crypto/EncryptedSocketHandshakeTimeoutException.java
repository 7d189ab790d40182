package com.galnemex.tools.crypto;

import java.net.SocketTimeoutException;

/**
 * Thrown by EncryptedSocket.connect if the TLS handshake did not complete within the handshake
 * timeout. As a SocketTimeoutException it is an IOException.
 */
public class EncryptedSocketHandshakeTimeoutException extends SocketTimeoutException
{
    /**
     * Change this only when the serialized form changes.
     */
    private static final long serialVersionUID = 1L;

    public EncryptedSocketHandshakeTimeoutException(String message)
    {
        super(message);
    }
}
