/*
 * Describes one static blacklist range: start and end address strings, an id and free-text reason,
 * plus the numeric forms ipLo and ipHi from ipToLong that the static map compares against. The
 * constructor and both range setters resolve the strings with InetAddress.getByName. A resolution
 * failure is wrapped in RuntimeException.
 */
package com.belrora.qahttpd;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;

import com.eclipsesource.json.JsonObject;

public class HTTPdSecurityIpBlacklistStaticElement {
	
	private Long elementId = -1L;
	private String ipStartRange = null;
	private String ipEndRange = null;
	/**
	 * Never null: a null reason from the constructor or setter is stored as "".
	 */
	private String blacklistReason = "";
	private BigInteger ipLo;
	private BigInteger ipHi;

	public HTTPdSecurityIpBlacklistStaticElement(Long elementId, String ipStartRange, String ipEndRange, String blacklistReason) {
		this.elementId = elementId;
		this.ipStartRange = ipStartRange;
		this.ipEndRange = ipEndRange;
		if (blacklistReason != null) {
			this.blacklistReason = blacklistReason;
		}
		try {
			this.ipLo = HTTPdSecurityIpBlacklistStaticElement.ipToLong(InetAddress.getByName(ipStartRange));
			this.ipHi = HTTPdSecurityIpBlacklistStaticElement.ipToLong(InetAddress.getByName(ipEndRange));
		} catch (UnknownHostException uhe) {
			throw new RuntimeException(uhe);
		}		
	}

	public Long getElementId() {
		return elementId;
	}

	public String getIpStartRange() {
		return ipStartRange;
	}
	
	protected void setIpStartRange(String ipStartRange) {
		// The string is stored before resolving, so if resolution throws, ipStartRange already
		// holds the new value while ipLo keeps the old one; the end setter behaves the same way.
		this.ipStartRange = ipStartRange;
		try {
			this.ipLo = HTTPdSecurityIpBlacklistStaticElement.ipToLong(InetAddress.getByName(ipStartRange));
		} catch (UnknownHostException uhe) {
			throw new RuntimeException(uhe);
		}
	}

	public String getIpEndRange() {
		return ipEndRange;
	}
	
	protected void setIpEndRange(String ipEndRange) {
		this.ipEndRange = ipEndRange;
		try {
			this.ipHi = HTTPdSecurityIpBlacklistStaticElement.ipToLong(InetAddress.getByName(ipEndRange));
		} catch (UnknownHostException uhe) {
			throw new RuntimeException(uhe);
		}		
	}

	public String getBlacklistReason() {
		return blacklistReason;
	}
	
	protected void setBlacklistReason(String blacklistReason) {
		if (blacklistReason == null) {
			this.blacklistReason = "";			
		} else {
			this.blacklistReason = blacklistReason;
		}
	}
	
	protected BigInteger getIpLo() {
		return this.ipLo;
	}
	
	protected BigInteger getIpHi() {
		return this.ipHi;
	}
	
	/**
	 * IPv4 (4 bytes) and IPv6 (16 bytes) addresses both fit, as the number is not limited to 64 bits.
	 */
	protected static BigInteger ipToLong(InetAddress ip) {
		 byte[] octets = ip.getAddress();
		 BigInteger result = BigInteger.ZERO;
		 for (byte octet : octets) {
			 result = result.shiftLeft(8);
			 result = result.or(BigInteger.valueOf(octet & 0xff));
		 }
		 return result;
	}
	
	public void dump() {
		// Uses print, not println, so consecutive elements run together on one line.
		System.out.print(
				"elementId = " + this.elementId + 
				", ipStartRange = " + this.ipStartRange + 
				", ipEndRange = " + this.ipEndRange +
				", blacklistReason = " + this.blacklistReason);
	}
	
	public JsonObject getJsonObject() {
		JsonObject jsonObject = new JsonObject();
		// ipLo and ipHi are left out; only the id, the two address strings and the reason are
		// written.
		jsonObject.add("elementId", this.elementId.longValue());
		jsonObject.add("ipStartRange", this.ipStartRange);
		jsonObject.add("ipEndRange", this.ipEndRange);
		jsonObject.add("blacklistReason", this.blacklistReason);
		return jsonObject;
	}

}
