/*
 * Describes one output of an HTTP session plugin: a label, the variable it is written to and a
 * default value. The label and variable name are validated by the constructors and setters, which
 * throw IllegalArgumentException on failure; the default value is never checked. toJsonObject
 * writes the same keys that the JsonObject constructor reads back.
 */
package com.galnemex.server.httpsession.plugins;

import com.galnemex.server.utils.VerifyBasicInput;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

public class PluginOutputValue
{
  private String label;
  private String variableName;
  private String defaultValue;

  public PluginOutputValue(String label, String variableName, String defaultValue) throws IllegalArgumentException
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
    // The default value is stored as given, null included.
    this.defaultValue = defaultValue;
  }

  public PluginOutputValue(JsonObject o) throws IllegalArgumentException
  {
    o.getString("productVersion", "");
    this.label = o.getString("label", "");
    this.variableName = o.getString("variableName", "");
    JsonValue defaultValueJson = o.get("defaultValue");
    // A missing or JSON-null defaultValue becomes the empty string; any other non-string JSON
    // value makes asString throw.
    this.defaultValue = (defaultValueJson == null || defaultValueJson.isNull()) ? "" : defaultValueJson.asString();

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

  /**
   * The setter validates with verifyUserInputFieldLabel, not with the check the constructors use.
   */
  public void setLabel(String label) throws IllegalArgumentException
  {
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

  public String getDefaultValue()
  {
    return defaultValue;
  }

  /**
   * No validation here: any string, null included, is accepted.
   */
  public void setDefaultValue(String defaultValue)
  {
    this.defaultValue = defaultValue;
  }

  public JsonObject toJsonObject()
  {
    JsonObject o = new JsonObject();
    o.add("productVersion", "4.8.66");
    o.add("label", this.label);
    o.add("variableName", this.variableName);
    o.add("defaultValue", this.defaultValue);
    return o;
  }

  public void dumpToStdout()
  {
    System.out.println("--- vvv --- " + getClass().getSimpleName() + " --- vvv ---");
    System.out.println("label = " + this.label);
    System.out.println("variableName = " + this.variableName);
    System.out.println("defaultValue = " + this.defaultValue);
    System.out.println("--- ^^^ --- " + getClass().getSimpleName() + " --- ^^^ ---");
  }
}
