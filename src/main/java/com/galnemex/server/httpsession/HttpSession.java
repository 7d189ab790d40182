/*
 * Holds one HTTP session: a name, a description, a choice of how session time is measured, an
 * ordered list of typed session elements, and a variables map that is handed this session for
 * cleanup. A session is built either from a name and description or from a JSON object. The JSON
 * object is checked for a magic pattern, a known time algorithm and unique element ids, and each
 * element is passed to its type's own JSON constructor. getJsonObject writes the same keys back,
 * so loading and saving form a pair. The instance methods that read or change the element list
 * synchronize on the list object itself.
 */
package com.galnemex.server.httpsession;

import com.galnemex.server.internal.ProductSettings;
import com.galnemex.tools.lib.ParseURL;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

public class HttpSession
{
	/**
	 * Used with the extension by getSessionFileName to build a file name around the session name.
	 */
	public static final String SESSION_FILE_NAME_PREFIX = "HttpSession_";
	public static final String SESSION_FILE_NAME_EXTENSION = ".json";
	
	/**
	 * Measurement algorithm ids; only the values in the set below are accepted by the JSON
	 * constructor and by setMeasureSessionTimeAlgorithm.
	 */
	public static final int MEASURE_SESSION_TIME_ALGORITHM_LOOP_TIME = 1; 
	public static final int MEASURE_SESSION_TIME_ALGORITHM_SELECTED_ELEMENTS = 2;
	/**
	 * Membership test used for validation, so a new algorithm constant must also be added here or
	 * sessions using it will be rejected on load and on set.
	 */
	public static final HashSet<Integer> VALID_MEASURE_SESSION_TIME_ALGORITHMS_SET = new HashSet<>(Arrays.asList(new Integer[] { MEASURE_SESSION_TIME_ALGORITHM_LOOP_TIME, MEASURE_SESSION_TIME_ALGORITHM_SELECTED_ELEMENTS }));
	
	/**
	 * Written as "magicPattern" by getOverviewJsonObject and required to match exactly when
	 * loading, so JSON of some other kind is rejected before any other field is read.
	 */
	public static final String MAGIC_PATTERN = "HttpSession";
	
	private String sessionName = "";
	private String description = "";
	/**
	 * Final because the list object also serves as the lock for all element list access; replacing
	 * it would break that locking.
	 */
	private final ArrayList<AbstractSessionElement> sessionElementList = new ArrayList<AbstractSessionElement>();
	/**
	 * Starts empty and stays empty for sessions loaded from JSON whose product version is older
	 * than the one that introduced the variables map.
	 */
	private VariablesMap variablesMap = new VariablesMap();
	/**
	 * Defaults to loop time, which is also the fallback when the JSON has no
	 * "measureSessionTimeAlgorithm" key.
	 */
	private int measureSessionTimeAlgorithm = MEASURE_SESSION_TIME_ALGORITHM_LOOP_TIME;
	
	// used when loading and saving the session
	long projectId = -1;
	/**
	 * These context fields are not read by the JSON constructor, so a loaded session keeps -1 ids
	 * and empty names until setTransientContext is called; they are only written when
	 * getJsonObject is asked to include them.
	 */
	String projectName = "";
	long testplanId = -1;
	String testplanName = "";
	String fileName = "";
	
	// =================================================================================================================
	
	public HttpSession(String sessionName, String description)
	{
		// Blank names are rejected as well as null: "  " trims to length 0 and throws, while an
		// empty description is allowed.
		if (sessionName == null)
		{
			throw new IllegalArgumentException("sessionName is null");
		}
		if (sessionName.trim().length() == 0)
		{
			throw new IllegalArgumentException("sessionName is an empty string");
		}
		this.sessionName = sessionName;
		
		if (description == null)
		{
			throw new IllegalArgumentException("description is null");
		}
		this.description = description;
	}
	
