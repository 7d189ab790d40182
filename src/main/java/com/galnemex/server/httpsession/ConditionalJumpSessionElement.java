/*
 * Models one conditional-jump step of an HTTP session: a condition string read by one of two
 * interpreter kinds, a jump target of one of three kinds, an optional variable action taken on the
 * jump, and a per-user-session jump cap with an action for when the cap is exceeded. An element is
 * built either by the two-argument constructor plus setters, or from a JsonObject whose
 * constructor checks every field at once, and toJsonObject writes the same keys back out. The
 * transient flags are not derived here; outside code sets them after resolving the referenced
 * variables and elements, and isTransientHealthy combines them. After the two-argument
 * constructor, jumpType stays null, so a jump-target setter must run before toJsonObject.
 */
package com.galnemex.server.httpsession;

import com.galnemex.server.utils.VerifyBasicInput;

import java.util.Arrays;
import java.util.HashSet;

import com.eclipsesource.json.JsonObject;

/**
 * Each group of String constants below is a closed vocabulary, and its matching set is what the
 * constructors and setters check against, so a new value must be added to both the constant list
 * and its set or it will be rejected.
 */
public class ConditionalJumpSessionElement extends AbstractSessionElement
{
	public static final String CONDITION_INTERPRETER_TYPE_BOOLEAN_INTERPRETER = "BooleanInterpreter";
	public static final String CONDITION_INTERPRETER_TYPE_JAVA_REGEX = "JavaRegex";
	/**
	 * Membership is tested with HashSet.contains, so the match is exact and case-sensitive:
	 * "javaregex" is rejected where "JavaRegex" is accepted.
	 */
	public static final HashSet<String> VALID_CONDITION_INTERPRETER_TYPES_SET = new HashSet<String>(Arrays.asList(CONDITION_INTERPRETER_TYPE_BOOLEAN_INTERPRETER, CONDITION_INTERPRETER_TYPE_JAVA_REGEX));
	
	/**
	 * Exactly one of these three selects which target field is meaningful: the element id, the
	 * fixed element index, or the name of a variable that holds the index at run time.
	 */
	public static final String JUMP_TYPE_TO_SESSION_ELEMENT_ID = "jumpToSessionElementId";
	public static final String JUMP_TYPE_TO_SESSION_ELEMENT_INDEX = "jumpToSessionElementIndex";
	public static final String JUMP_TYPE_TO_VARIABLE_SESSION_ELEMENT_INDEX = "jumpToVariableSessionElementIndex";
	public static final HashSet<String> VALID_JUMP_TYPES_SET = new HashSet<String>(Arrays.asList(JUMP_TYPE_TO_SESSION_ELEMENT_ID, JUMP_TYPE_TO_SESSION_ELEMENT_INDEX, JUMP_TYPE_TO_VARIABLE_SESSION_ELEMENT_INDEX));
	
	/**
	 * JUMP_ACTION_NONE is the programmatic default, but a JSON object without a jumpAction key
	 * reads as "" and fails the set check, so the key must be present in JSON.
	 */
	public static final String JUMP_ACTION_NONE = "jumpActionNone";
	public static final String JUMP_ACTION_SET_VARIABLE_VALUE = "jumpActionSetVariableValue";
	public static final String JUMP_ACTION_INCREMENT_DECREMENT_NUMERIC_VARIABLE = "jumpActionIncrementDecrementNumericVariable";
	public static final HashSet<String> VALID_JUMP_ACTIONS_SET = new HashSet<String>(Arrays.asList(JUMP_ACTION_NONE, JUMP_ACTION_SET_VARIABLE_VALUE, JUMP_ACTION_INCREMENT_DECREMENT_NUMERIC_VARIABLE));
	
