package com.galnemex.server.utils;

import com.galnemex.tools.text.FindTextInContent;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.TimeZone;

import javax.imageio.ImageIO;

import org.apache.commons.validator.routines.EmailValidator;
import org.apache.commons.validator.routines.InetAddressValidator;

public class VerifyBasicInput {
	private VerifyBasicInput() {
	}

	/**
	 * Check if string contains no control chars
	 * @param text 
	 */
	public static boolean verifyText(String text) {
		// No null check here. A null text throws NullPointerException, and so do the callers that
		// lack their own null check.
		for (int x = 0; x < text.length(); x++) {
			char c = text.charAt(x);
			// Rejects every char below 0x20, so multi-line text never passes.
			if (c < ' ') return false;		// Control chars (incl. CR, LF and TAB) not allowed

			// Invisible characters
			if (c == 127) return false;
			
			// Unicode allowed
		}
		return true;
	}

	/**
	 * Check if string is free of any sensitive HTML chars
	 * @param input
	 * @return
	 */
	public static boolean verifyNoHTML(String input) {
		// Control chars are rejected first, and then the HTML-sensitive characters.
		if (!verifyText(input)) return false;
		
		for (int x = 0; x < input.length(); x++) {
			char c = input.charAt(x);
			
			switch(c) {
			case '<':		return false;
			case '>':		return false;
			case '&':		return false;
			case '\'':		return false;
			case '"':		return false;
			}
			
			// Unicode allowed
		}
		return true;
	}

	/**
	 * Verify if product version is standard GALNEMEX version format
	 * 
	 * @param productVersion
	 */
	public static boolean verifyProductVersion(String productVersion) {
		if (productVersion == null) return false;
		if (productVersion.length() == 0) return false;
		
		// Only the first char is required to be a digit. The split then requires exactly three
		// dot-separated integers, for example "1.2.3" but not "1.2".
		if (!charIsDigit(productVersion.charAt(0))) return false;
		
		try {
			// The split takes a regular expression, so the dot must be escaped. An unescaped "."
			// would match every char.
			String[] parts = productVersion.split("\\.");
			if (parts.length != 3) return false;
			Integer.parseInt(parts[0]);
			Integer.parseInt(parts[1]);
			Integer.parseInt(parts[2]);
		}catch (Exception ex) {
			return false;
		}
		
		// Good version
		return true;
	}

	/**
	 * Check nickname.
	 * 
	 * @param nickname
	 * @return
	 */
	public static boolean verifyNickname(String nickname) {
		// Forbidden nickname start and end fragments
		// To prevent pretending fake support to be real support
		final HashSet<String> forbiddenNicknameStartEndFragmentSet = new HashSet<>(Arrays.asList(
				"admin",
				"administrator",
				"system",
				"sys",
				"in-app",
				"inapp",
				"support",
				"sales",
				"help",
				"galnemex",
				"ops",
				"devops",
				"mail",
				"real",
				"-",
				"_"
				));

		// Min length 2
		if (nickname.trim().length() < 2) return false;
		
		// Check fragments start and end
		for (String forbiddenStartEndFragment: forbiddenNicknameStartEndFragmentSet) {
			// Lowercasing makes the match case-insensitive. Example: "AdminBob" and "bobSupport"
			// are rejected. Because "-" and "_" are in the set, a nickname can never start or end
			// with either of them.
			if (nickname.toLowerCase().startsWith(forbiddenStartEndFragment)) return false;
			if (nickname.toLowerCase().endsWith(forbiddenStartEndFragment)) return false;
		}
		
		// Verify charcaters
		for (int x = 0; x < nickname.length(); x++) {
			char c = nickname.charAt(x);
			
			// Numbers allowed
			if (c >= '0' && c <= '9') continue;

			// Basic Latin allowed
			if (c >= 'A' && c <= 'Z') continue;
			if (c >= 'a' && c <= 'z') continue;
			
			// Few other allowed chars
			if (c == '-') continue;
			if (c == '_') continue;

			// Other char founded
			return false;
		}
		
		// Max length
		if (nickname.length() > 15) return false;
		
		// Nickname verify O.K.
		return true;
	}
	
	/**
	 * Check admin nickname.
	 * 
	 * @param nickname
	 * @return
	 */
	public static boolean verifyAdminNickname(String nickname) {
		// Min length 1
		if (nickname.trim().length() == 0) return false;
		
		// Admin nicknames must start with "admin-"
		if (!nickname.toLowerCase().startsWith("admin-")) return false;
		
		// Verify characters
		if (!verifyNoHTML(nickname)) return false;

		// Verify characters
		for (int x = 0; x < nickname.length(); x++) {
			char c = nickname.charAt(x);
			// Only printable ASCII 33 to 126 is allowed here, so admin nicknames cannot contain
			// spaces. Note that "admin-" alone already uses 6 of the 15 chars.
			if (c <= 32) return false;
			if (c > 126) return false;
		}
		
		// Max length
		if (nickname.length() > 15) return false;
		
		// Nickname verify O.K.
		return true;
	}
	