	/**
	 * Rebuilds a session from the object produced by getJsonObject; any check failing throws
	 * HttpSessionInvalidDataException instead of returning a partly filled session.
	 */
	public HttpSession(JsonObject sessionObject)
	{
		if (sessionObject.getString("magicPattern", "").compareTo(MAGIC_PATTERN) != 0)
		{
			throw new HttpSessionInvalidDataException("Invalid object data - magic pattern mismatch");
		}
		// Kept only to decide below whether the JSON carries a variables map.
		String loadedProductVersion = sessionObject.getString("productVersion", "");

		// Missing keys fall back to "", so a missing session name fails the blank-name check below
		// rather than the null check.
		this.sessionName = sessionObject.getString("sessionName", "");
		this.description = sessionObject.getString("description", "");
		if (this.sessionName == null)
		{
			throw new HttpSessionInvalidDataException("sessionName is null");
		}
		if (this.sessionName.trim().length() == 0)
		{
			throw new HttpSessionInvalidDataException("sessionName is an empty string");
		}
		if (this.description == null)
		{
			throw new HttpSessionInvalidDataException("description is null");
		}

		// A missing key means loop time; a present but unknown value such as 3 is rejected by the
		// set lookup that follows.
		this.measureSessionTimeAlgorithm = sessionObject.getInt("measureSessionTimeAlgorithm", MEASURE_SESSION_TIME_ALGORITHM_LOOP_TIME);
		if (!VALID_MEASURE_SESSION_TIME_ALGORITHMS_SET.contains(this.measureSessionTimeAlgorithm))
		{
			throw new HttpSessionInvalidDataException("invalid measureSessionTimeAlgorithm = " + this.measureSessionTimeAlgorithm);
		}
		
		// Collects every element id seen so far so a repeated id can be reported while loading.
		HashSet<Long> uniqueElementIdSet = new HashSet<Long>();
		JsonArray sessionElementsArray = sessionObject.get("sessionElementsArray").asArray();
		for (JsonValue jsonValue : sessionElementsArray)
		{
			JsonObject sessionElementObject = jsonValue.asObject();
			// Missing "elementType" gives -1, which no case matches, so the default branch throws
			// "Illegal element type: -1".
			int elementType = sessionElementObject.getInt("elementType", -1);
			// Missing "elementId" gives -1, so two elements that both lack an id collide on -1 and
			// the second one triggers the duplicate error.
			long elementId = sessionElementObject.getLong("elementId", -1); 
			boolean elementInactive = sessionElementObject.getBoolean("elementInactive", false);
			boolean measureSessionTimeElement = sessionElementObject.getBoolean("measureSessionTimeElement", false);

			// check for unique ID
			if (uniqueElementIdSet.contains(elementId))
			{
				throw new HttpSessionInvalidDataException("Duplicated element id detected: " + elementId);
			}
			uniqueElementIdSet.add(elementId);

			// Each case passes the same three common fields to the element's JSON constructor,
			// which reads its own type-specific fields; elements are appended in array order, so
			// list order matches the saved order.
			switch (elementType)
			{
			case AbstractSessionElement.TYPE_MEASUREMENT_GROUP:
				MeasurementGroupSessionElement measurementGroupSessionElement = new MeasurementGroupSessionElement(sessionElementObject, elementId, elementInactive, measureSessionTimeElement);
				this.sessionElementList.add(measurementGroupSessionElement);
				break;
				
			case AbstractSessionElement.TYPE_INPUT_FILE:
				InputFileSessionElement inputFileSessionElement = new InputFileSessionElement(sessionElementObject, elementId, elementInactive, measureSessionTimeElement);
				this.sessionElementList.add(inputFileSessionElement);
				break;
				
			case AbstractSessionElement.TYPE_BASIC_AUTHENTICATION:
				BasicAuthenticationSessionElement basicAuthenticationSessionElement = new BasicAuthenticationSessionElement(sessionElementObject, elementId, elementInactive, measureSessionTimeElement);
				this.sessionElementList.add(basicAuthenticationSessionElement);
				break;
				
			case AbstractSessionElement.TYPE_CLIENT_CERTIFICATE:
				ClientCertificateSessionElement clientCertificateSessionElement = new ClientCertificateSessionElement(sessionElementObject, elementId, elementInactive, measureSessionTimeElement);
				this.sessionElementList.add(clientCertificateSessionElement);
				break;
				
			case AbstractSessionElement.TYPE_DELAY_TIME:
				DelayTimeSessionElement delayTimeSessionElement = new DelayTimeSessionElement(sessionElementObject, elementId, elementInactive, measureSessionTimeElement);
				this.sessionElementList.add(delayTimeSessionElement);
				break;
				
			case AbstractSessionElement.TYPE_GENERAL_REQUEST_HEADER_FIELD:
				GeneralRequestHeaderFieldSessionElement generalRequestHeaderFieldSessionElement = new GeneralRequestHeaderFieldSessionElement(sessionElementObject, elementId, elementInactive, measureSessionTimeElement);
				this.sessionElementList.add(generalRequestHeaderFieldSessionElement);
				break;
				
	        case AbstractSessionElement.TYPE_USER_INPUT_FIELD:
	            UserInputFieldSessionElement userInputFieldSessionElement = new UserInputFieldSessionElement(sessionElementObject, elementId, elementInactive, measureSessionTimeElement);
	            this.sessionElementList.add(userInputFieldSessionElement);
	            break;
	            
			case AbstractSessionElement.TYPE_URL:
				URLSessionElement urlSessionElement = new URLSessionElement(sessionElementObject, elementId, elementInactive, measureSessionTimeElement);
				this.sessionElementList.add(urlSessionElement);
				break;
				
			case AbstractSessionElement.TYPE_URL_SYNCH_POINT:
				URLSynchPointSessionElement urlSynchPointSessionElement = new URLSynchPointSessionElement(sessionElementObject, elementId, elementInactive, measureSessionTimeElement);
				this.sessionElementList.add(urlSynchPointSessionElement);
				break;

			case AbstractSessionElement.TYPE_COOKIE_MODIFIER:
				CookieModifierSessionElement cookieModifierSessionElement = new CookieModifierSessionElement(sessionElementObject, elementId, elementInactive, measureSessionTimeElement);
				this.sessionElementList.add(cookieModifierSessionElement);
				break;

			case AbstractSessionElement.TYPE_PLUGIN:
				PluginSessionElement pluginSessionElement = new PluginSessionElement(sessionElementObject, elementId, elementInactive, measureSessionTimeElement);
				this.sessionElementList.add(pluginSessionElement);
				break;

			case AbstractSessionElement.TYPE_OUTBOUND_IP_ADDRESS:
				OutboundIpAddressSessionElement outboundIpAddressSessionElement = new OutboundIpAddressSessionElement(sessionElementObject, elementId, elementInactive, measureSessionTimeElement);
				this.sessionElementList.add(outboundIpAddressSessionElement);
				break;

			case AbstractSessionElement.TYPE_CONDITIONAL_JUMP:
				ConditionalJumpSessionElement conditionalJumpSessionElement = new ConditionalJumpSessionElement(sessionElementObject, elementId, elementInactive, measureSessionTimeElement);
				this.sessionElementList.add(conditionalJumpSessionElement);
				break;
			
			case AbstractSessionElement.TYPE_OUTPUT_FILE:
				OutputFileSessionElement outputFileSessionElement = new OutputFileSessionElement(sessionElementObject, elementId, elementInactive, measureSessionTimeElement);
				this.sessionElementList.add(outputFileSessionElement);
				break;
				
            case AbstractSessionElement.TYPE_DATADOG_INTEGRATION:
                DatadogIntegrationSessionElement datadogIntegrationSessionElement = new DatadogIntegrationSessionElement(sessionElementObject, elementId, elementInactive, measureSessionTimeElement);
                this.sessionElementList.add(datadogIntegrationSessionElement);
                break;
				
			default:
				throw new HttpSessionInvalidDataException("Illegal element type: " + elementType);
			}
		}
		
		// 4.0.11 - try reading new variables map
		if (ProductSettings.isEqualOrNewerProductVersion(loadedProductVersion, "4.0.11"))
		{
			// Only read when the saved product version is at least 4.0.11; for older data the
			// empty map from the field initializer is kept.
			JsonObject variablesMapObject = sessionObject.get("variablesMap").asObject();
			this.variablesMap = new VariablesMap(variablesMapObject, false);
		}
		
		// Runs last so the variables map is checked against the complete element list just built.
		this.cleanup();
	}