	/**
	 * Like jumpAction, maxNumberOfJumpsExceededAction falls back to "" when the JSON key is
	 * missing and is then rejected, so JSON input must name one of these four values.
	 */
	public static final String MAX_NUMBER_OF_JUMPS_EXCEEDED_ACTION_NO_FURTHER_JUMP = "noFurtherJump";
	public static final String MAX_NUMBER_OF_JUMPS_EXCEEDED_ACTION_ABORT_USER_SESSION_REPORT_ERROR = "abortUserSessionReportError";
	public static final String MAX_NUMBER_OF_JUMPS_EXCEEDED_ACTION_ABORT_USER_REPORT_ERROR = "abortUserReportError";
	public static final String MAX_NUMBER_OF_JUMPS_EXCEEDED_ACTION_ABORT_TEST_REPORT_ERROR = "abortTestReportError";
	public static final HashSet<String> VALID_MAX_NUMBER_OF_JUMPS_EXCEEDED_ACTIONS_SET = new HashSet<String>(Arrays.asList(MAX_NUMBER_OF_JUMPS_EXCEEDED_ACTION_NO_FURTHER_JUMP, MAX_NUMBER_OF_JUMPS_EXCEEDED_ACTION_ABORT_USER_SESSION_REPORT_ERROR, MAX_NUMBER_OF_JUMPS_EXCEEDED_ACTION_ABORT_USER_REPORT_ERROR, MAX_NUMBER_OF_JUMPS_EXCEEDED_ACTION_ABORT_TEST_REPORT_ERROR));

	/**
	 * No initializer: after the two-argument constructor these two always hold validated values,
	 * and the JSON constructor sets them from the object.
	 */
	private String conditionInterpreterType;
	private String conditionalExpression;
	private String javaRegexInputVariableName = "";
	/**
	 * Null until a jump-target setter runs or the JSON constructor fills it; toJsonObject throws
	 * while it is still null.
	 */
	private String jumpType = null;
	
	/**
	 * -1 marks "not set"; the checks reject any negative id or index only when the matching jump
	 * type is the one chosen, so the unused target fields may keep -1.
	 */
	private long jumpToSessionElementId = -1;
	
	private int jumpToSessionElementIndex = -1;
	private String jumpToVariableSessionElementIndexVariableName = "";
	private String jumpAction = JUMP_ACTION_NONE;
	private String jumpActionVariableName = "";
	private String jumpActionVariableValue = "";
	/**
	 * Only read when jumpAction is the increment/decrement action; the value is signed, so a
	 * negative number is accepted by every check shown.
	 */
	private long jumpActionIncrementDecrementValue = -1;
	/**
	 * -1 is the lowest accepted value; anything below it, such as -2, throws in both the JSON
	 * constructor and the setter, while 0 and up are stored as given.
	 */
	private int maxNumberOfJumpsPerUserSession = -1;
	private String maxNumberOfJumpsExceededAction = MAX_NUMBER_OF_JUMPS_EXCEEDED_ACTION_NO_FURTHER_JUMP;
	
	/**
	 * Transient state: these five flags start false, are written only through their setters, and
	 * are never read from JSON; they feed isTransientHealthy and the optional extra output of
	 * toJsonObject(true).
	 */
	private boolean javaRegexInputVariableExists = false;
	private boolean jumpToVariableSessionElementIndexVariableExists = false;
	private boolean jumpActionVariableExists = false;
	private boolean jumpToSessionElementIdValid = false;
	private boolean jumpToSessionElementIndexValid = false;

	/**
	 * Programmatic construction checks only the interpreter type and expression; the jump target
	 * and action are set afterwards through the setters.
	 */
	public ConditionalJumpSessionElement(String conditionInterpreterType, String conditionalExpression) throws HttpSessionInvalidDataException
	{
		// TYPE_CONDITIONAL_JUMP is the type code passed to the base class; the JSON constructor passes the same code.
		super(TYPE_CONDITIONAL_JUMP);
		
		// A null interpreter type is not caught by a separate test here; it simply fails this set
		// lookup only if the set accepts null lookups, which HashSet does, returning false and
		// throwing.
		if (VALID_CONDITION_INTERPRETER_TYPES_SET.contains(conditionInterpreterType) == false)
		{
			throw new HttpSessionInvalidDataException("Invalid condition interpreter type : "+conditionInterpreterType);
		}
		
		// A string of only blanks counts as empty: "   " trims to length 0 and is rejected.
		if (conditionalExpression==null || conditionalExpression.trim().length()==0)
		{
			throw new HttpSessionInvalidDataException("No conditional expression passed (null or empty string)");
		}
		
		this.conditionInterpreterType = conditionInterpreterType;
		this.conditionalExpression = conditionalExpression;
	}
	
