/*
 * Holds an ordered list of UserInputField objects and converts it to and from a JSON document
 * tagged with a fixed magic string. Reading goes from a file into fromJsonObject, which checks the
 * magic string and rebuilds each entry with UserInputField's fully verifying JSON constructor.
 * Writing goes through toJsonObject, which hands each entry to UserInputField.toJsonObject with
 * the same key-length choice. Both file methods require names of the form InputFields_*.json. The
 * project, test plan and file-name context is kept beside the list but is exported only through
 * getTransientContextObject, never inside the document.
 */
package com.galnemex.server.product;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import org.apache.commons.io.FileUtils;

public class UserInputFieldsFile{
        
    public static final String FILE_NAME_PREFIX = "InputFields_";
    public static final String FILE_NAME_EXTENSION = ".json";
    
    /**
     * Both key layouts must carry exactly this value, or fromJsonObject rejects the document.
     */
    private static final String MAGIC_PATTERN = "UserInputFields";
    
    /**
     * List order is the field order; the move methods and isEqualTo depend on it.
     */
    private final ArrayList<UserInputField> userInputFieldList = new ArrayList<UserInputField>();
    
    // Helper data (will be exported to JSON on demand - JsonObject getTransientContextObject(), but not imported using JsonObject constructor)
    long projectId = -1;
    String projectName = "";
    long testplanId = -1;
    String testplanName = "";
    String fileName = "";
    
    public UserInputFieldsFile(){
    }
    
    /**
     * Checks the name before touching the disk, then reads the whole file as UTF-8 and parses it;
     * a top-level value that is not an object fails in asObject before fromJsonObject runs.
     */
    public UserInputFieldsFile(File f) throws IOException{
        if((f.getName().startsWith(UserInputFieldsFile.FILE_NAME_PREFIX) == false) || (f.getName().endsWith(UserInputFieldsFile.FILE_NAME_EXTENSION) == false)){
            throw new IllegalArgumentException("Invalid file name");
        }
        
        String s = FileUtils.readFileToString(f, StandardCharsets.UTF_8);
        JsonValue jsonValue = Json.parse(s);
        fromJsonObject(jsonValue.asObject());        
    }
        
    public void addUserInputField(UserInputField userInputField){
        this.userInputFieldList.add(userInputField);
    }

    /**
     * Later fields shift down by one index; an out-of-range index throws IndexOutOfBoundsException
     * from ArrayList.
     */
    public void removeUserInputField(int index){
        this.userInputFieldList.remove(index);
    }
    
    /**
     * Only index 0 is treated as a no-op; any other out-of-range index reaches Collections.swap,
     * which throws IndexOutOfBoundsException.
     */
    public void moveUserInputFieldUp(int index){
        if(index == 0){
            // Already at the top
            return;
        }        
        Collections.swap(this.userInputFieldList, index, (index - 1));
    }

    /**
     * E.g. with 3 fields, index 2 returns early, while index 1 swaps entries 1 and 2.
     */
    public void moveUserInputFieldDown(int index){
        if(index == (this.userInputFieldList.size() - 1)){
            // Already at the bottom
            return;
        }        
        Collections.swap(this.userInputFieldList, index, (index + 1));
    }
    
    public UserInputField getUserInputField(int index){
        return this.userInputFieldList.get(index);
    }
    
    /**
     * The type is set before the default so that the default is checked against the new type, and
     * the current value is reset to the new default. Each setter can throw on its own, so a
     * rejected argument leaves the earlier setters applied.
     */
    public void modifyUserInputField(int index, String label, String variableName, String inputType, String defaultValue){
        UserInputField userInputField = this.userInputFieldList.get(index);
        userInputField.setLabel(label);
        userInputField.setVariableName(variableName);
        userInputField.setInputType(inputType);
        userInputField.setDefaultValue(defaultValue);
        userInputField.setCurrentValue(defaultValue);
    }
    
    /**
     * Returns the internal list itself, so changes made through it act on this object.
     */
    public List<UserInputField> getUserInputFieldList(){
        return this.userInputFieldList;
    }

    public void clearAllUserInputFields(){
        this.userInputFieldList.clear();
    }
    
