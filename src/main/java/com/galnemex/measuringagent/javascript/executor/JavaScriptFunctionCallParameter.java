/*
 * Turns a typed text value into the Java object passed to a script function. The constructor
 * checks the type name against a fixed set, rejects null text, then converts once by type.
 * getParameterValue therefore returns a String, Double, Boolean, JsonArray or JsonObject that
 * matches getParameterType.
 */
package com.galnemex.measuringagent.javascript.executor;

import com.eclipsesource.json.Json;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class JavaScriptFunctionCallParameter
{
   public static final String PARAMETER_TYPE_STRING = "string";        // the value is kept as String.
   public static final String PARAMETER_TYPE_NUMBER = "number";        // the value is parsed to Double.
   public static final String PARAMETER_TYPE_BOOLEAN = "boolean";      // the value must be "true" or "false".
   public static final String PARAMETER_TYPE_JSON_ARRAY = "jsonArray"; // the value is parsed to a JsonArray.
   public static final String PARAMETER_TYPE_JSON_OBJECT = "jsonObject"; // the value is parsed to a JsonObject.
   public static final Set<String> VALID_PARAMETER_TYPES_SET = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(PARAMETER_TYPE_STRING,
                                                                                                                              PARAMETER_TYPE_NUMBER,
                                                                                                                              PARAMETER_TYPE_BOOLEAN,
                                                                                                                              PARAMETER_TYPE_JSON_ARRAY,
                                                                                                                              PARAMETER_TYPE_JSON_OBJECT)));

   private final String parameterType;
   /**
    * Set once in the constructor; its runtime class follows parameterType.
    */
   private final Object parameterValue;


   public JavaScriptFunctionCallParameter(final String parameterType, final String parameterTextValue) throws RuntimeException
   {
      if (!VALID_PARAMETER_TYPES_SET.contains(parameterType)) throw new IllegalArgumentException("Invalid parameterType '" + parameterType + "'");
      if (parameterTextValue == null) throw new IllegalArgumentException("parameterTextValue is null");

      this.parameterType = parameterType;
      switch (parameterType)
      {
         case PARAMETER_TYPE_STRING :
            parameterValue = parameterTextValue;
            break;

         case PARAMETER_TYPE_NUMBER :
            // "42" gives 42.0 and "1e3" gives 1000.0; text that is not a number throws
            // NumberFormatException, which is itself an IllegalArgumentException.
            parameterValue = Double.parseDouble(parameterTextValue);  // any number is parsed as Double.
            break;

         case PARAMETER_TYPE_BOOLEAN :
            // The check is exact and case-sensitive, so "TRUE" or " true" is rejected, although
            // Boolean.parseBoolean alone would turn "TRUE" into true.
            if ((parameterTextValue.compareTo("true") == 0) || (parameterTextValue.compareTo("false") == 0))
            {
               parameterValue = Boolean.parseBoolean(parameterTextValue);
            }
            else throw new IllegalArgumentException("Invalid boolean parameter value '" + parameterTextValue + "'");
            break;

         case PARAMETER_TYPE_JSON_ARRAY :
            // Text that is not valid JSON, or valid JSON of another kind such as an object, makes
            // this throw, so the stored value is of the declared kind.
            parameterValue = Json.parse(parameterTextValue).asArray();
            break;

         case PARAMETER_TYPE_JSON_OBJECT :
            parameterValue = Json.parse(parameterTextValue).asObject();
            break;

         default :
            throw new IllegalArgumentException("Invalid parameterType '" + parameterType + "'");
      }
   }


   public String getParameterType()
   {
      return parameterType;
   }


   /**
    * Callers cast by parameterType; number yields a Double even for whole values such as 5.
    */
   public Object getParameterValue()
   {
      return parameterValue;
   }

}
