package com.galnemex.server.httpsession;

import com.eclipsesource.json.JsonObject;

/**
 * <code>URLSynchPointSessionElement</code> is a {@link AbstractSessionElement} at which the session waits
 * until all URLs executed asynchronously before it have completed. It has no data of its own.
 */
public class URLSynchPointSessionElement extends AbstractSessionElement {


    /**
     * Used by clone(); gets a new element id.
     */
    private URLSynchPointSessionElement() {
        // The abstract class assigns the id here, so a clone never shares the id of the element it
        // was copied from.
        super(TYPE_URL_SYNCH_POINT);
    }


    /**
     * Constructor. sessionElementObject holds only the common element data, which the caller has
     * already read.
     */
    public URLSynchPointSessionElement(JsonObject sessionElementObject, long elementId, boolean elementInactive,
                                       boolean measureSessionTimeElement) {

        // sessionElementObject is not read, because a synch point has no fields beyond the common
        // data that the caller and the abstract class handle.
        super(TYPE_URL_SYNCH_POINT, elementId, measureSessionTimeElement);

        this.setElementInactive(elementInactive);
    }


    /**
     * Returns a clone of this session element with a new element id.
     *
     * @return Cloned session element object.
     */
    @Override
    public URLSynchPointSessionElement clone() {
        URLSynchPointSessionElement clonedElement = new URLSynchPointSessionElement();

        // Only the inactive and measure flags are copied, since this element has no other state of
        // its own.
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

        // The common element data is the whole output, and it is all the JSON constructor needs to
        // rebuild this element.
        addAbstractSessionElementJsonData(jsonObject);

        return jsonObject;
    }


    /**
     * Dumps content of this session element to STDOUT.
     */
    @Override
    public void dumpToStdout() {
        System.out.println("--- vvv --- " + this.getClass().getSimpleName() + "--- vvv ---");
        dumpAbstractSessionElementToStdout();
        System.out.println("--- ^^^ --- " + this.getClass().getSimpleName() + "--- ^^^ ---");
    }
}
