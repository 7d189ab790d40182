/*
 * Base for variable assigners, each tied to an element id, a target kind (assignToType) and an
 * assigner kind. Both constructors validate the two kinds against their sets, then store an
 * assigner id that is either random or supplied. calcHash gives subclasses a SHA-256 fingerprint
 * of the common fields plus their own data. The JSON and stdout helpers let the subclasses'
 * toJsonObject and dumpToStdout emit the common fields, and static helpers turn the numeric codes
 * into display names.
 */
package com.galnemex.server.httpsession;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;

import com.eclipsesource.json.JsonObject;

import org.apache.commons.codec.digest.DigestUtils;

public abstract class AbstractVariableAssigner {
  
    /**
     * -1 marks an unset target; it is left out of VALID_ASSIGN_TO_SET, so no constructed assigner
     * can hold it.
     */
    public static final int ASSIGN_TO_INVALID                        = -1;
    public static final int ASSIGN_TO_URL                            = 0;
    public static final int ASSIGN_TO_HTTP_REQUEST_HEADER            = 1;
    public static final int ASSIGN_TO_HTTP_REQUEST_CONTENT           = 2;
    public static final int ASSIGN_TO_OUTPUT_FILE                    = 3;
    public static final int ASSIGN_TO_PLUGIN                         = 4;
    public static final int ASSIGN_TO_URL_PLUGIN                     = 5;
    public static final int ASSIGN_TO_OUTBOUND_IP_ADDRESS            = 6;
    public static final int ASSIGN_TO_GENERAL_REQUEST_HEADER_FIELD   = 7;

    /**
     * Every code from 0 to 7 is valid, and both constructors throw HttpSessionInvalidDataException
     * for anything else.
     */
    public static final HashSet<Integer> VALID_ASSIGN_TO_SET = new HashSet<Integer>(Arrays.asList(
            ASSIGN_TO_URL, ASSIGN_TO_HTTP_REQUEST_HEADER, ASSIGN_TO_HTTP_REQUEST_CONTENT, ASSIGN_TO_OUTPUT_FILE, ASSIGN_TO_PLUGIN,
            ASSIGN_TO_URL_PLUGIN, ASSIGN_TO_OUTBOUND_IP_ADDRESS, ASSIGN_TO_GENERAL_REQUEST_HEADER_FIELD
            ));
    

    public static final int TYPE_INVALID = -1;
    
    public static final int TYPE_IMPLICIT_ASSIGNER                                    = 0;
    public static final int TYPE_REPLACE_TEXT_PATTERN                                 = 1;
    public static final int TYPE_ANCHOR_LEFT_RIGHT_TOKEN                              = 2;
    public static final int TYPE_ANCHOR_DELIMITER_TOKEN                               = 3;
    public static final int TYPE_SIMPLE_JSON_QUERY                                    = 4;
    
    public static final int TYPE_REPLACE_HTTP_HEADER_FIELD_VALUE                      = 5;

    public static final int TYPE_REPLACE_TEXT_PATTERN_REGEX                           = 6;
    public static final int TYPE_REPLACE_WWW_FORM_PARAMETER_VALUE                     = 7;

    public static final int TYPE_REPLACE_URL_PROTOCOL                                 = 10;
    public static final int TYPE_REPLACE_URL_HOST                                     = 11;
    public static final int TYPE_REPLACE_URL_PORT                                     = 12;
    public static final int TYPE_REPLACE_URL_PATH                                     = 13;
    public static final int TYPE_REPLACE_URL_QUERY_PARAMETER_VALUE                    = 14;
    
    public static final int TYPE_PLUGIN_INPUT_VALUE                                   = 20;

    public static final int TYPE_URL_PLUGIN_INPUT_VALUE                               = 21;
    public static final int TYPE_SET_OUTBOUND_IP_ADDRESS                              = 22;
    public static final int TYPE_SET_GENERAL_REQUEST_HEADER_FIELD_VALUE               = 23;

    public static final int TYPE_OUTPUT_FILE_VALUE                                    = 30;

