/*
 * Creates and parses session IDs. The no-argument constructor builds a plain 24-byte ID from a
 * fixed prefix, secure random bytes and the current time. getEncryptedSessionId encrypts that ID
 * with a shared processor and Base64-encodes it. The byte and string constructors reverse this
 * path: they decrypt the ID and check its length, prefix and timestamp age before setting
 * formallyValid. The random source and the encryption processor are static and shared by all
 * instances, so each use locks on them.
 */
package com.belrora.qahttpd;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;

public class HTTPdSessionIdGenerator {

    public static final int SESSION_ID_BYTE_LENGTH = 24;
    public static final int SESSION_ID_RANDOM_LENGTH = 13;
    public static final long SESSION_ID_MAX_PAST_TIMESTAMP_MILLIS = 172800000; // 48 hours in milliseconds
    public static final long SESSION_ID_MAX_FUTURE_TIMESTAMP_MILLIS = 60000; // 1min in milliseconds

    private static SecureRandom random = new SecureRandom();
    /**
     * One instance serves every encrypt and decrypt call; each call holds its monitor.
     */
    private static QAHTTPdSymmetricEncryptionProcessor encryptionProcessor = new QAHTTPdSymmetricEncryptionProcessor(true);

    // session ID byte structure:
    // bytes 0-2 prefix
    // bytes 3-15 random
    // bytes 16-23 timestamp
    private byte[] sessionId = null;
    private byte[] sessionIdRandom = null; // xxxxxxxxxxxxx
    private long sessionTimeStamp = -1; // zzzzzzzz

    // This value means this session ID is so far valid ("formally valid") when...
    // 1, it starts with prefix "A$2"
    // 2, it has the correct length.
    // 3, timestamp not older than 48 hours and not 1 minute in the future.
    // NOT DONE YET when this session ID matches with
    // an already existing session object.
    private boolean formallyValid = false;


    public HTTPdSessionIdGenerator() {
        // generate the first 3 prefix byte
        sessionId = new byte[SESSION_ID_BYTE_LENGTH];
        sessionId[0] = 0x41; // Prefix "A"
        sessionId[1] = 0x24; // Prefix "$"
        sessionId[2] = 0x32; // Prefix "2"

        // generate the random part
        sessionIdRandom = new byte[SESSION_ID_RANDOM_LENGTH];
        synchronized (random) {
            random.nextBytes(sessionIdRandom);
        }

        for (int x = 0; x < sessionIdRandom.length; x++) {
            sessionId[3 + x] = sessionIdRandom[x];
        }

        // get a system time stamp
        sessionTimeStamp = System.currentTimeMillis();
        // Storing the timestamp in the trailing bytes lets the decrypting constructor read it back
        // with bytesToLong and check its age.
        byte[] timeBytes = HTTPdUtils.longToBytes(sessionTimeStamp);
        for (int i = 0; i < timeBytes.length; i++) {
            sessionId[16 + i] = timeBytes[i];
        }

        formallyValid = true;
    }

    /**
     * Any exception from decryption or parsing is swallowed and formallyValid stays false. In that
     * case sessionId may be null or have the wrong length, so callers must check isFormallyValid
     * before they use the getters.
     */
    protected HTTPdSessionIdGenerator(byte[] encryptedSessionIdBytes) {
        try {
            synchronized (encryptionProcessor) {
                sessionId = encryptionProcessor.decrypt(encryptedSessionIdBytes);
            }

            // if one of these validations fails here isFormallyValid will still be false
            if (sessionId.length != HTTPdSessionIdGenerator.SESSION_ID_BYTE_LENGTH) return;
            if (sessionId[0] != 0x41 || sessionId[1] != 0x24 || sessionId[2] != 0x32) return;
            // When the length or prefix check fails before this point, sessionIdRandom keeps null
            // and sessionTimeStamp keeps -1.
            sessionIdRandom = new byte[SESSION_ID_RANDOM_LENGTH];
            for (int x = 0; x < sessionIdRandom.length; x++) {
                sessionIdRandom[x] = sessionId[3 + x];
            }
            byte[] timeBytes = new byte[8];
            for (int x = 0; x < 8; x++) {
                timeBytes[x] = sessionId[16 + x];
            }
            sessionTimeStamp = HTTPdUtils.bytesToLong(timeBytes);
            // Both bounds are taken from the clock at parse time. An ID stamped 49 hours ago fails
            // the first test. One stamped 30 seconds ahead passes, and one stamped two minutes
            // ahead fails the second test.
            if (sessionTimeStamp < (System.currentTimeMillis() - SESSION_ID_MAX_PAST_TIMESTAMP_MILLIS)) return;
            if (sessionTimeStamp > (System.currentTimeMillis() + SESSION_ID_MAX_FUTURE_TIMESTAMP_MILLIS)) return;

            formallyValid = true;
        }
        catch (Exception ex) {}
    }