	// =================================================================================================================
	
	public void cleanup() // call this method after loading the HttpSession
	{
		// Passes this whole session so the variables map can check its assigners and extractors
		// against the current elements; the constructor and removeSessionElement both end up here.
		this.variablesMap.cleanupInvalidVarAssignersAndExtractors(this);
	}
	
	// =================================================================================================================
	
	public void replaceVariablesMap(VariablesMap variablesMap)
	{
		// Swaps the map without running cleanup, so the caller must make sure the new map fits the
		// current elements.
		this.variablesMap = variablesMap;
	}
	
	// =================================================================================================================
	
	public void setTransientContext(long projectId, String projectName, long testplanId, String testplanName, String fileName)
	{
		// replace null by empty string
		if (projectName == null)
		{
			// Nulls become "" so getTransientContextObject never writes a null name.
			projectName = "";
		}
		if (testplanName == null)
		{
			testplanName = "";
		}
		if (fileName == null)
		{
			fileName = "";
		}
		
		this.projectId = projectId;
		this.projectName = projectName;
		this.testplanId = testplanId;
		this.testplanName = testplanName;
		this.fileName = fileName;
	}
	
	// -----------------------------------------------------------------------------------------------------------------
	
	public long getTransientProjectId()
	{
		return this.projectId;
	}
	
