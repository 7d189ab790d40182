/*
 * Holds one user-editable input field, made of a label, a variable name, a type tag and default
 * and current values kept as strings, and keeps those value strings consistent with the type tag.
 * The four-argument constructor and the value setters first run the basic checks from
 * VerifyBasicInput, then the per-type check that the type tag selects: verifyIntegerInput,
 * verifyRealInput or verifyBooleanInput. The JSON constructor reads either long or short key
 * names, which are the same two layouts toJsonObject writes, so an object written by toJsonObject
 * can be read back. A field built from arguments starts with its current value equal to its
 * default.
 */
package com.galnemex.server.product;

import com.galnemex.server.utils.VerifyBasicInput;

import java.util.Arrays;
import java.util.HashSet;

import com.eclipsesource.json.JsonObject;

public class UserInputField{
        
    /**
     * Type tags stored in inputType and matched by the switch statements; the string tag has no
     * per-type value check.
     */
    public static final String INPUT_TYPE_STRING = "string";
    public static final String INPUT_TYPE_INTEGER = "integer";
    public static final String INPUT_TYPE_REAL = "real";
    public static final String INPUT_TYPE_BOOLEAN = "boolean";
    
    /**
     * Membership in this set is the only test that the constructors and setInputType apply to a
     * type tag, so any string outside these four tags is rejected.
     */
    public static final HashSet<String> VALID_INPUT_TYPE_SET = 
        new HashSet<String>(Arrays.asList(INPUT_TYPE_STRING, INPUT_TYPE_INTEGER, INPUT_TYPE_REAL, INPUT_TYPE_BOOLEAN));
    
    private String label;
    private String variableName;
    private String inputType;
    private String defaultValue;
    /**
     * Value currently entered for the field; it is checked against the type tag like the default,
     * but isEqualTo ignores it.
     */
    private String currentValue;
    
    /**
     * Checks run in a fixed order: label, variable name, type tag, basic default check, then the
     * typed check. The first failure decides the exception message; e.g. with type "integer", the
     * default "12" passes, while "1.5" throws at the integer check.
     */
    public UserInputField(
            String label, 
            String variableName, 
            String inputType, 
            String defaultValue) throws IllegalArgumentException{
                
        if(VerifyBasicInput.verifyUserInputFieldLabel(label) == false){
            throw new IllegalArgumentException("Invalid label");
        }

        if(VerifyBasicInput.verifyVariableName(variableName) == false){
            throw new IllegalArgumentException("Invalid variable name");
        }        

        if(VALID_INPUT_TYPE_SET.contains(inputType) == false){
            throw new IllegalArgumentException("Invalid input type");
        }        

        if(VerifyBasicInput.verifyUserInputFieldDefaultValue(defaultValue) == false){
            throw new IllegalArgumentException("Invalid default value");
        }        

        // The type tag was confirmed above, so the default branch is reached only for "string".
        switch(inputType){
            case INPUT_TYPE_INTEGER: if(verifyIntegerInput(defaultValue) == false){
                throw new IllegalArgumentException("Invalid default value for input type 'integer'");
            }break;
            case INPUT_TYPE_REAL: if(verifyRealInput(defaultValue) == false){
                throw new IllegalArgumentException("Invalid default value for input type 'real'");
            }break;
            case INPUT_TYPE_BOOLEAN: if(verifyBooleanInput(defaultValue) == false){
                throw new IllegalArgumentException("Invalid default value for input type 'boolean'");
            }break;
            default: break; // INPUT_TYPE_STRING accepts everything, no need to check
        }
        
        this.label = label;
        this.variableName = variableName;
        this.inputType = inputType;
        this.defaultValue = defaultValue;
        // The current value starts equal to the default, so a new field reports the default until
        // setCurrentValue is called.
        this.currentValue = defaultValue;
    }
    
    /**
     * Verifies both the default and the current value against the type tag.
     */
    public UserInputField(JsonObject o) throws IllegalArgumentException{
        this(o, true, true);
    }
    
