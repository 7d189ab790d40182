/*
 * Names one test class and the test methods to run in it. It converts to and from JSON with a
 * fixed productVersion stamp, which the JSON constructor does not keep.
 */
package com.galnemex.server.product;

import java.util.ArrayList;
import java.util.List;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

public class TestPropertiesJUnitConfigExecutionClass {

		private final String executingClassName;
		private final ArrayList<String> testMethodNamesList;

		/**
		 * Keeps the caller's list rather than a copy, so later changes to that list show up in the
		 * getter and in toJsonObject.
		 */
		public TestPropertiesJUnitConfigExecutionClass(String executingClassName, ArrayList<String> testMethodNamesList) {
			this.executingClassName = executingClassName;
			this.testMethodNamesList = testMethodNamesList;
		}

		/**
		 * A missing class name reads as "", but testMethodNamesArray must be present and every
		 * element must be a JSON string.
		 */
		public TestPropertiesJUnitConfigExecutionClass(JsonObject o) {
			o.getString("productVersion", "");
			executingClassName = o.getString("executingClassName", "");
			testMethodNamesList = new ArrayList<>();
			JsonArray testMethodNamesArray = o.get("testMethodNamesArray").asArray();
			for (JsonValue jsonValue : testMethodNamesArray) {
				testMethodNamesList.add(jsonValue.asString());
			}
		}
		
		public String getExecutingClassName() {
			return executingClassName;
		}
		
		public List<String> getTestMethodNamesList() {
			return testMethodNamesList;
		}
		
		public JsonObject toJsonObject() {
			JsonObject o = new JsonObject();
			o.add("productVersion", "4.8.66");
			o.add("executingClassName", executingClassName);
			JsonArray testMethodNamesArray = new JsonArray();
			for (String testMethodName : testMethodNamesList) {
				testMethodNamesArray.add(testMethodName);
			}
			o.add("testMethodNamesArray", testMethodNamesArray);
			return o;
		}
}
