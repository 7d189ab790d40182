/*
 * Converts a list of session elements to and from one JSON export object. Writing goes through
 * getJsonObject. It stamps the magic pattern and a version string, then appends each element's own
 * toJsonObject result in list order. Reading goes through the JsonObject constructor. It checks
 * the magic pattern, walks the element array, and dispatches on each entry's elementType to the
 * matching element subclass constructor. A bad pattern, a repeated elementId or an unknown type
 * aborts the import with HttpSessionInvalidDataException, so no partially built object is
 * returned.
 */
package com.galnemex.server.httpsession;

import java.util.ArrayList;
import java.util.HashSet;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

public class ExportMultipleSessionElements {

	public static final String EXPORT_FILE_NAME_PREFIX = "HttpSessionExport_";
	public static final String EXPORT_FILE_NAME_EXTENSION = ".json";

	/**
	 * Marker written under the key magicPattern by getJsonObject and required verbatim by the JSON
	 * constructor. Changing it makes earlier exports unreadable, and a missing key falls back to
	 * the default and fails the comparison.
	 */
	public static final String MAGIC_PATTERN = "ExportHttpSessionElements";

	/**
	 * Elements in export order. The list given to the first constructor is stored by reference, so
	 * later changes by the caller show up here and in getJsonObject.
	 */
	private ArrayList<AbstractSessionElement> exportElementList;

	
	/**
	 * Wraps an already built element list for export. Unlike the JSON constructor, it makes no
	 * check of ids or types.
	 */
	public ExportMultipleSessionElements(ArrayList<AbstractSessionElement> exportElementList) {
		this.exportElementList = exportElementList;
	}

	
	/**
	 * Rebuilds the element list from an object in the form getJsonObject writes, validating each
	 * entry as it goes.
	 */
	public ExportMultipleSessionElements(JsonObject exportObject) throws HttpSessionInvalidDataException {
		exportElementList = new ArrayList<AbstractSessionElement>();

		// compareTo returns zero only for an exact, case-sensitive match of the whole string.
		String magicPattern = exportObject.getString("magicPattern", "");
		if(magicPattern.compareTo(MAGIC_PATTERN) != 0) {
			throw new HttpSessionInvalidDataException("Invalid object data - magic pattern mismatch");
		}
		
		String productVersion = exportObject.getString("productVersion", "");      //not used yet
		
		int elementType;
		long elementId;
		boolean elementInactive;
		boolean measureSessionTimeElement;
		// Ids seen so far in this import. Entries without an elementId all default to -1, so the
		// second such entry is rejected as a duplicate.
		HashSet<Long> uniqueElementIdSet = new HashSet<Long>();
		
		JsonArray exportsElementsArray = exportObject.get("exportsElementsArray").asArray();
		// Entries are processed in array order, so the rebuilt list keeps the exported order.
		for(JsonValue jsonValue : exportsElementsArray) {
			JsonObject sessionElementObject = jsonValue.asObject();

			// A missing elementType defaults to -1, and missing flags default to false.
			elementType = sessionElementObject.getInt("elementType", -1);
			elementId = sessionElementObject.getLong("elementId", -1);
			elementInactive = sessionElementObject.getBoolean("elementInactive", false);
			measureSessionTimeElement = sessionElementObject.getBoolean("measureSessionTimeElement", false);

			// The duplicate check runs before the type switch, so earlier entries are already
			// built when it fails. For example, ids 5, 7, 5 fail on the third entry.
			if(uniqueElementIdSet.contains(elementId)) {      //check uniqueness
				throw new HttpSessionInvalidDataException("Duplicated element id detected: " + elementId);
			}
			uniqueElementIdSet.add(elementId);

			// Each case hands the raw entry plus the common fields to the subclass constructor,
			// which reads its own keys and may throw its own HttpSessionInvalidDataException. A
			// new element type needs a case here, or imports of it end in default.
			switch(elementType) {
				case AbstractSessionElement.TYPE_MEASUREMENT_GROUP:
					MeasurementGroupSessionElement measurementGroupSessionElement = new MeasurementGroupSessionElement(sessionElementObject, elementId, elementInactive, measureSessionTimeElement);
					exportElementList.add(measurementGroupSessionElement);
					break;

				case AbstractSessionElement.TYPE_INPUT_FILE:
					InputFileSessionElement inputFileSessionElement = new InputFileSessionElement(sessionElementObject, elementId, elementInactive, measureSessionTimeElement);
					exportElementList.add(inputFileSessionElement);
					break;

				case AbstractSessionElement.TYPE_BASIC_AUTHENTICATION:
					BasicAuthenticationSessionElement basicAuthenticationSessionElement = new BasicAuthenticationSessionElement(sessionElementObject, elementId, elementInactive, measureSessionTimeElement);
					exportElementList.add(basicAuthenticationSessionElement);
					break;

				case AbstractSessionElement.TYPE_CLIENT_CERTIFICATE:
					ClientCertificateSessionElement clientCertificateSessionElement = new ClientCertificateSessionElement(sessionElementObject, elementId, elementInactive, measureSessionTimeElement);
					exportElementList.add(clientCertificateSessionElement);
					break;

				case AbstractSessionElement.TYPE_DELAY_TIME:
					DelayTimeSessionElement delayTimeSessionElement = new DelayTimeSessionElement(sessionElementObject, elementId, elementInactive, measureSessionTimeElement);
					exportElementList.add(delayTimeSessionElement);
					break;

				case AbstractSessionElement.TYPE_GENERAL_REQUEST_HEADER_FIELD:
					GeneralRequestHeaderFieldSessionElement generalRequestHeaderFieldSessionElement = new GeneralRequestHeaderFieldSessionElement(sessionElementObject, elementId, elementInactive, measureSessionTimeElement);
					exportElementList.add(generalRequestHeaderFieldSessionElement);
					break;

				case AbstractSessionElement.TYPE_USER_INPUT_FIELD:
					UserInputFieldSessionElement userInputFieldSessionElement = new UserInputFieldSessionElement(sessionElementObject, elementId, elementInactive, measureSessionTimeElement);
					exportElementList.add(userInputFieldSessionElement);
					break;

				case AbstractSessionElement.TYPE_URL:
					URLSessionElement urlSessionElement = new URLSessionElement(sessionElementObject, elementId, elementInactive, measureSessionTimeElement);
					exportElementList.add(urlSessionElement);
					break;

				case AbstractSessionElement.TYPE_URL_SYNCH_POINT:
					URLSynchPointSessionElement urlSynchPointSessionElement = new URLSynchPointSessionElement(sessionElementObject, elementId, elementInactive, measureSessionTimeElement);
					exportElementList.add(urlSynchPointSessionElement);
					break;

				case AbstractSessionElement.TYPE_COOKIE_MODIFIER:
					CookieModifierSessionElement cookieModifierSessionElement = new CookieModifierSessionElement(sessionElementObject, elementId, elementInactive, measureSessionTimeElement);
					exportElementList.add(cookieModifierSessionElement);
					break;

				case AbstractSessionElement.TYPE_PLUGIN:
					PluginSessionElement pluginSessionElement = new PluginSessionElement(sessionElementObject, elementId, elementInactive, measureSessionTimeElement);
					exportElementList.add(pluginSessionElement);
					break;

				case AbstractSessionElement.TYPE_OUTBOUND_IP_ADDRESS:
					OutboundIpAddressSessionElement outboundIpAddressSessionElement = new OutboundIpAddressSessionElement(sessionElementObject, elementId, elementInactive, measureSessionTimeElement);
					exportElementList.add(outboundIpAddressSessionElement);
					break;

				case AbstractSessionElement.TYPE_OUTPUT_FILE:
					OutputFileSessionElement outputFileSessionElement = new OutputFileSessionElement(sessionElementObject, elementId, elementInactive, measureSessionTimeElement);
					exportElementList.add(outputFileSessionElement);
					break;

				case AbstractSessionElement.TYPE_DATADOG_INTEGRATION:
					DatadogIntegrationSessionElement datadogIntegrationSessionElement = new DatadogIntegrationSessionElement(sessionElementObject, elementId, elementInactive, measureSessionTimeElement);
					exportElementList.add(datadogIntegrationSessionElement);
					break;

				// Unknown types abort the whole import instead of being skipped.
				default:
					throw new HttpSessionInvalidDataException("Illegal element type: " + elementType);
			}
		}
	}


