package com.galnemex.server.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

/**
 * Static helper methods shared by the server data model and the Measuring Agent.
 */
public class Lib {

	/**
	 * Converts an IPv4 (4 bytes) or IPv6 (16 bytes) address to a number, e.g. 1.2.3.4 gives
	 * 16909060. IPv6 addresses overflow the 64 bits, so only IPv4 values can be compared.
	 */
	public static long ipToLong(InetAddress ip) {
		byte[] octets = ip.getAddress();
		long result = 0;
		// Each byte shifts in 8 bits. For the 16 bytes of IPv6 the first 8 are shifted out, so
		// only the last 8 bytes remain.
		for (byte octet : octets) {
			result <<= 8;
			// Java bytes are signed, so the mask keeps e.g. 192 from sign-extending.
			result |= octet & 0xff;
		}
		return result;
	}

	/**
	 * Returns true if the data is a valid UTF-8 byte sequence (pure ASCII included). With
	 * ignoreIncompleteTrailingSequence set, a multi-byte sequence cut off at the end of the data
	 * is accepted, which is needed when only a fragment of a larger content is checked.
	 */
	public static boolean isUTF8(byte[] data, boolean ignoreIncompleteTrailingSequence) {
		CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder()
				.onMalformedInput(CodingErrorAction.REPORT)
				.onUnmappableCharacter(CodingErrorAction.REPORT);
		ByteBuffer in = ByteBuffer.wrap(data);
		// UTF-8 decodes to at most one char per byte, so the buffer cannot overflow and one decode
		// call reads all input.
		CharBuffer out = CharBuffer.allocate(data.length + 1);
		// With endOfInput false an incomplete sequence at the end is left unread instead of being
		// reported as malformed.
		CoderResult result = decoder.decode(in, out, !ignoreIncompleteTrailingSequence);
		if (result.isError()) {
			return false;
		}
		// Flushing is only allowed after the decode was told the input ended.
		if (!ignoreIncompleteTrailingSequence) {
			result = decoder.flush(out);
			if (result.isError()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Splits the lines into factors.length consecutive parts whose sizes are proportional to the
	 * factors, keeping the order of the lines. For example 10 lines with the factors {1, 1, 2}
	 * give parts of 2, 3 and 5 lines. Every line goes to exactly one part; a factor of 0 gives an
	 * empty part.
	 */
	public static SplitLinesResult[] splitTextLinesByFactors(List<String> lines, int[] factors) {
		// The sum is a long so that many large int factors cannot overflow it.
		long factorsSum = 0;
		for (int factor : factors) {
			if (factor < 0) {
				throw new IllegalArgumentException("Negative split factor: " + factor);
			}
			factorsSum += factor;
		}
		// An all-zero sum would divide by zero below.
		if (factorsSum == 0) {
			throw new IllegalArgumentException("Sum of split factors is 0");
		}

		SplitLinesResult[] results = new SplitLinesResult[factors.length];
		long factorsCumulated = 0;
		int startIndex = 0;
		for (int x = 0; x < factors.length; x++) {
			// lines.size() times the long cumulated factor is computed in long, so a large product
			// cannot overflow int.
			factorsCumulated += factors[x];
			// The end of each part is rounded down from the cumulated share, so the last part
			// always ends exactly at the last line.
			int endIndex = (int) ((lines.size() * factorsCumulated) / factorsSum);
			// Each part is copied, so parts do not share the input list. Empty input gives only
			// empty parts.
			results[x] = new SplitLinesResult(new ArrayList<String>(lines.subList(startIndex, endIndex)));
			startIndex = endIndex;
		}
		return results;
	}

	/**
	 * Returns the lines of META-INF/MANIFEST.MF of a jar file, e.g. "Main-Class: com.example.Main".
	 * Continuation lines (starting with a space) are joined to the line they continue, so long
	 * values come back whole. A jar without manifest gives an empty list.
	 */
	public static ArrayList<String> getManifestFromJar(File jarFile) throws IOException {
		ArrayList<String> manifestLines = new ArrayList<String>();
		try (JarFile jar = new JarFile(jarFile)) {
			ZipEntry manifestEntry = jar.getEntry(JarFile.MANIFEST_NAME);
			if (manifestEntry == null) {
				return manifestLines;
			}
			String manifest;
			try (InputStream in = jar.getInputStream(manifestEntry)) {
				manifest = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
			// Blank lines between manifest sections stay as "" elements. Trailing blank lines are
			// dropped by split().
			for (String line : manifest.split("\r\n|\r|\n")) {
				// A leading space on the very first line has nothing to continue, so that line is
				// kept as it is.
				if (line.startsWith(" ") && manifestLines.size() > 0) {
					int lastIndex = manifestLines.size() - 1;
					manifestLines.set(lastIndex, manifestLines.get(lastIndex) + line.substring(1));
				} else {
					manifestLines.add(line);
				}
			}
		}
		return manifestLines;
	}

	/**
	 * Returns the common name (CN) of the certificate's subject, or "" if the subject has none.
	 * With several CNs the most specific one (the leftmost in the RFC 2253 string) is returned.
	 */
	public static String getX509CertificateCommonName(X509Certificate x509Certificate) throws InvalidNameException {
		// Throws InvalidNameException if the subject string cannot be parsed.
		LdapName subjectName = new LdapName(x509Certificate.getSubjectX500Principal().getName(X500Principal.RFC2253));
		String commonName = "";
		// LdapName lists the RDNs from the rightmost in the RFC 2253 string to the leftmost, so the
		// last CN seen is the leftmost one.
		for (Rdn rdn : subjectName.getRdns()) {
			if (rdn.getType().equalsIgnoreCase("CN")) {
				commonName = rdn.getValue().toString();
			}
		}
		return commonName;
	}
}
