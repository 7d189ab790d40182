/*
 * Describes one typed configuration input of a system monitoring rule: a label, a variable name, a
 * data type from three allowed values, a default value that must fit that type, and a current
 * value that can be changed later. Both constructors run the same checks in the same order (label,
 * variable name, data type, then default value against the type) and throw
 * IllegalArgumentException at the first failure. toJsonObject writes the five keys the JSON
 * constructor reads, so an instance survives a round trip through JSON.
 */
package com.galnemex.server.oshi;

import com.galnemex.server.utils.VerifyBasicInput;
import com.eclipsesource.json.JsonObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class SystemMonitoringRuleConfigurationInputField {

    public static final String DATA_TYPE_STRING="string";
    public static final String DATA_TYPE_NUMBER="number";
    public static final String DATA_TYPE_BOOLEAN="boolean";

    /**
     * Both constructors reject any dataType not in this set. The match is exact, so "Number" or "
     * number" fails.
     */
    public static final Set<String> VALID_DATA_TYPES_SET = Collections.unmodifiableSet(
        new HashSet<>(
            Arrays.asList(
                    DATA_TYPE_STRING,
                    DATA_TYPE_NUMBER,
                    DATA_TYPE_BOOLEAN
        )));


    private final String label;                                     // example: 'CPU load threshold in percentage field'
    private final String variableName;                              // example: 'cpuThresholdPercentage'
    private final String dataType;                                  // example: 'number'
    private final String defaultValue;                              // example: '85'

    /**
     * Objects built from parameters start empty; only the JSON constructor and setCurrentValue
     * give it another value.
     */
    private String currentValue = "";


    /**
     * Every check runs before any field is assigned. A label of only whitespace, such as "  ", is
     * rejected because trim leaves length zero.
     */
    public SystemMonitoringRuleConfigurationInputField(String label, String variableName, String dataType, String defaultValue) throws IllegalArgumentException {
        if(label.trim().length()==0) {
            throw new IllegalArgumentException("Label text required");
        }
        if(!VerifyBasicInput.verifyJavaScriptVariableName(variableName)) {
            throw new IllegalArgumentException("Invalid variable name '"+variableName+"'");
        }
        if(!VALID_DATA_TYPES_SET.contains(dataType)) {
            throw new IllegalArgumentException("Invalid data type '"+dataType+"'");
        }
        // Only the three constants reach this switch, so no default branch is needed. A string
        // field accepts any default value.
        switch(dataType) {
            case DATA_TYPE_STRING:
                break;
            case DATA_TYPE_NUMBER:
                try {
                    // The result is discarded; the call only proves the text parses. For example,
                    // "85" and "0.5" pass and "85%" throws. Catching Exception also turns a null
                    // default, on which parseDouble throws, into IllegalArgumentException.
                    Double.parseDouble(defaultValue);
                }
                catch(Exception ex) {
                    throw new IllegalArgumentException("Invalid default value for data type "+DATA_TYPE_NUMBER+"; '"+defaultValue+"'");
                }
                break;
            case DATA_TYPE_BOOLEAN:
                // The match is case-sensitive and exact: only "true" or "false" pass, and "True"
                // or "1" are rejected.
                if(defaultValue.compareTo("true")!=0 && defaultValue.compareTo("false")!=0) {
                    throw new IllegalArgumentException("Invalid default value for data type "+DATA_TYPE_BOOLEAN+": '"+defaultValue+"'");
                }
                break;
        }

        this.label = label;
        this.variableName = variableName;
        this.dataType = dataType;
        this.defaultValue = defaultValue;
    }

    // ----------------------------------------------------------------------------------------------------
    // JSON SERIALISATION
    // ----------------------------------------------------------------------------------------------------

    public SystemMonitoringRuleConfigurationInputField(JsonObject o) throws IllegalArgumentException {
        // Missing keys fall back to "" and then face the same checks as in the other constructor.
        // The fields are read first because the checks use them; a thrown exception still discards
        // the instance.
        this.label = o.getString("label", "");
        this.variableName = o.getString("variableName", "");
        this.dataType = o.getString("dataType", "");
        this.defaultValue = o.getString("defaultValue", "");
        this.currentValue = o.getString("currentValue", "");

        if(label.trim().length()==0) {
            throw new IllegalArgumentException("Label text required");
        }
        if(!VerifyBasicInput.verifyJavaScriptVariableName(variableName)) {
            throw new IllegalArgumentException("Invalid variable name '"+variableName+"'");
        }
        if(!VALID_DATA_TYPES_SET.contains(dataType)) {
            throw new IllegalArgumentException("Invalid data type '"+dataType+"'");
        }
        switch(dataType) {
            case DATA_TYPE_STRING:
                break;
            case DATA_TYPE_NUMBER:
                try {
                    Double.parseDouble(defaultValue);
                }
                catch(Exception ex) {
                    throw new IllegalArgumentException("Invalid default value for data type "+DATA_TYPE_NUMBER+"; '"+defaultValue+"'");
                }
                break;
            case DATA_TYPE_BOOLEAN:
                if(defaultValue.compareTo("true")!=0 && defaultValue.compareTo("false")!=0) {
                    throw new IllegalArgumentException("Invalid default value for data type "+DATA_TYPE_BOOLEAN+": '"+defaultValue+"'");
                }
                break;
        }
    }

    public String getLabel() {
        return this.label;
    }

    public String getVariableName() {
        return this.variableName;
    }

    public String getDataType() {
        return this.dataType;
    }

    public String getDefaultValue() {
        return this.defaultValue;
    }

    /**
     * Stored as given, without the data type check that defaultValue gets.
     */
    public void setCurrentValue(String currentValue) {
        this.currentValue = currentValue;
    }

    public String getCurrentValue() {
        return this.currentValue;
    }


    public JsonObject toJsonObject() {
        JsonObject o = new JsonObject();
        o.add("label", this.label);
        o.add("variableName",this.variableName);
        o.add("dataType", this.dataType);
        o.add("defaultValue", this.defaultValue);
        // currentValue is written too, so a round trip keeps it.
        o.add("currentValue", this.currentValue);
        return o;
    }

}
