package com.galnemex.server.httpsession;

import com.galnemex.server.utils.VerifyBasicInput;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

/**
 * The variables of an HTTP session, kept in the order they were defined. Each variable has a
 * unique name, a scope, a default value and a transient current value (which starts as the
 * default value), plus the variable assigners that put its value into session elements (e.g. into
 * a URL or a request header) and the variable extractors that take its value out of session
 * elements (e.g. out of an HTTP response). Both refer to their session element by "elementId".
 * Assigners and extractors are kept in the JSON form in which they were stored, so that every
 * assigner and extractor type is written back unchanged; an assigner carries the data written by
 * AbstractVariableAssigner.addAbstractVariableAssignerJsonData(). All methods synchronize on the
 * map, as the debugger reads it while the session is processed.
 */
public class VariablesMap
{
	private final LinkedHashMap<String, Variable> variablesMap = new LinkedHashMap<String, Variable>();
	
	/**
	 * One variable with its assigners and extractors.
	 */
	private static class Variable
	{
		private final String varName;
		private final int varScope;
		private final String defaultValue;
		private String currentValue;
		private final ArrayList<JsonObject> varAssignersList = new ArrayList<JsonObject>();
		private final ArrayList<JsonObject> varExtractorsList = new ArrayList<JsonObject>();
		
		private Variable(String varName, int varScope, String defaultValue)
		{
			this.varName = varName;
			this.varScope = varScope;
			this.defaultValue = defaultValue;
			this.currentValue = defaultValue;
		}
	}
	
	// =================================================================================================================
	
	/**
	 * An empty map, e.g. for a session stored before variables existed.
	 */
	public VariablesMap()
	{
	}
	
	/**
	 * Reads the object written by getJsonObject(). With readTransientData the stored current
	 * values are taken over; otherwise every current value starts as the default value.
	 */
	public VariablesMap(JsonObject variablesMapObject, boolean readTransientData)
	{
		// Read but not used; the JSON parse does not depend on the stored product version.
		variablesMapObject.getString("productVersion", "");
		
		JsonArray variablesArray = variablesMapObject.get("variablesArray").asArray();
		for (JsonValue jsonValue : variablesArray)
		{
			JsonObject variableObject = jsonValue.asObject();
			String varName = variableObject.getString("varName", "");
			int varScope = variableObject.getInt("varScope", -1);
			String defaultValue = variableObject.getString("defaultValue", "");
			
			if (VerifyBasicInput.verifyVariableName(varName) == false)
			{
				throw new HttpSessionInvalidDataException("Invalid variable name: " + varName);
			}
			if (this.variablesMap.containsKey(varName))
			{
				throw new HttpSessionInvalidDataException("Duplicated variable name: " + varName);
			}
			
			Variable variable = new Variable(varName, varScope, defaultValue);
			if (readTransientData)
			{
				variable.currentValue = variableObject.getString("currentValue", defaultValue);
			}
			
			for (JsonValue assignerValue : variableObject.get("varAssignersArray").asArray())
			{
				JsonObject assignerObject = assignerValue.asObject();
				if (assignerObject.getLong("elementId", -1) < 0)
				{
					throw new HttpSessionInvalidDataException("Variable assigner without elementId, variable: " + varName);
				}
				if (AbstractVariableAssigner.VALID_ASSIGN_TO_SET.contains(assignerObject.getInt("assignToType", -1)) == false)
				{
					throw new HttpSessionInvalidDataException("Invalid assignToType of variable assigner, variable: " + varName);
				}
				if (AbstractVariableAssigner.VALID_ASSIGNER_TYPES_SET.contains(assignerObject.getInt("assignerType", -1)) == false)
				{
					throw new HttpSessionInvalidDataException("Invalid assignerType of variable assigner, variable: " + varName);
				}
				// A copy, so that the map does not share objects with the caller's JSON tree.
				variable.varAssignersList.add(Json.parse(assignerObject.toString()).asObject());
			}
			
			for (JsonValue extractorValue : variableObject.get("varExtractorsArray").asArray())
			{
				JsonObject extractorObject = extractorValue.asObject();
				if (extractorObject.getLong("elementId", -1) < 0)
				{
					throw new HttpSessionInvalidDataException("Variable extractor without elementId, variable: " + varName);
				}
				variable.varExtractorsList.add(Json.parse(extractorObject.toString()).asObject());
			}
			
			this.variablesMap.put(varName, variable);
		}
	}
	
	// =================================================================================================================
	
