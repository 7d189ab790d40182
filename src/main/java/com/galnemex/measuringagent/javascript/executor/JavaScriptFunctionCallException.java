/*
 * Unchecked exception for failed script function calls, offering the four standard constructor
 * forms so callers need not declare it.
 */
package com.galnemex.measuringagent.javascript.executor;

public class JavaScriptFunctionCallException extends RuntimeException
{

   public JavaScriptFunctionCallException()
   {
      super();
   }


   public JavaScriptFunctionCallException(String message)
   {
      super(message);
   }


   public JavaScriptFunctionCallException(String message, Throwable cause)
   {
      super(message, cause);
   }


   public JavaScriptFunctionCallException(Throwable cause)
   {
      super(cause);
   }

}
