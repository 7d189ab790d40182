package com.galnemex.server.httpsession;

import com.galnemex.server.utils.VerifyBasicInput;

import java.util.Arrays;
import java.util.HashSet;

import com.eclipsesource.json.JsonObject;

/**
 * <code>CookieModifierSessionElement</code> is a {@link AbstractSessionElement} that modifies a Cookie.
 */
public class CookieModifierSessionElement extends AbstractSessionElement {
    public static final int MODIFIER_ACTION_INVALID = -1;
    public static final int MODIFIER_ACTION_EXTRACT_COOKIE_VALUE = 1;
    public static final int MODIFIER_ACTION_ASSIGN_COOKIE_VALUE = 2;
    public static final int MODIFIER_ACTION_ADD_COOKIE = 3;
    public static final int MODIFIER_ACTION_DELETE_COOKIE = 4;
    public static final int MODIFIER_ACTION_DELETE_ALL_SESSION_COOKIES = 5;
    public static final int MODIFIER_ACTION_DELETE_ALL_COOKIES = 6;

    /**
     * Single source of the allowed actions for both constructors and setModifierAction(). A new
     * action constant has to be added here or it is rejected everywhere.
     */
    public static final HashSet<Integer> VALID_MODIFIER_ACTIONS_SET =
        new HashSet<>(
            Arrays.asList(
                MODIFIER_ACTION_EXTRACT_COOKIE_VALUE,
                MODIFIER_ACTION_ASSIGN_COOKIE_VALUE,
                MODIFIER_ACTION_ADD_COOKIE,
                MODIFIER_ACTION_DELETE_COOKIE,
                MODIFIER_ACTION_DELETE_ALL_SESSION_COOKIES,
                MODIFIER_ACTION_DELETE_ALL_COOKIES
            )
        );

    private int modifierAction = MODIFIER_ACTION_INVALID;
    private String cookieName = "";             // MODIFIER_ACTION_EXTRACT_COOKIE_VALUE, MODIFIER_ACTION_ASSIGN_COOKIE_VALUE, MODIFIER_ACTION_ADD_COOKIE
                                                // and MODIFIER_ACTION_DELETE_COOKIE
    private String cookieDomain = "";           // MODIFIER_ACTION_EXTRACT_COOKIE_VALUE, MODIFIER_ACTION_ASSIGN_COOKIE_VALUE, MODIFIER_ACTION_ADD_COOKIE
                                                // and MODIFIER_ACTION_DELETE_COOKIE
    private String cookiePath = "";             // MODIFIER_ACTION_EXTRACT_COOKIE_VALUE, MODIFIER_ACTION_ASSIGN_COOKIE_VALUE, MODIFIER_ACTION_ADD_COOKIE
                                                // and MODIFIER_ACTION_DELETE_COOKIE
    private boolean isSecure = false;           // MODIFIER_ACTION_ADD_COOKIE
    private boolean isSessionCookie = false;    // MODIFIER_ACTION_ADD_COOKIE
    private String variableName = "";           // MODIFIER_ACTION_EXTRACT_COOKIE_VALUE, MODIFIER_ACTION_ASSIGN_COOKIE_VALUE and MODIFIER_ACTION_ADD_COOKIE

    /**
     * Not written by toJsonObject() and not copied by clone(). It is only added through
     * toJsonObject(true).
     */
    private boolean variableExists = false;     // Always false, if element is not run yet. After being run, indicates if variable "variableName exists",
                                                // or not exist or errors occured.

    /**
     * Constructor
     *
     * @param modifierAction modifier action.
     */
    public CookieModifierSessionElement(int modifierAction) {
        super(TYPE_COOKIE_MODIFIER);

        // Rejects every value outside the six defined actions, including MODIFIER_ACTION_INVALID,
        // so a constructed element never holds the invalid marker.
        if (VALID_MODIFIER_ACTIONS_SET.contains(modifierAction) == false) {
            throw new HttpSessionInvalidDataException("Invalid modifierAction");
        }

        this.modifierAction = modifierAction;
    }


