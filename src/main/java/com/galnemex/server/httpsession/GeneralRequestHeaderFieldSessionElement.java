/*
 * Holds the settings for one request header field: its name, the host and port patterns it applies
 * to, and whether its value is a fixed string or comes from a variable. The argument constructor,
 * the JSON constructor and the setters for name, hosts, ports and source type all run the same
 * checks. These are a non-blank name and host list, ports accepted by
 * VerifyBasicInput.verifyPortWithWildcards, and a source type in VALID_VALUE_SOURCE_TYPES_SET.
 * toJsonObject writes the form the JSON constructor reads. Two transient fields about a variable
 * assigner appear only in the toJsonObject(boolean) form with true.
 */
package com.galnemex.server.httpsession;

import com.galnemex.server.utils.VerifyBasicInput;

import java.util.Arrays;
import java.util.HashSet;

import com.eclipsesource.json.JsonObject;

public class GeneralRequestHeaderFieldSessionElement extends AbstractSessionElement {
	
	/**
	 * -1 is only the starting value and is never accepted by the checks, since the valid set holds
	 * just 1 and 3.
	 */
	public static final int VALUE_SOURCE_TYPE_INVALID = -1;
	public static final int VALUE_SOURCE_TYPE_DIRECT = 1;
	public static final int VALUE_SOURCE_TYPE_VARIABLE_VALUE = 3;

	/**
	 * Membership here is the validity test used by both constructors and setValueSourceType. A new
	 * source type needs an entry here and a case in the JSON constructor's switch.
	 */
	public static final HashSet<Integer> VALID_VALUE_SOURCE_TYPES_SET = new HashSet<Integer>(Arrays.asList(new Integer[]{
			VALUE_SOURCE_TYPE_DIRECT,
			VALUE_SOURCE_TYPE_VARIABLE_VALUE
	}));
	
	private String headerFieldName = "";
	private String applyForHosts = "";
	private String applyForPorts = "";
	private int valueSourceType = VALUE_SOURCE_TYPE_INVALID;
	/**
	 * Read from JSON only for VALUE_SOURCE_TYPE_DIRECT, and stays empty for variable sources
	 * loaded that way.
	 */
	private String directValue = "";

	//transient data (not part of the default JSON data) --------------------------------------------
	private boolean variableAssignerExists = false;
	/**
	 * Set only through the transient setters, without checks, and left out of toJsonObject() and
	 * of clone.
	 */
	private String variableName = "";
	//-----------------------------------------------------------------------------------------------
	
	public GeneralRequestHeaderFieldSessionElement(String headerFieldName, String applyForHosts, String applyForPorts, int valueSourceType) throws HttpSessionInvalidDataException {
		super(TYPE_GENERAL_REQUEST_HEADER_FIELD);
		
		// Blank means empty after trim, so a name of only spaces is rejected. This constructor
		// leaves directValue empty; callers set it afterwards with setDirectValue.
		if((headerFieldName == null) || (headerFieldName.trim().length() == 0)) {
			throw new HttpSessionInvalidDataException("headerFieldName is null or empty");
		}
		if((applyForHosts == null) || (applyForHosts.trim().length() == 0)) {
			throw new HttpSessionInvalidDataException("applyForHosts is null or empty");
		}
		// The port rule, including wildcards and null handling, is left entirely to
		// VerifyBasicInput.
		if(VerifyBasicInput.verifyPortWithWildcards(applyForPorts) == false) {
			throw new HttpSessionInvalidDataException("applyForPorts is invalid");
		}
		if(VALID_VALUE_SOURCE_TYPES_SET.contains(valueSourceType) == false) {
			throw new HttpSessionInvalidDataException("invalid valueSourceType");
		}
		
		this.headerFieldName = headerFieldName;
		this.applyForHosts = applyForHosts;
		this.applyForPorts = applyForPorts;
		this.valueSourceType = valueSourceType;
	}

	
	/**
	 * Rebuilds an element from the object written by toJsonObject. The id and flags come from the
	 * caller, which has already read them from the same object.
	 */
	public GeneralRequestHeaderFieldSessionElement(JsonObject sessionElementObject, long elementId, boolean elementInactive, boolean measureSessionTimeElement) throws HttpSessionInvalidDataException {
		super(TYPE_GENERAL_REQUEST_HEADER_FIELD, elementId, measureSessionTimeElement);
		this.setElementInactive(elementInactive);
		
		// Missing keys fall back to empty strings or -1, so an absent name, host list or source
		// type fails the checks below instead of producing a default element.
		headerFieldName = sessionElementObject.getString("headerFieldName", "");
		applyForHosts = sessionElementObject.getString("applyForHosts", "");
		applyForPorts = sessionElementObject.getString("applyForPorts", "");
		valueSourceType = sessionElementObject.getInt("valueSourceType", VALUE_SOURCE_TYPE_INVALID);

		if((headerFieldName == null) || (headerFieldName.trim().length() == 0)) {
			throw new HttpSessionInvalidDataException("headerFieldName is null or empty");
		}
		if((applyForHosts == null) || (applyForHosts.trim().length() == 0)) {
			throw new HttpSessionInvalidDataException("applyForHosts is null or empty");
		}
		if(VerifyBasicInput.verifyPortWithWildcards(applyForPorts) == false) {
			throw new HttpSessionInvalidDataException("applyForPorts is invalid");
		}
		if(VALID_VALUE_SOURCE_TYPES_SET.contains(valueSourceType) == false) {
			throw new HttpSessionInvalidDataException("invalid valueSourceType");
		}

		// A variable source keeps directValue empty even when the JSON carries one. As a result, a
		// round trip through toJsonObject drops any direct value stored alongside a variable
		// source.
		switch(valueSourceType) {
			case VALUE_SOURCE_TYPE_VARIABLE_VALUE:
				//nothing to do...
				break;

			case VALUE_SOURCE_TYPE_DIRECT:
				directValue = sessionElementObject.getString("directValue", "");
				break;
				
			default:
				throw new HttpSessionInvalidDataException("invalid valueSourceType");
		}
	}


