/*
 * Keeps a list of measured errors together with a flag that records whether the list is currently
 * sorted by uniqueErrorId, so sorting happens lazily. Adding or copying clears the flag, while
 * navigation, getAllMeasuredErrors() and JSON output sort first. The JSON constructor reads the
 * product version and the error array written by toJsonObject in long-key or short-key form,
 * rebuilding each element through the error's own JSON constructor. toPartialJsonObject emits
 * element metadata plus per-severity counts, optionally filtered by statisticId or with warnings
 * left out, while toJsonObject emits full elements including log and context.
 */
package com.galnemex.server.product;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

public class TestResultMeasuredErrorList {
    /**
     * The 512 only presizes the backing array; the list grows past it as needed.
     */
    private final ArrayList<TestResultMeasuredError> measuredErrorList = new ArrayList<>(512);
    /**
     * True only while the list order matches the uniqueErrorId comparator; every add must clear
     * it, or navigation would use a stale order.
     */
    private boolean isSortedByUniqueErrorId = false;

    public TestResultMeasuredErrorList() {
    }

    /**
     * Deep-copies every element through the error copy constructor, so the copies share no byte
     * arrays with the source. The flag starts false, so the first navigation call sorts.
     */
    public TestResultMeasuredErrorList(TestResultMeasuredErrorList instanceToClone) {
        for (TestResultMeasuredError testResultMeasuredError : instanceToClone.measuredErrorList) {
            measuredErrorList.add(new TestResultMeasuredError(testResultMeasuredError));
        }
        isSortedByUniqueErrorId = false;
    }

    // create instance from a JsonObject
    public TestResultMeasuredErrorList(JsonObject statisticObject, boolean useShortNames) throws TestResultInvalidDataException,IOException {
        // Only checks that the version key is non-empty; its value is not compared. Each element
        // is parsed with the same key style, and the first invalid element throws, discarding the
        // list built so far. The list is sorted before the constructor returns.
        if (useShortNames == false) {
            String productVersion = statisticObject.getString("productVersion", "");
            if (productVersion.length() == 0) {
                throw new TestResultInvalidDataException("productVersion missing");
            }
            JsonArray measuredErrorsArray = statisticObject.get("measuredErrorsArray").asArray();
            for (JsonValue jsonValue : measuredErrorsArray) {
                JsonObject jsonObject = jsonValue.asObject();
                TestResultMeasuredError testResultMeasuredError = new TestResultMeasuredError(jsonObject, false);
                measuredErrorList.add(testResultMeasuredError);
            }
        }
        else {
            String productVersion = statisticObject.getString("pV", "");
            if (productVersion.length() == 0) {
                throw new TestResultInvalidDataException("productVersion missing");
            }
            JsonArray measuredErrorsArray = statisticObject.get("errArray").asArray();
            for (JsonValue jsonValue : measuredErrorsArray) {
                JsonObject jsonObject = jsonValue.asObject();
                TestResultMeasuredError testResultMeasuredError = new TestResultMeasuredError(jsonObject, true);
                measuredErrorList.add(testResultMeasuredError);
            }
        }
        sortListByUniqueErrorId();
    }

    public int size() {
        return measuredErrorList.size();
    }

    /**
     * Appends without any duplicate check, so the same instance can be added twice.
     */
    public void addMeasuredError(TestResultMeasuredError measuredError) {
        measuredErrorList.add(measuredError);
        isSortedByUniqueErrorId = false;
    }

    public TestResultMeasuredError getFirstError() {         // Returns null if list is empty
        if (measuredErrorList.size() == 0) {
            return null;
        }
        if (isSortedByUniqueErrorId == false) {
            sortListByUniqueErrorId();                  // Sort unsorted list BEFORE a search is executed on this list
        }
        return measuredErrorList.get(0);
    }

