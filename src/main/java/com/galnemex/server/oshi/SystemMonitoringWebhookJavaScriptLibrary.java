/*
 * Describes a JavaScript library file attached to system monitoring webhooks: its file name, its
 * source as Base64 text, the MD5 hex digest of the decoded source, and the user, project and
 * testplan ids that reference it. Building from parameters decodes the source and computes the
 * digest. Building from JSON copies the stored digest instead, so a caller can drop the source and
 * still know which version it refers to. The include flag, on both the JSON constructor and
 * toJsonObject, decides whether the Base64 text travels; the name, digest and ids always do.
 */
package com.galnemex.server.oshi;

import com.galnemex.server.utils.VerifyBasicInput;
import com.eclipsesource.json.JsonObject;

import java.util.Base64;

import org.apache.commons.codec.digest.DigestUtils;

public class SystemMonitoringWebhookJavaScriptLibrary {

    private final String libraryFileName;                            // example: "RESTSubmitTestexecutionHelper.js"
    private final String librarySourceCodeB64;                       // The JavaScript source code Base64 encoded.
    /**
     * Hex digest of the decoded bytes, so two libraries with the same source give the same value
     * even if their Base64 text differs only in invalid form rejected earlier.
     */
    private final String librarySourceCodeMD5;
    private final long referencedByUserId;
    private final long referencedByProjectId;
    private final long referencedByTestplanId;


    /**
     * The name check runs first. The three ids are kept as given, with no range check.
     */
    public SystemMonitoringWebhookJavaScriptLibrary(String libraryFileName, String librarySourceCodeB64, long referencedByUserId, long referencedByProjectId, long referencedByTestplanId) throws IllegalArgumentException {
        if(!VerifyBasicInput.verifyFileOrDirectoryName(libraryFileName)) {
            throw new IllegalArgumentException("Invalid library file name '"+libraryFileName+"'");
        }

        this.libraryFileName = libraryFileName;
        this.librarySourceCodeB64 = librarySourceCodeB64;

        // Decoding throws IllegalArgumentException on malformed input, so invalid Base64 aborts
        // construction. For example, twelve unpadded Base64 characters decode to nine bytes, and
        // md5Hex hashes those nine bytes.
        byte[] librarySourceCode = Base64.getDecoder().decode(librarySourceCodeB64);           // throws IllegalArgumentException
        this.librarySourceCodeMD5 = DigestUtils.md5Hex(librarySourceCode);

        this.referencedByUserId = referencedByUserId;
        this.referencedByProjectId = referencedByProjectId;
        this.referencedByTestplanId = referencedByTestplanId;
    }

    // ----------------------------------------------------------------------------------------------------
    // JSON SERIALISATION
    // ----------------------------------------------------------------------------------------------------

    public SystemMonitoringWebhookJavaScriptLibrary(JsonObject o) throws IllegalArgumentException {
        this(o, true);
    }

    /**
     * When the flag is false, the source field is null whatever the JSON contains. Absent ids
     * become -1. Nothing recomputes the digest here; an empty digest is the only case rejected.
     */
    public SystemMonitoringWebhookJavaScriptLibrary(JsonObject o, boolean includeLibrarySourceCodeB64) throws IllegalArgumentException {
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
        // Without a digest the library could not be identified when the source is omitted, so an
        // empty value fails construction.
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
     * Leaving the flag false drops only the Base64 text; the other keys match what the JSON
     * constructor reads, and that constructor should then also get false so the source stays null
     * instead of becoming "".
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