	/**
	 * Copies through the validating constructor, then copies directValue and the two flags
	 * directly. The transient fields stay at their defaults, and this method passes no element id.
	 */
	public GeneralRequestHeaderFieldSessionElement clone() {
		GeneralRequestHeaderFieldSessionElement clonedElement = new GeneralRequestHeaderFieldSessionElement(new String(this.headerFieldName), new String(applyForHosts), new String(applyForPorts), this.valueSourceType);
		clonedElement.directValue = new String(this.directValue);
		
		clonedElement.setElementInactive(this.isElementInactive());
		clonedElement.setMeasureSessionTimeElement(this.isMeasureSessionTimeElement());
		
		return clonedElement;
	}


	public String getHeaderFieldName() {
		return headerFieldName;
	}


	/**
	 * Same non-blank rule as the constructors. On failure the old name is kept.
	 */
	public void setHeaderFieldName(String headerFieldName) throws HttpSessionInvalidDataException {
		if((headerFieldName == null) || (headerFieldName.trim().length() == 0)) {
			throw new HttpSessionInvalidDataException("headerFieldName is null or empty");
		}
		this.headerFieldName = headerFieldName;
	}


	public String getApplyForHosts() {
		return applyForHosts;
	}


	public void setApplyForHosts(String applyForHosts) throws HttpSessionInvalidDataException {
		if((applyForHosts == null) || (applyForHosts.trim().length() == 0)) {
			throw new HttpSessionInvalidDataException("applyForHosts is null or empty");
		}
		this.applyForHosts = applyForHosts;
	}


	public String getApplyForPorts() {
		return applyForPorts;
	}


	/**
	 * Accepts only what verifyPortWithWildcards accepts, so a port pattern that the constructors
	 * would reject cannot be set here either.
	 */
	public void setApplyForPorts(String applyForPorts) throws HttpSessionInvalidDataException {
		if(VerifyBasicInput.verifyPortWithWildcards(applyForPorts) == false) {
			throw new HttpSessionInvalidDataException("applyForPorts is invalid");
		}
		this.applyForPorts = applyForPorts;
	}

	
	public int getValueSourceType() {
		return valueSourceType;
	}


	public void setValueSourceType(int valueSourceType) throws HttpSessionInvalidDataException {
		if(VALID_VALUE_SOURCE_TYPES_SET.contains(valueSourceType) == false) {
			throw new HttpSessionInvalidDataException("invalid valueSourceType");
		}
		this.valueSourceType = valueSourceType;
	}

	
	public String getDirectValue() {
		return directValue;
	}


	/**
	 * Only null is refused. An empty string is allowed, and the value is stored whatever the
	 * current source type is.
	 */
	public void setDirectValue(String directValue) throws HttpSessionInvalidDataException {
		if(directValue == null) {
			throw new HttpSessionInvalidDataException("directValue is null");
		}
		this.directValue = directValue;
	}

	
	/**
	 * This and the next three accessors carry the transient assigner state and do no validation.
	 */
	public boolean isTransientVariableAssignerExists() {
		return variableAssignerExists;
	}

	public void setTransientVariableAssignerExists(boolean variableAssignerExists) {
		this.variableAssignerExists = variableAssignerExists;
	}

	public String getTransientVariableName() {
		return variableName;
	}

	public void setTransientVariableName(String variableName) {
		this.variableName = variableName;
	}

	
	/**
	 * Writes the common element data first, then all five own fields. directValue is written for
	 * both source types.
	 */
	public JsonObject toJsonObject() {
		JsonObject jsonObject = new JsonObject();
		addAbstractSessionElementJsonData(jsonObject);

		jsonObject.add("headerFieldName", headerFieldName);
		jsonObject.add("applyForHosts", applyForHosts);
		jsonObject.add("applyForPorts", applyForPorts);

		jsonObject.add("valueSourceType", valueSourceType);
		jsonObject.add("directValue", directValue);

		return jsonObject;
	}

	
	/**
	 * With false, the result equals toJsonObject(). With true, it adds variableAssignerExists and
	 * variableName, keys the JSON constructor does not read.
	 */
	public JsonObject toJsonObject(boolean includeTransientData) {
		JsonObject jsonObject = toJsonObject();
		
		if(includeTransientData) {
			jsonObject.add("variableAssignerExists", variableAssignerExists);
			jsonObject.add("variableName", variableName);
		}

		return jsonObject;
	}
	

	/**
	 * Prints the common element fields and the five persistent fields between begin and end
	 * markers. The transient fields are not printed.
	 */
	public void dumpToStdout() {
		System.out.println("--- vvv --- " + this.getClass().getSimpleName() + "--- vvv ---");
		dumpAbstractSessionElementToStdout();
		System.out.println("headerFieldName = " + headerFieldName);
		System.out.println("applyForHosts = " + applyForHosts);
		System.out.println("applyForPorts = " + applyForPorts);
		System.out.println("valueSourceType = " + valueSourceType);
		System.out.println("directValue = " + directValue);
		System.out.println("--- ^^^ --- " + this.getClass().getSimpleName() + "--- ^^^ ---");
	}
}
