package com.galnemex.server.product;

import java.util.Arrays;
import java.util.HashSet;

import com.eclipsesource.json.JsonObject;

// NOTE !!!
//
// Events have an integer "eventId" and must be assigned to the correct "eventId" range depending on their "eventType"!
//
// System Events:          From SYSTEM_EVENT_ID_RANGE_START to SYSTEM_EVENT_ID_RANGE_END (both included).
// Execution Events:       From -1 to EXECUTION_EVENT_ID_RANGE_END (all negative eventIds up to -999999).
// User Annotation Events: From 1 to USER_ANNOTATION_EVENT_ID_RANGE_END.



public class TestResultAnnotationEvent implements Comparable<TestResultAnnotationEvent>
{
	/**
	 * Each type maps to its own id range, enforced by verifyEventIdRange: system ids run from
	 * -1000000 downward, execution ids from -1 to -999999, and user ids from 1 upward. Id 0 fits
	 * no type. For example, -1000000 is a valid system id and -999999 is a valid execution id.
	 */
	public static final int EVENT_TYPE_SYSTEM_EVENT = 1;           // Distinction between "system events" and "test execution events" and "user annotation events"              
	public static final int EVENT_TYPE_EXECUTION_EVENT = 2;        // because of the different eventId ranges for each event type.
	public static final int EVENT_TYPE_USER_ANNOTATION_EVENT = 3;

	public static final int SYSTEM_EVENT_ID_RANGE_START = -1000000;       // The event id range for system events is from this value..
	/**
	 * Integer.MIN_VALUE is already the lowest int, so the system range check only needs the upper
	 * bound.
	 */
	public static final int SYSTEM_EVENT_ID_RANGE_END = Integer.MIN_VALUE;// ..down to this value.
	public static final int EXECUTION_EVENT_ID_RANGE_START = -1;          // The event id range for execution events is form this value..
	public static final int EXECUTION_EVENT_ID_RANGE_END = -999999;       // ..down to this value.
	public static final int USER_ANNOTATION_EVENT_ID_RANGE_START = 1;     // The user annotation event id range is higher than 0..
	public static final int USER_ANNOTATION_EVENT_ID_RANGE_END = Integer.MAX_VALUE;  // ..and ends at the maximum possible value.

	public static final HashSet<Integer> validEventTypeSet = new HashSet<Integer>(Arrays.asList(EVENT_TYPE_SYSTEM_EVENT, EVENT_TYPE_EXECUTION_EVENT, EVENT_TYPE_USER_ANNOTATION_EVENT));
	
	private int eventId = -1;   // valid ranges: SYSTEM_EVENT_ID_RANGE_xxx, EXECUTION_EVENT_ID_RANGE_xxx, USER_ANNOTATION_EVENT_ID_RANGE_xxx

	private int eventType = -1;

	private long eventTimestamp = (long)-1; // [ms] since 1970
	
