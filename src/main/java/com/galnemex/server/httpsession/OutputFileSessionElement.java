package com.galnemex.server.httpsession;

import com.galnemex.server.utils.VerifyBasicInput;

import com.eclipsesource.json.JsonObject;

/**
 * <code>OutputFileSessionElement</code> is a {@link AbstractSessionElement} that writes one line to an
 * output file each time it is executed. The values of the line are put in by variable assigners
 * of type 30 (output file line value) and joined with the token delimiter.
 */
public class OutputFileSessionElement extends AbstractSessionElement {
    private String fileName = "";           // Mandatory: valid file name.
    private String tokenDelimiter = ",";    // Mandatory: not empty.

    //transient data (not part of the default JSON data) --------------------------------------------
    private long numWrittenLines = 0;
    private String lastWrittenLine = "";
    //-----------------------------------------------------------------------------------------------


    /**
     * Used by clone(); gets a new element id.
     */
    private OutputFileSessionElement() {
        super(TYPE_OUTPUT_FILE);
    }


    /**
     * Constructor
     */
    public OutputFileSessionElement(JsonObject sessionElementObject, long elementId, boolean elementInactive,
                                    boolean measureSessionTimeElement) {

        super(TYPE_OUTPUT_FILE, elementId, measureSessionTimeElement);

        this.setElementInactive(elementInactive);

        fileName = sessionElementObject.getString("fileName", "");
        // A missing delimiter key reads as "" rather than the field default ",", so it is rejected
        // below.
        tokenDelimiter = sessionElementObject.getString("tokenDelimiter", "");

        // The file name is checked before the delimiter, so a bad file name is reported first.
        if (VerifyBasicInput.verifyFileOrDirectoryName(fileName) == false) {
            throw new HttpSessionInvalidDataException("Invalid fileName");
        }
        if (tokenDelimiter.length() == 0) {
            throw new HttpSessionInvalidDataException("tokenDelimiter is empty");
        }
    }


    /**
     * Returns a clone of this session element with a new element id. The transient data is not
     * copied.
     *
     * @return Cloned session element object.
     */
    @Override
    public OutputFileSessionElement clone() {
        // The private constructor gives a new element id. The written-line count and last line are
        // not copied.
        OutputFileSessionElement clonedElement = new OutputFileSessionElement();
        clonedElement.fileName = new String(fileName);
        clonedElement.tokenDelimiter = new String(tokenDelimiter);

        clonedElement.setElementInactive(this.isElementInactive());
        clonedElement.setMeasureSessionTimeElement(this.isMeasureSessionTimeElement());

        return clonedElement;
    }


    public String getFileName() {
        return fileName;
    }


    public String getTokenDelimiter() {
        return tokenDelimiter;
    }


    /**
     * Records a line just written to the output file by the executor of the session.
     */
    public void addTransientWrittenLine(String line) {
        // Each call counts one line and keeps only the newest. Three calls leave the count at 3
        // and the third line stored.
        this.numWrittenLines++;
        this.lastWrittenLine = line;
    }


    /**
     * Converts this session element to a JSON object.
     *
     * @return JSON object.
     */
    @Override
    public JsonObject toJsonObject() {
        JsonObject jsonObject = new JsonObject();

        addAbstractSessionElementJsonData(jsonObject);

        jsonObject.add("fileName", fileName);
        jsonObject.add("tokenDelimiter", tokenDelimiter);

        return jsonObject;
    }


    /**
     * Adds the transient number of written lines and, on request, the last written line. The
     * JSON constructor ignores both.
     */
    public JsonObject toJsonObject(boolean includeTransientContext, boolean includeLastWrittenLine) {
        JsonObject jsonObject = toJsonObject();

        // The two flags are independent. The last line can be added without the count, and the
        // count without the line.
        if (includeTransientContext) {
            jsonObject.add("numWrittenLines", numWrittenLines);
        }
        if (includeLastWrittenLine) {
            jsonObject.add("lastWrittenLine", lastWrittenLine);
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
        System.out.println("fileName = " + fileName);
        System.out.println("tokenDelimiter = " + tokenDelimiter);
        System.out.println("--- ^^^ --- " + this.getClass().getSimpleName() + "--- ^^^ ---");
    }
}
