/*
 * Immutable pair of a variable name and the text of a JSON array, both kept exactly as given;
 * nothing here parses or validates the text.
 */
package com.galnemex.measuringagent.javascript.executor;

/**
 * Class encapsulates a predefined JsonArray
 *
 */
public class PredefinedJsonArray {
    private final String predefinedJsonArrayVarName;
    private final String predefinedJsonArrayDataString;


    /**
     * Accepts any values, including null or an empty string, and the getters return them
     * unchanged.
     */
    public PredefinedJsonArray(String predefinedJsonArrayVarName, String predefinedJsonArrayDataString) {
        this.predefinedJsonArrayVarName = predefinedJsonArrayVarName;
        this.predefinedJsonArrayDataString = predefinedJsonArrayDataString;
    }

    // Getter
    public String getPredefinedJsonArrayVarName() {
        return this.predefinedJsonArrayVarName;
    }
    public String getPredefinedJsonArrayDataString() {
        return this.predefinedJsonArrayDataString;
    }
}