	/**
	 * Reads every field from the JSON object with fallbacks, then validates them in order; the
	 * first failing check throws, so an invalid object never yields an element.
	 */
	public ConditionalJumpSessionElement(JsonObject sessionElementObject, long elementId, boolean elementInactive, boolean measureSessionTimeElement) throws HttpSessionInvalidDataException
	{
		super(TYPE_CONDITIONAL_JUMP, elementId, measureSessionTimeElement);
		// Inactive state is applied through the setter because the base constructor used here
		// takes only the type, id and time-measurement flag.
		setElementInactive(elementInactive);
		
		
		// Missing string keys fall back to "", so absence is caught by the set and emptiness
		// checks below rather than by a null check.
		conditionInterpreterType = sessionElementObject.getString("conditionInterpreterType", "");
		conditionalExpression = sessionElementObject.getString("conditionalExpression", "");
		javaRegexInputVariableName = sessionElementObject.getString("javaRegexInputVariableName", "");
		jumpType = sessionElementObject.getString("jumpType", "");
		
		// Numeric keys fall back to -1, which the later checks reject only when the jump type
		// needs that particular field.
		jumpToSessionElementId = sessionElementObject.getLong("jumpToSessionElementId", -1);
		
		jumpToSessionElementIndex = sessionElementObject.getInt("jumpToSessionElementIndex", -1);
		jumpToVariableSessionElementIndexVariableName = sessionElementObject.getString("jumpToVariableSessionElementIndexVariableName","");
		jumpAction = sessionElementObject.getString("jumpAction", "");
		jumpActionVariableName = sessionElementObject.getString("jumpActionVariableName","");
		jumpActionVariableValue = sessionElementObject.getString("jumpActionVariableValue","");
		jumpActionIncrementDecrementValue = sessionElementObject.getLong("jumpActionIncrementDecrementValue", -1);
		maxNumberOfJumpsPerUserSession = sessionElementObject.getInt("maxNumberOfJumpsPerUserSession", -1);
		maxNumberOfJumpsExceededAction = sessionElementObject.getString("maxNumberOfJumpsExceededAction", "");
		
		
		// Parsing validation
		if (VALID_CONDITION_INTERPRETER_TYPES_SET.contains(conditionInterpreterType) == false)
		{
			throw new HttpSessionInvalidDataException("Invalid conditionInterpreterType : "+conditionInterpreterType);
		}

		// Uses trim like the programmatic constructor, so a blank expression is rejected here too.
		if (conditionalExpression.trim().length()==0)
		{
			throw new HttpSessionInvalidDataException("No conditionalExpression");
		}
		
		// The regex input variable name is checked only for the JavaRegex interpreter; with
		// BooleanInterpreter any value, including "", is kept.
		if (conditionInterpreterType.compareTo(CONDITION_INTERPRETER_TYPE_JAVA_REGEX)==0)
		{
			if (VerifyBasicInput.verifyVariableName(javaRegexInputVariableName)==false)
			{
				throw new HttpSessionInvalidDataException("Invalid javaRegexInputVariableName : "+javaRegexInputVariableName);
			}
		}
		
		// The set check runs before the switch, so the switch default below can only be reached if
		// the set and the cases drift apart.
		if (VALID_JUMP_TYPES_SET.contains(jumpType) == false)
		{
			throw new HttpSessionInvalidDataException("Invalid jumpType : "+jumpType);
		}
		
		// Only the target field for the chosen jump type is validated; for example with
		// jumpToSessionElementIndex set to 3, jumpToSessionElementId may stay -1 and still pass.
		switch (jumpType)
		{
			case JUMP_TYPE_TO_SESSION_ELEMENT_ID:
			{
				if (jumpToSessionElementId < 0)
				{
					throw new HttpSessionInvalidDataException("Invalid jumpToSessionElementId : "+jumpToSessionElementId);
				}
				break;
			}
			case JUMP_TYPE_TO_SESSION_ELEMENT_INDEX:
			{
				if (jumpToSessionElementIndex < 0)
				{
					throw new HttpSessionInvalidDataException("Invalid jumpToSessionElementIndex : "+jumpToSessionElementIndex);
				}
				break;
			}
			case JUMP_TYPE_TO_VARIABLE_SESSION_ELEMENT_INDEX:
			{
				if (VerifyBasicInput.verifyVariableName(jumpToVariableSessionElementIndexVariableName)==false)
				{
					throw new HttpSessionInvalidDataException("Invalid jumpToVariableSessionElementIndexVariableName : "+jumpToVariableSessionElementIndexVariableName);
				}
				break;
			}
			default: 
			{
				throw new HttpSessionInvalidDataException("Unsupported jumpType : "+jumpType);
			}
		}
		
		// Both variable actions need a valid variable name; the set-value action does not check
		// jumpActionVariableValue, so an empty value is accepted.
		if (VALID_JUMP_ACTIONS_SET.contains(jumpAction) == false)
		{
			throw new HttpSessionInvalidDataException("Invalid jumpAction : "+jumpAction);
		}
		switch (jumpAction)
		{
			case JUMP_ACTION_NONE: 
			{
				break;
			}
			case JUMP_ACTION_SET_VARIABLE_VALUE: 
			{
				if (VerifyBasicInput.verifyVariableName(jumpActionVariableName)==false)
				{
					throw new HttpSessionInvalidDataException("Invalid jumpActionVariableName : "+jumpActionVariableName);
				}
				break;
			}
			case JUMP_ACTION_INCREMENT_DECREMENT_NUMERIC_VARIABLE: 
			{
				if (VerifyBasicInput.verifyVariableName(jumpActionVariableName)==false)
				{
					throw new HttpSessionInvalidDataException("Invalid jumpActionVariableName : "+jumpActionVariableName);
				}
				break;
			}
			default: 
			{
				throw new HttpSessionInvalidDataException("Unsupported jumpAction : "+jumpAction);
			}
		}
		
		// Same lower bound as the setter: -1 passes, -2 throws.
		if (maxNumberOfJumpsPerUserSession < -1)
		{
			throw new HttpSessionInvalidDataException("Invalid maxNumberOfJumpsPerUserSession : "+maxNumberOfJumpsPerUserSession);
		}
		
		if (VALID_MAX_NUMBER_OF_JUMPS_EXCEEDED_ACTIONS_SET.contains(maxNumberOfJumpsExceededAction) == false)
		{
			throw new HttpSessionInvalidDataException("Invalid maxNumberOfJumpsExceededAction : "+maxNumberOfJumpsExceededAction);
		}
	}

	
	/**
	 * Changing the interpreter type does not recheck javaRegexInputVariableName, so switching to
	 * JavaRegex keeps whatever name was stored before.
	 */
	public void setConditionInterpreterType(String conditionInterpreterType) throws HttpSessionInvalidDataException
	{
		if (VALID_CONDITION_INTERPRETER_TYPES_SET.contains(conditionInterpreterType) == false)
		{
			throw new HttpSessionInvalidDataException("Invalid condition interpreter type : "+conditionInterpreterType);
		}
		this.conditionInterpreterType = conditionInterpreterType;
	}
	
