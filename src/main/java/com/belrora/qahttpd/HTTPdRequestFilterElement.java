/*
 * Holds one configured request filter entry: its class name, configuration arguments and
 * description. The constructor loads the class right away, so a wrong name fails with
 * ClassNotFoundException when the entry is built rather than when a request arrives. Each
 * newInstance call then builds a new filter object from that class, and getJsonObject writes out
 * the three configured fields.
 */
package com.belrora.qahttpd;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;

public class HTTPdRequestFilterElement {

  private String requestFilterClassName;
  /**
   * Starts as an empty array so a null argument list stays empty and the JSON loop never meets
   * null.
   */
  private String[] configurationArgs = new String[0];
  private String description;

  private Class requestFilterClass;

  protected HTTPdRequestFilterElement(String requestFilterClassName, String[] configurationArgs, String description)
      throws ClassNotFoundException {
    this.requestFilterClassName = requestFilterClassName;
    if (configurationArgs != null) {
      this.configurationArgs = configurationArgs;
    }
    this.description = description;

    // Check that we can load the class
    requestFilterClass = Class.forName(requestFilterClassName);
  }

  public HTTPdAbstractRequestFilter newInstance() throws Exception {
    // Uses the no-argument constructor; the cast throws ClassCastException if the loaded class is
    // not an HTTPdAbstractRequestFilter.
    return (HTTPdAbstractRequestFilter) requestFilterClass.getDeclaredConstructor().newInstance();
  }


  public String getRequestFilterClassName() {
    return requestFilterClassName;
  }

  public String[] getConfigurationArgs() {
    return configurationArgs;
  }

  public String getDescription() {
    return description;
  }

  public JsonObject getJsonObject() {
    JsonObject jsonObject = new JsonObject();
    jsonObject.add("requestFilterClassName", requestFilterClassName);
    JsonArray jsonConfigurationArgsArray = new JsonArray();
    for (String configArg : configurationArgs) {
      jsonConfigurationArgsArray.add(configArg);
    }
    jsonObject.add("configurationArgs", jsonConfigurationArgsArray);
    jsonObject.add("description", description);
    return jsonObject;
  }

}
