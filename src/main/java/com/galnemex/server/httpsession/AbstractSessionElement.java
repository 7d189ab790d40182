/*
 * Base for the elements a session is built from. Each constructor checks the element type against
 * the known set and assigns an id, either random or supplied, along with the inactive and
 * measure-session-time flags. Subclasses provide clone, toJsonObject and dumpToStdout, and can
 * call addAbstractSessionElementJsonData and dumpAbstractSessionElementToStdout to include these
 * common fields. elementTypeToString turns the numeric type into a display name.
 */
package com.galnemex.server.httpsession;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;

import com.eclipsesource.json.JsonObject;

public abstract class AbstractSessionElement {

    public static final int TYPE_INVALID = -1;

    public static final int TYPE_MEASUREMENT_GROUP = 1;
    public static final int TYPE_INPUT_FILE = 2;
    public static final int TYPE_BASIC_AUTHENTICATION = 3;
    public static final int TYPE_CLIENT_CERTIFICATE = 4;
    public static final int TYPE_DELAY_TIME = 5;
    public static final int TYPE_GENERAL_REQUEST_HEADER_FIELD = 6;
    public static final int TYPE_USER_INPUT_FIELD = 7;
    public static final int TYPE_URL = 10;
    public static final int TYPE_URL_SYNCH_POINT = 11;
    public static final int TYPE_COOKIE_MODIFIER = 12;
    public static final int TYPE_PLUGIN = 13;
    public static final int TYPE_OUTBOUND_IP_ADDRESS = 14;
    public static final int TYPE_CONDITIONAL_JUMP = 15;
    public static final int TYPE_OUTPUT_FILE = 50;
    public static final int TYPE_DATADOG_INTEGRATION = 100;
    
    /**
     * Both constructors reject any type not in this set with HttpSessionInvalidDataException, so
     * TYPE_INVALID and unlisted numbers such as 8 or 9 are never stored.
     */
    public static final HashSet<Integer> VALID_ELEMENT_TYPES_SET = new HashSet<Integer>(Arrays.asList(
            TYPE_MEASUREMENT_GROUP, TYPE_INPUT_FILE, TYPE_BASIC_AUTHENTICATION, TYPE_CLIENT_CERTIFICATE, TYPE_DELAY_TIME,
            TYPE_GENERAL_REQUEST_HEADER_FIELD, TYPE_USER_INPUT_FIELD, TYPE_URL, TYPE_URL_SYNCH_POINT, TYPE_COOKIE_MODIFIER,
            TYPE_PLUGIN, TYPE_OUTBOUND_IP_ADDRESS, TYPE_CONDITIONAL_JUMP,
            TYPE_OUTPUT_FILE,
            TYPE_DATADOG_INTEGRATION
            ));
    
    /**
     * A single generator, seeded from the clock when the class loads, is shared by all instances
     * of every subclass.
     */
    private final static Random  elementIdGenerator = new Random(System.nanoTime());

    private int elementType = TYPE_INVALID;
    private long elementId = -1L;
    private boolean elementInactive = false;
    private boolean measureSessionTimeElement = false;


    // --------------------------------------------------------------------
    // constructor

    public AbstractSessionElement(int elementType) {

        if (!VALID_ELEMENT_TYPES_SET.contains(elementType)) {
            throw new HttpSessionInvalidDataException("Invalid elementType :" + elementType);
        }

        this.elementType = elementType;

        // The id is the absolute value of a random int plus the clock's nanoseconds modulo 1000.
        // For example, if nextInt gives -12345 and nanoTime ends in 678, the id is 12345 + 678 =
        // 13023.
        this.elementId = Math.abs(elementIdGenerator.nextInt()) + (System.nanoTime() % 1000);

        this.elementInactive = false;
        // Only delay-time and URL elements count toward session time by default; the setter can
        // change this later.
        this.measureSessionTimeElement = (elementType == TYPE_DELAY_TIME || elementType == TYPE_URL);
    }

