package com.galnemex.server.httpsession;

import com.galnemex.server.utils.VerifyBasicInput;

import java.util.Arrays;
import java.util.HashSet;

import com.eclipsesource.json.JsonObject;

/**
 * <code>OutboundIpAddressSessionElement</code> is a {@link AbstractSessionElement} that sets the local IP
 * address from which the following requests are sent. The address is either given directly or
 * taken from a variable through a variable assigner of type 22 (set outbound IP address).
 */
public class OutboundIpAddressSessionElement extends AbstractSessionElement {

    /**
     * This is the default when the key is missing. It is not in the valid set, so an element
     * without a source type is rejected.
     */
    public static final int VALUE_SOURCE_TYPE_INVALID = -1;
    /**
     * Only 1 and 3 are accepted. Any other number, including 2, fails the set check in the
     * constructor.
     */
    public static final int VALUE_SOURCE_TYPE_DIRECT = 1;
    public static final int VALUE_SOURCE_TYPE_VARIABLE_VALUE = 3;

    /**
     * The constructor tests membership against this set. Adding a source type means adding it here
     * as well as handling it where the element is used.
     */
    public static final HashSet<Integer> VALID_VALUE_SOURCE_TYPES_SET = new HashSet<Integer>(Arrays.asList(new Integer[]{
            VALUE_SOURCE_TYPE_DIRECT,
            VALUE_SOURCE_TYPE_VARIABLE_VALUE
    }));

    private int valueSourceType = VALUE_SOURCE_TYPE_INVALID;
    private String directIpAddress = "";        // VALUE_SOURCE_TYPE_DIRECT: IPv4 or IPv6 address.

    //transient data (not part of the default JSON data) --------------------------------------------
    private boolean variableAssignerExists = false;
    private String variableName = "";
    //-----------------------------------------------------------------------------------------------


    /**
     * Used by clone(); gets a new element id.
     */
    private OutboundIpAddressSessionElement() {
        super(TYPE_OUTBOUND_IP_ADDRESS);
    }


    /**
     * Constructor
     */
    public OutboundIpAddressSessionElement(JsonObject sessionElementObject, long elementId, boolean elementInactive,
                                           boolean measureSessionTimeElement) {

        super(TYPE_OUTBOUND_IP_ADDRESS, elementId, measureSessionTimeElement);

        this.setElementInactive(elementInactive);

        valueSourceType = sessionElementObject.getInt("valueSourceType", VALUE_SOURCE_TYPE_INVALID);
        if (VALID_VALUE_SOURCE_TYPES_SET.contains(valueSourceType) == false) {
            throw new HttpSessionInvalidDataException("invalid valueSourceType");
        }

        // The address is only read for the direct type; for the variable type it stays "".
        if (valueSourceType == VALUE_SOURCE_TYPE_DIRECT) {
            // The address must be valid IPv4 or IPv6. A missing key reads as "" and fails the
            // check.
            directIpAddress = sessionElementObject.getString("directIpAddress", "");
            if (VerifyBasicInput.verifyIPAddress(directIpAddress) == false) {
                throw new HttpSessionInvalidDataException("Invalid directIpAddress");
            }
        }
    }


    /**
     * Returns a clone of this session element with a new element id. The transient data is not
     * copied.
     *
     * @return Cloned session element object.
     */
    @Override
    public OutboundIpAddressSessionElement clone() {
        OutboundIpAddressSessionElement clonedElement = new OutboundIpAddressSessionElement();
        clonedElement.valueSourceType = valueSourceType;
        // For the variable source type this copies "", because the constructor never reads the
        // address for that type.
        clonedElement.directIpAddress = new String(directIpAddress);

        clonedElement.setElementInactive(this.isElementInactive());
        clonedElement.setMeasureSessionTimeElement(this.isMeasureSessionTimeElement());

        return clonedElement;
    }


    public int getValueSourceType() {
        return valueSourceType;
    }


    public String getDirectIpAddress() {
        return directIpAddress;
    }


    /**
     * Set by the caller after looking up the variable assigner of this element.
     */
    public void setTransientVariableAssignerExists(boolean variableAssignerExists) {
        this.variableAssignerExists = variableAssignerExists;
    }

    /**
     * The name is not validated. It only appears in JSON when transient context is requested.
     */
    public void setTransientVariableName(String variableName) {
        this.variableName = variableName;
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

        jsonObject.add("valueSourceType", valueSourceType);
        // The address is written for both source types. For the variable type it is "", and the
        // constructor ignores it on reload.
        jsonObject.add("directIpAddress", directIpAddress);

        return jsonObject;
    }


    /**
     * With true the two transient fields are added, which the JSON constructor ignores.
     */
    public JsonObject toJsonObject(boolean includeTransientContext) {
        JsonObject jsonObject = toJsonObject();

        if (includeTransientContext) {
            // Both transient fields are appended only on request. Neither is read back by the
            // constructor.
            jsonObject.add("variableAssignerExists", variableAssignerExists);
            jsonObject.add("variableName", variableName);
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
        System.out.println("valueSourceType = " + valueSourceType);
        System.out.println("directIpAddress = " + directIpAddress);
        System.out.println("--- ^^^ --- " + this.getClass().getSimpleName() + "--- ^^^ ---");
    }
}