	private String eventText = "";

	
	// Constructor using the current time as event timestamp
	public TestResultAnnotationEvent(final int eventId, final int eventType, final String eventText)
	{
		super();
		
		if(validEventTypeSet.contains(eventType) == false)
			throw new TestResultInvalidDataException("Invalid event type: " + eventType);
			
		if(TestResultAnnotationEvent.verifyEventIdRange(eventType, eventId) == false)
			throw new TestResultInvalidDataException("Event id out of valid range");

		
		this.eventId = eventId;
		this.eventType = eventType;
		this.eventTimestamp = System.currentTimeMillis();
		this.eventText = eventText;
	}

	
	// Constructor with an explicit event timestamp
	public TestResultAnnotationEvent(final int eventId, final int eventType, final String eventText, final long eventTimestamp)
	{
		super();

		if(validEventTypeSet.contains(eventType) == false)
			throw new TestResultInvalidDataException("Invalid event type: " + eventType);
			
		if(TestResultAnnotationEvent.verifyEventIdRange(eventType, eventId) == false)
			throw new TestResultInvalidDataException("Event id out of valid range");

		// Any timestamp of 0 or more is accepted here. Every negative value is rejected.
		if(eventTimestamp <= (long)-1)
			throw new TestResultInvalidDataException("Invalid event timestamp");

		this.eventId = eventId;
		this.eventType = eventType;
		this.eventTimestamp = eventTimestamp;
		this.eventText = eventText;
	}

	
	// Copy constructor
	public TestResultAnnotationEvent(final TestResultAnnotationEvent instanceToClone)
	{
		super();
		
		this.eventId = instanceToClone.eventId;
		this.eventType = instanceToClone.eventType;
		this.eventTimestamp = instanceToClone.eventTimestamp;
		// The clone's text is a separate String object. Every other field is a primitive copied by
		// value.
		this.eventText = new String(instanceToClone.eventText);
	}

	
	// Constructor for reading object data
	public TestResultAnnotationEvent(final JsonObject o)
	{
		super();
		
		// The version is read and discarded. It plays no part in validation.
		o.getString("productVersion", "");
		
		this.eventId = o.getInt("eventId", -1);

		this.eventType = o.getInt("eventType", -1); // must be one of EVENT_TYPE_xxx
		
		this.eventTimestamp = o.getLong("eventTimestamp", -1);
		
		this.eventText = o.getString("eventText", "");

		if(validEventTypeSet.contains(this.eventType) == false)
			throw new TestResultInvalidDataException("Invalid event type: " + this.eventType);
			
		if(verifyEventIdRange(this.eventType, this.eventId) == false)
			throw new TestResultInvalidDataException("Event id out of valid range");

		// Reading from JSON rejects only -1, so other negative timestamps pass here even though
		// the explicit-timestamp constructor would refuse them.
		if((this.eventTimestamp == (long)-1)) // timestamp entry missing or invalid
			throw new TestResultInvalidDataException("Invalid event timestamp");
			
		// A missing "eventText" key already falls back to "", so this check only catches an
		// explicit null.
		if(this.eventText == null)
			throw new TestResultInvalidDataException("Event text is null");
	}

	
	/**
	 * Returns false for any event type that is not one of the three known types, and for id 0
	 * under every type.
	 */
	public static boolean verifyEventIdRange(final int eventType, final int eventId)
	{
		boolean valid = false;
		
		switch(eventType)
		{
			case EVENT_TYPE_SYSTEM_EVENT:
				valid = (eventId <= SYSTEM_EVENT_ID_RANGE_START);
				break;
				
			case EVENT_TYPE_EXECUTION_EVENT:
				valid = ((eventId <= EXECUTION_EVENT_ID_RANGE_START) && (eventId >= EXECUTION_EVENT_ID_RANGE_END));
				break;
				
			case EVENT_TYPE_USER_ANNOTATION_EVENT:
				valid = (eventId >= USER_ANNOTATION_EVENT_ID_RANGE_START);
				break;
		}
			
		return valid;
	}

	
	public int getEventId()
	{
		return this.eventId;
	}
	
	public int getEventType()
	{
		return this.eventType;
	}
	
	public long getEventTimestamp()
	{
		return this.eventTimestamp;
	}
	
	public String getEventText()
	{
		return this.eventText;
	}
	
	
	/**
	 * Unknown types map to "???" rather than throwing, so display code never fails on a bad type.
	 */
	public static String eventTypeToString(final int eventType)
	{
		String eventTypeStr = "";
		
		switch(eventType)
		{
			case EVENT_TYPE_SYSTEM_EVENT:
				eventTypeStr = "System";
				break;

			case EVENT_TYPE_EXECUTION_EVENT:
				eventTypeStr = "Exec";
				break;

			case EVENT_TYPE_USER_ANNOTATION_EVENT:
				eventTypeStr = "User";
				break;

			default:
				eventTypeStr = "???";
				break;
		}

			
		return eventTypeStr;
	}

	
	public JsonObject toJsonObject()
	{
		final JsonObject resultObject = new JsonObject();

		resultObject.add("productVersion", "4.8.66");
		
        resultObject.add("eventId", this.eventId);
        
        resultObject.add("eventType", this.eventType);
        
        resultObject.add("eventTimestamp", this.eventTimestamp);
        
        resultObject.add("eventText", this.eventText);
        
		return resultObject;
	}
	
	
	// This method implements Comparable<TestResultAnnotationEvent> for the whole object
	@Override
	public int compareTo(final TestResultAnnotationEvent otherTestAnnotationEvent)
	{
		// Events order by timestamp, ascending. Events with the same timestamp compare as equal
		// whatever their id, type or text.
		return Long.compare(this.eventTimestamp, otherTestAnnotationEvent.eventTimestamp);
	}
	
}  // class TestResultAnnotationEvent