	public void setConditionalExpression(String conditionalExpression) throws HttpSessionInvalidDataException
	{
		if (conditionalExpression==null || conditionalExpression.trim().length()==0)
		{
			throw new HttpSessionInvalidDataException("No conditional expression passed (null or empty string)");
		}
		this.conditionalExpression = conditionalExpression;
	}
	
	/** For javaRegexInterpreterType processing */
	public void setJavaRegexInputVariableName(String javaRegexInputVariableName)
	{
		// Requires the interpreter type to already be JavaRegex, so setConditionInterpreterType
		// must be called with that value first, or the two-argument constructor must have received
		// it.
		if (this.conditionInterpreterType.compareTo(CONDITION_INTERPRETER_TYPE_JAVA_REGEX)!=0)
		{
			throw new HttpSessionInvalidDataException("Condition Interpreter Type CONDITION_INTERPRETER_TYPE_JAVA_REGEX required");
		}
		this.javaRegexInputVariableName = javaRegexInputVariableName;
	}
	
	/**
	 * Setting a target also switches jumpType, so the most recent of the three jump-target setters
	 * decides which target is used; the other target fields keep their old values.
	 */
	public void setJumpToSessionElementId(long sessionElementId) throws HttpSessionInvalidDataException
	{
		if (sessionElementId < 0)
		{
			throw new HttpSessionInvalidDataException("Invalid sessionElementId : "+sessionElementId);
		}
		// The check runs before both assignments, so a rejected id leaves both jumpType and the
		// old id unchanged.
		this.jumpType = JUMP_TYPE_TO_SESSION_ELEMENT_ID;
		this.jumpToSessionElementId = sessionElementId;
	}
	
