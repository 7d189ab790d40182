/*
 * Describes a JavaScript library file used by system monitoring rules: its file name, its source
 * as Base64 text, the MD5 hex digest of the decoded source, and three referencing ids. The
 * parameter constructor computes the digest itself. The JSON constructor instead reads the stored
 * digest, which lets the source be left out. A boolean flag on the JSON constructor and on
 * toJsonObject controls whether the Base64 source is read or written, while the digest and ids are
 * always carried.
 */
package com.galnemex.server.oshi;

import com.galnemex.server.utils.VerifyBasicInput;
import com.eclipsesource.json.JsonObject;

import java.util.Base64;

import org.apache.commons.codec.digest.DigestUtils;

public class SystemMonitoringRuleJavaScriptLibrary {

    private final String libraryFileName;                            // example: "XLSHelper.js"
    private final String librarySourceCodeB64;                       // The JavaScript source code Base64 encoded.
    /**
     * A lowercase 32-character hex string, computed over the decoded bytes rather than over the
     * Base64 text.
     */
    private final String librarySourceCodeMD5;
    private final long referencedByUserId;
    private final long referencedByProjectId;
    private final long referencedByTestplanId;


    /**
     * The file name is checked before anything is stored; the ids are stored without checks.
     */
    public SystemMonitoringRuleJavaScriptLibrary(String libraryFileName, String librarySourceCodeB64, long referencedByUserId, long referencedByProjectId, long referencedByTestplanId) throws IllegalArgumentException {
        if(!VerifyBasicInput.verifyFileOrDirectoryName(libraryFileName)) {
            throw new IllegalArgumentException("Invalid library file name '"+libraryFileName+"'");
        }

        this.libraryFileName = libraryFileName;
        this.librarySourceCodeB64 = librarySourceCodeB64;

        // Malformed Base64 makes decode throw IllegalArgumentException, which rejects the whole
        // object. The digest then covers the raw bytes; for example, eight Base64 characters
        // without padding decode to six bytes, and those six bytes are hashed.
        byte[] librarySourceCode = Base64.getDecoder().decode(librarySourceCodeB64);           // throws IllegalArgumentException
        this.librarySourceCodeMD5 = DigestUtils.md5Hex(librarySourceCode);

        this.referencedByUserId = referencedByUserId;
        this.referencedByProjectId = referencedByProjectId;
        this.referencedByTestplanId = referencedByTestplanId;
    }

    // ----------------------------------------------------------------------------------------------------
    // JSON SERIALISATION
    // ----------------------------------------------------------------------------------------------------

    public SystemMonitoringRuleJavaScriptLibrary(JsonObject o) throws IllegalArgumentException {
        this(o, true);
    }

    /**
     * With the flag false, the source stays null even if the JSON holds it, and
     * getLibrarySourceCodeB64 returns null. Missing ids default to -1. The digest is taken as
     * stored and only checked for being non-empty.
     */
    public SystemMonitoringRuleJavaScriptLibrary(JsonObject o, boolean includeLibrarySourceCodeB64) throws IllegalArgumentException {
        this.libraryFileName = o.getString("libraryFileName", "");
        if(includeLibrarySourceCodeB64) {
            this.librarySourceCodeB64 = o.getString("librarySourceCodeB64", "");
        }
        else {
            this.librarySourceCodeB64 = null;
        }
        this.librarySourceCodeMD5 = o.getString("librarySourceCodeMD5", "");
        this.referencedByUserId = o.getLong("referencedByUserId", -1);
        this.referencedByProjectId = o.getLong("referencedByProjectId", -1);
        this.referencedByTestplanId = o.getLong("referencedByTestplanId", -1);

        if(!VerifyBasicInput.verifyFileOrDirectoryName(libraryFileName)) {
            throw new IllegalArgumentException("Invalid library file name '"+libraryFileName+"'");
        }
        if(librarySourceCodeMD5.length()==0) {
            throw new IllegalArgumentException("Value for librarySourceCodeMD5 missing");
        }
    }

    public String getLibraryFileName() {
        return this.libraryFileName;
    }

    public String getLibrarySourceCodeB64() {
        return this.librarySourceCodeB64;
    }

    public String getLibrarySourceCodeMD5() {
        return this.librarySourceCodeMD5;
    }

    public long getReferencedByUserId() {
        return this.referencedByUserId;
    }

    public long getReferencedByProjectId() {
        return this.referencedByProjectId;
    }

    public long getReferencedByTestplanId() {
        return this.referencedByTestplanId;
    }

    public JsonObject toJsonObject() {
        return toJsonObject(true);
    }

    /**
     * With the flag false, the Base64 key is omitted. Reading the result back with the JSON
     * constructor's flag set to true would give an empty source, so readers should pass false.
     */
    public JsonObject toJsonObject(boolean includeLibrarySourceCodeB64) {
        JsonObject o = new JsonObject();
        o.add("libraryFileName", this.libraryFileName);
        if(includeLibrarySourceCodeB64) {
            o.add("librarySourceCodeB64", this.librarySourceCodeB64);
        }
        o.add("librarySourceCodeMD5", this.librarySourceCodeMD5);
        o.add("referencedByUserId", this.referencedByUserId);
        o.add("referencedByProjectId", this.referencedByProjectId);
        o.add("referencedByTestplanId", this.referencedByTestplanId);
        return o;
    }

}