    /**
     * Constructor
     */
    public CookieModifierSessionElement(JsonObject sessionElementObject, long elementId, boolean elementInactive,
                                        boolean measureSessionTimeElement)
            throws HttpSessionInvalidDataException {

        super(TYPE_COOKIE_MODIFIER, elementId, measureSessionTimeElement);

        this.setElementInactive(elementInactive);

        // Load and parse given JSON string

        modifierAction = sessionElementObject.getInt("modifierAction", MODIFIER_ACTION_INVALID);
        if (VALID_MODIFIER_ACTIONS_SET.contains(modifierAction) == false) {
            throw new HttpSessionInvalidDataException("Invalid modifierAction");
        }

        // Only the fields used by the chosen action are read. All others keep their "" or false
        // defaults, which toJsonObject() still writes out.
        switch (modifierAction) {
            case MODIFIER_ACTION_EXTRACT_COOKIE_VALUE:
                // Values are trimmed before checking, so a name, domain or path made only of
                // whitespace ends up empty and fails the checks below.
                cookieName = sessionElementObject.getString("cookieName", "").trim();
                cookieDomain = sessionElementObject.getString("cookieDomain", "").trim();
                cookiePath = sessionElementObject.getString("cookiePath", "").trim();
                variableName = sessionElementObject.getString("variableName", "").trim();
                break;

            case MODIFIER_ACTION_ASSIGN_COOKIE_VALUE:
                cookieName = sessionElementObject.getString("cookieName", "").trim();
                cookieDomain = sessionElementObject.getString("cookieDomain", "").trim();
                cookiePath = sessionElementObject.getString("cookiePath", "").trim();
                variableName = sessionElementObject.getString("variableName", "").trim();
                break;

            case MODIFIER_ACTION_ADD_COOKIE:
                cookieName = sessionElementObject.getString("cookieName", "").trim();
                cookieDomain = sessionElementObject.getString("cookieDomain", "").trim();
                cookiePath = sessionElementObject.getString("cookiePath", "").trim();
                variableName = sessionElementObject.getString("variableName", "").trim();
                // The two flags are read only for MODIFIER_ACTION_ADD_COOKIE and stay false for
                // every other action.
                isSecure = sessionElementObject.getBoolean("isSecure", false);
                isSessionCookie = sessionElementObject.getBoolean("isSessionCookie", false);
                break;

            case MODIFIER_ACTION_DELETE_COOKIE:
                cookieName = sessionElementObject.getString("cookieName", "").trim();
                cookieDomain = sessionElementObject.getString("cookieDomain", "").trim();
                cookiePath = sessionElementObject.getString("cookiePath", "").trim();
                break;

            // The delete-all actions need no cookie or variable data, so none of the checks below
            // apply to them.
            case MODIFIER_ACTION_DELETE_ALL_SESSION_COOKIES:
                break;

            case MODIFIER_ACTION_DELETE_ALL_COOKIES:
                break;
        }

        // Verify loaded values

        if ((modifierAction == MODIFIER_ACTION_EXTRACT_COOKIE_VALUE) ||
            (modifierAction == MODIFIER_ACTION_ASSIGN_COOKIE_VALUE) ||
            (modifierAction == MODIFIER_ACTION_ADD_COOKIE) ||
            (modifierAction == MODIFIER_ACTION_DELETE_COOKIE)) {

            if (VerifyBasicInput.verifyCookieName(cookieName) == false) {
                throw new HttpSessionInvalidDataException("Invalid cookieName");
            }

            if ((cookieDomain == null) || (cookieDomain.length() == 0)) {
                throw new HttpSessionInvalidDataException("Invalid cookieDomain");
            }

            if ((cookiePath == null) || (cookiePath.length() == 0)) {
                throw new HttpSessionInvalidDataException("Invalid cookiePath");
            }
        }

        // MODIFIER_ACTION_DELETE_COOKIE is left out because it does not read or write a variable.
        if ((modifierAction == MODIFIER_ACTION_EXTRACT_COOKIE_VALUE) ||
            (modifierAction == MODIFIER_ACTION_ASSIGN_COOKIE_VALUE) ||
            (modifierAction == MODIFIER_ACTION_ADD_COOKIE)) {

            if ((variableName == null) || (variableName.length() == 0)) {
                throw new HttpSessionInvalidDataException("Invalid variableName");
            }

            if (VerifyBasicInput.verifyVariableName(variableName) == false) {
                throw new HttpSessionInvalidDataException("Invalid variableName");
            }
        }
    }