	/**
	 * Removes every assigner and extractor whose session element no longer exists in the session.
	 * An assigner is also removed when its element is not of the type its target needs, e.g. a
	 * URL assigner whose element is no URL element. The variables themselves are kept.
	 */
	public void cleanupInvalidVarAssignersAndExtractors(HttpSession httpSession)
	{
		synchronized (this.variablesMap)
		{
			for (Variable variable : this.variablesMap.values())
			{
				Iterator<JsonObject> assignerIterator = variable.varAssignersList.iterator();
				while (assignerIterator.hasNext())
				{
					JsonObject assignerObject = assignerIterator.next();
					AbstractSessionElement sessionElement = httpSession.getSessionElement(assignerObject.getLong("elementId", -1));
					if ((sessionElement == null) ||
						(sessionElement.getElementType() != getAssignToElementType(assignerObject.getInt("assignToType", -1))))
					{
						assignerIterator.remove();
					}
				}
				
				Iterator<JsonObject> extractorIterator = variable.varExtractorsList.iterator();
				while (extractorIterator.hasNext())
				{
					JsonObject extractorObject = extractorIterator.next();
					if (httpSession.getSessionElement(extractorObject.getLong("elementId", -1)) == null)
					{
						extractorIterator.remove();
					}
				}
			}
		}
	}
	
	/**
	 * The type of session element an assigner with the given target belongs to.
	 */
	private static int getAssignToElementType(int assignToType)
	{
		switch (assignToType)
		{
		case AbstractVariableAssigner.ASSIGN_TO_URL:
		case AbstractVariableAssigner.ASSIGN_TO_HTTP_REQUEST_HEADER:
		case AbstractVariableAssigner.ASSIGN_TO_HTTP_REQUEST_CONTENT:
		case AbstractVariableAssigner.ASSIGN_TO_URL_PLUGIN:
			return AbstractSessionElement.TYPE_URL;
			
		case AbstractVariableAssigner.ASSIGN_TO_OUTPUT_FILE:
			return AbstractSessionElement.TYPE_OUTPUT_FILE;
			
		case AbstractVariableAssigner.ASSIGN_TO_PLUGIN:
			return AbstractSessionElement.TYPE_PLUGIN;
			
		case AbstractVariableAssigner.ASSIGN_TO_OUTBOUND_IP_ADDRESS:
			return AbstractSessionElement.TYPE_OUTBOUND_IP_ADDRESS;
			
		case AbstractVariableAssigner.ASSIGN_TO_GENERAL_REQUEST_HEADER_FIELD:
			return AbstractSessionElement.TYPE_GENERAL_REQUEST_HEADER_FIELD;
		}
		return AbstractSessionElement.TYPE_INVALID;
	}
	
	// =================================================================================================================
	
	/**
	 * With includeTransientData the current value of each variable is added.
	 */
	public JsonObject getJsonObject(boolean includeTransientData)
	{
		JsonObject jsonObject = new JsonObject();
		jsonObject.add("productVersion", "4.8.66");
		
		JsonArray variablesArray = new JsonArray();
		synchronized (this.variablesMap)
		{
			for (Variable variable : this.variablesMap.values())
			{
				JsonObject variableObject = new JsonObject();
				variableObject.add("varName", variable.varName);
				variableObject.add("varScope", variable.varScope);
				variableObject.add("defaultValue", variable.defaultValue);
				if (includeTransientData)
				{
					variableObject.add("currentValue", variable.currentValue);
				}
				
				JsonArray varAssignersArray = new JsonArray();
				for (JsonObject assignerObject : variable.varAssignersList)
				{
					varAssignersArray.add(Json.parse(assignerObject.toString()));
				}
				variableObject.add("varAssignersArray", varAssignersArray);
				
				JsonArray varExtractorsArray = new JsonArray();
				for (JsonObject extractorObject : variable.varExtractorsList)
				{
					varExtractorsArray.add(Json.parse(extractorObject.toString()));
				}
				variableObject.add("varExtractorsArray", varExtractorsArray);
				
				variablesArray.add(variableObject);
			}
		}
		jsonObject.add("variablesArray", variablesArray);
		
		return jsonObject;
	}
	
	// =================================================================================================================
	
	public void dumpToStdout()
	{
		System.out.println("--- vvv --- " + getClass().getSimpleName() + "--- vvv ---");
		synchronized (this.variablesMap)
		{
			for (Variable variable : this.variablesMap.values())
			{
				System.out.println("variable = " + variable.varName + ", scope = " + variable.varScope + ", defaultValue = " + variable.defaultValue + ", currentValue = " + variable.currentValue);
				for (JsonObject assignerObject : variable.varAssignersList)
				{
					System.out.println("    assigner: " + AbstractVariableAssigner.assignerTypeToString(assignerObject.getInt("assignerType", -1))
						+ " -> " + AbstractVariableAssigner.assignToTypeToString(assignerObject.getInt("assignToType", -1))
						+ " of element " + assignerObject.getLong("elementId", -1) + ": " + assignerObject.toString());
				}
				for (JsonObject extractorObject : variable.varExtractorsList)
				{
					System.out.println("    extractor: element " + extractorObject.getLong("elementId", -1) + ": " + extractorObject.toString());
				}
			}
		}
		System.out.println("--- ^^^ --- " + getClass().getSimpleName() + "--- ^^^ ---");
	}
}