	public String getTransientProjectName()
	{
		return this.projectName;
	}
	
	public long getTransientTestplanId()
	{
		return this.testplanId;
	}
	
	public String getTransientTestplanName()
	{
		return this.testplanName;
	}
	
	public String getTransientFileName()
	{
		return this.fileName;
	}
	
	// =================================================================================================================
	
	public void setSessionName(String sessionName)
	{
		// Unlike the constructor, which throws IllegalArgumentException, this setter signals the
		// same two problems with HttpSessionInvalidDataException.
		if (sessionName == null)
		{
			throw new HttpSessionInvalidDataException("sessionName is null");
		}
		if (sessionName.trim().length() == 0)
		{
			throw new HttpSessionInvalidDataException("sessionName is an empty string");
		}
		this.sessionName = sessionName;
	}
	
	public String getSessionName()
	{
		return this.sessionName;
	}
	
	// -----------------------------------------------------------------------------------------------------------------
	
	public void setDescription(String description)
	{
		// Only null is rejected; an empty description is valid.
		if (description == null)
		{
			throw new HttpSessionInvalidDataException("description is null");
		}
		this.description = description;
	}
	
	public String getDescription()
	{
		return this.description;
	}

	// -----------------------------------------------------------------------------------------------------------------
	
	public void setMeasureSessionTimeAlgorithm(int measureSessionTimeAlgorithm) throws HttpSessionInvalidDataException
	{
		// Uses the same set as loading, so a value accepted here will also load again after
		// saving.
		if (!VALID_MEASURE_SESSION_TIME_ALGORITHMS_SET.contains(measureSessionTimeAlgorithm))
		{
			throw new HttpSessionInvalidDataException("invalid measureSessionTimeAlgorithm = " + measureSessionTimeAlgorithm);
		}
		this.measureSessionTimeAlgorithm = measureSessionTimeAlgorithm;
	}
	
	public int getMeasureSessionTimeAlgorithm()
	{
		return this.measureSessionTimeAlgorithm;
	}
	
	/**
	 * Maps an algorithm id to the text shown by dumpToStdout; ids outside the two known constants
	 * give "???".
	 */
	public static String measureSessionTimeAlgorithmToString(int measureSessionTimeAlgorithm)
	{
		switch (measureSessionTimeAlgorithm)
		{
		case MEASURE_SESSION_TIME_ALGORITHM_LOOP_TIME: 
			return "loop time";
		
		case MEASURE_SESSION_TIME_ALGORITHM_SELECTED_ELEMENTS:
			return "selected elements";
		}

		return "???";
	}
	
	// =================================================================================================================
	
	public int getNumberOfSessionElements()
	{
		synchronized (this.sessionElementList)
		{
			return this.sessionElementList.size();
		}
	}

	/**
	 * Counts elements whose inactive flag is false; for a list of five with two inactive the
	 * result is 3.
	 */
	public int getNumberOfActiveSessionElements()
	{
		synchronized (this.sessionElementList)
		{
			int result = 0;
			for (AbstractSessionElement sessionElement : this.sessionElementList)
			{
				if (!sessionElement.isElementInactive())
				{
					result++;
				}
			}
			return result;
		}
	}
	
	// -----------------------------------------------------------------------------------------------------------------
	
	public ArrayList<AbstractSessionElement> getSessionElementList()
	{
		// Returns the internal list itself rather than a copy, so changes made through it change
		// this session.
		synchronized (this.sessionElementList)
		{
			return this.sessionElementList;
		}
	}

	public void clearSessionElementList()
	{
		synchronized (this.sessionElementList)
		{
			this.sessionElementList.clear();
		}
	}

	// -----------------------------------------------------------------------------------------------------------------
	
	/**
	 * return a new filtered list of session elements of a specific type
	 * @param elementType the element type to filter for
	 * @param activeOnly if true only return active elements
	 */
	public ArrayList<AbstractSessionElement> getSessionElementList(int elementType, boolean activeOnly)
	{
		// Builds a new list, so callers may change it without touching the session; with
		// activeOnly false, inactive elements of the type are included.
		synchronized (this.sessionElementList)
		{
			ArrayList<AbstractSessionElement> resultList = new ArrayList<AbstractSessionElement>();
			for (AbstractSessionElement sessionElement : this.sessionElementList)
			{
				if (sessionElement.getElementType() == elementType)
				{
					boolean addElement = true;
					if (activeOnly && sessionElement.isElementInactive())
					{
						addElement = false;
					}
					if (addElement)
					{
						resultList.add(sessionElement);
					}
				}
			}
			return resultList;
		}
	}
	
