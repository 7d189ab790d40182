package com.galnemex.server.httpsession;

import com.galnemex.server.product.UserInputField;

import com.eclipsesource.json.JsonObject;

/**
 * <code>UserInputFieldSessionElement</code> is a {@link AbstractSessionElement} that defines a user input
 * field: a labelled value of a given input type, entered when the test is started, that the
 * session gets as a variable. Label, variable name, input type and default value are checked by
 * {@link UserInputField}; the current value is transient and starts as the default value.
 */
public class UserInputFieldSessionElement extends AbstractSessionElement {
    /**
     * clone() builds a new UserInputField instead of sharing this one, so changing a clone's
     * current value leaves the source alone.
     */
    private final UserInputField userInputField;


    /**
     * Used by clone(); gets a new element id.
     */
    private UserInputFieldSessionElement(UserInputField userInputField) {
        super(TYPE_USER_INPUT_FIELD);
        this.userInputField = userInputField;
    }


    /**
     * Constructor
     */
    public UserInputFieldSessionElement(JsonObject sessionElementObject, long elementId, boolean elementInactive,
                                        boolean measureSessionTimeElement) {

        super(TYPE_USER_INPUT_FIELD, elementId, measureSessionTimeElement);

        this.setElementInactive(elementInactive);

        // Missing keys are read as empty strings, so the UserInputField checks decide whether an
        // absent label, name, type or default value is accepted.
        try {
            userInputField = new UserInputField(
                    sessionElementObject.getString("label", ""),
                    sessionElementObject.getString("variableName", ""),
                    sessionElementObject.getString("inputType", ""),
                    sessionElementObject.getString("defaultValue", ""));
        } catch (IllegalArgumentException ex) {
            // The validation error is rethrown as the session's invalid-data exception with the
            // same message, so code loading a session handles one exception type.
            throw new HttpSessionInvalidDataException(ex.getMessage());
        }
    }


    /**
     * Returns a clone of this session element with a new element id. The current value is not
     * copied; the clone starts with the default value.
     *
     * @return Cloned session element object.
     */
    @Override
    public UserInputFieldSessionElement clone() {
        // Rebuilding from the four stored properties runs the UserInputField checks again and
        // leaves the current value out.
        UserInputFieldSessionElement clonedElement = new UserInputFieldSessionElement(new UserInputField(
                userInputField.getLabel(), userInputField.getVariableName(), userInputField.getInputType(), userInputField.getDefaultValue()));

        clonedElement.setElementInactive(this.isElementInactive());
        clonedElement.setMeasureSessionTimeElement(this.isMeasureSessionTimeElement());

        return clonedElement;
    }


    public UserInputField getUserInputField() {
        return userInputField;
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

        // These are the four keys the JSON constructor reads back; the current value is added only
        // by toJsonObject(boolean).
        jsonObject.add("label", userInputField.getLabel());
        jsonObject.add("variableName", userInputField.getVariableName());
        jsonObject.add("inputType", userInputField.getInputType());
        jsonObject.add("defaultValue", userInputField.getDefaultValue());

        return jsonObject;
    }


    /**
     * With true the transient current value is added, which the JSON constructor ignores.
     */
    public JsonObject toJsonObject(boolean includeTransientContext) {
        // The persisted form is built first, so the transient value is only one extra key on top
        // of it.
        JsonObject jsonObject = toJsonObject();

        if (includeTransientContext) {
            jsonObject.add("currentValue", userInputField.getCurrentValue());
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
        System.out.println("label = " + userInputField.getLabel());
        System.out.println("variableName = " + userInputField.getVariableName());
        // The input type is printed by name rather than as its raw value.
        System.out.println("inputType = " + UserInputField.inputTypeToString(userInputField.getInputType()));
        System.out.println("defaultValue = " + userInputField.getDefaultValue());
        System.out.println("--- ^^^ --- " + this.getClass().getSimpleName() + "--- ^^^ ---");
    }
}
