package com.galnemex.server.httpsession;

import com.galnemex.server.utils.VerifyBasicInput;

import java.util.Arrays;
import java.util.HashSet;

import com.eclipsesource.json.JsonObject;

/**
 * <code>BasicAuthenticationSessionElement</code> is a {@link AbstractSessionElement} that sends HTTP basic
 * authentication to the given hosts and ports. The credentials are either given directly, as
 * Base64 of "username:password", or taken from two tokens of the current line of an input file
 * element.
 */
public class BasicAuthenticationSessionElement extends AbstractSessionElement {
    /**
     * The codes are stored as "sourceType" in the JSON data, so their values must stay stable. -1
     * is only the default for a missing key, and the JSON constructor never accepts it.
     */
    public static final int SOURCE_TYPE_INVALID = -1;
    public static final int SOURCE_TYPE_DIRECT = 1;
    public static final int SOURCE_TYPE_INPUT_FILE = 2;

    public static final HashSet<Integer> VALID_SOURCE_TYPES_SET = new HashSet<Integer>(Arrays.asList(
            SOURCE_TYPE_DIRECT,
            SOURCE_TYPE_INPUT_FILE
            ));

    private String applyForHosts = "";                  // Mandatory: not null and not empty.
    private String applyForPorts = "";                  // Checked by VerifyBasicInput.verifyPortWithWildcards().
    private int sourceType = SOURCE_TYPE_INVALID;
    private String authB64 = "";                        // SOURCE_TYPE_DIRECT: Base64 of "username:password".
    private long inputFileSessionElementId = -1;        // SOURCE_TYPE_INPUT_FILE: id of the input file element.
    private int inputFileUsernameTokenIndex = -1;       // SOURCE_TYPE_INPUT_FILE: 0-based token index of the username.
    private int inputFilePasswordTokenIndex = -1;       // SOURCE_TYPE_INPUT_FILE: 0-based token index of the password.


    /**
     * Used by clone(); gets a new element id.
     */
    private BasicAuthenticationSessionElement() {
        // All fields keep their defaults here; clone() sets every field afterwards.
        super(TYPE_BASIC_AUTHENTICATION);
    }


    /**
     * Constructor. Only the fields of the stored source type are read.
     */
    public BasicAuthenticationSessionElement(JsonObject sessionElementObject, long elementId, boolean elementInactive,
                                             boolean measureSessionTimeElement) {

        super(TYPE_BASIC_AUTHENTICATION, elementId, measureSessionTimeElement);

        this.setElementInactive(elementInactive);

        // Missing keys fall back to "" and -1. The checks below decide whether such a value is
        // accepted.
        applyForHosts = sessionElementObject.getString("applyForHosts", "");
        applyForPorts = sessionElementObject.getString("applyForPorts", "");
        sourceType = sessionElementObject.getInt("sourceType", SOURCE_TYPE_INVALID);

        // A value of only whitespace, e.g. "  ", counts as empty; the stored value itself is not
        // trimmed.
        if (applyForHosts.trim().length() == 0) {
            throw new HttpSessionInvalidDataException("applyForHosts is empty");
        }
        if (VerifyBasicInput.verifyPortWithWildcards(applyForPorts) == false) {
            throw new HttpSessionInvalidDataException("applyForPorts is invalid");
        }
        // Checked before the switch, so the switch needs no default branch.
        if (VALID_SOURCE_TYPES_SET.contains(sourceType) == false) {
            throw new HttpSessionInvalidDataException("Invalid sourceType");
        }

        // Fields of the other source type keep their defaults ("" or -1) and are still written by
        // toJsonObject().
        switch (sourceType) {
            case SOURCE_TYPE_DIRECT:
                authB64 = sessionElementObject.getString("authB64", "");
                if (VerifyBasicInput.verifyBasicAuthenticationB64(authB64) == false) {
                    throw new HttpSessionInvalidDataException("Invalid authB64");
                }
                break;

            case SOURCE_TYPE_INPUT_FILE:
                inputFileSessionElementId = sessionElementObject.getLong("inputFileSessionElementId", -1);
                inputFileUsernameTokenIndex = sessionElementObject.getInt("inputFileUsernameTokenIndex", -1);
                inputFilePasswordTokenIndex = sessionElementObject.getInt("inputFilePasswordTokenIndex", -1);
                // 0 is a valid id. Only negative values are rejected, including -1 for a missing
                // key. The id is not checked against the existing elements here.
                if (inputFileSessionElementId < 0) {
                    throw new HttpSessionInvalidDataException("Invalid inputFileSessionElementId");
                }
                // Both indexes are 0-based. Equal indexes are not rejected, and no upper limit is
                // checked here.
                if ((inputFileUsernameTokenIndex < 0) || (inputFilePasswordTokenIndex < 0)) {
                    throw new HttpSessionInvalidDataException("Invalid input file token index");
                }
                break;
        }
    }