	/**
	 * Check user first name.
	 * 
	 * @param firstName
	 * @return
	 */
	public static boolean verifyFirstName(String firstName) {
		// No HTML
		if (!verifyNoHTML(firstName)) return false;
		
		// Min length 2
		if (firstName.trim().length() < 2) return false;
				
		// Max length
		if (firstName.length() > 30) return false;
		
		// first name verify O.K.
		return true;
	}
	
	/**
	 * Check user last name.
	 * 
	 * @param lastName
	 * @return
	 */
	public static boolean verifyLastName(String lastName) {
		// No HTML
		if (!verifyNoHTML(lastName)) return false;
		
		// Min length 2
		if (lastName.trim().length() < 2) return false;
		
		// Max length
		if (lastName.length() > 40) return false;
		
		// last name verify O.K.
		return true;
	}
	
	/**
	 * Check user email address
	 * @param email
	 * @return
	 */
	public static boolean verifyEmail(String email) {
		// No HTML
		if (!verifyNoHTML(email)) return false;

		// Max length
		if (email.length() > 60) return false;
		
		// Verify if is real email
		EmailValidator validator = EmailValidator.getInstance();
		if (!validator.isValid(email)) return false;
		
		// E-mail verify O.K.
		return true;
	}
	
	/**
	 * Refurbish SMS phone to standard format
	 * @param smsPhone
	 * @return
	 */
	public static String refurbishSMSPhone(String smsPhone) {
		StringBuilder b = new StringBuilder();
		
		// Every other character (spaces, '-', '(', ')', '/') is discarded silently. The result can
		// still be just "+", so callers should run verifySMSPhone on it.
		for (int x = 0; x < smsPhone.length(); x++) {
			char c = smsPhone.charAt(x);
			
			// Keep the + symbol only at the start of the number
			if (c == '+') {
				// A '+' is kept only while nothing has been copied yet. Example: "49+171" becomes
				// "+49171", with the inner '+' dropped and the leading one added below.
				if (b.length() == 0) b.append('+');
				continue;
			}
			
			// Copy only digits
			if ((c >= '0') && (c <= '9')) {
				b.append(c);
				continue;
			}
		}
		
		// Set final result
		String result = b.toString();
		
		// Put '+' just at the first character if it is missing
		if (!result.startsWith("+")) result = "+" + result;
		
		// Get rid of international access digits
		while (true) {
			// Number with minimum length
			if (result.length() < 2) break;

			// International access code '+00'
			if (result.charAt(1) != '0') break;
			// Strips every '0' right after the '+'. Example: "0049 171 1234" becomes "+0049171..."
			// and then "+49171...". A number made only of zeros ends as "+".
			result = "+" + result.substring(2);
		}
		
		// Return
		return result;
	}
	
	/**
	 * Check sms phone
	 * @param smsPhone
	 * @return
	 */
	public static boolean verifySMSPhone(String smsPhone) {
		// Max length
		if (smsPhone.length() > 20) return false;
		
		// Check phone number chars
		if (!smsPhone.startsWith("+")) return false;
		int numDigits = 0;
		// Starts at index 1 to skip the leading '+'. At least 8 digits within at most 20 chars
		// means valid lengths are 9 to 20.
		for (int x = 1; x < smsPhone.length(); x++) {
			char c = smsPhone.charAt(x);
			
			if (c < '0') return false;
			if (c > '9') return false;
			numDigits ++;
		}
		if (numDigits < 8) return false;

		// PhoneNumber O.K.
		return true;
	}
	
	/**
	 * Check sms message
	 * @param smsMessage
	 * @return
	 */
	public static boolean verifySMSMessageLength(String smsMessage) {
		// Not empty
		if (smsMessage.trim().length() == 0) return false;

		// Max length
		if (smsMessage.length() > 160) return false;
		
		// Message length O.K.
		return true;
	}

	/**
	 * Check user password.
	 * 
	 * @param password
	 * @return
	 */
	public static boolean verifyPassword(String password) {
		// Min password length
		if (password.length() < 8) return false;
		
		// Max password length
		if (password.length() > 128) return false;
		
		// Verify password contains no spaces and no control characters
		for (int x = 0; x < password.length(); x++) {
			char c = password.charAt(x);
			
			// Space characters not allowed
			if (c == ' ') return false;		// Space
			if (c == '\t') return false;	// Horizontal tab

			// Control characters not allowed
			if (c < ' ') return false;
			if (c == '\u007F') return false;
		}
		
		// Password verify O.K.
		return true;
	}
	