    /**
     * Returns a complete clone of this session element.
     *
     * @return Cloned session element object.
     */
    @Override
    public CookieModifierSessionElement clone() {
        // Goes through the action-checking constructor, so cloning an element fails the same way
        // as creating one with that action.
        CookieModifierSessionElement clonedElement = new CookieModifierSessionElement(modifierAction);

        clonedElement.setElementInactive(isElementInactive());
        clonedElement.setMeasureSessionTimeElement(isMeasureSessionTimeElement());

        // The cookie fields are copied directly, without running the setters' checks again.
        clonedElement.cookieName = new String(cookieName);
        clonedElement.cookieDomain = new String(cookieDomain);
        clonedElement.cookiePath = new String(cookiePath);
        clonedElement.isSecure = isSecure;
        clonedElement.isSessionCookie = isSessionCookie;
        clonedElement.variableName = new String(variableName);

        clonedElement.setElementInactive(isElementInactive());

        return clonedElement;
    }


    /**
     *  Returns the modifier action.
     *
     * @return Modifier action.
     */
    public int getModifierAction() {
        return modifierAction;
    }


    /**
     * Sets the modifier action.
     *
     * @param modifierAction modifier action.
     */
    public void setModifierAction(int modifierAction) {
        // The setter changes only the action. Fields that the new action needs are not checked
        // here and may still be "".
        if (VALID_MODIFIER_ACTIONS_SET.contains(modifierAction) == false) {
            throw new HttpSessionInvalidDataException("Invalid modifierAction");
        }

        this.modifierAction = modifierAction;
    }


    /**
     * Returns the Cookie name.
     *
     * @return Cookie name.
     *         Returns "" if cookie name is not set.
     */
    public String getCookieName() {
        return cookieName;
    }


    /**
     * Sets the Cookie name.
     *
     * @param cookieName Cookie name.
     */
    public void setCookieName(String cookieName) {
        // Unlike the JSON constructor, setters do not trim their input.
        if (VerifyBasicInput.verifyCookieName(cookieName) == false) {
            throw new HttpSessionInvalidDataException("Invalid cookieName");
        }

        this.cookieName = cookieName;
    }


    /**
     * Returns the Cookie domain.
     *
     * @return Cookie domain.
     *         Returns "" if cookie domain is not set.
     */
    public String getCookieDomain() {
        return cookieDomain;
    }


    /**
     * Sets the Cookie domain.
     *
     * @param cookieDomain Cookie domain.
     *                     Can not be empty string.
     */
    public void setCookieDomain(String cookieDomain) {
        if ((cookieDomain == null) || (cookieDomain.length() == 0)) {
            throw new HttpSessionInvalidDataException("Invalid cookieDomain");
        }

        this.cookieDomain = cookieDomain;
    }


    /**
     * Returns the Cookie path.
     *
     * @return Cookie path.
     *         Returns "" if cookie path is not set.
     */
    public String getCookiePath() {
        return cookiePath;
    }


    /**
     * Sets the Cookie path.
     *
     * @param cookiePath Cookie path.
     *                   Can not be empty string.
     */
    public void setCookiePath(String cookiePath) {
        if ((cookiePath == null) || (cookiePath.length() == 0)) {
            throw new HttpSessionInvalidDataException("Invalid cookiePath");
        }

        this.cookiePath = cookiePath;
    }


    /**
     * Returns Cookie "isSecure" flag.
     *
     * @return is Secure flag.
     */
    public boolean isSecure() {
        return isSecure;
    }


