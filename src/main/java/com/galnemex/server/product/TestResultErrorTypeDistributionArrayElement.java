/*
 * Counts errors by type within one time bucket identified by its timestamp. addError folds each
 * measured error into a per-type entry, and toJsonObject writes the entries, in the order
 * getMapEntries gives, under long or short keys.
 */
package com.galnemex.server.product;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;

public class TestResultErrorTypeDistributionArrayElement {
	private long elementTimestamp;
	/**
	 * One entry per distinct error type string, each holding that type's running count.
	 */
	private HashMap<String,TestResultErrorTypeDistributionArrayElementData> errorTypesMap = new HashMap<>();
	//---
	public TestResultErrorTypeDistributionArrayElement(final long elementTimestamp) {
		this.elementTimestamp = elementTimestamp;
	}
	//---
	public void addError(final TestResultMeasuredError measuredError) {
		final String errorType = measuredError.getErrorType();
		TestResultErrorTypeDistributionArrayElementData elementData = errorTypesMap.get(errorType);
		// The first error of a type creates its entry with count 1 and later ones increment it;
		// e.g. errors of types A, A, B leave A at 2 and B at 1.
		if(elementData == null) {
			elementData = new TestResultErrorTypeDistributionArrayElementData(errorType,1);
			errorTypesMap.put(errorType, elementData);
		} else {
			elementData.incNumErrors();
		}
	}
	//---
	public long getElementTimestamp() {
		return elementTimestamp;
	}
	//---
	public HashMap<String, TestResultErrorTypeDistributionArrayElementData> getErrorTypesMap() {
		// Returns the map itself, so changes made through it alter this element's counts.
		return errorTypesMap;
	}
	//---
	public ArrayList<TestResultErrorTypeDistributionArrayElementData> getMapEntries() {
		final ArrayList<TestResultErrorTypeDistributionArrayElementData> resultList = new ArrayList<>(errorTypesMap.values());
		// Reverses the entry class's natural ordering, so entries come out in descending order by
		// its compareTo.
		Collections.sort(resultList, Collections.reverseOrder());
		return resultList;
	}
	//---
	public JsonObject toJsonObject(final boolean useShortNames) {
		final JsonObject jsonObject = new JsonObject();
		//---
		final JsonArray elementDataArray = new JsonArray();
		for(TestResultErrorTypeDistributionArrayElementData elementData : getMapEntries()) {
			elementDataArray.add(elementData.toJsonObject(useShortNames));
		}
		// The entries are serialized before the branch, so both layouts carry the same array and
		// differ only in key names.
		if(!useShortNames) {
			jsonObject.add("elementTimestamp", elementTimestamp);
			jsonObject.add("elementDataArray", elementDataArray);
		} else {
			jsonObject.add("et", elementTimestamp);
			jsonObject.add("edArray", elementDataArray);
		}
		//---
		return jsonObject;
	}
}
