package com.galnemex.server.httpsession;

import com.galnemex.server.utils.VerifyBasicInput;

import java.util.ArrayList;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

/**
 * <code>InputFileSessionElement</code> is a {@link AbstractSessionElement} that reads the next line of an
 * input file of a testplan each time it is executed. The line is split into tokens at the token
 * delimiter, and token n is assigned to the n-th variable name. Basic authentication and client
 * certificate elements can also take their values from the tokens of this element.
 */
public class InputFileSessionElement extends AbstractSessionElement {
    /**
     * Negative one stays in place when the JSON has no project id, and the constructor does not
     * reject it.
     */
    private long projectId = -1;                // Project of the testplan holding the file.
    private long testplanId = -1;               // Testplan holding the file.
    private String fileName = "";               // Mandatory: valid file name.
    private String tokenDelimiter = ",";        // Mandatory: not empty.
    private String commentTag = "#";            // Lines starting with it are skipped. Empty: no comment lines.
    private boolean cyclicRead = false;         // Start again at the first line after the last one.
    private boolean randomizeLines = false;     // Read the lines in random order.
    private boolean trimValues = false;         // Remove leading and trailing white space of the tokens.
    private boolean removeDoubleQuotes = false; // Remove surrounding double quotes of the tokens.
    private final ArrayList<String> tokenVariableNameList = new ArrayList<String>();  // Variable name of token 0, 1, 2, ...

    //transient data (not part of the default JSON data) --------------------------------------------
    private boolean fileExists = false;
    //-----------------------------------------------------------------------------------------------


    /**
     * Used by clone(); gets a new element id.
     */
    private InputFileSessionElement() {
        super(TYPE_INPUT_FILE);
    }


    /**
     * Constructor
     */
    public InputFileSessionElement(JsonObject sessionElementObject, long elementId, boolean elementInactive,
                                   boolean measureSessionTimeElement) {

        super(TYPE_INPUT_FILE, elementId, measureSessionTimeElement);

        this.setElementInactive(elementInactive);

        projectId = sessionElementObject.getLong("projectId", -1);
        testplanId = sessionElementObject.getLong("testplanId", -1);
        fileName = sessionElementObject.getString("fileName", "");
        // The field default "," does not apply here. A missing key reads as "" and is rejected
        // further down.
        tokenDelimiter = sessionElementObject.getString("tokenDelimiter", "");
        // A missing key gives "", which turns comment lines off. This differs from the field
        // default "#".
        commentTag = sessionElementObject.getString("commentTag", "");
        cyclicRead = sessionElementObject.getBoolean("cyclicRead", false);
        randomizeLines = sessionElementObject.getBoolean("randomizeLines", false);
        trimValues = sessionElementObject.getBoolean("trimValues", false);
        removeDoubleQuotes = sessionElementObject.getBoolean("removeDoubleQuotes", false);

        // The array key is required. If it is absent or not an array, or an entry is not a string,
        // a library runtime exception is thrown instead of HttpSessionInvalidDataException.
        JsonArray tokenVariableNamesArray = sessionElementObject.get("tokenVariableNamesArray").asArray();
        // The list order decides which token each name gets. With delimiter "," and names [user,
        // pass], the line "u1,p1" sets user=u1 and pass=p1. Duplicate names are not checked.
        for (JsonValue jsonValue : tokenVariableNamesArray) {
            String variableName = jsonValue.asString();
            // The first invalid name ends construction, so a partly filled element is never
            // returned.
            if (VerifyBasicInput.verifyVariableName(variableName) == false) {
                throw new HttpSessionInvalidDataException("Invalid token variable name: " + variableName);
            }
            tokenVariableNameList.add(variableName);
        }

        // The file name and delimiter are checked only after every token name has passed, so a bad
        // name is reported first.
        if (VerifyBasicInput.verifyFileOrDirectoryName(fileName) == false) {
            throw new HttpSessionInvalidDataException("Invalid fileName");
        }

        if (tokenDelimiter.length() == 0) {
            throw new HttpSessionInvalidDataException("tokenDelimiter is empty");
        }
    }