    /**
     * The two flags skip only the per-type checks; the label, variable-name, type-tag and basic
     * default checks run regardless. A missing key reads as an empty string, which the integer,
     * real and boolean checks all reject.
     */
    public UserInputField(JsonObject o, boolean verifyDefaultValue, boolean verifyCurrentValue) throws IllegalArgumentException{
        // The stored flag, false when absent, chooses between long keys such as "label" and short
        // keys such as "l"; the keys must match the layout toJsonObject wrote.
        boolean useShortNames = o.getBoolean("useShortNames", false);
        
        if(useShortNames == false){
            o.getString("productVersion", "");
            this.label = o.getString("label", "");
            this.variableName = o.getString("variableName", "");
            this.inputType = o.getString("inputType", "");
            this.defaultValue = o.getString("defaultValue", "");
            this.currentValue = o.getString("currentValue", "");
        }else{
            o.getString("pV", "");
            this.label = o.getString("l", "");
            this.variableName = o.getString("v", "");
            this.inputType = o.getString("i", "");
            this.defaultValue = o.getString("d", "");
            this.currentValue = o.getString("c", "");
        }

        if(VerifyBasicInput.verifyUserInputFieldLabel(this.label) == false){
            throw new IllegalArgumentException("Invalid label");
        }

        if(VerifyBasicInput.verifyVariableName(this.variableName) == false){
            throw new IllegalArgumentException("Invalid variable name");
        }        

        if(VALID_INPUT_TYPE_SET.contains(this.inputType) == false){
            throw new IllegalArgumentException("Invalid input type");
        }        

        if(VerifyBasicInput.verifyUserInputFieldDefaultValue(this.defaultValue) == false){
            throw new IllegalArgumentException("Invalid default value");
        }        
        
        // With verifyDefaultValue false, a default such as "abc" under type "integer" is kept
        // exactly as read.
        if(verifyDefaultValue){
            switch(this.inputType){
                case INPUT_TYPE_INTEGER: if(verifyIntegerInput(this.defaultValue) == false){
                    throw new IllegalArgumentException("Invalid default value for input type 'integer'");
                }break;
                case INPUT_TYPE_REAL: if(verifyRealInput(this.defaultValue) == false){
                    throw new IllegalArgumentException("Invalid default value for input type 'real'");
                }break;
                case INPUT_TYPE_BOOLEAN: if(verifyBooleanInput(this.defaultValue) == false){
                    throw new IllegalArgumentException("Invalid default value for input type 'boolean'");
                }break;
                default: break; // INPUT_TYPE_STRING accepts everything, no need to check
            }
        }
        
        if(verifyCurrentValue){
            switch(this.inputType){
                case INPUT_TYPE_INTEGER: if(verifyIntegerInput(this.currentValue) == false){
                    throw new IllegalArgumentException("Invalid current value for input type 'integer'");
                }break;
                case INPUT_TYPE_REAL: if(verifyRealInput(this.currentValue) == false){
                    throw new IllegalArgumentException("Invalid current value for input type 'real'");
                }break;
                case INPUT_TYPE_BOOLEAN: if(verifyBooleanInput(this.currentValue) == false){
                    throw new IllegalArgumentException("Invalid current value for input type 'boolean'");
                }break;
                default: break; // INPUT_TYPE_STRING accepts everything, no need to check
            }
        }
    }
    
    public String getLabel(){
        return this.label;
    }
    
    public void setLabel(String label) throws IllegalArgumentException{
        if(VerifyBasicInput.verifyUserInputFieldLabel(label) == false){
            throw new IllegalArgumentException("Invalid label");
        }
        this.label = label; 
    }
    
    public String getVariableName(){
        return this.variableName; 
    }    
    
    public void setVariableName(String variableName)throws IllegalArgumentException{
        if(VerifyBasicInput.verifyVariableName(variableName) == false){
            throw new IllegalArgumentException("Invalid variable name");
        }
        this.variableName = variableName; 
    }    
    
    public String getInputType(){
        return this.inputType; 
    }    
    
    /**
     * Checks only the tag itself and leaves the stored values as they are, which is why
     * modifyUserInputField sets the type before the values.
     */
    public void setInputType(String inputType) throws IllegalArgumentException{
        if(VALID_INPUT_TYPE_SET.contains(inputType) == false){
            throw new IllegalArgumentException("Invalid input type");
        }        
        this.inputType = inputType; 
    }    
    
    public String getDefaultValue(){
        return this.defaultValue; 
    }

    /**
     * Checks against the type tag held at this moment, so after a type change the new default must
     * fit the new type.
     */
    public void setDefaultValue(String defaultValue) throws IllegalArgumentException{
        if(VerifyBasicInput.verifyUserInputFieldDefaultValue(defaultValue) == false){
            throw new IllegalArgumentException("Invalid default value");
        }        
        switch(this.inputType){
            case INPUT_TYPE_INTEGER: if(verifyIntegerInput(defaultValue) == false){
                throw new IllegalArgumentException("Invalid default value for input type 'integer'");
            }break;
            case INPUT_TYPE_REAL: if(verifyRealInput(defaultValue) == false){
                throw new IllegalArgumentException("Invalid default value for input type 'real'");
            }break;
            case INPUT_TYPE_BOOLEAN: if(verifyBooleanInput(defaultValue) == false){
                throw new IllegalArgumentException("Invalid default value for input type 'boolean'");
            }break;
            default: break; // INPUT_TYPE_STRING accepts everything, no need to check
        }
        this.defaultValue = defaultValue; 
    }
    
    public String getCurrentValue(){
        return this.currentValue; 
    }    
    
