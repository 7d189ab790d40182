/*
 * Describes one named input of an HTTP session plugin: a display label and the variable it binds
 * to. Both constructors validate the label and the variable name and throw
 * IllegalArgumentException on failure. toJsonObject writes the same keys that the JsonObject
 * constructor reads back.
 */
package com.galnemex.server.httpsession.plugins;

import com.galnemex.server.utils.VerifyBasicInput;

import com.eclipsesource.json.JsonObject;

public class PluginInputValue
{
  private String label;
  private String variableName;

  public PluginInputValue(String label, String variableName) throws IllegalArgumentException
  {
    if (VerifyBasicInput.verifyHttpSessionPluginInputOutputLabel(label) == false)
    {
      throw new IllegalArgumentException("Invalid label");
    }
    if (VerifyBasicInput.verifyVariableName(variableName) == false)
    {
      throw new IllegalArgumentException("Invalid variable name");
    }
    this.label = label;
    this.variableName = variableName;

  }

  public PluginInputValue(JsonObject o) throws IllegalArgumentException
  {
    o.getString("productVersion", "");
    // A missing label or variableName becomes the empty string, which then goes through the same
    // validation as in the other constructor.
    this.label = o.getString("label", "");
    this.variableName = o.getString("variableName", "");

    if (VerifyBasicInput.verifyHttpSessionPluginInputOutputLabel(label) == false)
    {
      throw new IllegalArgumentException("Invalid label");
    }
    if (VerifyBasicInput.verifyVariableName(variableName) == false)
    {
      throw new IllegalArgumentException("Invalid variable name");
    }
  }

  public String getLabel()
  {
    return label;
  }

  public void setLabel(String label) throws IllegalArgumentException
  {
    // The setter validates with verifyUserInputFieldLabel, not with the
    // verifyHttpSessionPluginInputOutputLabel check that both constructors use.
    if (VerifyBasicInput.verifyUserInputFieldLabel(label) == false)
    {
      throw new IllegalArgumentException("Invalid label");
    }
    this.label = label;
  }

  public String getVariableName()
  {
    return variableName;
  }

  public void setVariableName(String variableName) throws IllegalArgumentException
  {
    if (VerifyBasicInput.verifyVariableName(variableName) == false)
    {
      throw new IllegalArgumentException("Invalid variable name");
    }
    this.variableName = variableName;
  }

  public JsonObject toJsonObject()
  {
    JsonObject o = new JsonObject();
    o.add("productVersion", "4.8.66");
    o.add("label", this.label);
    o.add("variableName", this.variableName);
    return o;
  }

  /**
   * Prints label and variable name between marker lines for debugging; nothing is returned.
   */
  public void dumpToStdout()
  {
    System.out.println("--- vvv --- " + getClass().getSimpleName() + " --- vvv ---");
    System.out.println("label = " + this.label);
    System.out.println("variableName = " + this.variableName);
    System.out.println("--- ^^^ --- " + getClass().getSimpleName() + " --- ^^^ ---");
  }
}