	/**
	 * Scans from the start and stops at the element with beforeElementId, which is itself left
	 * out. If that id is not in the list, every matching element is returned, as the loop then
	 * runs to the end.
	 */
	public ArrayList<AbstractSessionElement> getSessionElementListBefore(int elementType, long beforeElementId, boolean activeOnly)
	{
		synchronized (this.sessionElementList)
		{
			ArrayList<AbstractSessionElement> resultList = new ArrayList<AbstractSessionElement>();
			for (AbstractSessionElement sessionElement : this.sessionElementList)
			{
				if (sessionElement.getElementId() == beforeElementId)
				{
					break;
				}
				
				if (sessionElement.getElementType() == elementType)
				{
					boolean addElement = true;
					if (activeOnly && sessionElement.isElementInactive())
					{
						addElement = false;
					}
					if (addElement)
					{
						resultList.add(sessionElement);
					}
				}
			}
			return resultList;
		}
	}
	
	/**
	 * Collects matches only once the element with afterElementId has been passed; that element is
	 * skipped by the continue. If the id is absent the flag never turns true and the result is
	 * empty.
	 */
	public ArrayList<AbstractSessionElement> getSessionElementListAfter(int elementType, long afterElementId, boolean activeOnly)
	{
		synchronized (this.sessionElementList)
		{
			boolean atAfterElement = false;
			ArrayList<AbstractSessionElement> resultList = new ArrayList<AbstractSessionElement>();
			for (AbstractSessionElement sessionElement : this.sessionElementList)
			{
				if (sessionElement.getElementId() == afterElementId)
				{
					atAfterElement = true;
					continue;
				}
				
				if ( (atAfterElement) && (sessionElement.getElementType() == elementType) )
				{
					boolean addElement = true;
					if (activeOnly && sessionElement.isElementInactive())
					{
						addElement = false;
					}
					if (addElement)
					{
						resultList.add(sessionElement);
					}
				}
			}
			return resultList;
		}
	}
	
	// -----------------------------------------------------------------------------------------------------------------
	
	/**
	 * add session element at the end of the list
	 */ 
	public void addSessionElement(AbstractSessionElement sessionElement)
	{
		synchronized (this.sessionElementList)
		{
			this.sessionElementList.add(sessionElement);
		}
	}
	
	/**
	 * Inserts directly after the element with the given id, or throws IllegalArgumentException if
	 * it is not present. The id of the new element is not checked for uniqueness here.
	 */
	public void addSessionElement(AbstractSessionElement sessionElement, long addAfterElementId)
	{
		synchronized (this.sessionElementList)
		{
			// Called while holding the list lock; getSessionElementIndex takes the same lock
			// again, which Java allows for the same thread.
			int afterIndex = getSessionElementIndex(addAfterElementId);
			if (afterIndex == -1)
			{
				throw new IllegalArgumentException("Invalid addAfterElementId");
			}
			// Example: with three elements and the anchor at index 2, the new index is 3, which
			// equals the size, so the element is appended; with the anchor at index 0 it is
			// inserted at index 1.
			afterIndex = afterIndex + 1;
			if (afterIndex >= this.sessionElementList.size())
			{
				this.sessionElementList.add(sessionElement);
			}
			else
			{
				this.sessionElementList.add(afterIndex, sessionElement);
			}
		}
	}
	
	public void insertSessionElement(int index, AbstractSessionElement sessionElement)
	{
		synchronized (this.sessionElementList)
		{
			// No bounds check here; an index outside 0 to size makes ArrayList throw
			// IndexOutOfBoundsException.
			this.sessionElementList.add(index, sessionElement);
		}
	}
	
	// -----------------------------------------------------------------------------------------------------------------
	
	public boolean removeSessionElement(long elementId)
	{
		synchronized (this.sessionElementList)
		{
			// Removes only the first element with the id; returning right after the removal means
			// the loop never continues over the changed list.
			for (AbstractSessionElement sessionElement : this.sessionElementList)
			{
				if (sessionElement.getElementId() == elementId)
				{
					this.sessionElementList.remove(sessionElement);

					this.variablesMap.cleanupInvalidVarAssignersAndExtractors(this); // clean up if a deleted element of the HttpSession model was referenced from within a Variable

					return true;
				}
			}
			return false;
		}
	}
	
	public AbstractSessionElement getSessionElement(long elementId)
	{
		synchronized (this.sessionElementList)
		{
			for (AbstractSessionElement sessionElement : this.sessionElementList)
			{
				if (sessionElement.getElementId() == elementId)
				{
					return sessionElement;
				}
			}
			// A null result means no element has the id.
			return null;
		}
	}