    /**
     * Applies the same basic check used for default values, then the per-type check; e.g. with
     * type "boolean", "true" is accepted and "True" is rejected, because verifyBooleanInput
     * compares case-sensitively.
     */
    public void setCurrentValue(String currentValue) throws IllegalArgumentException{
        if(VerifyBasicInput.verifyUserInputFieldDefaultValue(currentValue) == false){
            throw new IllegalArgumentException("Invalid current value");
        }
        switch(this.inputType){
            case INPUT_TYPE_INTEGER: if(verifyIntegerInput(currentValue) == false){
                throw new IllegalArgumentException("Invalid current value for input type 'integer'");
            }break;
            case INPUT_TYPE_REAL: if(verifyRealInput(currentValue) == false){
                throw new IllegalArgumentException("Invalid current value for input type 'real'");
            }break;
            case INPUT_TYPE_BOOLEAN: if(verifyBooleanInput(currentValue) == false){
                throw new IllegalArgumentException("Invalid current value for input type 'boolean'");
            }break;
            default: break; // INPUT_TYPE_STRING accepts everything, no need to check
        }
        this.currentValue = currentValue; 
    }    

    /**
     * Maps a type tag to a display name and returns "???" for any other tag; a null tag throws
     * NullPointerException, because a switch on a null String does.
     */
    public static String inputTypeToString(String inputType){
        switch(inputType){
            case INPUT_TYPE_STRING: return "String";
            case INPUT_TYPE_INTEGER: return "Integer";
            case INPUT_TYPE_REAL: return "Real";
            case INPUT_TYPE_BOOLEAN: return "Boolean";
        }
        return "???";
    }
    
    /**
     * Writes the useShortNames flag along with the values, so the JSON constructor knows which of
     * its two key layouts to read.
     */
    public JsonObject toJsonObject(boolean useShortNames){
        JsonObject o = new JsonObject();
        o.add("useShortNames", useShortNames);

        if(useShortNames == false){
            o.add("productVersion", "4.8.66"); 
            o.add("label", this.label);
            o.add("variableName", this.variableName);
            o.add("inputType", this.inputType);
            o.add("defaultValue", this.defaultValue);
            o.add("currentValue", this.currentValue);
        }else{
            o.add("pV", "4.8.66"); 
            o.add("l", this.label);
            o.add("v", this.variableName);
            o.add("i", this.inputType);
            o.add("d", this.defaultValue);
            o.add("c", this.currentValue);
        }
        return o;
    }

    /**
     * Compares label, variable name, type tag and default with compareTo and leaves out
     * currentValue, so two fields that differ only in their entered value count as equal.
     */
    public boolean isEqualTo(UserInputField otherUserInputField){
        if((this.label.compareTo(otherUserInputField.label) == 0)
        && (this.variableName.compareTo(otherUserInputField.variableName) == 0)
        && (this.inputType.compareTo(otherUserInputField.inputType) == 0)
        && (this.defaultValue.compareTo(otherUserInputField.defaultValue) == 0)){            
            return true;
        }
        return false;
    }
    
    /**
     * Prints every field, including currentValue, between marker lines built from the runtime
     * class name.
     */
    public void dumpToStdout(){
        System.out.println("--- vvv --- " + this.getClass().getSimpleName() + " --- vvv ---");
        System.out.println("label = " + this.label);
        System.out.println("variableName = " + this.variableName);
        System.out.println("inputType = " + this.inputType);
        System.out.println("defaultValue = " + this.defaultValue);
        System.out.println("currentValue = " + this.currentValue);
        System.out.println("--- ^^^ --- " + this.getClass().getSimpleName() + " --- ^^^ ---");
    }

    /**
     * Accepts an optional leading minus sign followed only by ASCII digits, with no length limit;
     * e.g. "-42" passes, "4-2" fails at index 1 and "+7" fails at index 0. Empty input returns
     * false, and null throws NullPointerException at length().
     */
    public static boolean verifyIntegerInput(String s){
        if(s.length() == 0)
            return false;
        
        for(int x=0; x<s.length(); x++){
            char c = s.charAt(x);
            // Only the first character may be a minus sign.
            if(x == 0){
                if((c == '-') || ((c>='0') && (c<='9'))){
                }else{
                   return false;
                }
            }else{
                if((c>='0') && (c<='9')){
                }else{
                   return false;
                }
            }
        }
        return true;
    }
    
    /**
     * Uses the same first-character rule as verifyIntegerInput, then allows digits and at most one
     * decimal point, with no exponent form. E.g. "-3.25" passes, "1.2.3" fails when the second
     * point raises numPoints to 2, and ".5" fails because a point may not come first.
     */
    public static boolean verifyRealInput(String s){
        if(s.length() == 0)
            return false;
        
        int numPoints = 0;
        for(int x=0; x<s.length(); x++){
            char c = s.charAt(x);
            if(x == 0){
                if((c == '-') || ((c>='0') && (c<='9'))){
                }else{
                   return false;
                }
            }else{
                if((c == '.') || ((c>='0') && (c<='9'))){
                }else{
                   return false;
                }
                if(c == '.'){
                    // The pre-increment counts this point before the comparison, so the second
                    // point seen returns false.
                    if(++numPoints > 1) return false;
                }
            }
        }
        return true;
    }
    
    /**
     * Requires an exact, case-sensitive match with "true" or "false"; null throws
     * NullPointerException from compareTo.
     */
    public static boolean verifyBooleanInput(String s){
        return ((s.compareTo("true") == 0) || (s.compareTo("false") == 0));
    }

}