    /**
     * Codes come in blocks with gaps (8 to 9, 15 to 19 and 24 to 29); only the listed values pass
     * the constructor checks, and TYPE_INVALID is excluded.
     */
    public static final HashSet<Integer> VALID_ASSIGNER_TYPES_SET = new HashSet<Integer>(Arrays.asList(
            TYPE_IMPLICIT_ASSIGNER, TYPE_REPLACE_TEXT_PATTERN, TYPE_ANCHOR_LEFT_RIGHT_TOKEN, TYPE_ANCHOR_DELIMITER_TOKEN, TYPE_SIMPLE_JSON_QUERY,
            TYPE_REPLACE_HTTP_HEADER_FIELD_VALUE, TYPE_REPLACE_TEXT_PATTERN_REGEX, TYPE_REPLACE_WWW_FORM_PARAMETER_VALUE, 
            TYPE_REPLACE_URL_PROTOCOL, TYPE_REPLACE_URL_HOST, TYPE_REPLACE_URL_PORT, TYPE_REPLACE_URL_PATH, TYPE_REPLACE_URL_QUERY_PARAMETER_VALUE,            
            TYPE_PLUGIN_INPUT_VALUE,
            TYPE_URL_PLUGIN_INPUT_VALUE, TYPE_SET_OUTBOUND_IP_ADDRESS, TYPE_SET_GENERAL_REQUEST_HEADER_FIELD_VALUE,
            TYPE_OUTPUT_FILE_VALUE
            ));

    public static final int ENCODE_ALGORITHM_NONE                   = 0;
    public static final int ENCODE_ALGORITHM_ENCODE                 = 1;
    public static final int ENCODE_ALGORITHM_DECODE                 = 2;
    
    /**
     * Lists all three encode codes, for checking an encodeAlgorithm value; no constructor in this
     * class takes one.
     */
    public static final HashSet<Integer> VALID_ENCODE_ALGORITHM_SET = new HashSet<Integer>(Arrays.asList(
            ENCODE_ALGORITHM_NONE, ENCODE_ALGORITHM_DECODE,ENCODE_ALGORITHM_ENCODE
            ));
    
    /**
     * Shared by all assigners and seeded from the clock when the class loads.
     */
    private static Random assignerIdGenerator = new Random(System.nanoTime());

    /**
     * Id of the element this assigner belongs to; nothing here checks it against an existing
     * element.
     */
    private long elementId = -1L;
    private int assignToType = ASSIGN_TO_INVALID;
    private int assignerType = TYPE_INVALID;
    private long assignerId = -1L;


    // --------------------------------------------------------------------
    // constructors

    public AbstractVariableAssigner(long elementId, int assignToType, int assignerType) {

        // The target kind is checked before the assigner kind, so when both are invalid the
        // exception names assignToType.
        if (!VALID_ASSIGN_TO_SET.contains(assignToType)) {
            throw new HttpSessionInvalidDataException("Invalid assignToType: " + assignToType);
        }

        if (!VALID_ASSIGNER_TYPES_SET.contains(assignerType)) {
            throw new HttpSessionInvalidDataException("Invalid assignerType: " + assignerType);
        }

        this.elementId  = elementId;
        this.assignToType = assignToType;
        this.assignerType = assignerType;

        // Built the same way as element ids: the absolute value of a random int plus nanoTime
        // modulo 1000. For example, 7000 + 250 = 7250.
        this.assignerId = Math.abs(assignerIdGenerator.nextInt()) + (System.nanoTime() % 1000);
    }


    // Constructor that allows a predefined assignerId
    public AbstractVariableAssigner(long elementId, int assignToType, int assignerType, long assignerId) {

        if (!VALID_ASSIGN_TO_SET.contains(assignToType)) {
            throw new HttpSessionInvalidDataException("Invalid assignToType: " + assignToType);
        }

        if (!VALID_ASSIGNER_TYPES_SET.contains(assignerType)) {
            throw new HttpSessionInvalidDataException("Invalid assignerType: " + assignerType);
        }

        this.elementId  = elementId;
        this.assignToType = assignToType;
        this.assignerType = assignerType;

        // After the same two checks, the supplied assignerId is stored unchanged.
        this.assignerId = assignerId;
    }


    // --------------------------------------------------------------------
    // abstract methods

    abstract public AbstractVariableAssigner clone();

    /**
     * Builds "|elementId=…|assignToType=…|assignerType=…" followed directly by the subclass data,
     * and returns its SHA-256 as 64 lowercase hex characters. For elementId 42, target 0, type 1
     * and concreteData "|text=abc", the input is
     * "|elementId=42|assignToType=0|assignerType=1|text=abc". assignerId is not part of the input,
     * so two assigners with equal settings but different ids hash alike. A null concreteData is
     * appended as the text "null".
     */
    String calcHash(String concreteData) {

        // hash over the common assigner data plus the subclass-specific data
        return DigestUtils.sha256Hex(
                       "|elementId=" + this.elementId
                     + "|assignToType=" + this.assignToType
                     + "|assignerType=" + this.assignerType
                     + concreteData);
    }
    
    /**
     * Each subclass supplies its own hash; calcHash is the shared helper for combining its data
     * with the common fields.
     */
    abstract public String getHash();

    // --------------------------------------------------------------------
    // getters

    public long     getElementId()                { return this.elementId; }
    public int      getAssignToType()                { return this.assignToType; }
    public int      getAssignerType()                { return this.assignerType; }
    public long     getAssignerId()                { return this.assignerId; }