	// Forbidden chars in file names
	public static final HashSet<Character> FILE_OR_DIRECTORY_NAME_FORBIDDEN_CHARS = new HashSet<>();
	static
	{
		// Windows forbidden chars in file names
		FILE_OR_DIRECTORY_NAME_FORBIDDEN_CHARS.add('<');
		FILE_OR_DIRECTORY_NAME_FORBIDDEN_CHARS.add('>');
		FILE_OR_DIRECTORY_NAME_FORBIDDEN_CHARS.add(':');
		FILE_OR_DIRECTORY_NAME_FORBIDDEN_CHARS.add('"');
		FILE_OR_DIRECTORY_NAME_FORBIDDEN_CHARS.add('/');
		FILE_OR_DIRECTORY_NAME_FORBIDDEN_CHARS.add('\\');
		FILE_OR_DIRECTORY_NAME_FORBIDDEN_CHARS.add('|');
		FILE_OR_DIRECTORY_NAME_FORBIDDEN_CHARS.add('?');
		FILE_OR_DIRECTORY_NAME_FORBIDDEN_CHARS.add('*');
		
		// Ambiguous characters
		FILE_OR_DIRECTORY_NAME_FORBIDDEN_CHARS.add('~');
		
		// Unix shell command substitution (`)
		FILE_OR_DIRECTORY_NAME_FORBIDDEN_CHARS.add('`');
	}
	
	/**
	 * Return file or directory forbidden chars
	 * @return
	 */
	public static String getFileOrDirectorNameForbiddenChars() {
		// HashSet order is unspecified. Sorting gives a stable string, for example for showing the
		// forbidden chars to users.
		Character[] charArray = FILE_OR_DIRECTORY_NAME_FORBIDDEN_CHARS.toArray(new Character[] {});
		Arrays.sort(charArray);
		
		StringBuilder sb = new StringBuilder();
		for (Character c: charArray) {
			sb.append(c);
		}
		return sb.toString();
	}
	
	/**
	 * Verify project name, testplan name and testcase name.
	 * Space chars are allowed.
	 * Meta-chars of CR, LF, TABS, are not allowed.
	 * 
	 * @param name
	 * @return
	 */
	public static boolean verifyFileOrDirectoryName(String name) {
		// Check null name
		if (name == null) return false;
		if (name.length() == 0) return false;

		// Max length
		if (name.length() > 128) return false;
		
		// File name starting with space (ambiguous)
		if (name.startsWith(" ")) return false;
		
		// File name ending with space (ambiguous)
		if (name.endsWith(" ")) return false;
		
		// Verify charcaters
		for (int x = 0; x < name.length(); x++) {
			char c = name.charAt(x);
			// Spaces are allowed inside names. The start and end checks above reject only leading
			// and trailing spaces.
			if (c < ' ') return false;
			if (c == '\u007F') return false;
			
			// Cannot contain any of the forbidden characters
			if (FILE_OR_DIRECTORY_NAME_FORBIDDEN_CHARS.contains(c)) {
				return false;
			}
		}
		
		// Disallow attempts of ../
		if (name.contains("..")) return false;
		
		// Disallow special markup sequences
		if (name.contains("<!--$")) return false;
		if (name.contains("$-->")) return false;
		
		// Disallow hidden files
		if (name.equalsIgnoreCase(".project.properties")) return false;
		if (name.equalsIgnoreCase(".testplan.properties")) return false;
		if (name.equalsIgnoreCase(".test.properties")) return false;
		if (name.equalsIgnoreCase(".testjob.properties")) return false;

		// Project name verify O.K.
		return true;
	}

	/**
	 * Returns true if project relative path is good
	 * 
	 * @param relativePath
	 */
	public static boolean verifyRelativeFilePath(String relativePath) {
		// Of course 0 length paths not allowed
		if (relativePath.length() == 0) return false;
		
		// Max length of any relative path
		if (relativePath.length() > 512) return false;

		// Forbidden first chars
		char firstChar = relativePath.charAt(0);
		if (firstChar == ' ') return false;			// hidden/ambiguous
		if (firstChar == '~') return false;			// may be username
		if (firstChar == '/') return false;			// root path
		if (firstChar == '\\') return false;		// windows root path
		if (firstChar == '"') return false;
		if (firstChar == '\'') return false;		
		if (firstChar == '`') return false;			// shell subprocess substitution
		if (firstChar < ' ') return false;			// invisible control char
		// This range check applies to the first char only. Non-ASCII chars later in the path are
		// not rejected by this method.
		if (firstChar > '~') return false;			// allow only basic latin
		
		// Forbidden char sequences
		// Explanation for some of them:
		// ~  = may be username in unix home directory
		// `  = shell command substitution
		// ${ = shell variable input substitution
		// :  = may be a drive letter in Windows
		// ?  = may be glob/wildcard
		// *  = may be glob/wildcard
		String[] forbiddenPatterns = {
			"..",
			"~",
			"`",
			"${",
			":",
			"<",
			">",
			"?",
			"*",
			"<!--$",
			"$-->"
		};
		for (String forbiddenPattern: forbiddenPatterns) {
			// Plain substring match. Example: "a:b" and "x${y}" both fail, and a lone '$' is fine.
			if (relativePath.contains(forbiddenPattern)) return false;
		}
		
		// All good
		return true;
	}

