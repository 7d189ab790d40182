package com.belrora.qahttpd;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

/**
 * Session ID of authenticated sessions, 24 bytes: 3 prefix bytes, 13 random bytes, then an 8 byte
 * timestamp. The client gets it signed by the internal key pair of the server, as Base64 (URL-safe,
 * no padding) of the session id followed by the signature.
 */
public class HTTPdSecureSessionIdGenerator {

    public static final int SESSION_ID_BYTE_LENGTH = 24;
    public static final int SESSION_ID_RANDOM_LENGTH = 13;
    public static final long SESSION_ID_MAX_PAST_TIMESTAMP_MILLIS = 172800000; // 48 hours in milliseconds
    public static final long SESSION_ID_MAX_FUTURE_TIMESTAMP_MILLIS = 60000; // 1min in milliseconds

    /**
     * One generator is shared by all instances; calls to it are serialized.
     */
    private static SecureRandom random = new SecureRandom();

    // session ID byte structure:
    // bytes 0-2 prefix "S$2"
    // bytes 3-15 random
    // bytes 16-23 timestamp
    private byte[] sessionId = null;
    private byte[] sessionIdRandom = null;
    private long sessionTimeStamp = -1;
    private String signedSessionId = null;

    // true when the signature is valid, the prefix and length are correct and the timestamp is
    // not older than 48 hours and not more than 1 minute in the future.
    private boolean valid = false;

    /**
     * Creates and signs a new session id.
     */
    public HTTPdSecureSessionIdGenerator(HTTPdKeyPair httpdKeyPair) {
        sessionId = new byte[SESSION_ID_BYTE_LENGTH];
        sessionId[0] = 0x53; // Prefix "S"
        sessionId[1] = 0x24; // Prefix "$"
        sessionId[2] = 0x32; // Prefix "2"

        sessionIdRandom = new byte[SESSION_ID_RANDOM_LENGTH];
        synchronized (random) {
            random.nextBytes(sessionIdRandom);
        }
        System.arraycopy(sessionIdRandom, 0, sessionId, 3, SESSION_ID_RANDOM_LENGTH);

        sessionTimeStamp = System.currentTimeMillis();
        // The parsing constructor reads bytes 16 to 23 back with bytesToLong, so the two
        // conversions must stay inverse.
        System.arraycopy(HTTPdUtils.longToBytes(sessionTimeStamp), 0, sessionId, 16, 8);

        try {
            byte[] signature = httpdKeyPair.sign(sessionId);
            // signedBytes holds 24 id bytes, then the signature, so its length is 24 plus the
            // signature length.
            byte[] signedBytes = Arrays.copyOf(sessionId, SESSION_ID_BYTE_LENGTH + signature.length);
            System.arraycopy(signature, 0, signedBytes, SESSION_ID_BYTE_LENGTH, signature.length);
            signedSessionId = Base64.getUrlEncoder().withoutPadding().encodeToString(signedBytes);
        }
        catch (Exception ex) {
            // Unlike parsing, a signing failure is thrown as an unchecked exception.
            throw new RuntimeException("Unable to sign session id", ex);
        }
        valid = true;
    }

    /**
     * Parses and verifies a signed session id received from a client. It never throws: any
     * failure leaves isValid() false.
     */
    public HTTPdSecureSessionIdGenerator(HTTPdKeyPair httpdKeyPair, String signedSessionId) {
        try {
            byte[] signedBytes = Base64.getUrlDecoder().decode(signedSessionId);
            // At least one signature byte is required, so a bare 24-byte id is rejected.
            if (signedBytes.length <= SESSION_ID_BYTE_LENGTH) return;
            byte[] id = Arrays.copyOf(signedBytes, SESSION_ID_BYTE_LENGTH);
            if (id[0] != 0x53 || id[1] != 0x24 || id[2] != 0x32) return;
            // The signature is checked before the timestamp is trusted.
            if (!httpdKeyPair.verify(id, Arrays.copyOfRange(signedBytes, SESSION_ID_BYTE_LENGTH, signedBytes.length))) return;

            long timeStamp = HTTPdUtils.bytesToLong(Arrays.copyOfRange(id, 16, 24));
            // Accepts now minus 172800000 ms up to now plus 60000 ms. On any rejection the fields
            // keep null and -1.
            if (timeStamp < (System.currentTimeMillis() - SESSION_ID_MAX_PAST_TIMESTAMP_MILLIS)) return;
            if (timeStamp > (System.currentTimeMillis() + SESSION_ID_MAX_FUTURE_TIMESTAMP_MILLIS)) return;

            this.sessionId = id;
            this.sessionIdRandom = Arrays.copyOfRange(id, 3, 16);
            this.sessionTimeStamp = timeStamp;
            this.signedSessionId = signedSessionId;
            valid = true;
        }
        catch (Exception ex) {}
    }

    public byte[] getSessionIdRandom() {
        return sessionIdRandom;
    }

    public long getSessionTimeStamp() {
        return sessionTimeStamp;
    }

    public String getSignedSessionId() {
        return signedSessionId;
    }

    public boolean isValid() {
        return valid;
    }
}
