/*
 * Holds a JUnit run configuration: a list of execution classes plus a Selenium browser type. It
 * converts to and from a JSON object whose array holds each class's own JSON form. toJsonObject
 * always stamps a fixed productVersion, which the JSON constructor does not keep.
 */
package com.galnemex.server.product;

import java.util.ArrayList;
import java.util.List;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

public class TestPropertiesJUnitConfig {

	private final ArrayList<TestPropertiesJUnitConfigExecutionClass> jUnitConfigExecutionClassList = new ArrayList<>();
	private String seleniumWebBrowserType = "";

	public TestPropertiesJUnitConfig() {
		// Do nothing
	}

	/**
	 * The jUnitConfigExecutionClassArray member must be present and an array, and each element
	 * must be an object; a missing browser type reads as "".
	 */
	public TestPropertiesJUnitConfig(JsonObject o) {
		o.getString("productVersion", "");
		JsonArray jUnitConfigExecutionClassArray = o.get("jUnitConfigExecutionClassArray").asArray();
		for (JsonValue jsonValue : jUnitConfigExecutionClassArray) {
			TestPropertiesJUnitConfigExecutionClass jUnitConfigExecutionClass = new TestPropertiesJUnitConfigExecutionClass(jsonValue.asObject());
			jUnitConfigExecutionClassList.add(jUnitConfigExecutionClass);
		}
		seleniumWebBrowserType = o.getString("seleniumWebBrowserType", "");
	}

	public void addJUnitConfigExecutionClass(TestPropertiesJUnitConfigExecutionClass jUnitConfigExecutionClass) {
		jUnitConfigExecutionClassList.add(jUnitConfigExecutionClass);
	}

	/**
	 * Returns the internal list itself, so a caller that adds to it changes this config and its
	 * JSON output.
	 */
	public List<TestPropertiesJUnitConfigExecutionClass> getjUnitConfigExecutionClassList() {
		return jUnitConfigExecutionClassList;
	}
	
	public void setSeleniumWebBrowserType(String seleniumWebBrowserType) {
		this.seleniumWebBrowserType = seleniumWebBrowserType;
	}

	public String getSeleniumWebBrowserType() {
		return seleniumWebBrowserType;
	}
	
	public JsonObject toJsonObject() {
		JsonObject o = new JsonObject();
		o.add("productVersion", "4.8.66");
		JsonArray jUnitConfigExecutionClassArray = new JsonArray();
		for (TestPropertiesJUnitConfigExecutionClass jUnitConfigExecutionClass : jUnitConfigExecutionClassList) {
			jUnitConfigExecutionClassArray.add(jUnitConfigExecutionClass.toJsonObject());
		}
		o.add("jUnitConfigExecutionClassArray", jUnitConfigExecutionClassArray);
		o.add("seleniumWebBrowserType", seleniumWebBrowserType);
		return o;
	}
	
}