	public AbstractSessionElement getSessionElementByIndex(int index)
	{
		synchronized (this.sessionElementList)
		{
			// Out-of-range indexes such as -1 or size give null instead of an exception.
			if ( (index < 0) || (index >= this.sessionElementList.size()) )
			{
				return null;
			}
			else
			{
				return this.sessionElementList.get(index);
			}
		}
	}
	
	/**
	 * Returns the position of the first element with the id, or -1; addSessionElement relies on -1
	 * to detect a missing anchor.
	 */
	public int getSessionElementIndex(long elementId)
	{
		synchronized (this.sessionElementList)
		{
			int index = 0;
			for (AbstractSessionElement sessionElement : this.sessionElementList)
			{
				if (sessionElement.getElementId() == elementId)
				{
					return index;
				}
				index++;
			}
			return -1;
		}
	}
	
	// -----------------------------------------------------------------------------------------------------------------

	public ArrayList<URLSessionElement> getUrlSessionElementsByHostname(String hostname) throws MalformedURLException 
	{
		// Looks at URL elements of any activity state and compares hosts ignoring case.
		ArrayList<URLSessionElement> resultList = new ArrayList<URLSessionElement>();
		// Takes a filtered copy under the lock, so the URL parsing below runs on that copy without
		// holding the lock.
		ArrayList<AbstractSessionElement> sessionElementList = this.getSessionElementList(AbstractSessionElement.TYPE_URL, false);
		for (AbstractSessionElement sessionElement : sessionElementList)
		{
			URLSessionElement urlSessionElement = (URLSessionElement) sessionElement; 
			// Nothing here catches MalformedURLException, so one such exception from parsing an
			// element's URL ends the whole search and is passed on to the caller.
			ParseURL parseURL = new ParseURL(urlSessionElement.getUrl()); // uses "com.galnemex.tools.lib.ParseURL"
			if (parseURL.getHost().equalsIgnoreCase(hostname))
			{
				resultList.add(urlSessionElement);
			}
		}
		return resultList;
	}

	/**
	 * return a list of all URL Session Elements whose URL matches the given hostname and port
	 * @param hostname the hostname, compared case-insensitive
	 * @param port the port
	 * @throws MalformedURLException 
	 */
	public ArrayList<URLSessionElement> getUrlSessionElementsByHostnameAndPort(String hostname, int port) throws MalformedURLException 
	{
		ArrayList<URLSessionElement> resultList = new ArrayList<URLSessionElement>();
		ArrayList<AbstractSessionElement> sessionElementList = this.getSessionElementList(AbstractSessionElement.TYPE_URL, false);
		for (AbstractSessionElement sessionElement : sessionElementList)
		{
			URLSessionElement urlSessionElement = (URLSessionElement) sessionElement; 
			ParseURL parseURL = new ParseURL(urlSessionElement.getUrl()); // uses "com.galnemex.tools.lib.ParseURL"
			// Both host and port must match; the port is compared as ParseURL reports it for each
			// element's URL.
			if ( (parseURL.getHost().equalsIgnoreCase(hostname)) && (parseURL.getPort() == port) )
			{
				resultList.add(urlSessionElement);
			}
		}
		return resultList;
	}
	
	// =================================================================================================================
	
	public VariablesMap getVariablesMap()
	{
		return this.variablesMap;
	}
	
	// =================================================================================================================
	
	public String getSessionFileName() // utility function
	{
		// Example: session name "Login" gives "HttpSession_Login.json"; the name is used as it is,
		// without changes.
		return SESSION_FILE_NAME_PREFIX + this.sessionName + SESSION_FILE_NAME_EXTENSION;
	}

	// =================================================================================================================
	
