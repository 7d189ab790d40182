package com.galnemex.server.httpsession;

import com.galnemex.server.httpsession.plugins.PluginInputValue;
import com.galnemex.server.httpsession.plugins.PluginOutputValue;
import com.galnemex.server.httpsession.plugins.PluginResourceFile;
import com.galnemex.server.utils.VerifyBasicInput;

import java.util.ArrayList;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

/**
 * <code>PluginSessionElement</code> is a {@link AbstractSessionElement} that runs a user plug-in: a Java
 * class from a plug-in file of a testplan. Its input values are read from variables, its output
 * values are written to variables, and the resource files are made available to it.
 */
public class PluginSessionElement extends AbstractSessionElement {
    /**
     * Negative one stays when the JSON key is missing. The constructor does not reject it.
     */
    private long pluginFileProjectId = -1;      // Project of the testplan holding the plug-in file.
    private long pluginFileTestplanId = -1;     // Testplan holding the plug-in file.
    private String pluginFileName = "";         // Mandatory: valid file name.
    private String javaClassName = "";          // Mandatory: valid Java class name.
    private final ArrayList<PluginInputValue> inputValueList = new ArrayList<PluginInputValue>();
    private final ArrayList<PluginOutputValue> outputValueList = new ArrayList<PluginOutputValue>();
    private final ArrayList<PluginResourceFile> resourceFileList = new ArrayList<PluginResourceFile>();

    //transient data (not part of the default JSON data) --------------------------------------------
    private boolean pluginFileExists = false;
    //-----------------------------------------------------------------------------------------------


    /**
     * Used by clone(); gets a new element id.
     */
    private PluginSessionElement() {
        super(TYPE_PLUGIN);
    }


    /**
     * Constructor
     */
    public PluginSessionElement(JsonObject sessionElementObject, long elementId, boolean elementInactive,
                                boolean measureSessionTimeElement) {

        super(TYPE_PLUGIN, elementId, measureSessionTimeElement);

        this.setElementInactive(elementInactive);

        pluginFileProjectId = sessionElementObject.getLong("pluginFileProjectId", -1);
        pluginFileTestplanId = sessionElementObject.getLong("pluginFileTestplanId", -1);
        pluginFileName = sessionElementObject.getString("pluginFileName", "");
        javaClassName = sessionElementObject.getString("javaClassName", "");

        // The file name and class name are checked before any value array is read, so their errors
        // are reported first.
        if (VerifyBasicInput.verifyFileOrDirectoryName(pluginFileName) == false) {
            throw new HttpSessionInvalidDataException("Invalid pluginFileName");
        }
        if (VerifyBasicInput.verifyJavaClassName(javaClassName) == false) {
            throw new HttpSessionInvalidDataException("Invalid javaClassName");
        }

        // The plug-in value classes reject invalid labels, variable names and file names with
        // IllegalArgumentException.
        try {
            // Each array key is required. A missing key or a non-array value fails with a library
            // exception that the catch below does not convert.
            for (JsonValue jsonValue : sessionElementObject.get("inputValuesArray").asArray()) {
                inputValueList.add(new PluginInputValue(jsonValue.asObject()));
            }
            for (JsonValue jsonValue : sessionElementObject.get("outputValuesArray").asArray()) {
                outputValueList.add(new PluginOutputValue(jsonValue.asObject()));
            }
            for (JsonValue jsonValue : sessionElementObject.get("resourceFilesArray").asArray()) {
                resourceFileList.add(new PluginResourceFile(jsonValue.asObject()));
            }
        } catch (IllegalArgumentException ex) {
            throw new HttpSessionInvalidDataException(ex.getMessage());
        }
    }