	/**
	 * Text to describe tests, suites, projects, domains and other objects.
	 * 
	 * @param description
	 * @return
	 */
	public static boolean verifyDescriptionText(String description) {
		// Max length
		if (description.length() > 512) return false;

		// Is OK
		return true;
	}
	
	/**
	 * Returns true if this is a valid IPv4 address
	 * 
	 * @param ipAddress
	 */
	public static boolean verifyIPV4Address(String ipAddress) {
		InetAddressValidator validator = new InetAddressValidator();
		return validator.isValidInet4Address(ipAddress);
	}

	/**
	 * Returns true if this is a valid IPv4 address range
	 * 
	 * @param ipAddressStartRange
	 * @param ipAddressEndRange
	 */
	public static boolean verifyIPV4AddressRange(String ipAddressStartRange, String ipAddressEndRange) {
		try {
			// getByName also accepts host names and resolves them, so this can block on a lookup.
			// An unresolvable name becomes a RuntimeException, not a false return.
			long ipLo = Lib.ipToLong(InetAddress.getByName(ipAddressStartRange));
			long ipHi = Lib.ipToLong(InetAddress.getByName(ipAddressEndRange));
			
			long rangeSize = ipHi - ipLo + 1;				// ex. from 1.1.1.1 to 1.1.1.1 is 1 ip address
			
			if (rangeSize < 1) return false;				// invalid range of at least 1 ip address
			
			return true;
		} catch (UnknownHostException ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Returns true if this is a valid IPv6 address
	 * 
	 * @param ipAddress
	 */
	public static boolean verifyIPV6Address(String ipAddress) {
		InetAddressValidator validator = new InetAddressValidator();
		return validator.isValidInet6Address(ipAddress);
	}

	/**
	 * Returns true if this is a valid IPv4 or IPv6
	 * 
	 * @param ipAddress
	 */
	public static boolean verifyIPAddress(String ipAddress) {
		InetAddressValidator validator = new InetAddressValidator();
		return validator.isValid(ipAddress);
	}

	/**
	 * Hostname
	 * 
	 * @param hostname
	 */
	public static boolean verifyHostname(String hostname) {
		// Basic hostname length checks
		if (hostname == null) return false;
		if (hostname.length() == 0) return false;
		if (hostname.length() > 512) return false;
		if (hostname.endsWith(".")) return false;					
		
		// Check characters
		for (int x = 0; x < hostname.length(); x++) {
			char c = hostname.charAt(x);
			
			// Numbers allowed
			if (c >= '0' && c <= '9') continue;

			// Latin characters
			if (c >= 'a' && c <= 'z') continue;
			if (c >= 'A' && c <= 'Z') continue;
			
			// Few other allowed chars
			if (c == '.') continue;
			if (c == '-') continue;

			// Invalid char found
			return false;
		}

		// Finally, hostname is verified
		return true;
	}
	
	/**
	 * Verify port number [0-65535]
	 * 
	 * @param portNumber
	 * @return
	 */
	public static boolean verifyPortNumber(String portNumber) {
		// Basic checking
		if (portNumber == null) return false;
		if (portNumber.trim().length() == 0) return false;
		
		// Parse port number
		try {
			int port = Integer.parseInt(portNumber);
			// parseInt accepts a leading '+' and leading zeros, so "+080" passes as 80.
			// Surrounding spaces are not trimmed before parsing, so " 80" fails.
			return ((port >= 0) && (port < 65536));
		}catch (NumberFormatException nex) {
			return false;
		}
	}
	
	/**
	 * Check port with wildcards, only digits, '*' and '?' allowed
	 * 
	 * @param portWithWildcards
	 * @return
	 */
	public static boolean verifyPortWithWildcards(String portWithWildcards) {
		// Basic checking
		if (portWithWildcards == null) return false;
		if (portWithWildcards.trim().length() == 0) return false;
		
		// Check characters
		for (int x = 0; x < portWithWildcards.length(); x++) {
			char c = portWithWildcards.charAt(x);
			
			// Numbers allowed
			if (c >= '0' && c <= '9') continue;

			// Few other allowed chars
			if (c == '*') continue;
			if (c == '?') continue;

			// Invalid char found
			return false;
		}

		// Finally, port number with wildcards is verified
		return true;
	}

	/**
	 * Check HTTP header field name.
	 * 
	 * @param headerFieldName
	 * @return
	 */
	public static boolean verifyHttpHeaderFieldName(String headerFieldName) {
		// Characters in header not allowed
		final HashSet<Character> invalidCharsSet = new HashSet<>(Arrays.asList(
				'(', ')', '<', '>', '@', ',', ';', ':', '\\', '"', '/', '[', ']', '?', '=', '{', '}'
				));
		
		// Basic checking
		if (headerFieldName == null) return false;
		if (headerFieldName.trim().length() == 0) return false;
		
		// Verify characters
		for (int x = 0; x < headerFieldName.length(); x++) {
			char c = headerFieldName.charAt(x);
			
			// Characters out of range [33 - 126] not allowed
			if (c <= 32) return false;
			if (c > 126) return false;
			
			// Reserved chars not allowed
			if (invalidCharsSet.contains(c)) return false;
		}
		
		// HTTP header field name good
		return true;
	}
	
	/**
	 * Verify project name
	 * 
	 * @param name
	 * @return
	 */
	public static boolean verifyProjectName(String name) {
		// Check empty name
		if (name.length() == 0) return false;
		
		// Maximum length
		if (name.length() > 64) return false;
		
		// Verify characters
		for (int x = 0; x < name.length(); x++) {
			char c = name.charAt(x);
			
			// Printable basic Latin characters
			if ((c >= ' ') && (c < '~')) {
				// Except special characters
				if (c == '`') return false;
				
				// Character ok
				continue;
			}
			
			// Other characters
			return false;
		}
		
		// Name is OK
		return true;
	}

	/**
	 * Verify testplan name
	 * 
	 * @param name
	 * @return
	 */
	public static boolean verifyTestplanName(String name) {
		// Check empty name
		if (name.length() == 0) return false;
		
		// Maximum length
		if (name.length() > 64) return false;
		
		// Verify characters
		for (int x = 0; x < name.length(); x++) {
			char c = name.charAt(x);
			
			// Printable basic Latin characters
			if ((c >= ' ') && (c < '~')) {
				// Except special characters
				if (c == '`') return false;
				
				// Character ok
				continue;
			}
			
			// Other characters
			return false;
		}
		
		// Name is OK
		return true;
	}
	
	/**
	 * Verify test name.
	 * 
	 * @param name
	 * @return
	 */
	public static boolean verifyTestName(String name) {
		// Test names follow the file or directory name rules, since the name is used as a file
		// system name.
		return verifyFileOrDirectoryName(name);
	}
	
	/**
	 * Verify LoadTest mixer max concurrency config
	 * 
	 * @param concurrentUsers
	 * @return
	 */
	public static boolean verifyLoadTestConcurrentUsers(long concurrentUsers) {
		if (concurrentUsers < 1) return false;
		// Accepts 1 to 10,000 users.
		if (concurrentUsers > 10 * 1000) return false;
		
		// OK
		return true;
	}
	
	/**
	 * Verify LoadTest mixer max test duration config
	 * 
	 * @param maxTestDuration
	 * @return
	 */
	public static boolean verifyLoadTestMaxTestDuration(long maxTestDuration) {
		if (maxTestDuration < 10) return false;
		// 24 * 60 * 60 = 86,400, so the duration is 10 to 86,400.
		if (maxTestDuration > 24 * 60 * 60) return false;
		
		// OK
		return true;
	}

	/**
	 * Verify LoadTest mixer maxLoopsPerUser config
	 * 
	 * @param maxLoopsPerUser
	 * @return
	 */
	public static boolean verifyLoadTestMaxLoopsPerUser(long maxLoopsPerUser) {
		// Accepts -1 or 1 to 1,000. Zero and anything below -1 are rejected.
		if (maxLoopsPerUser < -1) return false;
		if (maxLoopsPerUser == 0) return false;
		if (maxLoopsPerUser > 1000) return false;
		
		// OK
		return true;
	}

	/**
	 * Verify LoadTest mixer delayPerLoop config
	 * 
	 * @param delayPerLoop
	 * @return
	 */
	public static boolean verifyLoadTestDelayPerLoop(long delayPerLoop) {
		if (delayPerLoop < 0) return false;
		// 60 * 60 * 1_000 = 3,600,000, the upper limit.
		if (delayPerLoop > 60 * 60 * 1_000) return false;
		
		// OK
		return true;
	}

	/**
	 * Verify LoadTest - delay at start mixer
	 * 
	 * @param rampUpTime
	 * @return
	 */
	public static boolean verifyLoadTestRampUpTime(long rampUpTime) {
		if (rampUpTime < 0) return false;
		// 0 to 86,400 inclusive, the same upper limit as the maximum test duration.
		if (rampUpTime > 24 * 60 * 60) return false;
		
		// OK
		return true;
	}
	
	// Variable names: basic Latin letters, digits (not as first char) and underscore,
	// reserved names not allowed.
	public static boolean verifyVariableName(String variableName) {
		// Invalid length
		if (variableName.length() == 0) return false;
		if (variableName.length() > 128) return false;

		// Reserved variable names
		if (RESERVED_VARIABLE_NAMES_SET.contains(variableName)) return false;

		// Invalid char
		for (int x = 0; x < variableName.length(); x++) {
			char c = variableName.charAt(x);

			// Digits pass only when x is not 0, so "1abc" fails and "abc1" passes. The reserved
			// check above runs on the exact string.
			if ((c >= '0') && (c <= '9') && (x != 0)) continue;
			if ((c >= 'A') && (c <= 'Z')) continue;
			if ((c >= 'a') && (c <= 'z')) continue;
			if (c == '_') continue;
			return false;
		}

		// Variable name OK
		return true;
	}
	
	// Java class name of basic Latin letters, digits (not as first char), '_' and '$'
	public static boolean verifyJavaClassName(String className) {
		// Invalid length
		if (className.length() == 0) return false;
		if (className.length() > 128) return false;

		// Basic Latin
		for (int x = 0; x < className.length(); x++) {
			char c = className.charAt(x);

			// A leading digit is refused here, like in Java class names. '$' is allowed at any
			// position, including the first.
			if ((c >= '0') && (c <= '9') && (x != 0)) continue;
			if ((c >= 'A') && (c <= 'Z')) continue;
			if ((c >= 'a') && (c <= 'z')) continue;
			if (c == '_') continue;
			if (c == '$') continue;
			return false;
		}
		
		// Java class name is OK
		return true;
	}
	
	// Cookie name safety rules checking
	public static boolean verifyCookieName(String cookieName) {
		if (cookieName == null) return false;
		if (cookieName.length() == 0) return false;

		// Once token is valid
		if (!isCookieToken(cookieName)) return false;

		// Cookie name must not start with '$'
		if (cookieName.charAt(0) == '$') return false;

		// Cookie name correct
		return true;
	}

	// Cookie token: no control chars, no non-ASCII chars and no ',', ';' or space
	private static boolean isCookieToken(String value) {
		final String specials = ",; ";
		for (int i = 0, len = value.length(); i < len; i++) {
			char c = value.charAt(i);
			// Rejects control chars, DEL and everything above ASCII, plus ',', ';' and space.
			if (c < 0x20 || c >= 0x7f || specials.indexOf(c) != -1) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Verify basic authentication 'username:password' B64 string
	 * 
	 * @param authB64
	 * @return
	 */
	public static boolean verifyBasicAuthenticationB64(String authB64) {
		// Min length
		if (authB64 == null) return false;
		if (authB64.trim().length() == 0) return false;
		
		// Try to convert the string to username and password
		try {
			// Decode basic authentication B64
			String usernameAndPassword = new String(Base64.getDecoder().decode(authB64),
					StandardCharsets.UTF_8);
			
			// Check that authentication has ':' inside
			int colonIndex = usernameAndPassword.indexOf(":");
			// Only the first ':' splits the string, so the password may contain further colons. An
			// empty password (for example "bob:") passes.
			if (colonIndex == -1) return false;
			
			// Username must not be empty
			if (colonIndex == 0) return false;
			
			// Otherwise is OK
			return true;
		} catch (IllegalArgumentException ie) {
			return false;
		}
	}
	
	/**
	 * Verify image
	 */
	public static boolean verifyImage(
			byte imageBytes[], int maxSize,
			int minWidth, int maxWidth,
			int minHeight, int maxHeight,
			float maxDimensionRatio) {
		if (imageBytes == null) return false;

		// Check size
		if (imageBytes.length < 10) return false;
		if (imageBytes.length > maxSize) return false;
		
		// Check image
		try (ByteArrayInputStream bin = new ByteArrayInputStream(imageBytes)) {
			BufferedImage image;
			
			// Check correct image
			try {
				// ImageIO.read returns null for formats it does not recognize. The null then makes
				// getWidth throw, and the outer catch turns that into false.
				image = ImageIO.read(bin);
			} catch(Exception ex) {
				return false;
			}
			
			// Check width
			if (image.getWidth() < minWidth) return false;
			if (image.getWidth() > maxWidth) return false;
			
			// Check height
			if (image.getHeight() < minHeight) return false;
			if (image.getHeight() > maxHeight) return false;
			
			// Check ratio
			float widthHeightRatio = ((float) image.getWidth()) / image.getHeight();
			if (widthHeightRatio > maxDimensionRatio) return false;
			// The ratio limit works in both directions. With maxDimensionRatio 2.0, ratios from
			// 0.5 to 2.0 pass, so 400x200 and 200x400 are both accepted.
			if (widthHeightRatio < 1.0f/maxDimensionRatio) return false;
		} catch(Exception ex) {
			// Includes unreadable images (null image)
			return false;
		}
		
		// Image is OK
		return true;
	}
	
	/**
	 * Check RGB HTML color
	 * @param color
	 * @return
	 */
	public static boolean verifyHTMLColor(String color) {
		// Must start with # symbol
		if (!color.startsWith("#")) return false;

		// Must be exactly 7 chars length
		if (color.length() != 7) return false;

		// Hexadecimal characters
		final HashSet<String> validHexSet = new HashSet<>(Arrays.asList(
				"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "a", "b", "c", "d", "e", "f"
				));
		
		// Verify hex values
		String colorLowerCase = color.toLowerCase();
		// The length check above guarantees exactly six chars at indexes 1 to 6. Lowercasing lets
		// "#A0B1C2" pass.
		for (int x = 1; x < 7; x++) {
			char c = colorLowerCase.charAt(x);
			if (!validHexSet.contains("" + c)) return false;
		}
		
		// HTML color ok
		return true;
	}
	
	/**
	 * Check for balanced HTML tags
	 * @param content
	 * @return
	 */
	public static boolean verifySimpleHtmlMarkup(String content) {
		final String[] htmlTags = new String[] {
			"b", "i", "u",
			"ol", "ul", "li",
			"table", "tr", "th", "td"
		};
		
		for (String htmlTag: htmlTags) {
			// Count start-tags
			FindTextInContent findTextInContentHtmlStartTag = new FindTextInContent(content, "<" + htmlTag + ">", false);
			int numStartTags = findTextInContentHtmlStartTag.getResultElements().length;
			
			// Count end-tags
			FindTextInContent findTextInContentHtmlEndTag = new FindTextInContent(content, "</" + htmlTag + ">", false);
			int numEndTags = findTextInContentHtmlEndTag.getResultElements().length;
			
			// Check start-tags and end-tags are the same
			if (numStartTags != numEndTags) return false;
		}

		// Markup is good and balanced
		return true;
	}
	
	/**
	 * Verify public chat text
	 * @param text
	 * @return
	 */
	public static boolean verifyPublicChatMessageText(String text) {
		// Max length
		if (text == null) return false;
		// Null is rejected before the length check. Length is counted in UTF-16 chars.
		if (text.length() > 1024) return false;
		
		// Do not allow empty chat messages
		if (text.trim().length() == 0) return false;
		
		// Chat message O.K.
		return true;
	}
	
	/**
	 * Verify user profile text
	 * @param text
	 * @return
	 */
	public static boolean verifyUserProfileText(String text) {
		// Max length
		if (text == null) return false;
		// Empty text is allowed here, unlike chat messages.
		if (text.length() > 4096) return false;

		// User profile text O.K.
		return true;
	}

	/**
	 * Verify in-app user-to-user message subject.
	 * 
	 * @param messageSubject
	 * @return
	 */
	public static boolean verifyInAppUserMessageSubject(String messageSubject) {
		// Non null
		if (messageSubject == null) return false;
		
		// Not empty
		if (messageSubject.trim().length() == 0) return false;
		
		// Max length
		if (messageSubject.length() > 128) return false;

		// Valid in-app user-to-user message subject
		return true;
	}
	
	/**
	 * Verify in-app user message text.
	 * 
	 * @param messageText
	 * @return
	 */
	public static boolean verifyInAppUserMessageText(String messageText) {
		// Non null
		if (messageText == null) return false;
		
		// Max length
		if (messageText.length() > 16384) return false;

		// Valid in-app user-to-user message text
		return true;
	}

	/**
	 * Verify user input field label
	 * @param label
	 * @return
	 */
	public static boolean verifyUserInputFieldLabel(String label) {
		// Max length
		if (label == null) return false;
		// The length check runs before trim, so surrounding spaces count toward the 32 chars.
		if (label.length() > 32) return false;

		// Do not allow white space only labels
		if (label.trim().length() == 0) return false;
		
		// User input field label O.K.
		return true;
	}
	
	/**
	 * Verify user input field default value
	 * @param defaultValue
	 * @return
	 */
	public static boolean verifyUserInputFieldDefaultValue(String defaultValue) {
		// Non null
		if (defaultValue == null) return false;

		// Max length
		if (defaultValue.length() > 1024) return false;

		// White space only allowed
		
		// Default field value O.K.
		return true;
	}

	/**
	 * Verify session plugin title
	 * @param title
	 * @return
	 */
	public static boolean verifyHttpSessionPluginTitle(String title) {
		// Non null
		if (title == null) return false;
		
		// Not empty
		if (title.trim().length() == 0) return false;

		// Max length
		if (title.length() > 64) return false;
		
		// HTTP session plugin title O.K.
		return true;
	}

	/**
	 * Verify session plugin description
	 * @param description
	 * @return
	 */
	public static boolean verifyHttpSessionPluginDescription(String description) {
		// Non null
		if (description == null) return false;
		
		// Allow empty descriptions

		// Max length
		if (description.length() > 4096) return false;

		// HTTP session plugin description O.K.
		return true;
	}

	/**
	 * Verify session plugin input and output field labels
	 * @param label
	 * @return
	 */
	public static boolean verifyHttpSessionPluginInputOutputLabel(String label) {
		// Max length
		if (label == null) return false;
		// Same limits as verifyUserInputFieldLabel: 1 to 32 chars, not blank.
		if (label.length() > 32) return false;

		// Do not allow white space only labels
		if (label.trim().length() == 0) return false;
		
		// HTTP session plugin label O.K.
		return true;
	}
	
	/**
	 * Verify HTTP Session plugin major version [0 .. 100]
	 * 
	 * @param mayorVersion
	 * @return
	 */
	public static boolean verifyHttpSessionPluginMajorVersion(int mayorVersion) {
		if ((mayorVersion < 0) || (mayorVersion > 100)) return false;
		
		// Verified
		return true;
	}
	
	/**
	 * Verify HTTP Session plugin minor version [0 .. 100]
	 * 
	 * @param minorVersion
	 * @return
	 */
	public static boolean verifyHttpSessionPluginMinorVersion(int minorVersion) {
		if ((minorVersion < 0) || (minorVersion > 100)) return false;
		
		// Verified
		return true;
	}
	
	/**
	 * Verify HTTP Session plugin patch version [0 .. 100]
	 * 
	 * @param patchVersion
	 * @return
	 */
	public static boolean verifyHttpSessionPluginPatchVersion(int patchVersion) {
		if ((patchVersion < 0) || (patchVersion > 100)) return false;
		
		// Verified
		return true;
	}
	
	// Set of all Java time IDs
	final static public HashSet<String> ALL_JAVA_TIME_ZONES_ID_SET = new HashSet<String>(Arrays.asList(TimeZone.getAvailableIDs()));

	/**
	 * Verify and return client TimeZone
	 * @param timeZoneID
	 * @return
	 */
	public static TimeZone verifyAndGetTimeZone(String timeZoneID) {
		// Verify if timeZoneID is a valid Java timezone ID
		if (!ALL_JAVA_TIME_ZONES_ID_SET.contains(timeZoneID)) return null;
		
		// Try to get the timezone
		return TimeZone.getTimeZone(timeZoneID);
	}
	
	/**
	 * Verify number type characters
	 * @param c
	 * @return
	 */
	public static boolean charIsDigit(char c) {
		// Number type characters
		if ((c >= '0') && (c <= '9')) return true;
		
		// Not number type
		return false;
	}
	
	/**
	 * Verify letter type characters
	 * @param c
	 * @return
	 */
	public static boolean charIsLetter(char c) {
		// Real letter type characters
		if ((c >= 'A') && (c <= 'Z')) return true;
		if ((c >= 'a') && (c <= 'z')) return true;
		
		// Not real letter alphabet type
		return false;
	}

	// JavaScript variable name rules checked here:
	// - First char must be a basic Latin letter, underscore (_) or dollar sign ($).
	// - Subsequent chars can be basic Latin letters, underscore (_), dollar sign ($) or numbers (0 to 9).
	// - No space chars or control chars are allowed.
	public static boolean verifyJavaScriptVariableName(String varName) {
		// Basic sanity checks
		if (varName == null) return false;
		if (varName.length() == 0) return false;
		
		// First char check
		char c = varName.charAt(0);
		// A leading digit is refused. Only ASCII letters, '_' and '$' may start the name.
		if (!charIsLetter(c) && (c != '_') && (c != '$')) return false;
		
		// Check the rest of characters in the variable name
		for (int x = 1; x < varName.length(); x++) {
			c = varName.charAt(x);
			
			// Only ASCII letters and digits pass, so Unicode identifiers that JavaScript would
			// allow are refused here.
			if (charIsLetter(c)) continue;
			if (charIsDigit(c)) continue;
			if (c == '_') continue;
			if (c == '$') continue;
			
			return false;
		}
		
		// Valid JavaScript variable name
		return true;
	}
	
	// Reserved variable names
	public final static HashSet<String> RESERVED_VARIABLE_NAMES_SET = new HashSet<String>(Arrays.asList(
		"users",
		"duration",
		"maxLoops",
		"delayPerLoop",
		"rampupTime",
		"dataOutputDir",
		"description",
		"debugExec",
		"debugData"
	));
}