    /**
     * Base64 decoding runs before the protected constructor's try block. Malformed input therefore
     * throws IllegalArgumentException to the caller instead of producing an invalid object. The
     * unpadded form that getEncryptedSessionId produces is accepted.
     */
    public HTTPdSessionIdGenerator(String encryptedSessionIdB64) throws IllegalArgumentException {
        this(Base64.getDecoder().decode(encryptedSessionIdB64));
    }

    /**
     * Returns the internal array itself, so a caller that changes it changes this object's ID.
     */
    public byte[] getSessionId() {
        return sessionId;
    }

    public byte[] getSessionIdRandom() {
        return sessionIdRandom;
    }

    public long getSessionTimeStamp() {
        return sessionTimeStamp;
    }

    public boolean isFormallyValid() {
        return formallyValid;
    }

    /**
     * If encryption fails, the method prints the stack trace and ends the whole JVM with status 1;
     * it never returns null.
     */
    protected byte[] getEncryptedSessionIdBytes() {
        byte[] encryptedSessionId = null;

        try {
            synchronized (encryptionProcessor) {
                encryptedSessionId = encryptionProcessor.encrypt(sessionId);
            }
        }
        catch (Exception ex) { // Abort hard here.
            ex.printStackTrace();
            System.exit(1);
        }
        return encryptedSessionId;
    }

    public String getEncryptedSessionId() {
        // The output has no Base64 padding characters; the string constructor decodes this form.
        return Base64.getEncoder().withoutPadding().encodeToString(getEncryptedSessionIdBytes());
    }

    /**
     * Round trip: generates an ID, encrypts it, parses the encrypted string back, and prints the
     * parts when the parsed ID is formally valid.
     */
    static public void main(String[] args) {
        try {
            HTTPdSessionIdGenerator sessionIdGeneratorEnc = new HTTPdSessionIdGenerator();

            System.out.println("sessionId = " + HTTPdUtils.bytesToHex(sessionIdGeneratorEnc.getSessionId()));
            System.out.println("sessionIdRandom = " + HTTPdUtils.bytesToHex(sessionIdGeneratorEnc.getSessionIdRandom()));

            String encryptedSessionId = sessionIdGeneratorEnc.getEncryptedSessionId();
            System.out.println("encryptedSessionId = " + encryptedSessionId);

            System.out.println("--- decrypt ---");

            HTTPdSessionIdGenerator sessionIdGeneratorDec = new HTTPdSessionIdGenerator(encryptedSessionId);
            System.out.println("isFormallyValid = " + sessionIdGeneratorDec.isFormallyValid());
            if (sessionIdGeneratorDec.isFormallyValid()) {
                System.out.println("sessionId = " + HTTPdUtils.bytesToHex(sessionIdGeneratorDec.getSessionId()));
                System.out.println("sessionIdRandom = " + HTTPdUtils.bytesToHex(sessionIdGeneratorDec.getSessionIdRandom()));
                SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                System.out.println("sessionTimeStamp = " + dateFormatter.format(new Date(sessionIdGeneratorDec.getSessionTimeStamp())));
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
