package com.belrora.qahttpd.websocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PushbackInputStream;

/**
 * One WebSocket frame, either parsed from a stream by the constructor or built with the setters
 * and serialized by compileFrame. After parsing the payload is held unmasked, after setMaskingKey
 * it is held masked.
 */
public class Frame {

// WebSocket frame concept

// @--------------------------------------------------------------------------------------------------------------------------------------------------
// |    8 Bit Unsigned                |  8 Bit Unsigned                    | n * 8 Bit Unsigned    |   4 * 8 Bit Unsigned  | Unknown size
// @--------------------------------------------------------------------------------------------------------------------------------------------------
// | finRsvOpcode                     | maskPayload                        | extening Payload Len. | masking Key           | payloadDate
// @--------------------------------------------------------------------------------------------------------------------------------------------------
// | Final bit   (7 bit)              | maskingKey present (1 bit)         |
// | Reserved    (3 bits)             +------------------------------------+
// | Opcode      (4 bits)             | basePayloadLength  (7 bit)         |
// |                                  +------------------------------------+
// |                                  | extendedPayloadLength (0, 2 or 8   |
// |                                  | bytes when basePayloadLength > 125 |
// @--------------------------------------------------------------------------------------------------------------------------------------------------

// example frame header received from server back to client
// 81         Final Bit = 1, Opcode = 1
// 0E         Masking Bit = 0, no mask present, Payload Len. = 14
// XXXXXXXX   the payload

// example how a client sends:
// 81 94 C691ADEC 29008BE3 6A08B384 492CC0E1 6F42C1E9 700AC3A7
// Opcode   = 81 -> 0x81 & 0x7F = 1 means "Text Frame"
// Mask Bit = 94 -> 0x94 & 128 = 128 means mask present
// Payload Length = 94 -> 94 & 127 = 0x14 = 20 bytes
// Masking Key = C691ADEC (4 byte, mask will now be reused for 20 bytes, see below)
// Payload data = 
// 29008BE3 6A08B384 492CC0E1 6F42C1E9 700AC3A7 (20 byte, xor encrypted see below)
//
// The 20 payload data bytes need to be combined with ^ (xor) with 
// the masking key C6 91 AD EC over and over:
// Since the payload length (20) is divided by 
// 4 (length of the masking key) without any reminder, 
// we have "*4" and can reuse the masking key "5 times".
//
// Example of xor operation
//
// 0110 0110 (Payload Byte)
// 1010 1010 (Masking Key byte)
//
// result:
// 1100 1100 => 0xCC is the original unmasked byte

public static final byte OPCODE_CONTINUE             =    0; // 0x00
public static final byte OPCODE_TEXT                 =    1; // 0x01
public static final byte OPCODE_BINARY               =    2; // 0x02
public static final byte OPCODE_CLOSE                =    8; // 0x08

public static final byte OPCODE_PING                 =    9; // 0x09
public static final byte OPCODE_PONG                 =   10; // 0x0a


// bit          76543210
// +------------+----------
// mask         10000000 = 0x80 => catch "Fin" bit = 1
// mask         01110000 = 0x70 => catches "Reserved Bits" 
// mask         00001111 = 0x0F => catches "OpCode" 

private int finRsvOpcode = 0;

// bit          76543210
// +------------+----------
// mask         10000000 = 0x80 => catch "Masking Key present" bit = 1
// mask         01111111 = 0x7F => catches the 7 bits "Payload Length" 
private int maskPayload = 0;

// When the "Payload Length" has the special values 126 (<I><U>extendedPayloadLength</U></I> is 2 bytes long)
// or 127 (<I><U>extendedPayloadLength</U></I> is 8 bytes long
// If the payload length is smaller than 126, 
// then <I><U>extendedPayloadLength</U></I> will contain 0 bytes.
private byte[] extendedPayloadLength = new byte[0];

// 4 payload data mapping bytes (present when the "Masking Key flag" is 1, otherwise 0 bytes)
private byte[] maskingKey = new byte[0];
	
// the payload
private byte[] payload = new byte[0];

public Frame() {}

/**
 * Reads one frame and leaves the payload unmasked. Throws IOException on end of stream inside the
 * frame or on an unknown opcode, and MaxPayloadLengthExceedException when the declared length
 * exceeds maxPayloadLength; the stream is then left partway through the frame.
 */
public Frame(PushbackInputStream in, long maxPayloadLength) throws IOException {
	finRsvOpcode = in.read();
	if (finRsvOpcode == -1) {
		throw new IOException("Network connection unexpectedly closed at first byte of frame");
	}
	// Unknown opcodes are rejected before any further byte is read.
	byte opcode = getOpcode();
	switch (opcode) {
		case Frame.OPCODE_CONTINUE:
		case Frame.OPCODE_TEXT: 
		case Frame.OPCODE_BINARY:
		case Frame.OPCODE_CLOSE:
		case Frame.OPCODE_PING:
		case Frame.OPCODE_PONG: 
			maskPayload = in.read();
			if (maskPayload == -1) {
				throw new IOException("Network connection unexpectedly closed at second byte of frame");
			}
			// Low 7 bits: 0..125 is the length itself, 126 and 127 select 2 or 8 following length
			// bytes.
			byte secondBytePayload = (byte) (maskPayload & 127);
			long payloadLength = 0;

			// What is the payload Length, remember some payload size magic here
			if (secondBytePayload < 126) {
				// Format = the payload size is 
				// stored as a small integer in this byte.
				payloadLength = secondBytePayload;
				this.extendedPayloadLength = new byte[0];
			} else if (secondBytePayload == 126) {
				this.extendedPayloadLength = new byte[2];
			} else if (secondBytePayload == 127) {
				this.extendedPayloadLength = new byte[8];
			}

			// read the extended payload size if needed 
			// (not needed when smaller than 126)
			for (int x=0;x<this.extendedPayloadLength.length; x++) {
				int i = in.read();
				if (i == -1) {
					throw new IOException("Network connection unexpectedly closed while reading byte["+x+"] of extended payload length");
				}
				this.extendedPayloadLength[x] = (byte) i;
			}

			// convert the extended payload length to int
			for (int i=0; i<extendedPayloadLength.length; i++) {
				// Big-endian: bytes 1F 46 give 0x1F*256 + 0x46 = 8006.
				payloadLength = (payloadLength << 8) + (this.extendedPayloadLength[i] & 0xff);
			}
			
			// Eight length bytes can exceed a positive long (top bit set gives a negative value)
			// or an int; the payload array is sized and indexed by int.
			if ((payloadLength < 0) || (payloadLength > Integer.MAX_VALUE)) {
				throw new IOException(		"Unsupported payload length: " + payloadLength + 
											", supported range is 0.." + Integer.MAX_VALUE);
			}
			
			//check if payload size is in the allowed byte limit
			if (payloadLength > maxPayloadLength) {
				// Checked before the payload array is allocated, so an oversized declared length
				// allocates nothing.
				throw new MaxPayloadLengthExceedException("Maximum allowed payload length exceeded");
			}
			
			// Read masking key if present
			if (hasMaskingKey() == true) {
				this.maskingKey = new byte[4];
				for (int x=0; x<4; x++) {
					int i = in.read();
					if (i == -1) {
						throw new IOException("Network connection unexpectedly closed while reading byte["+x+"] of masking key");
					}
					this.maskingKey[x] = (byte) i;
				}
			}
			
			// Read the payload data if present
			if (payloadLength > 0) {
				this.payload = new byte[(int) payloadLength];
				int off = 0;
				// read may return fewer bytes than requested, so loop until the whole payload is
				// in.
				while (off < payloadLength) {
					int r = in.read(this.payload, off, (int) payloadLength-off);
					if (r == -1) {
						throw new IOException("Network connection unexpectedly closed while reading the payload");
					}
					off += r;
				}
				
				// unmask payload data if needed
				if (hasMaskingKey() == true) {
					this.payload = xorData(this.payload, maskingKey);
				}
			}
			
			break;

		default: 
			throw new IOException("Invalid opcode received: 0x" + 
								String.format("%02X", getOpcode()));
	}
}

/**
 * Bit 7 of the first byte; clearing uses 255 - 128 = 127 so the reserved and opcode bits are kept.
 */
public void setFin(boolean fin) {
	if (fin == true) {	
		finRsvOpcode = finRsvOpcode | 128;
	} else {
		finRsvOpcode = finRsvOpcode & (255 - 128); 
	}
}

public boolean isFin() {
	return (finRsvOpcode & 128) != 0;
}

/**
 * Keeps only the fin bit, so the reserved bits are cleared too; opcode is expected in 0..15.
 */
public void setOpcode(byte opcode) {
	finRsvOpcode = finRsvOpcode & 128; // reset the opcode value only
	finRsvOpcode = finRsvOpcode | opcode; // set the opcode
}

public byte getOpcode() {
	return (byte) (finRsvOpcode & 0b01111111);
}

public static String opcodeToString(byte opcode) {
	switch (opcode) {
		case OPCODE_CONTINUE       : return "Continuation Frame";
		case OPCODE_BINARY         : return "Binary Frame";
		case OPCODE_TEXT           : return "Text Frame";
		case OPCODE_CLOSE          : return "Connection Close";
		case OPCODE_PING           : return "Ping";
		case OPCODE_PONG           : return "Pong";
		default                    : return "???";
	}
}

public byte getFinRsvOpcode() {
	return (byte) finRsvOpcode;
}

public byte getMaskPayload() {
	return (byte) maskPayload;
}

public byte[] getExtendedPayloadLength() {
	return this.extendedPayloadLength;
}

public byte[] getPayload() {
	return this.payload;
}

/**
 * Picks the length encoding: under 126 in the 7-bit field, under 65536 with marker 126 and 2
 * bytes, otherwise marker 127 and 8 bytes whose upper 4 are 0. Extended bytes are stored low byte
 * first, e.g. 8006 is stored as 46 1F and sent as 1F 46.
 */
public void setPayload(byte[] b) {
	maskPayload = maskPayload & 128; // reset the payload length value
	if (b.length < 126) {
		maskPayload = b.length;
		extendedPayloadLength = new byte[0];
	} else if (b.length < 65536) {
		maskPayload = 126; // we will send 2 extended length bytes
		extendedPayloadLength = new byte[2];
		extendedPayloadLength[0] = (byte) (b.length % 256); // little endian format, reversed by compileFrame()
		extendedPayloadLength[1] = (byte) (b.length / 256); 
	} else {
		maskPayload = 127; // we will send 8 extended length bytes
		extendedPayloadLength = new byte[8];
		extendedPayloadLength[0] = (byte) b.length; // little endian format, reversed by compileFrame()
		extendedPayloadLength[1] = (byte) (b.length >> 8); 
		extendedPayloadLength[2] = (byte) (b.length >> 16); 
		extendedPayloadLength[3] = (byte) (b.length >> 24); 
		extendedPayloadLength[4] = (byte) 0; 
		extendedPayloadLength[5] = (byte) 0; 
		extendedPayloadLength[6] = (byte) 0; 
		extendedPayloadLength[7] = (byte) 0; 
	}
	payload = b; 
}
 
public long getPayloadLength() {
	byte secondBytePayload = (byte) (this.maskPayload & 127);
	if (secondBytePayload < 126) {
		return secondBytePayload;
	} else {
		long payloadLength = 0;
		for (int i=0; i<extendedPayloadLength.length; i++) {
			payloadLength = (payloadLength << 8) + (this.extendedPayloadLength[i] & 0xff);
		}
		return payloadLength;
	}
}

public boolean hasMaskingKey() {
	return (this.maskPayload & 128) != 0; 
}

public byte[] getMaskingKey() {
	return this.maskingKey;
}

/**
 * Xors the payload held at call time, so it must follow setPayload.
 */
public void setMaskingKey(byte[] mKey) {
	maskPayload = maskPayload | 128; // set "has Masking Key" flag
	if (mKey.length != 4) {
		throw new IllegalArgumentException("The masking key must contain 4 bytes (passed = " + mKey.length + " bytes)");
	}
	this.maskingKey = new byte[4];
	maskingKey[0] = mKey[0];
	maskingKey[1] = mKey[1];
	maskingKey[2] = mKey[2];
	maskingKey[3] = mKey[3];
	
	payload = xorData(payload, mKey);
}

// 0110 0110 (Payload Byte)
// 1010 1010 (Masking Key byte)
//
// => 1100 1100 => 0xCC is the original received byte and stored as payload
// This method implements the hexadecimal 
// xor process and encrypts or decrypts the payload
// *** IMPORTANT HINT: The key is always 4 bytes long ***
public static byte[] xorData(byte[] data, byte[] xorKey) {
	// Returns a new array of data.length; xorKey needs at least 4 bytes. Applying the same key
	// twice restores the input, so this both masks and unmasks.
	byte[] xorData = new byte[data.length]; // allocate the xor result storage
	
	// we use the same 4 bytes over and over for the complete
	// payload, in almost all cases the you have often to skip multiple times
	for (int x=0; x<data.length; x++) {
	
	/*
	 * data[0] xorKey[0]
	 * data[1] xorKey[1]
	 * data[2] xorKey[2]
	 * data[3] xorKey[3]
	 * data[4] xorKey[0]
	 * data[5] xorKey[1]
	 * data[6] xorKey[2]
	 * data[7] xorKey[3]
	 * ...
	 */
		xorData[x] = (byte) (data[x] ^ (xorKey[x % 4])); 
	}
	return xorData;
}

/**
 * Serializes header and payload in wire order. ByteArrayOutputStream.write(int) keeps the low 8
 * bits, so negative byte values go out as 0x80..0xFF. For the echo client's frame: 81 FE 1F 46, 4
 * key bytes, 8006 payload bytes.
 */
public byte[] compileFrame() {
	try {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		bout.write(this.getFinRsvOpcode());
		bout.write(this.getMaskPayload());
		
		// write the extended payload length bytes in big endian format
		for (int x = extendedPayloadLength.length-1; x >= 0; x--) {
			bout.write(extendedPayloadLength[x]);
		}
		
		// write the masking key bytes
		for (int x=0; x<maskingKey.length; x++) {
			bout.write(maskingKey[x]);
		}
		
		// append the payload itself
		bout.write(this.payload);
		
		return bout.toByteArray();
		
	} catch(Exception ex) {
		// The IOException declared by write(byte[]) is rethrown unchecked.
		throw new RuntimeException("Compile of WebSocketFrame failed", ex);
	}
}

/**
 * Hex of the serialized frame, so a masked payload appears masked.
 */
public String getHexDump() {
	StringBuilder sb = new StringBuilder();
	byte[] frameData = compileFrame();
	for (byte b : frameData) {
		sb.append(String.format("%02X", b));
	}
	return sb.toString();
}

public String getAsciiDump() {
	StringBuilder sb = new StringBuilder();
	byte[] frameData = compileFrame();
	for (byte b : frameData) {
		// Java bytes are signed, so values 0x80..0xFF are negative and also print as '.'.
		if ((b < 32) || (b > 126)) {
			sb.append('.');
		} else {
			sb.append((char) b);
		}
	}
	return sb.toString();
}

}
