/*
 * Describes one request preprocess filter by class name, configuration args and description. The
 * constructor resolves the class with Class.forName, so an unknown name fails with
 * ClassNotFoundException when the element is built, not on first use. newInstance then creates a
 * fresh filter on each call, and getJsonObject serializes the three descriptive fields.
 */
package com.belrora.qahttpd;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;

public class HTTPdPreprocessRequestFilterElement {

    private String preprocessFilterClassName;
    private String[] configurationArgs = new String[0];
    private String description;

    private Class preprocessFilterClass;

    protected HTTPdPreprocessRequestFilterElement(String preprocessFilterClassName, String[] configurationArgs,
                                                   String description) throws ClassNotFoundException {

        //
        // Check for null
        // Early exception is thrown if this class is not found
        //
        this.preprocessFilterClassName = preprocessFilterClassName;
        // A null array is replaced by the empty default, so the getter and the JSON loop never see
        // null.
        if (configurationArgs != null) {
            this.configurationArgs = configurationArgs;
        }

        this.description = description;

        preprocessFilterClass = Class.forName(preprocessFilterClassName);
    }

    public HTTPdAbstractPreprocessRequestFilter newInstance() throws Exception {

        // Needs a no-argument constructor; a class that is not an
        // HTTPdAbstractPreprocessRequestFilter fails here with ClassCastException.
        return (HTTPdAbstractPreprocessRequestFilter) preprocessFilterClass.getDeclaredConstructor().newInstance();
    }

    public String getPreprocessFilterClassName() {
        return preprocessFilterClassName;
    }

    public String[] getConfigurationArgs() {
        // Returns the stored array itself, so changes by the caller affect this element.
        return configurationArgs;
    }

    public String getDescription() {
        return description;
    }

    public JsonObject getJsonObject() {

        JsonObject jsonObject = new JsonObject();
        jsonObject.add("preprocessFilterClassName", preprocessFilterClassName);
        JsonArray jsonConfigurationArgsArray = new JsonArray();
        for (String configArg : this.configurationArgs) {
            jsonConfigurationArgsArray.add(configArg);
        }
        jsonObject.add("configurationArgs", jsonConfigurationArgsArray);
        jsonObject.add("description", description);

        return jsonObject;
    }
}
