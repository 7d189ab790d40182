package com.galnemex.measuringagent.apilib;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Builds one JSON API response: payload fields plus an error summary. Error field names are fixed
 * at construction and each starts as not in error.
 */
public class JsonApiResponse
{
    /**
     * An empty string means no generic error. Any non-empty text makes isError() true.
     */
    private String genericErrorText = "";   // "" = OK, no generic error
    private HashMap<String,Boolean> errorFieldMap = null;
    private JsonObject responseObject = null;



    /**
     * A response without declared error fields; only the generic error text can mark an error.
     */
    public JsonApiResponse()
    {
        this(new String[]{});
    }



    public JsonApiResponse(String[] errorFieldNames)
    {
        super();

        // Create buffer for error messages and error fields
        errorFieldMap = new HashMap<String,Boolean>();

        // Create JSON oject for response
        responseObject = new JsonObject();

        // Initialize pre-defined error fields
        for (String errorFieldName: errorFieldNames)
        {
            // Validate errorFieldName
            if (errorFieldName.endsWith("Error") == false)
            {
                // Names must end in "Error", e.g. "nameError"; anything else rejects the whole
                // response at construction.
                throw new IllegalArgumentException("Invalid errorFieldName, must ends with \"*Error\": " + errorFieldName);
            }

            // Add errorFieldName to map
            errorFieldMap.put(errorFieldName,false);
        }
    }



    public void setGenericErrorText(String genericErrorText)
    {
        this.genericErrorText = genericErrorText;
    }



    public void setErrorFieldError(String fieldName)
    {
        // Validate the field name
        if (errorFieldMap.containsKey(fieldName) == false)
        {
            // Only names declared in the constructor may be flagged, so typos fail loudly instead
            // of adding new keys.
            throw new RuntimeException("Undeclared error field \"" + fieldName + "\"");
        }

        // Add to error field map
        errorFieldMap.put(fieldName,
                          true);    // true = field is in error
    }



    /**
     * Returns true if the generic text is non-empty or at least one declared field is flagged.
     */
    public boolean isError()
    {
        boolean isError = genericErrorText.length() > 0 ? true : false;

        if (isError == false)
        {
            // Is there another error field?
            for (Boolean isFieldError: errorFieldMap.values())
            {
                if (isFieldError.booleanValue() == true)
                {
                    // We found the first error field (there could be others)
                    isError = true;
                    break;
                }
            }
        }

        return isError;
    }



    public void addPayload(String name, String value)
    {
        responseObject.add(name,value);
    }



    public void addPayload(String name, int value)
    {
        responseObject.add(name,value);
    }



    public void addPayload(String name, long value)
    {
        responseObject.add(name,value);
    }



    public void addPayload(String name, boolean value)
    {
        responseObject.add(name,value);
    }



    public void addPayload(String name, float value)
    {
        responseObject.add(name,value);
    }



    public void addPayload(String name, JsonObject payloadObject)
    {
        responseObject.add(name,payloadObject);
    }



    public void addPayload(String name, JsonArray payloadArray)
    {
        responseObject.add(name,payloadArray);
    }



    /**
     * Writes the status into the same object that holds the payload. The generic text and all
     * field flags, including false ones, appear only when there is an error.
     */
    public JsonObject toJson()
    {
        // Generate JSON object structure
        boolean isError = this.isError();
        responseObject.add("isError",isError);
        if (isError == true)
        {
            // Add generic error text
            responseObject.add("genericErrorText",genericErrorText);

            // Add error field stati
            for (String key: errorFieldMap.keySet())
            {
                boolean value = errorFieldMap.get(key).booleanValue();
                responseObject.add(key,value);
            }
        }

        return responseObject;
    }
}
