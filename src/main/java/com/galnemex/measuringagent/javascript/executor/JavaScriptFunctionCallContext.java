/*
 * Describes one named function call: its ordered parameters and, once the call has run, its
 * result. Parameters are appended before the call, and setFunctionCallResult marks the context as
 * executed; until then the result getter returns null.
 */
package com.galnemex.measuringagent.javascript.executor;

import java.util.ArrayList;

public class JavaScriptFunctionCallContext
{
   private final String functionName;
   private final ArrayList<JavaScriptFunctionCallParameter> functionCallParameterList = new ArrayList<>();
   private boolean functionExecuted = false;
   private JavaScriptFunctionCallResult functionCallResult = null;


   public JavaScriptFunctionCallContext(String functionName)
   {
      this.functionName = functionName;
   }


   public void addFunctionCallParameter(JavaScriptFunctionCallParameter functionCallParameter)
   {
      functionCallParameterList.add(functionCallParameter);
   }


   public String getFunctionName()
   {
      return functionName;
   }


   public ArrayList<JavaScriptFunctionCallParameter> getFunctionCallParameterList()
   {
      // Returns the live list, so changes made by the caller alter the parameters of this call.
      return functionCallParameterList;
   }


   // stores the return value of the called function and marks the function as executed.
   void setFunctionCallResult(Object rhinoFunctionCallResult)
   {
      // Package-private, so only this package can record a result; a second call replaces the
      // first result.
      functionCallResult = new JavaScriptFunctionCallResult(functionName, rhinoFunctionCallResult);
      functionExecuted = true;
   }


   public boolean isFunctionExecuted()
   {
      return functionExecuted;
   }


   public JavaScriptFunctionCallResult getFunctionCallResult()
   {
      return functionCallResult;
   }

}