    /**
     * The magic string is checked before the list is cleared, so a wrong magic string leaves the
     * existing fields untouched. A field rejected inside the loop leaves the list holding only the
     * entries read before it.
     */
    public void fromJsonObject(JsonObject o){
        boolean useShortNames = o.getBoolean("useShortNames", false);
                
        JsonArray userInputFieldsArray;
        
        if(useShortNames == false){
            String magicPattern = o.getString("magicPattern", "");
            if(magicPattern.compareTo(MAGIC_PATTERN) != 0)
                throw new IllegalArgumentException("Invalid magic pattern");
            o.getString("productVersion", "");
            userInputFieldsArray = o.get("userInputFieldsArray").asArray();
        }else{
            String magicPattern = o.getString("mP", "");
            if(magicPattern.compareTo(MAGIC_PATTERN) != 0)
                throw new IllegalArgumentException("Invalid magic pattern");
            o.getString("pV", "");
            userInputFieldsArray = o.get("uifArray").asArray();
        }

        this.userInputFieldList.clear();
        for(JsonValue jsonValue: userInputFieldsArray){
            JsonObject jsonObject = jsonValue.asObject();
            // The single-argument constructor verifies both the default and the current value of
            // each entry against that entry's type.
            UserInputField userInputField = new UserInputField(jsonObject);
            this.userInputFieldList.add(userInputField);
        }        
    }
    
    /**
     * Every entry gets the same useShortNames flag, so the whole document uses one key layout, and
     * both fromJsonObject and the field constructor read it back from their own copy of the flag.
     */
    public JsonObject toJsonObject(boolean useShortNames){
        JsonObject o = new JsonObject();
        o.add("useShortNames", useShortNames);

        JsonArray userInputFieldsArray = new JsonArray();

        for(UserInputField userInputField: this.userInputFieldList){
            userInputFieldsArray.add(userInputField.toJsonObject(useShortNames));
        }

        if(useShortNames == false){
            o.add("magicPattern", MAGIC_PATTERN);
            o.add("productVersion", "4.8.66"); 
            o.add("userInputFieldsArray", userInputFieldsArray);
        }else{
            o.add("mP", MAGIC_PATTERN);
            o.add("pV", "4.8.66"); 
            o.add("uifArray", userInputFieldsArray);
        }
        return o;
    }
    
    /**
     * Applies the same name rule as the file constructor, so a file written here can be read back
     * by it.
     */
    public void writeToFile(File f) throws IOException{
        if((f.getName().startsWith(UserInputFieldsFile.FILE_NAME_PREFIX) == false) || (f.getName().endsWith(UserInputFieldsFile.FILE_NAME_EXTENSION) == false)){
            throw new IllegalArgumentException("Invalid file name");
        }
        
        // Always write in long format
        FileUtils.write(f, this.toJsonObject(false).toString(), StandardCharsets.UTF_8);
    }
    
    /**
     * Compares the sizes, then compares the fields pairwise in list order, so reordered lists are
     * unequal even if they hold the same fields; current values and transient context are not
     * compared.
     */
    public boolean isEqualTo(UserInputFieldsFile otherUserInputFieldsFile){
        if(this.userInputFieldList.size() != otherUserInputFieldsFile.userInputFieldList.size())
            return false;
        
        for(int x=0; x<this.userInputFieldList.size(); x++){
            UserInputField thisField = this.userInputFieldList.get(x);
            UserInputField otherFiled = otherUserInputFieldsFile.userInputFieldList.get(x);

            if(thisField.isEqualTo(otherFiled) == false)
                return false;
        }

        return true;
    }

    /**
     * Null strings become empty strings, so for values set here the getters and
     * getTransientContextObject see empty text rather than null.
     */
    public void setTransientContext(long projectId, String projectName, long testplanId, String testplanName, String fileName){
        if(projectName == null) projectName = "";
        if(testplanName == null) testplanName = "";
        if(fileName == null) fileName = "";
                
        this.projectId = projectId;
        this.projectName = projectName;
        this.testplanId = testplanId;
        this.testplanName = testplanName;
        this.fileName = fileName;    
    }
    
    public long getTransientProjectId(){
        return this.projectId;
    }
    
    public String getTransientProjectName(){
        return this.projectName;
    }

    public long getTransientTestplanId(){
        return this.testplanId;
    }

    public String getTransientTestplanName(){
        return this.testplanName;
    }

    public void setTransientFileName(String fileName){
        this.fileName = fileName;
    }

    public String getTransientFileName(){
        return this.fileName;
    }

    public JsonObject getTransientContextObject(){
        JsonObject jsonObject = new JsonObject();
        jsonObject.add("projectId", this.projectId);
        jsonObject.add("projectName", this.projectName);
        jsonObject.add("testplanId", this.testplanId);
        jsonObject.add("testplanName", this.testplanName);
        jsonObject.add("fileName", this.fileName);
        return jsonObject;
    }
    
}