    /**
     * Returns a complete clone of this session element with a new element id. The reference to the
     * input file element is copied as it is; HttpSession.cloneElementList() relinks it.
     *
     * @return Cloned session element object.
     */
    @Override
    public BasicAuthenticationSessionElement clone() {
        BasicAuthenticationSessionElement clonedElement = new BasicAuthenticationSessionElement();
        clonedElement.applyForHosts = new String(applyForHosts);
        clonedElement.applyForPorts = new String(applyForPorts);
        clonedElement.sourceType = sourceType;
        clonedElement.authB64 = new String(authB64);
        // Still refers to the input file element of the original list until it is relinked.
        clonedElement.inputFileSessionElementId = inputFileSessionElementId;
        clonedElement.inputFileUsernameTokenIndex = inputFileUsernameTokenIndex;
        clonedElement.inputFilePasswordTokenIndex = inputFilePasswordTokenIndex;

        clonedElement.setElementInactive(this.isElementInactive());
        clonedElement.setMeasureSessionTimeElement(this.isMeasureSessionTimeElement());

        return clonedElement;
    }


    public int getSourceType() {
        return sourceType;
    }


    public String getApplyForHosts() {
        return applyForHosts;
    }


    public String getApplyForPorts() {
        return applyForPorts;
    }


    public String getAuthB64() {
        return authB64;
    }


    public int getInputFileUsernameTokenIndex() {
        return inputFileUsernameTokenIndex;
    }


    public int getInputFilePasswordTokenIndex() {
        return inputFilePasswordTokenIndex;
    }


    public long getInputFileSessionElementId() {
        return inputFileSessionElementId;
    }


    /**
     * Allowed only for SOURCE_TYPE_INPUT_FILE, so a direct element never gets a file reference.
     * The id must not be negative, as in the constructor.
     */
    public void setInputFileSessionElementId(long inputFileSessionElementId) {
        if (sourceType != SOURCE_TYPE_INPUT_FILE) {
            throw new HttpSessionInvalidDataException("Source type SOURCE_TYPE_INPUT_FILE required");
        }
        if (inputFileSessionElementId < 0) {
            throw new HttpSessionInvalidDataException("Invalid inputFileSessionElementId");
        }
        this.inputFileSessionElementId = inputFileSessionElementId;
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

        jsonObject.add("applyForHosts", applyForHosts);
        jsonObject.add("applyForPorts", applyForPorts);
        jsonObject.add("sourceType", sourceType);
        // Fields of both source types are written. The constructor reads back only those of the
        // stored sourceType, so reading this object back gives an equal element.
        jsonObject.add("authB64", authB64);
        jsonObject.add("inputFileSessionElementId", inputFileSessionElementId);
        jsonObject.add("inputFileUsernameTokenIndex", inputFileUsernameTokenIndex);
        jsonObject.add("inputFilePasswordTokenIndex", inputFilePasswordTokenIndex);

        return jsonObject;
    }


    /**
     * Dumps content of this session element to STDOUT. The credentials are not printed.
     */
    @Override
    public void dumpToStdout() {
        System.out.println("--- vvv --- " + this.getClass().getSimpleName() + "--- vvv ---");
        dumpAbstractSessionElementToStdout();
        System.out.println("applyForHosts = " + applyForHosts);
        System.out.println("applyForPorts = " + applyForPorts);
        System.out.println("sourceType = " + sourceType);
        System.out.println("inputFileSessionElementId = " + inputFileSessionElementId);
        System.out.println("inputFileUsernameTokenIndex = " + inputFileUsernameTokenIndex);
        System.out.println("inputFilePasswordTokenIndex = " + inputFilePasswordTokenIndex);
        System.out.println("--- ^^^ --- " + this.getClass().getSimpleName() + "--- ^^^ ---");
    }
}
