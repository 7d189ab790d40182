/*
 * Checked exception for Rhino test jobs; each of its four constructors passes its message and
 * cause straight to Exception.
 */
package com.galnemex.measuringagent.javascript;

public class JavaScriptRhinoTestJobException extends Exception
{
  public JavaScriptRhinoTestJobException()
  {
    super();
  }

  public JavaScriptRhinoTestJobException(String message)
  {
    super(message);
  }

  public JavaScriptRhinoTestJobException(String message, Throwable cause)
  {
    super(message, cause);
  }

  public JavaScriptRhinoTestJobException(Throwable cause)
  {
    super(cause);
  }
}
