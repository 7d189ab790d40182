/*
 * Records a PKCS#12 client-certificate file by name, along with an optional password kept as
 * Base64 of its UTF-8 bytes and the place the file lives. That place is either the executing
 * script's resource set or a given project and test plan id. The constructors that take only a
 * name, or a name and a password, check the name with VerifyBasicInput, mark the file as in the
 * resource set and set both ids to -1. The constructors that take ids mark the file as outside the
 * resource set. toJsonObject and the JSON constructor carry the same five fields, and compareTo
 * orders instances by file name ignoring case.
 */
package com.galnemex.server.javascriptrhino;

import com.galnemex.server.utils.VerifyBasicInput;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import com.eclipsesource.json.JsonObject;

public class Pkcs12ClientCertificateSettings implements Comparable<Pkcs12ClientCertificateSettings> {

	private final String fileName;
	/**
	 * An empty value means no password has been set. Otherwise this holds the Base64 text of the
	 * password's UTF-8 bytes; for example, "ab" becomes "YWI=".
	 */
	private String passwordB64 = ""; // Base64 encoded
	private final boolean isLocatedInExecutingScriptResourceSet;
	/**
	 * The id is -1 when the file is in the executing script's resource set or when no id was
	 * given.
	 */
	private final long locatedAtProjectId;
	private final long locatedAtTestplanId;

	
	// -------------------------------------------------------------------------------------------------------------------------
	public Pkcs12ClientCertificateSettings( String fileName ) throws IllegalArgumentException {
		
		// password not yet set
		if ( VerifyBasicInput.verifyFileOrDirectoryName(fileName) == false ) {
			throw new IllegalArgumentException("Illegal file name");
		}
		this.fileName = fileName;
		this.passwordB64 = "";  // unknown
		this.isLocatedInExecutingScriptResourceSet = true;
		this.locatedAtProjectId = -1;  // unknown
		this.locatedAtTestplanId = -1;  // unknown
	}

	// -------------------------------------------------------------------------------------------------------------------------
	public Pkcs12ClientCertificateSettings( String fileName, String password ) throws IllegalArgumentException {
		
		// password
		if ( VerifyBasicInput.verifyFileOrDirectoryName(fileName) == false ) {
			throw new IllegalArgumentException("Illegal file name");
		}
		this.fileName = fileName;
		// A null password throws NullPointerException here, after the name check has already
		// passed.
		this.passwordB64 = Base64.getEncoder().encodeToString(password.getBytes(StandardCharsets.UTF_8));
		this.isLocatedInExecutingScriptResourceSet = true;
		this.locatedAtProjectId = -1;  // unknown
		this.locatedAtTestplanId = -1;  // unknown
	}

	// -------------------------------------------------------------------------------------------------------------------------
	public Pkcs12ClientCertificateSettings( String fileName, long locatedAtProjectId, long locatedAtTestplanId ) {
		this.fileName = fileName;
		this.passwordB64 = "";  // unknown
		// This marks the file as outside the resource set, so the config's
		// removeAllPkcs12ClientCertificateSettingsLocatedInExecutingScriptResourceSet keeps this
		// entry.
		this.isLocatedInExecutingScriptResourceSet = false;
		this.locatedAtProjectId = locatedAtProjectId;
		this.locatedAtTestplanId = locatedAtTestplanId;
	}

	// -------------------------------------------------------------------------------------------------------------------------
	public Pkcs12ClientCertificateSettings( String fileName, String password, long locatedAtProjectId, long locatedAtTestplanId ) {
		this.fileName = fileName;
		this.passwordB64 = Base64.getEncoder().encodeToString(password.getBytes(StandardCharsets.UTF_8));
		this.isLocatedInExecutingScriptResourceSet = false;
		this.locatedAtProjectId = locatedAtProjectId;
		this.locatedAtTestplanId = locatedAtTestplanId;
	}

	// -------------------------------------------------------------------------------------------------------------------------
	public Pkcs12ClientCertificateSettings(JsonObject o) throws IllegalArgumentException {
		
		this.fileName    = o.getString("fileName", "");
		this.passwordB64 = o.getString("passwordB64", "");
		// When this key is absent the file counts as outside the resource set, and absent ids fall
		// back to -1.
		this.isLocatedInExecutingScriptResourceSet = o.getBoolean("isLocatedInExecutingScriptResourceSet", false);
		this.locatedAtProjectId = o.getLong("locatedAtProjectId", -1);
		this.locatedAtTestplanId = o.getLong("locatedAtTestplanId", -1);

		// Check settings
		if ( VerifyBasicInput.verifyFileOrDirectoryName(this.fileName) == false ) {
			throw new IllegalArgumentException("Illegal file name");
		}
	}

	// -------------------------------------------------------------------------------------------------------------------------
	public String getFileName() {
		return this.fileName;
	}
	
	// -------------------------------------------------------------------------------------------------------------------------
	public void setPassword(String password) {
		// This replaces any earlier password. The encoding matches the constructors', so both
		// routes give the same passwordB64 for the same input.
		this.passwordB64 = Base64.getEncoder().encodeToString(password.getBytes(StandardCharsets.UTF_8));
	}
	
	// -------------------------------------------------------------------------------------------------------------------------
	public String getPasswordB64() {
		// This returns the encoded form; a caller must decode the Base64 and then the UTF-8 bytes
		// to get the password back.
		return this.passwordB64;
	}
	
	// -------------------------------------------------------------------------------------------------------------------------
	public boolean isLocatedInExecutingScriptResourceSet() {
		return this.isLocatedInExecutingScriptResourceSet;
	}
	
	// -------------------------------------------------------------------------------------------------------------------------
	public long getLocatedAtProjectId() {
		return this.locatedAtProjectId;
	}
	
	// -------------------------------------------------------------------------------------------------------------------------
	public long getLocatedAtTestplanId() {
		return this.locatedAtTestplanId;
	}
	
	// -------------------------------------------------------------------------------------------------------------------------
	public JsonObject toJsonObject() {
		JsonObject o = new JsonObject();
		o.add("fileName", fileName);
		// The encoded password is written as it is, so the JSON constructor restores it without
		// encoding it a second time.
		o.add("passwordB64", passwordB64);
		o.add("isLocatedInExecutingScriptResourceSet", isLocatedInExecutingScriptResourceSet);
		o.add("locatedAtProjectId", locatedAtProjectId);
		o.add("locatedAtTestplanId", locatedAtTestplanId);
		return o;
	}
	
	// -------------------------------------------------------------------------------------------------------------------------
	@Override
	public int compareTo(Pkcs12ClientCertificateSettings otherInstance) {
		// This uses the same case-insensitive order as the input-file settings and sorts the
		// config's certificate list.
		return this.fileName.compareToIgnoreCase(otherInstance.fileName);
	}
}
