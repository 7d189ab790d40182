/*
 * Holds one parameter type name for a rule's JavaScript function. It is accepted only if
 * RuleFunctionParameterType.VALID_FUNCTION_PARAMETER_TYPES_SET contains it. Both constructors
 * apply that check, and toJsonObject writes the key that the JSON constructor reads, so instances
 * round-trip through JSON.
 */
package com.galnemex.server.oshi;

import com.galnemex.oshialertprocessor.rules.RuleFunctionParameterType;
import com.eclipsesource.json.JsonObject;

public class SystemMonitoringRuleJavaScriptFunctionParameter {


    private final String oshiParameterType;                 // one of RuleFunctionParameterType.VALID_FUNCTION_PARAMETER_TYPES_SET



    public SystemMonitoringRuleJavaScriptFunctionParameter(String oshiParameterType) throws IllegalArgumentException {
        if(!RuleFunctionParameterType.VALID_FUNCTION_PARAMETER_TYPES_SET.contains(oshiParameterType)) {
            throw new IllegalArgumentException("Invalid OSHI parameter type '"+oshiParameterType+"'");
        }

        this.oshiParameterType = oshiParameterType;
    }

    // ----------------------------------------------------------------------------------------------------
    // JSON SERIALISATION
    // ----------------------------------------------------------------------------------------------------

    public SystemMonitoringRuleJavaScriptFunctionParameter(JsonObject o) throws IllegalArgumentException {
        // A missing key yields "", which passes only if the set contains it. The field is assigned
        // before the check because it is read from the object.
        this.oshiParameterType = o.getString("oshiParameterType", "");

        if(!RuleFunctionParameterType.VALID_FUNCTION_PARAMETER_TYPES_SET.contains(oshiParameterType)) {
            throw new IllegalArgumentException("Invalid OSHI parameter type '"+oshiParameterType+"'");
        }
    }

    public String getOshiParameterType() {
        return this.oshiParameterType;
    }


    public JsonObject toJsonObject() {
        JsonObject o = new JsonObject();
        o.add("oshiParameterType",this.oshiParameterType);
        return o;
    }

}