    /**
     * Sets the Cookie "isSecure" flag.
     *
     * @param isSecureNew is Secure flag.
     */
    public void setSecure(boolean isSecureNew) {
        isSecure = isSecureNew;
    }


    /**
     * Returns Cookie "isSessionCookie" flag.
     *
     * @return is Session Cookie flag.
     */
    public boolean isSessionCookie() {
        return isSessionCookie;
    }


    /**
     * Sets the Cookie "isSessionCookie" flag.
     *
     * @param isSessionCookieNew is Session Cookie flag.
     */
    public void setSessionCookie(boolean isSessionCookieNew) {
        isSessionCookie = isSessionCookieNew;
    }


    /**
     * Returns the variable name.
     *
     * @return Variable name.
     */
    public String getVariableName() {
        return variableName;
    }


    /**
     * Sets the variable name.
     *
     * @param newVariableName variable name.
     */
    public void setVariableName(String newVariableName) {
        if ((newVariableName == null) || (newVariableName.length() == 0)) {
            throw new HttpSessionInvalidDataException("Invalid variableName");
        }

        if (VerifyBasicInput.verifyVariableName(newVariableName) == false) {
            throw new HttpSessionInvalidDataException("Invalid variableName");
        }

        this.variableName = newVariableName;
    }


    /**
     * Return human readable text for given modifier action.
     *
     * @param modifierAction modifier action.
     * @return Human readable text.
     */
    public static String modifierActionToString(int modifierAction) {
        switch (modifierAction) {
            case MODIFIER_ACTION_EXTRACT_COOKIE_VALUE:
                return "Extract Cookie Value";

            case MODIFIER_ACTION_ASSIGN_COOKIE_VALUE:
                return "Assign Cookie Value";

            case MODIFIER_ACTION_ADD_COOKIE:
                return "Add Cookie";

            case MODIFIER_ACTION_DELETE_COOKIE:
                return "Delete Cookie";

            case MODIFIER_ACTION_DELETE_ALL_SESSION_COOKIES:
                return "Delete All Session Cookies";

            case MODIFIER_ACTION_DELETE_ALL_COOKIES:
                return "Delete All Cookies";

            default:
                // Returned for any value outside the defined actions, MODIFIER_ACTION_INVALID
                // included.
                return "???";
        }
    }


    /**
     * Returns true is variable exists.
     *
     * @return true if variable exists.
     */
    public boolean isTransientVariableExists() {
        return variableExists;
    }


    /**
     * Sets Transient true is variableExists.
     *
     * @param newVariableExists value.
     */
    public void setTransientVariableExists(boolean newVariableExists) {
        variableExists = newVariableExists;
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

        // The key names must match the ones read by the JSON constructor for the element to load
        // again.
        jsonObject.add("modifierAction", modifierAction);
        jsonObject.add("cookieName", cookieName);
        jsonObject.add("cookieDomain", cookieDomain);
        jsonObject.add("cookiePath", cookiePath);
        jsonObject.add("isSecure", isSecure);
        jsonObject.add("isSessionCookie", isSessionCookie);
        jsonObject.add("variableName", variableName);

        return jsonObject;
    }


    /**
     * Converts this session element to a JSON object.
     *
     * @param addVariableExists add variableExists to JSON object.
     * @return JSON object.
     */
    public JsonObject toJsonObject(boolean addVariableExists) {
        JsonObject jsonObject = this.toJsonObject();

        // Add transient variableExists.

        if (addVariableExists == true) {
            jsonObject.add("variableExists", variableExists);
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
        System.out.println("modifierAction = " + modifierAction);
        System.out.println("cookieName = " + cookieName);
        System.out.println("cookieDomain = " + cookieDomain);
        System.out.println("cookiePath = " + cookiePath);
        System.out.println("isSecure = " + isSecure);
        System.out.println("isSessionCookie = " + isSessionCookie);
        System.out.println("variableName = " + variableName);
        System.out.println("--- ^^^ --- " + this.getClass().getSimpleName() + "--- ^^^ ---");
    }
}