	public static ArrayList<AbstractSessionElement> cloneElementList(ArrayList<AbstractSessionElement> originalList)
	{
		// Maps each original input file element id to the id of its clone, so references in cloned
		// authentication and certificate elements can be pointed at the clones.
		HashMap<Long, Long> oldNewInputFileIdMap = new HashMap<Long, Long>();
		ArrayList<AbstractSessionElement> clonedList = new ArrayList<AbstractSessionElement>();
		
		// remember old and new ids of cloned input file elements, so that later authentication elements referencing an input file can be relinked
		for (AbstractSessionElement originalElement : originalList)
		{
			if (originalElement.getElementType() == AbstractSessionElement.TYPE_INPUT_FILE)
			{
				long oldId = originalElement.getElementId();
				AbstractSessionElement clonedElement = originalElement.clone();
				// Read back from the clone and recorded, so later references use whatever id the
				// clone carries.
				long newId =  clonedElement.getElementId();
				oldNewInputFileIdMap.put(oldId, newId);
				clonedList.add(clonedElement);
			}
			else
			if (originalElement.getElementType() == AbstractSessionElement.TYPE_BASIC_AUTHENTICATION)
			{
				BasicAuthenticationSessionElement oldSessionElement = (BasicAuthenticationSessionElement) originalElement;
				BasicAuthenticationSessionElement newSessionElement = oldSessionElement.clone();
				
				// change the link for the basic auth challenge if its an input file challenge
				if ( (oldSessionElement.getSourceType() == BasicAuthenticationSessionElement.SOURCE_TYPE_INPUT_FILE) && 
						(oldNewInputFileIdMap.containsKey(oldSessionElement.getInputFileSessionElementId())) )
				{
					newSessionElement.setInputFileSessionElementId(oldNewInputFileIdMap.get(oldSessionElement.getInputFileSessionElementId()));
				}
					
				clonedList.add(newSessionElement);
			}
			else
			if (originalElement.getElementType() == AbstractSessionElement.TYPE_CLIENT_CERTIFICATE)
			{
				ClientCertificateSessionElement oldSessionElement = (ClientCertificateSessionElement) originalElement;
				ClientCertificateSessionElement newSessionElement = oldSessionElement.clone();

				// change the link for the client certificate input file session element reference
				if ( (oldSessionElement.getCertSource() == ClientCertificateSessionElement.CERT_SOURCE_INPUT_FILE) && 
						(oldNewInputFileIdMap.containsKey(oldSessionElement.getInputFileSessionElementId())) )
				{
					newSessionElement.setInputFileSessionElementId(oldNewInputFileIdMap.get(oldSessionElement.getInputFileSessionElementId()));
				}
				
				clonedList.add(newSessionElement);
			}
			else
			{
				// Other element types are cloned without any relinking.
				clonedList.add(originalElement.clone());
			}
		}
		
		return clonedList;
	}
	
	// =================================================================================================================
	
	public JsonObject getOverviewJsonObject()
	{
		// Holds the header fields shared by every saved session; getJsonObject starts from this
		// object.
		JsonObject jsonObject = new JsonObject();
		jsonObject.add("magicPattern", MAGIC_PATTERN);
		// Written as the fixed version string; the JSON constructor compares this value against
		// 4.0.11 to decide whether to read "variablesMap".
		jsonObject.add("productVersion", "4.8.66");
		jsonObject.add("sessionName", this.sessionName);
		jsonObject.add("description", this.description);
		jsonObject.add("measureSessionTimeAlgorithm", this.measureSessionTimeAlgorithm);
		return jsonObject;
	}
	
	/**
	 * Produces the context values that the JSON constructor does not read back, so they survive
	 * only as data in the saved file.
	 */
	public JsonObject getTransientContextObject()
	{
		JsonObject jsonObject = new JsonObject();
		jsonObject.add("projectId", this.projectId);
		jsonObject.add("projectName", this.projectName);
		jsonObject.add("testplanId", this.testplanId);
		jsonObject.add("testplanName", this.testplanName);
		jsonObject.add("fileName", this.fileName);
		return jsonObject;
	}
	
