package com.galnemex.server.httpsession;

import com.galnemex.server.utils.VerifyBasicInput;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;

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
	public static final int VAR_SCOPE_USER_SESSION = 1;	// current value starts again as default value in each session loop
	public static final int VAR_SCOPE_USER = 2;			// current value kept over all session loops of a simulated user
	public static final int VAR_SCOPE_GLOBAL = 3;		// current value shared by all simulated users of a test
	/**
	 * defineVariable() and modifyVariable() use this set to reject any other scope value.
	 */
	public static final HashSet<Integer> VALID_VAR_SCOPES_SET = new HashSet<Integer>(Arrays.asList(VAR_SCOPE_USER_SESSION, VAR_SCOPE_USER, VAR_SCOPE_GLOBAL));
	
	/**
	 * LinkedHashMap keeps the definition order, which then fixes the order of getJsonObject(),
	 * dumpToStdout() and the per-element assigner and extractor lists. The map is also the lock
	 * for every method.
	 */
	private final LinkedHashMap<String, Variable> variablesMap = new LinkedHashMap<String, Variable>();
	
	/**
	 * One variable with its assigners and extractors.
	 */
	private static class Variable
	{
		private final String varName;
		private int varScope;
		private String defaultValue;
		/**
		 * This value is transient: it is written to JSON only with includeTransientData, and
		 * resetCurrentValues() sets it back to defaultValue.
		 */
		private String currentValue;
		/**
		 * The lists hold private copies, and every method that returns an entry parses a new copy,
		 * so callers never change the stored JSON.
		 */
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
		
		// A missing "variablesArray", "varAssignersArray" or "varExtractorsArray" makes get()
		// return null, and the call then fails with a NullPointerException.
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
			// A repeated name rejects the whole object instead of letting the later entry replace
			// the earlier one.
			if (this.variablesMap.containsKey(varName))
			{
				throw new HttpSessionInvalidDataException("Duplicated variable name: " + varName);
			}
			
			Variable variable = new Variable(varName, varScope, defaultValue);
			if (readTransientData)
			{
				// When no current value is stored, the default value is used, just as when
				// transient data is not read.
				variable.currentValue = variableObject.getString("currentValue", defaultValue);
			}
			
			for (JsonValue assignerValue : variableObject.get("varAssignersArray").asArray())
			{
				JsonObject assignerObject = assignerValue.asObject();
				// -1 is the default for a missing key, so a missing or negative elementId is
				// rejected while 0 is accepted.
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
						// The iterator does the removal, which avoids a
						// ConcurrentModificationException while the list is being walked.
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
		// Every target inside a URL request maps to TYPE_URL, and each other target has an element
		// type of its own. An assignToType not listed here yields TYPE_INVALID, so cleanup
		// compares its element against TYPE_INVALID.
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
	 * Adds a new variable whose current value is its default value.
	 */
	public void defineVariable(String varName, int varScope, String defaultValue)
	{
		// The checks touch no shared state and run outside the lock. The duplicate check and put()
		// run together under the lock, so two callers cannot define the same name.
		if (VerifyBasicInput.verifyVariableName(varName) == false)
		{
			throw new HttpSessionInvalidDataException("Invalid variable name: " + varName);
		}
		if (VALID_VAR_SCOPES_SET.contains(varScope) == false)
		{
			throw new HttpSessionInvalidDataException("Invalid variable scope: " + varScope);
		}
		synchronized (this.variablesMap)
		{
			if (this.variablesMap.containsKey(varName))
			{
				throw new HttpSessionInvalidDataException("Variable already defined: " + varName);
			}
			this.variablesMap.put(varName, new Variable(varName, varScope, defaultValue));
		}
	}
	
	/**
	 * Changes scope, default value and current value of a defined variable; its assigners and
	 * extractors are kept.
	 */
	public void modifyVariable(String varName, int varScope, String defaultValue, String currentValue)
	{
		// The name needs no VerifyBasicInput check here: getDefinedVariable() accepts only names
		// already in the map, and those were checked when they were added.
		if (VALID_VAR_SCOPES_SET.contains(varScope) == false)
		{
			throw new HttpSessionInvalidDataException("Invalid variable scope: " + varScope);
		}
		synchronized (this.variablesMap)
		{
			Variable variable = getDefinedVariable(varName);
			variable.varScope = varScope;
			variable.defaultValue = defaultValue;
			// The current value is set as given and is not reset to the new default.
			variable.currentValue = currentValue;
		}
	}
	
	/**
	 * @return false if no variable has this name
	 */
	public boolean deleteVariable(String varName)
	{
		synchronized (this.variablesMap)
		{
			// The variable's assigners and extractors are removed along with it.
			return this.variablesMap.remove(varName) != null;
		}
	}
	
	/**
	 * Deletes all variables of a scope, except the ones named in excludeVarNamesSet.
	 * @return the number of deleted variables
	 */
	public int deleteAllVariables(int varScope, Set<String> excludeVarNamesSet)
	{
		int numDeleted = 0;
		synchronized (this.variablesMap)
		{
			Iterator<Variable> iterator = this.variablesMap.values().iterator();
			while (iterator.hasNext())
			{
				Variable variable = iterator.next();
				// excludeVarNamesSet must not be null even when nothing is excluded; pass an empty
				// set instead.
				if ((variable.varScope == varScope) && (excludeVarNamesSet.contains(variable.varName) == false))
				{
					iterator.remove();
					numDeleted++;
				}
			}
		}
		return numDeleted;
	}
	
	/**
	 * @return the current value, or null if no variable has this name
	 */
	public String getCurrentValue(String varName)
	{
		synchronized (this.variablesMap)
		{
			Variable variable = this.variablesMap.get(varName);
			// null stands for an undefined variable here, but a defined variable can also hold
			// null if null was stored as its current value.
			return (variable == null) ? null : variable.currentValue;
		}
	}
	
	/**
	 * @return false if no variable has this name
	 */
	public boolean setCurrentValue(String varName, String currentValue)
	{
		synchronized (this.variablesMap)
		{
			Variable variable = this.variablesMap.get(varName);
			if (variable == null)
			{
				return false;
			}
			variable.currentValue = currentValue;
			return true;
		}
	}
	
	/**
	 * A copy of all variable names with their current values.
	 */
	public HashMap<String, String> getCurrentValuesMap()
	{
		// The result is a plain HashMap, so definition order is lost, and changing it does not
		// touch the variables.
		HashMap<String, String> resultMap = new HashMap<String, String>();
		synchronized (this.variablesMap)
		{
			for (Variable variable : this.variablesMap.values())
			{
				resultMap.put(variable.varName, variable.currentValue);
			}
		}
		return resultMap;
	}
	
	/**
	 * Sets the current values back to the default values, either of all variables or only of the
	 * ones of scope VAR_SCOPE_USER_SESSION.
	 */
	public void resetCurrentValues(boolean userSessionScopeOnly)
	{
		synchronized (this.variablesMap)
		{
			for (Variable variable : this.variablesMap.values())
			{
				if ((userSessionScopeOnly == false) || (variable.varScope == VAR_SCOPE_USER_SESSION))
				{
					// With userSessionScopeOnly set, VAR_SCOPE_USER and VAR_SCOPE_GLOBAL values
					// keep their current value.
					variable.currentValue = variable.defaultValue;
				}
			}
		}
	}
	
	// -----------------------------------------------------------------------------------------------------------------
	
	/**
	 * Adds a variable assigner in its JSON form; it must carry "elementId", "assignToType",
	 * "assignerType" and "assignerId".
	 */
	public void addVarAssigner(String varName, JsonObject assignerObject)
	{
		// A missing key reads as -1, so a missing or negative id is rejected while 0 is accepted.
		if ((assignerObject.getLong("elementId", -1) < 0) || (assignerObject.getLong("assignerId", -1) < 0))
		{
			throw new HttpSessionInvalidDataException("Variable assigner without elementId or assignerId, variable: " + varName);
		}
		// These checks run before the lock is taken; an undefined variable is found only under the
		// lock, where getDefinedVariable() throws.
		if ((AbstractVariableAssigner.VALID_ASSIGN_TO_SET.contains(assignerObject.getInt("assignToType", -1)) == false) ||
			(AbstractVariableAssigner.VALID_ASSIGNER_TYPES_SET.contains(assignerObject.getInt("assignerType", -1)) == false))
		{
			throw new HttpSessionInvalidDataException("Invalid assignToType or assignerType of variable assigner, variable: " + varName);
		}
		synchronized (this.variablesMap)
		{
			// The entry is stored as a copy, so later changes to assignerObject by the caller do
			// not reach the map. If two entries share an assignerId, getVarAssigner() and
			// deleteVarAssigner() only ever reach the first one.
			getDefinedVariable(varName).varAssignersList.add(Json.parse(assignerObject.toString()).asObject());
		}
	}
	
	/**
	 * Adds a variable extractor in its JSON form; it must carry "elementId" and "extractorId".
	 */
	public void addVarExtractor(String varName, JsonObject extractorObject)
	{
		if ((extractorObject.getLong("elementId", -1) < 0) || (extractorObject.getLong("extractorId", -1) < 0))
		{
			throw new HttpSessionInvalidDataException("Variable extractor without elementId or extractorId, variable: " + varName);
		}
		synchronized (this.variablesMap)
		{
			getDefinedVariable(varName).varExtractorsList.add(Json.parse(extractorObject.toString()).asObject());
		}
	}
	
	/**
	 * @return a copy of the assigner, or null if the variable or the assigner does not exist
	 */
	public JsonObject getVarAssigner(String varName, long assignerId)
	{
		return findOrRemove(varName, false, "assignerId", assignerId, false);
	}
	
	/**
	 * @return false if the variable or the assigner does not exist
	 */
	public boolean deleteVarAssigner(String varName, long assignerId)
	{
		return findOrRemove(varName, false, "assignerId", assignerId, true) != null;
	}
	
	/**
	 * @return a copy of the extractor, or null if the variable or the extractor does not exist
	 */
	public JsonObject getVarExtractor(String varName, long extractorId)
	{
		return findOrRemove(varName, true, "extractorId", extractorId, false);
	}
	
	/**
	 * @return false if the variable or the extractor does not exist
	 */
	public boolean deleteVarExtractor(String varName, long extractorId)
	{
		return findOrRemove(varName, true, "extractorId", extractorId, true) != null;
	}
	
	/**
	 * Copies of all assigners of a session element with the given target, in the order of the
	 * variables; each copy carries the name of its variable as "varName".
	 */
	public ArrayList<JsonObject> getElementVarAssigners(long elementId, int assignToType)
	{
		ArrayList<JsonObject> resultList = new ArrayList<JsonObject>();
		synchronized (this.variablesMap)
		{
			for (Variable variable : this.variablesMap.values())
			{
				for (JsonObject assignerObject : variable.varAssignersList)
				{
					// Both values must match because one URL element can have assigners for
					// several targets.
					if ((assignerObject.getLong("elementId", -1) == elementId) && (assignerObject.getInt("assignToType", -1) == assignToType))
					{
						// set() replaces any "varName" already stored in the entry, so each result
						// names the variable that owns it.
						resultList.add(Json.parse(assignerObject.toString()).asObject().set("varName", variable.varName));
					}
				}
			}
		}
		return resultList;
	}
	
	/**
	 * Copies of all extractors of a session element, in the order of the variables; each copy
	 * carries the name of its variable as "varName".
	 */
	public ArrayList<JsonObject> getElementVarExtractors(long elementId)
	{
		ArrayList<JsonObject> resultList = new ArrayList<JsonObject>();
		synchronized (this.variablesMap)
		{
			for (Variable variable : this.variablesMap.values())
			{
				for (JsonObject extractorObject : variable.varExtractorsList)
				{
					if (extractorObject.getLong("elementId", -1) == elementId)
					{
						resultList.add(Json.parse(extractorObject.toString()).asObject().set("varName", variable.varName));
					}
				}
			}
		}
		return resultList;
	}
	
	private Variable getDefinedVariable(String varName)
	{
		Variable variable = this.variablesMap.get(varName);
		if (variable == null)
		{
			throw new HttpSessionInvalidDataException("Variable not defined: " + varName);
		}
		return variable;
	}
	
	/**
	 * The four get and delete methods share this search: extractorsList picks the list and idKey
	 * names the id key. A removed entry is still returned as a copy, so a non-null result means
	 * the entry was found.
	 */
	private JsonObject findOrRemove(String varName, boolean extractorsList, String idKey, long id, boolean remove)
	{
		synchronized (this.variablesMap)
		{
			Variable variable = this.variablesMap.get(varName);
			if (variable == null)
			{
				return null;
			}
			Iterator<JsonObject> iterator = extractorsList ? variable.varExtractorsList.iterator() : variable.varAssignersList.iterator();
			while (iterator.hasNext())
			{
				JsonObject jsonObject = iterator.next();
				// An entry without the id key reads as -1 and therefore only matches id -1.
				if (jsonObject.getLong(idKey, -1) == id)
				{
					if (remove)
					{
						iterator.remove();
					}
					return Json.parse(jsonObject.toString()).asObject();
				}
			}
			return null;
		}
	}
	
	// =================================================================================================================
	
	/**
	 * With includeTransientData the current value of each variable is added.
	 */
	public JsonObject getJsonObject(boolean includeTransientData)
	{
		// This output is the input of VariablesMap(JsonObject, boolean). Current values survive
		// the round trip only when both includeTransientData and readTransientData are true.
		JsonObject jsonObject = new JsonObject();
		// The constructor reads this key but does not act on it.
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
					// Copies are added, so the returned tree can be changed without touching the
					// stored entries.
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
		// The lock is held for the whole printout, so the dump shows one consistent state.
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
