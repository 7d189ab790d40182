package com.galnemex.server.httpsession;

import com.eclipsesource.json.JsonObject;

/**
 * Variable assigner that sets a general request header field; TYPE_SET_GENERAL_REQUEST_HEADER_FIELD_VALUE is passed to the superclass in
 * both constructors, and the first one also passes ASSIGN_TO_GENERAL_REQUEST_HEADER_FIELD as the assign-to type.
 */
public class GeneralRequestHeaderFieldVariableAssigner extends AbstractVariableAssigner {

	public GeneralRequestHeaderFieldVariableAssigner(long elementId) {
		super(elementId, ASSIGN_TO_GENERAL_REQUEST_HEADER_FIELD, TYPE_SET_GENERAL_REQUEST_HEADER_FIELD_VALUE);
	}

	
	/**
	 * varAssignerObject is not read, as this assigner stores no data of its own.
	 */
	public GeneralRequestHeaderFieldVariableAssigner(JsonObject varAssignerObject, long elementId, int assignToType, long assignerId) {
		super(elementId, assignToType, TYPE_SET_GENERAL_REQUEST_HEADER_FIELD_VALUE, assignerId);
	}

	
	public GeneralRequestHeaderFieldVariableAssigner clone() {
		// Only the element id is copied; the assigner id and assign-to type come from the
		// one-argument constructor.
		return new GeneralRequestHeaderFieldVariableAssigner(this.getElementId());
	}
	

	public String getHash() {
		// Has no fields of its own, so it hashes an empty string through calcHash.
		return calcHash("");
	}


	public JsonObject toJsonObject() {
		JsonObject jsonObject = new JsonObject();
		addAbstractVariableAssignerJsonData(jsonObject);
		return jsonObject;
	}

	
	public void dumpToStdout() {
		System.out.println("--- vvv --- " + this.getClass().getSimpleName() + "--- vvv ---");
		dumpAbstractVariableAssignerToStdout();
		System.out.println("--- ^^^ --- " + this.getClass().getSimpleName() + "--- ^^^ ---");
	}
}