    /**
     * Returns a complete clone of this session element with a new element id. The transient data
     * is not copied.
     *
     * @return Cloned session element object.
     */
    @Override
    public InputFileSessionElement clone() {
        // The private constructor gives the clone a new element id. Its fileExists flag starts as
        // false.
        InputFileSessionElement clonedElement = new InputFileSessionElement();
        clonedElement.projectId = projectId;
        clonedElement.testplanId = testplanId;
        clonedElement.fileName = new String(fileName);
        clonedElement.tokenDelimiter = new String(tokenDelimiter);
        clonedElement.commentTag = new String(commentTag);
        clonedElement.cyclicRead = cyclicRead;
        clonedElement.randomizeLines = randomizeLines;
        clonedElement.trimValues = trimValues;
        clonedElement.removeDoubleQuotes = removeDoubleQuotes;
        // The clone gets its own list, so later changes to one element's names do not reach the
        // other.
        clonedElement.tokenVariableNameList.addAll(tokenVariableNameList);

        // The base flags are set through setters because the private constructor does not take
        // them.
        clonedElement.setElementInactive(this.isElementInactive());
        clonedElement.setMeasureSessionTimeElement(this.isMeasureSessionTimeElement());

        return clonedElement;
    }


    public long getProjectId() {
        return projectId;
    }


    public long getTestplanId() {
        return testplanId;
    }


    public String getFileName() {
        return fileName;
    }


    public String getTokenDelimiter() {
        return tokenDelimiter;
    }


    public String getCommentTag() {
        return commentTag;
    }


    public boolean isCyclicRead() {
        return cyclicRead;
    }


    public boolean isRandomizeLines() {
        return randomizeLines;
    }


    public boolean isTrimValues() {
        return trimValues;
    }


    public boolean isRemoveDoubleQuotes() {
        return removeDoubleQuotes;
    }


    /**
     * This returns the live list. Changes made by the caller alter this element and its JSON
     * output.
     */
    public ArrayList<String> getTokenVariableNameList() {
        return tokenVariableNameList;
    }


    /**
     * Sets the transient flag whether the input file exists, as found by the caller.
     */
    public void setTransientFileExists(boolean fileExists) {
        this.fileExists = fileExists;
    }


    /**
     * Converts this session element to a JSON object.
     *
     * @return JSON object.
     */
    @Override
    public JsonObject toJsonObject() {
        JsonObject jsonObject = new JsonObject();

        // The base element data is written first, then the fields of this type.
        addAbstractSessionElementJsonData(jsonObject);

        // The key names must match the ones read by the JSON constructor for the element to load
        // again.
        jsonObject.add("projectId", projectId);
        jsonObject.add("testplanId", testplanId);
        jsonObject.add("fileName", fileName);
        jsonObject.add("tokenDelimiter", tokenDelimiter);
        jsonObject.add("commentTag", commentTag);
        jsonObject.add("cyclicRead", cyclicRead);
        jsonObject.add("randomizeLines", randomizeLines);
        jsonObject.add("trimValues", trimValues);
        jsonObject.add("removeDoubleQuotes", removeDoubleQuotes);

        // The array is written even when it is empty, because the constructor requires the key.
        JsonArray tokenVariableNamesArray = new JsonArray();
        for (String variableName : tokenVariableNameList) {
            tokenVariableNamesArray.add(variableName);
        }
        jsonObject.add("tokenVariableNamesArray", tokenVariableNamesArray);

        return jsonObject;
    }


    /**
     * With true the transient data is added, which the JSON constructor ignores.
     */
    public JsonObject toJsonObject(boolean includeTransientContext) {
        // The transient key is added after the persistent ones. The constructor reads no
        // "fileExists", so it is dropped on reload.
        JsonObject jsonObject = toJsonObject();

        if (includeTransientContext) {
            jsonObject.add("fileExists", fileExists);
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
        System.out.println("projectId = " + projectId);
        System.out.println("testplanId = " + testplanId);
        System.out.println("fileName = " + fileName);
        System.out.println("tokenDelimiter = " + tokenDelimiter);
        System.out.println("commentTag = " + commentTag);
        System.out.println("cyclicRead = " + cyclicRead);
        System.out.println("randomizeLines = " + randomizeLines);
        System.out.println("trimValues = " + trimValues);
        System.out.println("removeDoubleQuotes = " + removeDoubleQuotes);
        for (int x = 0; x < tokenVariableNameList.size(); x++) {
            System.out.println("tokenVariableName[" + x + "] = " + tokenVariableNameList.get(x));
        }
        System.out.println("--- ^^^ --- " + this.getClass().getSimpleName() + "--- ^^^ ---");
    }
}