    /**
     * Finds the given instance with indexOf, which matches by equals, then returns its neighbour
     * in uniqueErrorId order. With ids 3, 7 and 9, the next of 7 is 9 and the next of 9 is null.
     * An error that is not in the list also gives null, and each call is a linear search.
     */
    public TestResultMeasuredError getNextError(TestResultMeasuredError measuredError) {
        if (isSortedByUniqueErrorId == false) {
            sortListByUniqueErrorId();                              // Sort unsorted list BEFORE a search is executed on this list
        }
        int currentIndex = measuredErrorList.indexOf(measuredError);
        if (currentIndex == -1) {
            return null;                                                // error not found!!!
        }
        int nextIndex = currentIndex + 1;
        if (nextIndex < measuredErrorList.size()) {
            return measuredErrorList.get(nextIndex);
        }
        return null;
    }

    /**
     * Mirror of getNextError: with ids 3, 7 and 9, the previous of 7 is 3 and the previous of 3 is
     * null.
     */
    public TestResultMeasuredError getPrevError(TestResultMeasuredError measuredError) {
        if (isSortedByUniqueErrorId == false) {
            sortListByUniqueErrorId();                              // Sort unsorted list BEFORE a search is executed on this list
        }
        int currentIndex = measuredErrorList.indexOf(measuredError);
        if (currentIndex == -1) {
            return null;                                                // error not found!!!
        }
        int prevIndex = currentIndex - 1;
        if (prevIndex >= 0) {
            return measuredErrorList.get(prevIndex);
        }
        return null;
    }

    public TestResultMeasuredError getLastError() {
        if (measuredErrorList.size() == 0) {
            return null;
        }
        if (isSortedByUniqueErrorId == false) {
            sortListByUniqueErrorId();                  // Sort unsorted list BEFORE a search is executed on this list
        }
        return measuredErrorList.get(measuredErrorList.size() - 1);
    }

    public void sortListByUniqueErrorId() {
        // Returns at once when the flag is set, so repeated calls cost nothing until the next add.
        if (isSortedByUniqueErrorId == true) {
            return;
        }

        Collections.sort(measuredErrorList, new TestResultMeasuredErrorListUniqueErrorIdComparator());
        isSortedByUniqueErrorId = true;
    }

    /**
     * Sorts, then returns the backing list itself rather than a copy; elements added through it do
     * not clear the sort flag.
     */
    public ArrayList<TestResultMeasuredError> getAllMeasuredErrors() {
        sortListByUniqueErrorId();
        return measuredErrorList;
    }

    // returns a sorted new array, the original instance of measuredErrorList is not modified
    public ArrayList<TestResultMeasuredError> getAllMeasuredErrors(boolean sortReverse) {
        // Shallow copy, so the elements are the same instances as in the list. Ordering uses the
        // error's compareTo, which compares timestamps; reverseOrder flips it to newest first.
        ArrayList<TestResultMeasuredError> resultList = new ArrayList<>(measuredErrorList);
        if (sortReverse == false) {
            Collections.sort(resultList);                                  // sorts by timestamp ascending
        }
        else {
            Collections.sort(resultList, Collections.reverseOrder());      // descending
        }
        return resultList;
    }

    /**
     * Emits each element's metadata without log or context, in uniqueErrorId order because
     * iteration goes through getAllMeasuredErrors(). noWarnings only removes warnings from the
     * array, while the sums still count every element. With two warnings and one error and
     * noWarnings true, the array has one entry, sumW is 2 and sumE is 1. The version value written
     * is a constant in the code.
     */
    public JsonObject toPartialJsonObject(boolean useShortNames, boolean noWarnings) {
        JsonObject jsonObject = new JsonObject();

        long sumSeverityWarning = 0;
        long sumSeverityError = 0;
        long sumSeverityFatal = 0;
        JsonArray measuredErrorsArray = new JsonArray();
        for (TestResultMeasuredError measuredError : getAllMeasuredErrors()) {
            if (noWarnings == true) {
                if (measuredError.getErrorSeverity().compareTo(TestResultMeasuredError.ERROR_SEVERITY_WARNING) != 0) {   // if it's a warning then ignore it
                    measuredErrorsArray.add(measuredError.toJsonObject(useShortNames));
                }
            }
            else {
                measuredErrorsArray.add(measuredError.toJsonObject(useShortNames));
            }
            // A severity outside the three constants matches no case and is counted nowhere; the
            // constructors keep such values out.
            switch (measuredError.getErrorSeverity()) {
                case TestResultMeasuredError.ERROR_SEVERITY_WARNING:
                    sumSeverityWarning++;
                    break;
                case TestResultMeasuredError.ERROR_SEVERITY_ERROR:
                    sumSeverityError++;
                    break;
                case TestResultMeasuredError.ERROR_SEVERITY_FATAL:
                    sumSeverityFatal++;
                    break;
            }
        }

        if (useShortNames == false) {
            jsonObject.add("productVersion", "4.8.66");
            jsonObject.add("measuredErrorsArray", measuredErrorsArray);
            jsonObject.add("sumSeverityWarning", sumSeverityWarning);
            jsonObject.add("sumSeverityError", sumSeverityError);
            jsonObject.add("sumSeverityFatal", sumSeverityFatal);
        }
        else {
            jsonObject.add("pV", "4.8.66");
            jsonObject.add("errArray", measuredErrorsArray);
            jsonObject.add("sumW", sumSeverityWarning);
            jsonObject.add("sumE", sumSeverityError);
            jsonObject.add("sumF", sumSeverityFatal);
        }

        return jsonObject;
    }

