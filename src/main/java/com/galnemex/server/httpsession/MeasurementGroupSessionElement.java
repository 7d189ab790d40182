package com.galnemex.server.httpsession;

import com.eclipsesource.json.JsonObject;

/**
 * <code>MeasurementGroupSessionElement</code> is a {@link AbstractSessionElement} that starts a named group of
 * measurements. The elements that follow it, up to the next measurement group, are reported under
 * its group name.
 */
public class MeasurementGroupSessionElement extends AbstractSessionElement {
    /**
     * The value is stored as given. Surrounding blanks are kept, for example " Login " stays "
     * Login ".
     */
    private String groupName = "";      // Mandatory: not null and not empty.


    /**
     * Used by clone(); gets a new element id.
     */
    private MeasurementGroupSessionElement() {
        super(TYPE_MEASUREMENT_GROUP);
    }


    /**
     * Constructor
     */
    public MeasurementGroupSessionElement(JsonObject sessionElementObject, long elementId, boolean elementInactive,
                                          boolean measureSessionTimeElement) {

        super(TYPE_MEASUREMENT_GROUP, elementId, measureSessionTimeElement);

        this.setElementInactive(elementInactive);

        groupName = sessionElementObject.getString("groupName", "");
        // Trimming is only for this check, so a name made only of white space is rejected.
        if (groupName.trim().length() == 0) {
            throw new HttpSessionInvalidDataException("groupName is empty");
        }
    }


    /**
     * Returns a complete clone of this session element with a new element id.
     *
     * @return Cloned session element object.
     */
    @Override
    public MeasurementGroupSessionElement clone() {
        // The private constructor gives the clone a new element id.
        MeasurementGroupSessionElement clonedElement = new MeasurementGroupSessionElement();
        clonedElement.groupName = new String(groupName);

        clonedElement.setElementInactive(this.isElementInactive());
        clonedElement.setMeasureSessionTimeElement(this.isMeasureSessionTimeElement());

        return clonedElement;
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

        // The key must match the one the constructor reads, or the element fails to load again.
        jsonObject.add("groupName", groupName);

        return jsonObject;
    }


    /**
     * Dumps content of this session element to STDOUT.
     */
    @Override
    public void dumpToStdout() {
        System.out.println("--- vvv --- " + this.getClass().getSimpleName() + "--- vvv ---");
        dumpAbstractSessionElementToStdout();
        System.out.println("groupName = " + groupName);
        System.out.println("--- ^^^ --- " + this.getClass().getSimpleName() + "--- ^^^ ---");
    }
}
