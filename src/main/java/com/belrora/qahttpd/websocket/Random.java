package com.belrora.qahttpd.websocket;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

/**
 * Handshake key and hash helper; its random values come from SecureRandom.
 */
public class Random {

// MessageDigest is not thread safe, access is synchronized on it
private MessageDigest sha1Digest;

private final SecureRandom secureRandom = new SecureRandom();
	
/**
 * Without SHA-1 the process exits with status 1.
 */
public Random() {
	try {
		sha1Digest = MessageDigest.getInstance("SHA-1");
		
	} catch (Throwable tr) {
		tr.printStackTrace();
		System.exit(1);
	}
}

/**
 * 16 bytes encode to 24 Base64 characters ending in "==".
 */
public String getNewWebSocketKeyB64() {
	return Base64.getEncoder().encodeToString(get16ByteRandom());
}

public String calcServerAcceptKeyB64(String webSocketKeyB64) {
	try {
		// the key is combined with the fixed WebSocket GUID before hashing
		byte[] serverAcceptKey = getSHA1((webSocketKeyB64 + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes("UTF-8"));
		return Base64.getEncoder().encodeToString(serverAcceptKey);
		
	} catch (UnsupportedEncodingException ue) {
		throw new RuntimeException(ue); // never occurs, UTF-8 must always be on the system
	}
}

public byte[] getSHA1(byte[] b) {
	synchronized(sha1Digest) {
		// Discards any partial input left in the digest before hashing.
		sha1Digest.reset();
		return sha1Digest.digest(b);
	}
}

/**
 * Returns 20 bytes from SecureRandom.
 */
public byte[] get20ByteRandom() {
	byte[] randomBytes = new byte[20];
	secureRandom.nextBytes(randomBytes);
	return randomBytes;
}

public byte[] get16ByteRandom() {
	return Arrays.copyOfRange(get20ByteRandom(), 0, 16);
}

public byte[] get4ByteRandom() {
	return Arrays.copyOfRange(get20ByteRandom(), 0, 4);
}

public static void main(String[] args) {
	try {
		Random random = new Random();
		byte[] b = random.get16ByteRandom();
		System.out.println("byte array length = " + b.length);
		for (int x=0; x<b.length; x++) {
			System.out.print(String.format("%02X", b[x]));
		}
		System.out.println();
		
		b = random.get4ByteRandom();
		System.out.println("byte array length = " + b.length);
		for (int x=0; x<b.length; x++) {
			System.out.print(String.format("%02X", b[x]));
		}
		System.out.println();
		
		
	} catch (Exception ex) {
		ex.printStackTrace();
	}
}


}