	public void setJumpToSessionElementIndex(int sessionElementIndex) throws HttpSessionInvalidDataException
	{
		if (sessionElementIndex < 0)
		{
			throw new HttpSessionInvalidDataException("Invalid sessionElementIndex : "+sessionElementIndex);
		}
		this.jumpType = JUMP_TYPE_TO_SESSION_ELEMENT_INDEX;
		this.jumpToSessionElementIndex = sessionElementIndex;
	}
	
	/**
	 * The variable name passes the same VerifyBasicInput check used by the JSON constructor, which
	 * keeps programmatic and parsed elements under one rule.
	 */
	public void setJumpToVariableSessionElementIndexVariableName(String variableName) throws HttpSessionInvalidDataException
	{
		if (VerifyBasicInput.verifyVariableName(variableName)==false)
		{
			throw new HttpSessionInvalidDataException("Invalid variableName : "+variableName);
		}
		this.jumpType = JUMP_TYPE_TO_VARIABLE_SESSION_ELEMENT_INDEX;
		this.jumpToVariableSessionElementIndexVariableName = variableName;
	}
	
	/**
	 * Resets only the action; the stored variable name, value and increment remain and are still
	 * written by toJsonObject.
	 */
	public void setJumpActionNone()
	{
		this.jumpAction = JUMP_ACTION_NONE;
	}
	
	/**
	 * Overwrites jumpActionVariableName, which the increment/decrement action shares, so the two
	 * variable actions cannot keep separate names.
	 */
	public void setJumpActionVariableValue(String variableName, String variableValue) throws HttpSessionInvalidDataException
	{
		if (VerifyBasicInput.verifyVariableName(variableName)==false)
		{
			throw new HttpSessionInvalidDataException("Invalid variableName : "+variableName);
		}
		this.jumpAction = JUMP_ACTION_SET_VARIABLE_VALUE;
		this.jumpActionVariableName = variableName;
		this.jumpActionVariableValue = variableValue;
	}
	
	/**
	 * The increment value is stored unchecked; for example -1 with variable "count" selects the
	 * numeric action on "count" with a step of -1.
	 */
	public void setJumpActionIncrementOrDecrementNumericVariable(String variableName, long incrementDecrementValue) throws HttpSessionInvalidDataException
	{
		if (VerifyBasicInput.verifyVariableName(variableName)==false)
		{
			throw new HttpSessionInvalidDataException("Invalid variableName : "+variableName);
		}
		this.jumpAction = JUMP_ACTION_INCREMENT_DECREMENT_NUMERIC_VARIABLE;
		this.jumpActionVariableName = variableName;
		this.jumpActionIncrementDecrementValue = incrementDecrementValue;
	}
	
	/**
	 * Mirrors the JSON constructor's bound, so -1 and any value from 0 up are the accepted range.
	 */
	public void setMaxNumberOfJumpsPerUserSession(int maxNumberOfJumpsPerUserSession) throws HttpSessionInvalidDataException
	{
		if (maxNumberOfJumpsPerUserSession < -1)
		{
			throw new HttpSessionInvalidDataException("Invalid maxNumberOfJumpsPerUserSession : "+maxNumberOfJumpsPerUserSession);
		}
		this.maxNumberOfJumpsPerUserSession = maxNumberOfJumpsPerUserSession;
	}
	
