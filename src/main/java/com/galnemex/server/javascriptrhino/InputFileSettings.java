/*
 * Describes how one named input file is to be read: its field delimiter, its comment marker, and
 * flags for cyclic reading, line shuffling, value trimming and removal of double quotes. Instances
 * come either from a bare file name with a default delimiter and comment marker, or from a JSON
 * object in the shape toJsonObject writes. Both paths validate the file name with
 * VerifyBasicInput. setSettings replaces all six options at once while the file name stays fixed,
 * and compareTo orders instances by file name ignoring case, which the owning config relies on to
 * sort its list.
 */
package com.galnemex.server.javascriptrhino;

import com.galnemex.server.utils.VerifyBasicInput;

import com.eclipsesource.json.JsonObject;

public class InputFileSettings implements Comparable<InputFileSettings> {

	private final String fileName;
	/**
	 * Every constructor overwrites these initial values. The empty delimiter here never survives:
	 * both constructors and setSettings either leave a non-empty one or throw.
	 */
	private String tokenDelimiter     = "";
	private String commentTag         = "";
	private boolean cyclicRead        = false;
	private boolean randomizeLines    = false;
	private boolean trimValues        = false;
	private boolean removeDoubleQuotes = false;
	
	
		
	// -------------------------------------------------------------------------------------------------------------------------
	public InputFileSettings( String fileName ) throws IllegalArgumentException {
		// Names that VerifyBasicInput rejects are refused before any field is set, so a failed
		// construction yields no object at all.
		if ( VerifyBasicInput.verifyFileOrDirectoryName(fileName) == false ) {
			throw new IllegalArgumentException("Illegal file name");
		}
		this.fileName  = fileName;
		// The JSON path does not share these defaults. There a missing tokenDelimiter becomes the
		// empty string and is rejected, while a missing commentTag stays empty and is allowed.
		this.tokenDelimiter = ",";  // default
		this.commentTag     = "#";  // default
	}

	// -------------------------------------------------------------------------------------------------------------------------
	public InputFileSettings( JsonObject o ) throws IllegalArgumentException {
		
		// Every key is optional at read time, and absent keys fall back to the given defaults.
		// Only the file name, delimiter and comment tag are checked afterwards.
		this.fileName          = o.getString("fileName", "");
		this.tokenDelimiter    = o.getString("tokenDelimiter", "");
		this.commentTag        = o.getString("commentTag", "");
		this.cyclicRead        = o.getBoolean("cyclicRead", false);
 		this.randomizeLines    = o.getBoolean("randomizeLines", false);
		this.trimValues        = o.getBoolean("trimValues", false);
		this.removeDoubleQuotes = o.getBoolean("removeDoubleQuotes", false);

		// Check settings
		if ( VerifyBasicInput.verifyFileOrDirectoryName(this.fileName) == false ) {
			throw new IllegalArgumentException("Illegal file name");
		}
		if ( this.tokenDelimiter == null ) {
			throw new IllegalArgumentException("tokenDelimiter is null");
		} else if ( this.tokenDelimiter.length() == 0 ) {
			throw new IllegalArgumentException("empty tokenDelimiter");
		}
		// The comment tag may be empty, unlike the delimiter; only null is refused.
		if ( this.commentTag == null ) {
			throw new IllegalArgumentException("commentTag is null");
		}
	}

	// -------------------------------------------------------------------------------------------------------------------------
	public void setSettings( String tokenDelimiter, String commentTag, boolean cyclicRead, boolean randomizeLines, boolean trimValues, boolean removeDoubleQuotes ) throws IllegalArgumentException {
		
		// Check settings
		if ( tokenDelimiter == null ) {
			// All checks run before any field is assigned, so a rejected call throws and leaves
			// every option exactly as it was.
			throw new IllegalArgumentException("tokenDelimiter is null");
		} else if ( tokenDelimiter.length() == 0 ) {
			throw new IllegalArgumentException("empty tokenDelimiter");
		}
		if ( commentTag == null ) {
			throw new IllegalArgumentException("commentTag is null");
		}
		
		// assign
		this.tokenDelimiter = tokenDelimiter;
		this.commentTag = commentTag;
		this.cyclicRead = cyclicRead;
		this.randomizeLines = randomizeLines;
		this.trimValues = trimValues;
		this.removeDoubleQuotes = removeDoubleQuotes;
	}


	// -------------------------------------------------------------------------------------------------------------------------
	public String getFileName() {
		return this.fileName;
	}
	
	// -------------------------------------------------------------------------------------------------------------------------
	public String getTokenDelimiter() {
		return this.tokenDelimiter;
	}
	
	// -------------------------------------------------------------------------------------------------------------------------
	public String getCommentTag() {
		return this.commentTag;
	}
	
	// -------------------------------------------------------------------------------------------------------------------------
	public boolean isCyclicRead() {
		return this.cyclicRead;
	}
	
	// -------------------------------------------------------------------------------------------------------------------------
	public boolean isRandomizeLines() {
		return this.randomizeLines;
	}
	
	// -------------------------------------------------------------------------------------------------------------------------
	public boolean isTrimValues() {
		return this.trimValues;
	}
	
	// -------------------------------------------------------------------------------------------------------------------------
	public boolean isRemoveDoubleQuotes() {
		return this.removeDoubleQuotes;
	}

	// -------------------------------------------------------------------------------------------------------------------------
	public JsonObject toJsonObject() {
		JsonObject o = new JsonObject();
		// This writes the same keys the JSON constructor reads, so the output can be fed back in
		// to rebuild an equal instance.
		o.add("fileName", fileName);
		o.add("tokenDelimiter", tokenDelimiter);
		o.add("commentTag", commentTag);
		o.add("cyclicRead", cyclicRead);
		o.add("randomizeLines", randomizeLines);
		o.add("trimValues", trimValues);
		o.add("removeDoubleQuotes", removeDoubleQuotes);
		return o;
	}
	
	// -------------------------------------------------------------------------------------------------------------------------
	@Override
	public int compareTo(InputFileSettings otherInstance) {
		// The comparison ignores case, so names that differ only in case compare as equal here,
		// even though the config map stores them under separate keys.
		return this.fileName.compareToIgnoreCase(otherInstance.fileName);
	}
}