    // Constructor that allows a predefined elementId
    public AbstractSessionElement(int elementType, long elementId, boolean measureSessionTimeElement) {

        // Same type check as the other constructor. The supplied id and measure flag are stored
        // without checks, while elementInactive always starts false.
        if (!VALID_ELEMENT_TYPES_SET.contains(elementType)) {
            throw new HttpSessionInvalidDataException("Invalid elementType :" + elementType);
        }

        this.elementType           = elementType;
        this.elementId             = elementId;

        this.elementInactive = false;
        this.measureSessionTimeElement = measureSessionTimeElement;
    }




    // --------------------------------------------------------------------
    // abstract class methods

    abstract public AbstractSessionElement clone();

    abstract public JsonObject toJsonObject(); 

    /**
     * adds the following data into jsonObject:
     *      productVersion
     *      elementType
     *      elementId
     *      elementInactive
     *      measureSessionTimeElement
     * @param jsonObject
     */
    public void addAbstractSessionElementJsonData(JsonObject jsonObject) {
        // Writes a fixed product version string and the four common fields into the subclass's
        // object, with keys matching the field names.
        jsonObject.add("productVersion", "4.8.66");
        jsonObject.add("elementType", this.elementType);
        jsonObject.add("elementId", this.elementId);                      
        jsonObject.add("elementInactive", this.elementInactive);
        jsonObject.add("measureSessionTimeElement", this.measureSessionTimeElement);
    }

    abstract public void dumpToStdout();

    public void dumpAbstractSessionElementToStdout() {
        // The type is printed as its display name rather than its number.
        System.out.println("elementType = " + elementTypeToString(this.elementType));
        System.out.println("elementId = " + this.elementId);
        System.out.println("elementInactive = " + this.elementInactive);
        System.out.println("measureSessionTimeElement = " + this.measureSessionTimeElement);
    }


    // --------------------------------------------------------------------
    // getters

    public int getElementType()           { return this.elementType; }
    public long getElementId()            { return this.elementId; }
    public boolean isElementInactive()    { return this.elementInactive; }
    /**
     * No validation is done; both constructors start the flag at false, so this setter is the only
     * way to mark an element inactive.
     */
    public void setElementInactive(boolean elementInactive)    { this.elementInactive = elementInactive; }

    public boolean isMeasureSessionTimeElement() {
        return this.measureSessionTimeElement;
    }
    
    public void setMeasureSessionTimeElement(boolean measureSessionTimeElement)  {
        this.measureSessionTimeElement = measureSessionTimeElement;

    }

    // --------------------------------------------------------------------
    // helper methods

    public static String elementTypeToString(int elementType) {
        // Covers every type in the valid set; any other value, including TYPE_INVALID, yields
        // "???".
        switch(elementType) {
            case TYPE_MEASUREMENT_GROUP: return "Measurement Group";
            case TYPE_INPUT_FILE: return "Input File";
            case TYPE_BASIC_AUTHENTICATION: return "Basic Authentication";
            case TYPE_CLIENT_CERTIFICATE: return "SSL/TLS Client Certificate";
            case TYPE_DELAY_TIME: return "Delay Time";
            case TYPE_GENERAL_REQUEST_HEADER_FIELD: return "General Request Header Field";
            case TYPE_USER_INPUT_FIELD: return "User Input Field";
            case TYPE_URL: return "URL";
            case TYPE_OUTBOUND_IP_ADDRESS: return "Outbound IP Address";
            case TYPE_URL_SYNCH_POINT: return "URL Synchronisation Point";
            case TYPE_COOKIE_MODIFIER: return "Cookie Modifier";
            case TYPE_PLUGIN: return "Plug-In";
            case TYPE_CONDITIONAL_JUMP: return "Conditional Jump";
            case TYPE_OUTPUT_FILE: return "Output File";
            case TYPE_DATADOG_INTEGRATION: return "Datadog Integration";
        }
        return "???";
    }


}
