/*
 * Converts a Rhino script result into a JSON tree by walking NativeObject entries and NativeArray
 * elements and copying each value into a caller-supplied JsonObject or JsonArray. Nested objects
 * and arrays recurse through parseObject and parseArray, which call each other, so the output
 * mirrors the script structure depth first. Values are matched by exact runtime class name, and
 * any unsupported class stops the conversion with a JavaScriptFunctionCallException naming the
 * function passed to the constructor.
 */
package com.galnemex.measuringagent.javascript.executor;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;

import java.util.Map;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;

/**
 * Class converts a Rhino NativeObject (or NativeArray) to JSON
 *
 */
public class ParseNativeToJson {
    /**
     * Appears only in exception messages, to name the script function whose result could not be
     * converted.
     */
    private final String functionName;

    // constructor
    public ParseNativeToJson(String functionName) {
        this.functionName = functionName;
    }

    /**
     * Fills jsonTargetObject in place. Entries added before an exception remain in the target, so
     * a failed call can leave it partly filled.
     */
    public void parseObject(NativeObject nativeObject, JsonObject jsonTargetObject) {
        for (Map.Entry<Object, Object> entry: nativeObject.entrySet()) {
            // Keys come from toString(), so a non-string key such as the number 0 becomes the JSON
            // name "0".
            String name = entry.getKey().toString();
            Object value = entry.getValue();
            if (value == null) {
                jsonTargetObject.add(name, Json.NULL);
            } else {
                // Matching is by exact class name, so subclasses and other types such as
                // java.lang.Long fall through to the default branch and throw.
                switch (value.getClass().getName()) {
                    case "java.lang.String":
                        jsonTargetObject.add(name, (String) value);
                        break;
                    case "java.lang.Integer":
                        jsonTargetObject.add(name, (Integer) value);
                        break;
                    case "java.lang.Double":
                        jsonTargetObject.add(name, (Double) value);
                        break;
                    case "java.lang.Boolean":
                        jsonTargetObject.add(name, (Boolean) value);
                        break;
                    // ConsString is Rhino's concatenated-string type; toString() flattens it into
                    // a plain JSON string.
                    case "org.mozilla.javascript.ConsString":
                        jsonTargetObject.add(name, value.toString());
                        break;

                    // A fresh container is filled recursively and then attached, so each nesting
                    // level gets its own JSON node.
                    case "org.mozilla.javascript.NativeArray":
                        NativeArray nArray = (NativeArray) value;
                        JsonArray subArray = new JsonArray();
                        this.parseArray(nArray, subArray);
                        jsonTargetObject.add(name, subArray);
                        break;

                    case "org.mozilla.javascript.NativeObject":
                        NativeObject nObject = (NativeObject) value;
                        JsonObject subObject = new JsonObject();
                        this.parseObject(nObject, subObject);
                        jsonTargetObject.add(name, subObject);
                        break;

                    default:
                        // The missing throws clause means JavaScriptFunctionCallException is
                        // unchecked; it ends the whole traversal, not just this entry.
                        throw new JavaScriptFunctionCallException("Unsupported Java class '" + value.getClass().getName() + "' in result of JavaScript function '" + this.functionName + "'");
                }
            }
        }
    }

    /**
     * Iterating the NativeArray yields elements in index order and appends them in the same order.
     * For example ["a", null, {k: true}] becomes a JsonArray of "a", null and an object with k set
     * to true.
     */
    public void parseArray(NativeArray nativeArray, JsonArray jsonTargetArray) {
        for (Object arrayObjectValue: nativeArray) {
            if (arrayObjectValue == null) {
                jsonTargetArray.add(Json.NULL);
            } else {
                switch (arrayObjectValue.getClass().getName()) {
                    case "java.lang.String":
                        jsonTargetArray.add((String) arrayObjectValue);
                        break;
                    case "java.lang.Integer":
                        jsonTargetArray.add((Integer) arrayObjectValue);
                        break;
                    case "java.lang.Double":
                        jsonTargetArray.add((Double) arrayObjectValue);
                        break;
                    case "java.lang.Boolean":
                        jsonTargetArray.add((Boolean) arrayObjectValue);
                        break;
                    case "org.mozilla.javascript.ConsString":
                        jsonTargetArray.add(arrayObjectValue.toString());
                        break;

                    // parseArray and parseObject call each other, so arbitrarily deep mixes of
                    // arrays and objects are handled, each level using one stack frame.
                    case "org.mozilla.javascript.NativeArray":
                        NativeArray nArray = (NativeArray) arrayObjectValue;
                        JsonArray subArray = new JsonArray();
                        this.parseArray(nArray, subArray);
                        jsonTargetArray.add(subArray);
                        break;

                    case "org.mozilla.javascript.NativeObject":
                        NativeObject nObject = (NativeObject) arrayObjectValue;
                        JsonObject subObject = new JsonObject();
                        this.parseObject(nObject, subObject);
                        jsonTargetArray.add(subObject);
                        break;

                    default:
                        // Rejects any element type not listed above, just as parseObject does, so
                        // arrays and objects accept the same set of value types.
                        throw new JavaScriptFunctionCallException("Unsupported Java class '" + arrayObjectValue.getClass().getName() + "' in result of JavaScript function '" + this.functionName + "'");
                }
            }
        }
    }
}
