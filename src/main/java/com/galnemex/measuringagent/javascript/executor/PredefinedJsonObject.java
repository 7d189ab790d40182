/*
 * Immutable pair of a variable name and the text of a JSON object, both kept exactly as given;
 * nothing here parses or validates the text.
 */
package com.galnemex.measuringagent.javascript.executor;

/**
 * Class encapsulates a predefined JsonObject
 *
 */
public class PredefinedJsonObject {
    private final String predefinedJsonObjectVarName;
    private final String predefinedJsonObjectDataString;


    /**
     * Accepts any values, including null or an empty string, and the getters return them
     * unchanged.
     */
    public PredefinedJsonObject(String predefinedJsonObjectVarName, String predefinedJsonObjectDataString) {
        this.predefinedJsonObjectVarName = predefinedJsonObjectVarName;
        this.predefinedJsonObjectDataString = predefinedJsonObjectDataString;
    }

    // Getter
    public String getPredefinedJsonObjectVarName() {
        return this.predefinedJsonObjectVarName;
    }
    public String getPredefinedJsonObjectDataString() {
        return this.predefinedJsonObjectDataString;
    }
}