    /**
     * Returns a complete clone of this session element with a new element id. The transient data
     * is not copied.
     *
     * @return Cloned session element object.
     */
    @Override
    public PluginSessionElement clone() {
        PluginSessionElement clonedElement = new PluginSessionElement();
        clonedElement.pluginFileProjectId = pluginFileProjectId;
        clonedElement.pluginFileTestplanId = pluginFileTestplanId;
        clonedElement.pluginFileName = new String(pluginFileName);
        clonedElement.javaClassName = new String(javaClassName);
        // The values are copied through a JSON round trip, so the clone gets its own objects and
        // later changes to either element stay separate.
        for (PluginInputValue inputValue : inputValueList) {
            clonedElement.inputValueList.add(new PluginInputValue(inputValue.toJsonObject()));
        }
        for (PluginOutputValue outputValue : outputValueList) {
            clonedElement.outputValueList.add(new PluginOutputValue(outputValue.toJsonObject()));
        }
        for (PluginResourceFile resourceFile : resourceFileList) {
            // Passing false keeps the transient data of the resource files out of the clone.
            clonedElement.resourceFileList.add(new PluginResourceFile(resourceFile.toJsonObject(false)));
        }

        // The base flags are set through setters because the private constructor does not take
        // them.
        clonedElement.setElementInactive(this.isElementInactive());
        clonedElement.setMeasureSessionTimeElement(this.isMeasureSessionTimeElement());

        return clonedElement;
    }


    public long getPluginFileProjectId() {
        return pluginFileProjectId;
    }


    public long getPluginFileTestplanId() {
        return pluginFileTestplanId;
    }


    public String getPluginFileName() {
        return pluginFileName;
    }


    /**
     * Sets the transient flag whether the plug-in file exists, as found by the caller.
     */
    public void setTransientPluginFileExists(boolean pluginFileExists) {
        this.pluginFileExists = pluginFileExists;
    }


    /**
     * Converts this session element to a JSON object.
     *
     * @return JSON object.
     */
    @Override
    public JsonObject toJsonObject() {
        // The plain call never includes transient data. That keeps output meant for reloading free
        // of pluginFileExists and the resource-file transient data.
        return toJsonObject(false);
    }


    /**
     * With true the transient data of the element and of its resource files is added, which the
     * JSON constructor ignores.
     */
    public JsonObject toJsonObject(boolean includeTransientContext) {
        JsonObject jsonObject = new JsonObject();

        addAbstractSessionElementJsonData(jsonObject);

        jsonObject.add("pluginFileProjectId", pluginFileProjectId);
        jsonObject.add("pluginFileTestplanId", pluginFileTestplanId);
        jsonObject.add("pluginFileName", pluginFileName);
        jsonObject.add("javaClassName", javaClassName);

        JsonArray inputValuesArray = new JsonArray();
        for (PluginInputValue inputValue : inputValueList) {
            inputValuesArray.add(inputValue.toJsonObject());
        }
        jsonObject.add("inputValuesArray", inputValuesArray);

        JsonArray outputValuesArray = new JsonArray();
        for (PluginOutputValue outputValue : outputValueList) {
            outputValuesArray.add(outputValue.toJsonObject());
        }
        jsonObject.add("outputValuesArray", outputValuesArray);

        JsonArray resourceFilesArray = new JsonArray();
        for (PluginResourceFile resourceFile : resourceFileList) {
            // The transient flag is passed on, so resource files add their own transient data only
            // when this element does.
            resourceFilesArray.add(resourceFile.toJsonObject(includeTransientContext));
        }
        jsonObject.add("resourceFilesArray", resourceFilesArray);

        if (includeTransientContext) {
            // This is appended last and only on request. The constructor does not read it.
            jsonObject.add("pluginFileExists", pluginFileExists);
        }

        return jsonObject;
    }


    /**
     * Dumps content of this session element to STDOUT.
     */
    @Override
    public void dumpToStdout() {
        System.out.println("--- vvv --- " + this.getClass().getSimpleName() + "--- vvv ---");
        dumpAbstractSessionElementToStdout();
        System.out.println("pluginFileProjectId = " + pluginFileProjectId);
        System.out.println("pluginFileTestplanId = " + pluginFileTestplanId);
        System.out.println("pluginFileName = " + pluginFileName);
        System.out.println("javaClassName = " + javaClassName);
        for (PluginInputValue inputValue : inputValueList) {
            inputValue.dumpToStdout();
        }
        for (PluginOutputValue outputValue : outputValueList) {
            outputValue.dumpToStdout();
        }
        for (PluginResourceFile resourceFile : resourceFileList) {
            resourceFile.dumpToStdout();
        }
        System.out.println("--- ^^^ --- " + this.getClass().getSimpleName() + "--- ^^^ ---");
    }
}