	/**
	 * Uses the same exact-match set as the JSON constructor, so the four constants are the only
	 * accepted values.
	 */
	public void setMaxNumberOfJumpsExceededAction(String maxNumberOfJumpsExceededAction) throws HttpSessionInvalidDataException
	{
		if (VALID_MAX_NUMBER_OF_JUMPS_EXCEEDED_ACTIONS_SET.contains(maxNumberOfJumpsExceededAction) == false)
		{
			throw new HttpSessionInvalidDataException("Invalid maxNumberOfJumpsExceededAction : "+maxNumberOfJumpsExceededAction);
		}
		this.maxNumberOfJumpsExceededAction = maxNumberOfJumpsExceededAction;
	}
	
	
	/**
	 * Builds the copy through the checking constructor, so the condition fields are revalidated,
	 * then assigns the other persistent fields directly to skip the setters' checks and side
	 * effects on jumpType.
	 */
	@Override
	public ConditionalJumpSessionElement clone() throws HttpSessionInvalidDataException
	{
		// Base-class state is copied through its accessors; the copy's element id is whatever the
		// base constructor used by the two-argument constructor assigns, not this element's id.
		ConditionalJumpSessionElement clonedElement = new ConditionalJumpSessionElement(new String(conditionInterpreterType), new String(conditionalExpression));
		clonedElement.setElementInactive(isElementInactive());
		clonedElement.setMeasureSessionTimeElement(isMeasureSessionTimeElement());
		
		// Direct field assignment is possible because the copy is the same class; the setter would
		// throw here when the interpreter type is not JavaRegex.
		clonedElement.javaRegexInputVariableName = new String(javaRegexInputVariableName);
		// new String(null) throws, so cloning needs jumpType to be set, the same precondition as
		// toJsonObject.
		clonedElement.jumpType = new String(jumpType);
		
		// The five transient flags are not copied, so the clone starts with all of them false and
		// isTransientHealthy on it depends on them being set again.
		clonedElement.jumpToSessionElementId = jumpToSessionElementId;
		clonedElement.jumpToSessionElementIndex  = jumpToSessionElementIndex;
		clonedElement.jumpToVariableSessionElementIndexVariableName  = new String(jumpToVariableSessionElementIndexVariableName);
		clonedElement.jumpAction = new String(jumpAction);
		clonedElement.jumpActionVariableName = new String(jumpActionVariableName);
		clonedElement.jumpActionVariableValue = new String(jumpActionVariableValue);
		clonedElement.jumpActionIncrementDecrementValue = jumpActionIncrementDecrementValue;
		clonedElement.maxNumberOfJumpsPerUserSession  = maxNumberOfJumpsPerUserSession ;
		clonedElement.maxNumberOfJumpsExceededAction  = new String(maxNumberOfJumpsExceededAction);
		return clonedElement;
	}


	public String getConditionInterpreterType()
	{
		return this.conditionInterpreterType;
	}
	
	public String getConditionalExpression()
	{
		return this.conditionalExpression;
	}
	
	public String getJavaRegexInputVariableName()
	{
		return this.javaRegexInputVariableName;
	}
	
	public String getJumpType()
	{
		return this.jumpType;
	}
	
	public long getJumpToSessionElementId()
	{
		return this.jumpToSessionElementId;
	}

	public int getJumpToSessionElementIndex()
	{
		return this.jumpToSessionElementIndex;
	}
	
	public String getJumpToVariableSessionElementIndexVariableName()
	{
		return this.jumpToVariableSessionElementIndexVariableName;
	}
	
	public String getJumpAction()
	{
		return this.jumpAction;
	}
	
	public String getJumpActionVariableName()
	{
		return this.jumpActionVariableName;
	}
	
	public String getJumpActionVariableValue()
	{
		return this.jumpActionVariableValue;
	}
	
	public long getJumpActionIncrementDecrementValue()
	{
		return this.jumpActionIncrementDecrementValue;
	}
	
	public int getMaxNumberOfJumpsPerUserSession()
	{
		return this.maxNumberOfJumpsPerUserSession;
	}
	
	public String getMaxNumberOfJumpsExceededAction()
	{
		return this.maxNumberOfJumpsExceededAction;
	}
	
	
	/* * * * * * * * * *  
	 * transient Data  * 
	 * * * * * * * * * */
	/** For java regex interpreter processing - verifys javaRegexInpuitVariableName against all possible input variable names, this functions sets the result */
	public boolean isTransientJavaRegexInputVariableExists()
	{
		return javaRegexInputVariableExists;
	}
	/**
	 * The three setters below record results of a lookup done elsewhere; nothing in this class
	 * performs the lookup or resets the flags when the names change.
	 */
	public void setTransientJavaRegexInputVariableExists(boolean javaRegexInputVariableExists)
	{
		this.javaRegexInputVariableExists = javaRegexInputVariableExists;
	}
	