	/**
	 * Writes the header, optionally the context object, the elements in list order and the
	 * variables map. Skipping inactive elements can leave a saved session with fewer elements than
	 * this one.
	 */
	public JsonObject getJsonObject(boolean includeTransientContext, boolean stripRecordedUrlData, boolean excludeInactiveElements)
	{
		JsonObject jsonObject = getOverviewJsonObject();
		if (includeTransientContext)
		{
			jsonObject.add("transientContext", getTransientContextObject());
		}
		
		JsonArray sessionElementsArray = new JsonArray();
		// The element loop runs under the list lock so the array reflects one consistent list.
		synchronized (this.sessionElementList)
		{
			for (AbstractSessionElement sessionElement : this.sessionElementList)
			{
				// check for active element
				if ( (excludeInactiveElements) && (sessionElement.isElementInactive()) )
				{
					continue;
				}
				
				// Element types whose serialization takes the context flag get their own case;
				// types without a case, such as delay time, fall to the default and use the
				// no-argument form.
				switch (sessionElement.getElementType())
				{
				case AbstractSessionElement.TYPE_URL:
					URLSessionElement urlSessionElement = (URLSessionElement) sessionElement;
					// Only URL elements receive stripRecordedUrlData; other types ignore it.
					sessionElementsArray.add(urlSessionElement.toJsonObject(includeTransientContext, stripRecordedUrlData));
					break;
					
				case AbstractSessionElement.TYPE_INPUT_FILE:
                    InputFileSessionElement inputFileSessionElement = (InputFileSessionElement) sessionElement;
                    sessionElementsArray.add(inputFileSessionElement.toJsonObject(includeTransientContext));
                    break;
                    
				case AbstractSessionElement.TYPE_CLIENT_CERTIFICATE:
					ClientCertificateSessionElement clientCertificateSessionElement = (ClientCertificateSessionElement) sessionElement;
					sessionElementsArray.add(clientCertificateSessionElement.toJsonObject(includeTransientContext));
					break;
					
				case AbstractSessionElement.TYPE_GENERAL_REQUEST_HEADER_FIELD:
					GeneralRequestHeaderFieldSessionElement generalRequestHeaderFieldSessionElement = (GeneralRequestHeaderFieldSessionElement) sessionElement;
					sessionElementsArray.add(generalRequestHeaderFieldSessionElement.toJsonObject(includeTransientContext));
					break;
					
				case AbstractSessionElement.TYPE_USER_INPUT_FIELD:
					UserInputFieldSessionElement userInputFieldSessionElement = (UserInputFieldSessionElement) sessionElement;
					sessionElementsArray.add(userInputFieldSessionElement.toJsonObject(includeTransientContext));
					break;
	                    
				case AbstractSessionElement.TYPE_CONDITIONAL_JUMP:
					ConditionalJumpSessionElement conditionalJumpSessionElement = (ConditionalJumpSessionElement) sessionElement;
					sessionElementsArray.add(conditionalJumpSessionElement.toJsonObject(includeTransientContext));
					break;
			                    
				case AbstractSessionElement.TYPE_OUTPUT_FILE:
					OutputFileSessionElement outputFileSessionElement = (OutputFileSessionElement) sessionElement;
					// Output file elements are always written with false for their second
					// argument, whatever this method was given.
					sessionElementsArray.add(outputFileSessionElement.toJsonObject(includeTransientContext, false));
					break;
					
				case AbstractSessionElement.TYPE_PLUGIN:
					PluginSessionElement pluginSessionElement = (PluginSessionElement) sessionElement;
					sessionElementsArray.add(pluginSessionElement.toJsonObject(includeTransientContext));
					break;
					
				case AbstractSessionElement.TYPE_COOKIE_MODIFIER:
					CookieModifierSessionElement cookieModifierSessionElement = (CookieModifierSessionElement) sessionElement;
					sessionElementsArray.add(cookieModifierSessionElement.toJsonObject(includeTransientContext));
					break;
					
				case AbstractSessionElement.TYPE_OUTBOUND_IP_ADDRESS:
					OutboundIpAddressSessionElement outboundIpAddressSessionElement = (OutboundIpAddressSessionElement) sessionElement;
					sessionElementsArray.add(outboundIpAddressSessionElement.toJsonObject(includeTransientContext));
					break;
					
                case AbstractSessionElement.TYPE_DATADOG_INTEGRATION:
                    DatadogIntegrationSessionElement datadogIntegrationSessionElement = (DatadogIntegrationSessionElement) sessionElement;
                    // This element type is written with the no-argument form, so
                    // includeTransientContext does not reach it.
                    sessionElementsArray.add(datadogIntegrationSessionElement.toJsonObject());
                    break;
					
					
				default:
					sessionElementsArray.add(sessionElement.toJsonObject());
					break;
				}
			}
		}
		jsonObject.add("sessionElementsArray", sessionElementsArray);
		
		// Always written, so any session saved by this method can be read back by the
		// constructor's variables map branch.
		jsonObject.add("variablesMap", this.variablesMap.getJsonObject(false));

		return jsonObject;
	}

	// =================================================================================================================

	public void dumpToStdout()
	{
		// Prints a header line, the session fields, each element's own dump in list order, the
		// variables map and a closing line, in that order.
		System.out.println("=== vvv === " + getClass().getSimpleName() + "=== vvv ===");
		System.out.println("sessionName = " + this.sessionName);
		System.out.println("description = " + this.description);
		System.out.println("measureSessionTimeAlgorithm = " + measureSessionTimeAlgorithmToString(this.measureSessionTimeAlgorithm));
		// Only the element loop holds the list lock; the variables map dump runs after it is
		// released.
		synchronized (this.sessionElementList)
		{
			for (AbstractSessionElement sessionElement : this.sessionElementList)
			{	
				sessionElement.dumpToStdout();
			}
		}

		this.variablesMap.dumpToStdout();
		
		System.out.println("=== ^^^ === " + getClass().getSimpleName() + "=== ^^^ ===");
	}
}
