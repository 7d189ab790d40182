/*
 * Holds a test result's annotation: a title, an optional HTML color, free text and a set of
 * annotation events keyed by event id. Objects are built empty or from JSON, filled by setters,
 * merged with data from cluster members, and written back by toJsonObject in the same key layout
 * the JSON constructor reads. Event access goes through a lock on the event map, and every listing
 * is a sorted copy, so callers never iterate the map itself.
 */
package com.galnemex.server.product;

import com.galnemex.server.utils.VerifyBasicInput;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

public class TestResultAnnotations {
	private String annotationTitle = "";
	private String annotationColor = "";
	private String annotationText = "";
	/**
	 * Keyed by event id, so one id holds at most one event; every access to this map in this class
	 * is synchronized on it.
	 */
	private final HashMap <Integer,TestResultAnnotationEvent> annotationEventMap = new HashMap<>();
	//---
	public TestResultAnnotations() {
	}
	//---
	public TestResultAnnotations(final JsonObject o) {
		final String productVersion = o.getString("productVersion", "");
		annotationTitle = o.getString("annotationTitle", "");
		annotationColor = o.getString("annotationColor", "");
		annotationText = o.getString("annotationText", "");
		//---
		final JsonArray testAnnotationEventArray = o.get("testResultAnnotationEventArray").asArray();
		for(JsonValue jsonValue : testAnnotationEventArray) {
			final JsonObject testAnnotationEventJsonObject = jsonValue.asObject();
			final TestResultAnnotationEvent annotationEvent = new TestResultAnnotationEvent(testAnnotationEventJsonObject);
			// put overwrites, so if the JSON holds two events with id 5 the later one in the array
			// is kept.
			annotationEventMap.put(annotationEvent.getEventId(), annotationEvent);
		}
		//---
		if(annotationColor.length() > 0) {
			if(!VerifyBasicInput.verifyHTMLColor(annotationColor)) {
				throw new TestResultInvalidDataException("Invalid annotation color: " + annotationColor);
			}
		}
	}
	//---
	public void mergeClusterMemberData(final TestResultAnnotations memberData)  {
		// Local non-empty values win and a member value only fills a field that is still empty;
		// e.g. local title "" with member "Run B" gives "Run B", but a local "Run A" stays.
		if(annotationTitle.length() == 0 && memberData.annotationTitle.length() > 0) {
			annotationTitle = memberData.annotationTitle;
		}
		if(annotationColor.length() == 0 && memberData.annotationColor.length() > 0) {
			annotationColor = memberData.annotationColor;
		}
		if(annotationText.length() == 0 && memberData.annotationText.length() > 0) {
			annotationText = memberData.annotationText;
		}
		
		//---
		for(TestResultAnnotationEvent memberAnnotationEvent : memberData.getAnnotationEventList()) {
			final int memberEventId = memberAnnotationEvent.getEventId();
			synchronized(annotationEventMap) {
				// Events already present by id are kept unchanged; missing ones are added as
				// copies made by the event's copy constructor, not as the member's own objects.
				if(!annotationEventMap.containsKey(memberEventId)) {
					annotationEventMap.put(memberEventId, new TestResultAnnotationEvent(memberAnnotationEvent));
				}
			}
		}
	}
	//---
	public void setAnnotationTitle(final String annotationTitle) {
		this.annotationTitle = annotationTitle;
	}
	//---
	public String getAnnotationTitle() {
		return annotationTitle;
	}
	//---
	public void setAnnotationColor(final String annotationColor) {
		// Same rule as the JSON constructor: empty clears the color, anything else must pass the
		// HTML color check, and a rejected value leaves the field unchanged.
		if(annotationColor.length() > 0) {
			if(!VerifyBasicInput.verifyHTMLColor(annotationColor)) {
				throw new TestResultInvalidDataException("Invalid annotation color: " + annotationColor);
			}
		}
		this.annotationColor = annotationColor;
	}
	//---
	public String getAnnotationColor() {
		return annotationColor;
	}
	//---
	public void setAnnotationText(final String annotationText) {
		this.annotationText = annotationText;
	}
	//---
	public String getAnnotationText() {
		return annotationText;
	}
	//---
	public boolean addAnnotationEvent(final TestResultAnnotationEvent annotationEvent) {
		synchronized(annotationEventMap) {
			// Rejects duplicates instead of replacing, so a caller must remove an event before
			// adding a new one with the same id.
			if(annotationEventMap.containsKey(annotationEvent.getEventId())) {
				// Error: Annotation event already exists
				return false;
			}
			annotationEventMap.put(annotationEvent.getEventId(), annotationEvent);
			// Annotation event successfully added
			return true;
		}
	}
	//---
	public TestResultAnnotationEvent getAnnotationEvent(final int eventId) {
		synchronized(annotationEventMap) {
			return annotationEventMap.get(eventId);
		}
	}
	//---
	public List<TestResultAnnotationEvent> getAnnotationEventList() {
		final ArrayList <TestResultAnnotationEvent> resultList;
		//---
		synchronized(annotationEventMap) {
			// Copies the values under the lock and sorts outside it using the event class's
			// natural ordering; the returned list is a fresh copy the caller may change.
			resultList = new ArrayList<>(annotationEventMap.values());
		}
		//---
		Collections.sort(resultList);
		//---
		return resultList;
	}
	//---
	public boolean removeAnnotationEvent(final int eventId) {
		synchronized(annotationEventMap) {
			// True only if an event with that id existed and was removed.
			return annotationEventMap.remove(eventId) != null;
		}
	}
	//---
	public JsonObject toJsonObject() {
		final JsonObject o = new JsonObject();
		//---
		o.add("productVersion","4.8.66");
		o.add("annotationTitle",annotationTitle);
		o.add("annotationColor",annotationColor);
		o.add("annotationText",annotationText);
		//---
		final JsonArray testResultAnnotationEventArray = new JsonArray();
		// Events are written in the sorted order of getAnnotationEventList, so the output order is
		// the same on every call for the same events.
		for(TestResultAnnotationEvent annotationEvent : getAnnotationEventList()) {
			testResultAnnotationEventArray.add(annotationEvent.toJsonObject());
		}
		o.add("testResultAnnotationEventArray", testResultAnnotationEventArray);
		//---
		return o;
	}
}