    // --------------------------------------------------------------------
    // class methods

    public static String assignToTypeToString(int assignToType) {
        // Gives a display name for every valid target; other values return "???".
        switch (assignToType) {
            case ASSIGN_TO_URL: return "URL";
            case ASSIGN_TO_HTTP_REQUEST_HEADER: return "HTTP Request Header";
            case ASSIGN_TO_HTTP_REQUEST_CONTENT: return "HTTP Request Content";
            case ASSIGN_TO_OUTPUT_FILE: return "Output File";
            case ASSIGN_TO_PLUGIN: return "Plug-In";
            case ASSIGN_TO_URL_PLUGIN: return "URL Plug-In";
            case ASSIGN_TO_OUTBOUND_IP_ADDRESS: return "Outbound IP Address";
            case ASSIGN_TO_GENERAL_REQUEST_HEADER_FIELD: return "General Request Header Field";
        }
        return "???";
    }

    public static String assignerTypeToString(int assignerType) {
        // Covers every code in VALID_ASSIGNER_TYPES_SET; unknown codes return "???".
        switch (assignerType) {
            case TYPE_IMPLICIT_ASSIGNER:                         return "Implicit Assigner";
            case TYPE_REPLACE_TEXT_PATTERN:                      return "Replace Text";
            case TYPE_ANCHOR_LEFT_RIGHT_TOKEN:                   return "Search Anchor: Replace Left-Side/Right-Side Token";
            case TYPE_ANCHOR_DELIMITER_TOKEN:                    return "Search Anchor: Replace Delimiter-Char Token";
            case TYPE_SIMPLE_JSON_QUERY:                         return "Simple Json Query";
            case TYPE_REPLACE_HTTP_HEADER_FIELD_VALUE:           return "Replace HTTP Header Field Value";
            case TYPE_REPLACE_TEXT_PATTERN_REGEX:                return "Replace Text with Regex";
            case TYPE_REPLACE_WWW_FORM_PARAMETER_VALUE:          return "Replace WWW Form Parameter Value";
            case TYPE_REPLACE_URL_PROTOCOL:                      return "Replace URL Protocol";
            case TYPE_REPLACE_URL_HOST:                          return "Replace URL Host";
            case TYPE_REPLACE_URL_PORT:                          return "Replace URL Port";
            case TYPE_REPLACE_URL_PATH:                          return "Replace URL Path";
            case TYPE_REPLACE_URL_QUERY_PARAMETER_VALUE:         return "Replace URL Query Parameter Value";
            case TYPE_PLUGIN_INPUT_VALUE:                        return "Plug-In Input Value";
            case TYPE_URL_PLUGIN_INPUT_VALUE:                    return "URL Plug-In Input Value";
            case TYPE_SET_OUTBOUND_IP_ADDRESS:                   return "Set Outbound IP Address";
            case TYPE_SET_GENERAL_REQUEST_HEADER_FIELD_VALUE:    return "Set General Request Header Field Value";
            case TYPE_OUTPUT_FILE_VALUE:                         return "Output File Line Value";
        }
        return "???";
    }

    public static String  encodeAlgorithmToString(int encodeAlgorithm) {
        // Names each of the three encode codes; any other value returns "???".
        switch(encodeAlgorithm) {
            case ENCODE_ALGORITHM_NONE: return "[no conversion]";
            case ENCODE_ALGORITHM_ENCODE: return "encode";
            case ENCODE_ALGORITHM_DECODE: return "decode";
        }
        return "???";
    }
    
    
    // --------------------------------------------------------------------
    // abstract methods

    abstract public JsonObject toJsonObject(); 

    /**
     * adds the following data into jsonObject:
     *      productVersion
     *      elementId
     *      assignToType
     *      assignerType
     *      assignerId
     * @param jsonObject
     */
    public void addAbstractVariableAssignerJsonData(JsonObject jsonObject) {
        // Writes a fixed product version string followed by the four common fields; assignerId is
        // included here even though calcHash leaves it out.
        jsonObject.add("productVersion", "4.8.66");
        jsonObject.add("elementId", this.elementId);
        jsonObject.add("assignToType", this.assignToType);
        jsonObject.add("assignerType", this.assignerType);
        jsonObject.add("assignerId", this.assignerId);
    }

    abstract public void dumpToStdout();

    public void dumpAbstractVariableAssignerToStdout() {
        System.out.println("elementId = " + this.elementId);
        // Both codes are printed as display names through the static helpers rather than as
        // numbers.
        System.out.println("assignToType = " + assignToTypeToString(this.assignToType));
        System.out.println("assignerType = " + assignerTypeToString(this.assignerType));
        System.out.println("assignerId = " + this.assignerId);
    }

}