	/**
	 * Returns the live list, not a copy.
	 */
	public ArrayList<AbstractSessionElement> getExportElementList() {
		return this.exportElementList;
	}

	
	/**
	 * Builds the object the JSON constructor reads back. Each element's toJsonObject must supply
	 * the elementType, elementId and flag keys that the constructor reads.
	 */
	public JsonObject getJsonObject() {
		JsonObject jsonObject = new JsonObject();
		jsonObject.add("magicPattern", MAGIC_PATTERN);                                            //don't modify !!!
		jsonObject.add("productVersion", "4.8.66");

		JsonArray exportsElementsArray = new JsonArray();
		// Elements are serialized in list order, which the JSON constructor preserves on import.
		for(AbstractSessionElement sessionElement : exportElementList) {
			exportsElementsArray.add(sessionElement.toJsonObject());
		}
		jsonObject.add("exportsElementsArray", exportsElementsArray);

		return jsonObject;
	}

	
	/**
	 * Prints a begin marker, then each element's own dump in list order, then an end marker.
	 */
	public void dumpToStdout() {
		System.out.println("=== vvv === " + this.getClass().getSimpleName() + "=== vvv ===");
		for(AbstractSessionElement sessionElement : exportElementList) {
			sessionElement.dumpToStdout();
		}
		System.out.println("=== ^^^ === " + this.getClass().getSimpleName() + "=== ^^^ ===");
	}
}