	/** jumpToVariableSessionElementIndex - verifys jumpToSessionElementIndexVariableName against all possible variablenames, this functions sets the result  */
	public boolean isTransientJumpToVariableSessionElementIndexVariableExists()
	{
		return jumpToVariableSessionElementIndexVariableExists;
	}
	public void setTransientJumpToVariableSessionElementIndexVariableExists(boolean jumpToVariableSessionElementIndexVariableExists)
	{
		this.jumpToVariableSessionElementIndexVariableExists = jumpToVariableSessionElementIndexVariableExists;
	}
	
	/** jumpActionVariableName verifys against all possible variablenames, this functions sets the result  */
	public boolean isTransientJumpActionVariableExists()
	{
		return jumpActionVariableExists;
	}
	public void setTransientJumpActionVariableExists(boolean jumpActionVariableExists)
	{
		this.jumpActionVariableExists = jumpActionVariableExists;
	}
	
	
	/**
	 * Records whether the stored jumpToSessionElementId was found valid by outside code; read only
	 * when jumpType is the element-id type.
	 */
	public boolean isTransientJumpToSessionElementIdValid()
	{
		return jumpToSessionElementIdValid;
	}
	public void setTransientJumpToSessionElementIdValid(boolean jumpToSessionElementIdValid)
	{
		this.jumpToSessionElementIdValid = jumpToSessionElementIdValid;
	}
	
	/**
	 * Records whether the stored jumpToSessionElementIndex was found valid by outside code; read
	 * only when jumpType is the element-index type.
	 */
	public boolean isTransientJumpToSessionElementIndexValid()
	{
		return jumpToSessionElementIndexValid;
	}
	public void setTransientJumpToSessionElementIndexValid(boolean jumpToSessionElementIndexValid)
	{
		this.jumpToSessionElementIndexValid = jumpToSessionElementIndexValid;
	}
	
	/**
	 * Checks only the flags that the current configuration needs: the interpreter type picks the
	 * regex flag, jumpType picks one of three target flags, and jumpAction picks the variable
	 * flag, returning false at the first missing one.
	 */
	public boolean isTransientHealthy()
	{
		// javaRegex interpreter type condition must know an existing inputVariable
	    if ((conditionInterpreterType.compareTo(CONDITION_INTERPRETER_TYPE_JAVA_REGEX)==0) && (javaRegexInputVariableExists==false))
	    {
			return false;
	    }
	    
	    // Only the flag for the chosen jump type matters; for example with jumpType set to the
	    // element-index type and jumpToSessionElementIdValid false, this switch still passes if
	    // jumpToSessionElementIndexValid is true.
	    switch (jumpType)
		{
			case JUMP_TYPE_TO_SESSION_ELEMENT_ID:
			{
				if (jumpToSessionElementIdValid==false)
				{
					return false;
				}
				break;
			}
			case JUMP_TYPE_TO_SESSION_ELEMENT_INDEX:
			{
				if (jumpToSessionElementIndexValid==false)
				{
					return false;
				}
				break;
			}
			case JUMP_TYPE_TO_VARIABLE_SESSION_ELEMENT_INDEX:
			{
				// jump to a variable session element index must know the variable/input
				if (jumpToVariableSessionElementIndexVariableExists==false)
				{
					return false;
				}
				break;
			}
			default: 
			{
				
			}
		}
       
	    // Both variable actions share jumpActionVariableExists because they share one variable
	    // name field; JUMP_ACTION_NONE needs no flag.
	    switch (jumpAction)
		{
			case JUMP_ACTION_NONE: 
			{
				break;
			}
			case JUMP_ACTION_SET_VARIABLE_VALUE: 
			{
				// jump action set variable value must know the variable
				if (jumpActionVariableExists==false)
				{
					return false;
				}
				break;
			}
			case JUMP_ACTION_INCREMENT_DECREMENT_NUMERIC_VARIABLE: 
			{
				// jump action increment decrement value must know the variable
				if (jumpActionVariableExists==false)
				{
					return false;
				}
				break;
			}
			default: 
			{
				
			}
		}
	    	    
		// everything seems to be ok
		return true;
	}	
	
	