    // returns a partial jsonObject only with errors from statisticId, else an empty error array
    public JsonObject toPartialJsonObject(boolean useShortNames, long statisticId, boolean noWarnings) {
        JsonObject jsonObject = new JsonObject();

        long sumSeverityWarning = 0;
        long sumSeverityError = 0;
        long sumSeverityFatal = 0;
        JsonArray measuredErrorsArray = new JsonArray();
        for (TestResultMeasuredError measuredError : getAllMeasuredErrors()) {
            if (measuredError.getStatisticId() == statisticId) {                        // only from THIS Statistic
                if (noWarnings == true) {
                    if (measuredError.getErrorSeverity().compareTo(TestResultMeasuredError.ERROR_SEVERITY_WARNING) != 0) {   // if it's a warning then ignore it
                        measuredErrorsArray.add(measuredError.toJsonObject(useShortNames));
                    }
                }
                else {
                    measuredErrorsArray.add(measuredError.toJsonObject(useShortNames));
                }
                switch (measuredError.getErrorSeverity()) {
                    case TestResultMeasuredError.ERROR_SEVERITY_WARNING:
                        sumSeverityWarning++;
                        break;
                    case TestResultMeasuredError.ERROR_SEVERITY_ERROR:
                        sumSeverityError++;
                        break;
                    case TestResultMeasuredError.ERROR_SEVERITY_FATAL:
                        sumSeverityFatal++;
                        break;
                }
            }
        }

        if (useShortNames == false) {
            jsonObject.add("productVersion", "4.8.66");
            jsonObject.add("measuredErrorsArray", measuredErrorsArray);
            jsonObject.add("sumSeverityWarning", sumSeverityWarning);
            jsonObject.add("sumSeverityError", sumSeverityError);
            jsonObject.add("sumSeverityFatal", sumSeverityFatal);
        }
        else {
            jsonObject.add("pV", "4.8.66");
            jsonObject.add("errArray", measuredErrorsArray);
            jsonObject.add("sumW", sumSeverityWarning);
            jsonObject.add("sumE", sumSeverityError);
            jsonObject.add("sumF", sumSeverityFatal);
        }

        return jsonObject;
    }

    /**
     * Returns an instance of JsonObject
     * In jsonObject [errorlog]+[errorcontext] are added as well.
     * The order of the elements in measuredErrorsArray is sorted by uniqueErrorId ascending.
     */
    public JsonObject toJsonObject(boolean useShortNames) throws IOException {
        JsonObject jsonObject = new JsonObject();

        sortListByUniqueErrorId();                      // to get ONE identical order, here the order by uniqueErrorId
        JsonArray measuredErrorsArray = new JsonArray();
        for (TestResultMeasuredError testResultMeasuredError : measuredErrorList) {
            measuredErrorsArray.add(testResultMeasuredError.toFullJsonObject(useShortNames));
        }

        if (useShortNames == false) {
            jsonObject.add("productVersion", "4.8.66");
            jsonObject.add("measuredErrorsArray", measuredErrorsArray);
        }
        else {
            jsonObject.add("pV", "4.8.66");
            jsonObject.add("errArray", measuredErrorsArray);
        }

        return jsonObject;
    }

}
