/*
 * Turns the value returned by a Rhino JavaScript function call into a typed result and then into
 * JSON. The constructor checks the exact runtime class name of the returned object, records a
 * data-type tag, and fills only the value field that matches that tag. Arrays and objects are
 * turned into minimal-json structures by ParseNativeToJson. toJsonObject reads the tag to decide
 * which stored field goes under "value".
 */
package com.galnemex.measuringagent.javascript.executor;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;

public class JavaScriptFunctionCallResult {
	public static final String DATA_TYPE_NO_FUNCTION_RESULT = "noFunctionResult"; // function contains no return result --> "org.mozilla.javascript.Undefined"
	public static final String DATA_TYPE_NULL = "null";
	public static final String DATA_TYPE_STRING = "string";
	public static final String DATA_TYPE_NUMBER = "number";
	public static final String DATA_TYPE_BOOLEAN = "boolean";
	public static final String DATA_TYPE_ARRAY = "array";
	public static final String DATA_TYPE_OBJECT = "object";
	
	private final String dataType; // see "DATA_TYPE_..."
	private String resultString = null;
	/**
	 * The -1 default carries no meaning, since this field is read only when dataType is "number".
	 */
	private double resultNumber = -1;
	private boolean resultBoolean = false;
	private JsonArray parsedNativeArray = null;
	private JsonObject parsedNativeObject = null;
	
	public JavaScriptFunctionCallResult(
			String functionName,            // used for error messages
			Object rhinoFunctionResult)     // returned result from Rhino Module
		throws JavaScriptFunctionCallException {
		// Java null returns early with the "null" tag, so every value field keeps its default.
		if (rhinoFunctionResult == null) {
			this.dataType = DATA_TYPE_NULL;
			return;
		}
		
		// Matching uses the exact class name, so a subclass of any listed type falls through to
		// default and throws.
		switch(rhinoFunctionResult.getClass().getName()) {
			case "org.mozilla.javascript.Undefined":  // function result is undefined
				this.dataType = DATA_TYPE_NO_FUNCTION_RESULT;
				break;
			case "java.lang.String":
				this.dataType = DATA_TYPE_STRING;
				this.resultString = (String)rhinoFunctionResult;
				break;
			// Integer and Double results both become a double, for example Integer 7 is stored as
			// 7.0.
			case "java.lang.Integer":
				this.dataType = DATA_TYPE_NUMBER;
				this.resultNumber = ((Integer)rhinoFunctionResult).doubleValue();
				break;
			case "java.lang.Double":
				this.dataType = DATA_TYPE_NUMBER;
				this.resultNumber = ((Double)rhinoFunctionResult).doubleValue();
				break;
			case "java.lang.Boolean":
				this.dataType = DATA_TYPE_BOOLEAN;
				this.resultBoolean = ((Boolean)rhinoFunctionResult).booleanValue();
				break;
			// A ConsString is Rhino's concatenated string, and toString gives its full text.
			case "org.mozilla.javascript.ConsString":
				this.dataType = DATA_TYPE_STRING;
				this.resultString = rhinoFunctionResult.toString();
				break;
			case "org.mozilla.javascript.NativeArray":
				this.dataType = DATA_TYPE_ARRAY;
				this.parsedNativeArray = new JsonArray();
				ParseNativeToJson parseNativeToJson = new ParseNativeToJson(functionName);
				parseNativeToJson.parseArray((NativeArray)rhinoFunctionResult, this.parsedNativeArray);
				break;
			case "org.mozilla.javascript.NativeObject":
				this.dataType = DATA_TYPE_OBJECT;
				this.parsedNativeObject = new JsonObject();
				parseNativeToJson = new ParseNativeToJson(functionName);
				parseNativeToJson.parseObject((NativeObject)rhinoFunctionResult, this.parsedNativeObject);
				break;
			// Any other result class is rejected, and the message names both the class and the
			// function.
			default:
				throw new JavaScriptFunctionCallException("Unsupported Java class '"+rhinoFunctionResult.getClass().getName()+"' in result of JavaScript function '"+functionName+"'"); 
		}
	}
	
	public JsonObject toJsonObject() {
		JsonObject o = new JsonObject();
		o.add("dataType", this.dataType);
		// The "null" and "noFunctionResult" tags match no case, so the object has no "value" key,
		// for example {"dataType":"null"}.
		switch(this.dataType) {
			case DATA_TYPE_STRING:
				o.add("value", this.resultString);
				break;
			case DATA_TYPE_NUMBER:
				o.add("value", this.resultNumber);
				break;
			case DATA_TYPE_BOOLEAN:
				o.add("value", this.resultBoolean);
				break;
			case DATA_TYPE_ARRAY:
				o.add("value", this.parsedNativeArray);
				break;
			case DATA_TYPE_OBJECT:
				o.add("value", this.parsedNativeObject);
				break;
		}
		return o;  
	}
}