	/* * * * * * * * * * * * * * * * * *
	 * convert to Json
	 * * * * * * * * * * * * * * * * * */
	@Override
	public JsonObject toJsonObject() throws HttpSessionInvalidDataException
	{
		// Guards the serialized form so every written object carries a jumpType that the JSON
		// constructor can read back.
		if (jumpType==null)
		{
			throw new HttpSessionInvalidDataException("jumpType is null");
		}
		
		JsonObject jsonObject = new JsonObject();
		// Base-class fields are added first; the keys added below match the keys the JSON
		// constructor reads, so the output round-trips through that constructor.
		addAbstractSessionElementJsonData(jsonObject);
		
		jsonObject.add("conditionInterpreterType", conditionInterpreterType);
		jsonObject.add("conditionalExpression", conditionalExpression);
		jsonObject.add("javaRegexInputVariableName", javaRegexInputVariableName);
		jsonObject.add("jumpType", jumpType);
		
		// Unused target and action fields are written too, with their -1 or "" placeholders, and
		// the JSON constructor ignores them for the other jump types.
		jsonObject.add("jumpToSessionElementId", jumpToSessionElementId);
		
		jsonObject.add("jumpToSessionElementIndex", jumpToSessionElementIndex);
		jsonObject.add("jumpToVariableSessionElementIndexVariableName", jumpToVariableSessionElementIndexVariableName);
		jsonObject.add("jumpAction", jumpAction);
		jsonObject.add("jumpActionVariableName", jumpActionVariableName);
		jsonObject.add("jumpActionVariableValue", jumpActionVariableValue);
		jsonObject.add("jumpActionIncrementDecrementValue", jumpActionIncrementDecrementValue);
		jsonObject.add("maxNumberOfJumpsPerUserSession", maxNumberOfJumpsPerUserSession);
		jsonObject.add("maxNumberOfJumpsExceededAction", maxNumberOfJumpsExceededAction);
		
		return jsonObject;
	}
	
	/** Optionally adds the transient data */
	public JsonObject toJsonObject(boolean includeTransientData) throws HttpSessionInvalidDataException
	{
		// The transient keys are added only on request and are never read by the JSON constructor,
		// so they do not survive a round trip.
		JsonObject jsonObject = toJsonObject();
		
		if (includeTransientData)
		{
			// Computed at call time from the flags below, so it reflects the current configuration
			// rather than a stored result.
			jsonObject.add("isTransientHealthy", isTransientHealthy());
			jsonObject.add("javaRegexInputVariableExists", javaRegexInputVariableExists);
			jsonObject.add("jumpToVariableSessionElementIndexVariableExists", jumpToVariableSessionElementIndexVariableExists);
			jsonObject.add("jumpActionVariableExists", jumpActionVariableExists);
			jsonObject.add("jumpToSessionElementIdValid", jumpToSessionElementIdValid);
			jsonObject.add("jumpToSessionElementIndexValid", jumpToSessionElementIndexValid);
		}
		
		return jsonObject;
	}

	@Override
	public void dumpToStdout()
	{
		// Prints base-class fields between the header and this class's fields, in the same order
		// as the JSON keys, using the runtime class name so a subclass shows its own name.
		System.out.println("--- vvv --- " + this.getClass().getSimpleName() + "--- vvv ---");
		dumpAbstractSessionElementToStdout();

		System.out.println("conditionInterpreterType = " + conditionInterpreterType);
		System.out.println("conditionalExpression = " + conditionalExpression);
		System.out.println("javaRegexInputVariableName = " + javaRegexInputVariableName);
		System.out.println("jumpType = " + jumpType);
		
		System.out.println("jumpToSessionElementId = " + jumpToSessionElementId);
		System.out.println("jumpToSessionElementIndex = " + jumpToSessionElementIndex);
		System.out.println("jumpToVariableSessionElementIndexVariableName = " + jumpToVariableSessionElementIndexVariableName);
		System.out.println("jumpAction = " + jumpAction);
		System.out.println("jumpActionVariableName = " + jumpActionVariableName);
		System.out.println("jumpActionVariableValue = " + jumpActionVariableValue);
		System.out.println("jumpActionIncrementDecrementValue = " + jumpActionIncrementDecrementValue);
		System.out.println("maxNumberOfJumpsPerUserSession = " + maxNumberOfJumpsPerUserSession);
		System.out.println("maxNumberOfJumpsExceededAction = " + maxNumberOfJumpsExceededAction);
		
		System.out.println("--- ^^^ --- " + this.getClass().getSimpleName() + "--- ^^^ ---");
	}	
}
