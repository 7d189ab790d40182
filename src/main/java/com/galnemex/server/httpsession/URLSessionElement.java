/*
 * Holds the settings of one HTTP request step in a session. These are the method, the URL, and a
 * request body that is either inline bytes or a file found by project and testplan ids. They also
 * include extra header fields, checks on the response's status code, content type and two texts,
 * an error action, a plugin list and an optional recorded request/response pair. Objects come from
 * a method and URL, from a RecordedURL, or from a JsonObject, and toJsonObject writes back the
 * keys the JSON constructor reads, so the two must change together. The content getters are tied
 * to requestContentSource: the inline getter needs the direct source and the file getters need the
 * file source. Transient fields hold per-run state: a file flag, a file hash, and the last
 * exchanged request and response, which can be turned into the recorded URL.
 */
package com.galnemex.server.httpsession;

import com.galnemex.server.httpsession.recording.RecordedHTTPRequest;
import com.galnemex.server.httpsession.recording.RecordedHTTPResponse;
import com.galnemex.server.httpsession.recording.RecordedURL;
import com.galnemex.server.httpsession.testprocessor.DebuggerUserDirAndFileLib;
import com.galnemex.server.utils.Lib;
import com.galnemex.server.utils.VerifyBasicInput;
import com.galnemex.tools.http.HTTPContentTooLargeException;
import com.galnemex.tools.http.HTTPContentTruncatedException;
import com.galnemex.tools.http.HTTPRequest;
import com.galnemex.tools.http.HTTPResponse;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

public class URLSessionElement extends AbstractSessionElement
{
	/**
	 * Values for requestContentSource: 1 sends requestContent inline, 2 takes the body from a file
	 * read by getRequestContentFromFile.
	 */
	public static final int REQUEST_CONTENT_SOURCE_DIRECT = 1;
	public static final int REQUEST_CONTENT_SOURCE_FROM_FILE = 2;
	/**
	 * Checked by setRequestContentSource; any other int is rejected there.
	 */
	public static final HashSet<Integer> VALID_REQUEST_CONTENT_SOURCE_SET = new HashSet<>(Arrays.asList(REQUEST_CONTENT_SOURCE_DIRECT, REQUEST_CONTENT_SOURCE_FROM_FILE));
	
	private String httpRequestMethod = "";
	private String url = "";
	private boolean executeAsynchronous = false;
	private boolean enableImplicitVariableAssigners = false;
	/**
	 * Default -1; setSpecificHTTPProcessingTimeoutMillis accepts -1 and any larger value.
	 */
	private long specificHTTPProcessingTimeoutMillis = -1;
	private String requestContentType = "";
	private String requestContentCharset = "";
	private int requestContentSource = REQUEST_CONTENT_SOURCE_DIRECT;
	/**
	 * Inline body for the direct source. It starts empty and is emptied again by
	 * setRequestContentFile, and it is stored and returned by reference, not copied.
	 */
	private byte[] requestContent = new byte[0];
	/**
	 * File location for the file source: project id, testplan id, and a file name checked by
	 * VerifyBasicInput.verifyFileOrDirectoryName; -1 and empty until set.
	 */
	private long requestContentFileProjectId = -1;
	private long requestContentFileTestplanId = -1;
	private String requestContentFileFileName = "";
	private boolean sendZeroContentLength = false;
	
	private ArrayList<HttpHeaderField> additionalRequestHeaderFieldList = new ArrayList<HttpHeaderField>();
	/**
	 * TreeSets keep entries sorted and unique, so serialization, dumps and getValidHttpStatusCodes
	 * list them in ascending order; an empty set turns the matching check off.
	 */
	private TreeSet<Integer> validHttpStatusCodeSet = new TreeSet<Integer>();
	private TreeSet<String> validResponseContentTypeSet = new TreeSet<String>();
	/**
	 * The condition between the two texts is stored lowercase by both the setter and the JSON
	 * constructor.
	 */
	private String verifyContentText1 = "";
	private String verifyContentTextCondition = "and"; // "and" or "or"
	private String verifyContentText2 = "";
	/**
	 * Must be a member of ErrorTypesAndActions.VALID_ERROR_ACTIONS_SET. Both the JSON constructor
	 * and setErrorAction enforce this, and ERROR_ACTION_ERROR_ABORT_SESSION (5) is also the JSON default.
	 */
	private int errorAction = ErrorTypesAndActions.ERROR_ACTION_ERROR_ABORT_SESSION;
	
	/**
	 * Replaced, not edited in place, by removeUrlSessionElementPluginsByFilePath and
	 * setUrlSessionElementPluginList, so a list reference taken earlier can go stale.
	 */
	private ArrayList<URLSessionElementPlugin> urlSessionElementPluginList = new ArrayList<URLSessionElementPlugin>();
	/**
	 * Optional recorded request and response, null when none; serialized together with a
	 * hasRecordedURL flag.
	 */
	private RecordedURL recordedURL = null;
	
	/**
	 * Per-run values: the file flag and hash are written only by the two-flag toJsonObject, and
	 * the last request and response are never serialized or cloned.
	 */
	private boolean requestContentFileExists = false;        // transient data
	private int requestContentFileHashCode = -1;             // transient data
	private HTTPRequest lastHTTPRequest = null;              // transient data
	private HTTPResponse lastHTTPResponse = null;            // transient data
			
	
	/**
	 * Stores the method upper-cased, e.g. "post" becomes "POST", and keeps the URL as given. A
	 * null for either throws before these fields are set.
	 */
	public URLSessionElement(String httpRequestMethod, String url)
	{
		super(TYPE_URL);
		
		if (httpRequestMethod == null)
		{
			throw new HttpSessionInvalidDataException("HTTP request method is null");
		}
		if (url == null)
		{
			throw new HttpSessionInvalidDataException("URL is null");
		}
		
		this.httpRequestMethod = httpRequestMethod.toUpperCase();
		this.url = url;
		
	}
	
	/**
	 * Takes the method and URL from the recording's request, so they pass the same null checks and
	 * upper-casing, then keeps the recording itself. A null recordedURL fails with a
	 * NullPointerException.
	 */
	public URLSessionElement(RecordedURL recordedURL)
	{
		this(recordedURL.getRecordedHTTPRequest().getHttpRequestMethod(), recordedURL.getRecordedHTTPRequest().getUrl());
		this.recordedURL = recordedURL;
	}
	
	/**
	 * Reads every field by the keys toJsonObject writes, and missing scalar keys get the same
	 * defaults as the field initializers. The arrays additionalRequestHeaderFields,
	 * validHttpStatusCodes and validResponseContentTypes must be present, because get returns null
	 * for a missing key and asArray then fails. The plugin array may be absent.
	 */
	public URLSessionElement(JsonObject sessionElementObject, long elementId, boolean elementInactive, boolean measureSessionTimeElement)
	{
		super(TYPE_URL, elementId, measureSessionTimeElement);
		
		setElementInactive(elementInactive);
		
		httpRequestMethod = sessionElementObject.getString("httpRequestMethod", "");
		url = sessionElementObject.getString("url", "");
		executeAsynchronous = sessionElementObject.getBoolean("executeAsynchronous", false);
		enableImplicitVariableAssigners = sessionElementObject.getBoolean("enableImplicitVariableAssigners", false);
		specificHTTPProcessingTimeoutMillis = sessionElementObject.getLong("specificHTTPProcessingTimeoutMillis", -1);
		requestContentType = sessionElementObject.getString("requestContentType", "");
		requestContentCharset = sessionElementObject.getString("requestContentCharset", "");
		requestContentSource = sessionElementObject.getInt("requestContentSource", REQUEST_CONTENT_SOURCE_DIRECT);
		String requestContentB64 = sessionElementObject.getString("requestContentB64", "");
		// The empty default decodes to a zero-length array; text that is not Base64 makes the
		// decoder throw IllegalArgumentException.
		requestContent = Base64.getDecoder().decode(requestContentB64);
		requestContentFileProjectId = sessionElementObject.getLong("requestContentFileProjectId", -1);
		requestContentFileTestplanId = sessionElementObject.getLong("requestContentFileTestplanId", -1);
		requestContentFileFileName = sessionElementObject.getString("requestContentFileFileName", "");
		sendZeroContentLength = sessionElementObject.getBoolean("sendZeroContentLength", false);
		
		// Each entry must be an object; a missing name or value becomes an empty string.
		JsonArray additionalRequestHeaderFieldsArray = sessionElementObject.get("additionalRequestHeaderFields").asArray();
		for (JsonValue jsonValue : additionalRequestHeaderFieldsArray)
		{
			JsonObject additionalRequestHeaderField = jsonValue.asObject();
			String headerFieldName = additionalRequestHeaderField.getString("name", "");
			String headerFieldValue = additionalRequestHeaderField.getString("value", "");
			HttpHeaderField httpHeaderField = new HttpHeaderField(headerFieldName, headerFieldValue);
			additionalRequestHeaderFieldList.add(httpHeaderField);
		}
		
		JsonArray validHttpStatusCodesArray = sessionElementObject.get("validHttpStatusCodes").asArray();
		for (JsonValue jsonValue : validHttpStatusCodesArray)
		{
			int validHttpStatusCode = jsonValue.asInt();
			validHttpStatusCodeSet.add(validHttpStatusCode);
		}
		
		JsonArray validResponseContentTypesArray = sessionElementObject.get("validResponseContentTypes").asArray();
		for (JsonValue jsonValue : validResponseContentTypesArray)
		{
			String validResponseContentType = jsonValue.asString();
			validResponseContentTypeSet.add(validResponseContentType);
		}

		verifyContentText1 = sessionElementObject.getString("verifyContentText1", "");
		// Lower-cased before the check, so "AND" is accepted and stored as "and".
		verifyContentTextCondition = sessionElementObject.getString("verifyContentTextCondition", "and").toLowerCase();
		if ( ! verifyContentTextCondition.equalsIgnoreCase("and") && ! verifyContentTextCondition.equalsIgnoreCase("or"))
		{
			throw new HttpSessionInvalidDataException("Invalid condition for content text verification");
		}
		verifyContentText2 = sessionElementObject.getString("verifyContentText2", "");
		errorAction = sessionElementObject.getInt("errorAction", ErrorTypesAndActions.ERROR_ACTION_ERROR_ABORT_SESSION);
		if ( ! ErrorTypesAndActions.VALID_ERROR_ACTIONS_SET.contains(errorAction))
		{
			throw new HttpSessionInvalidDataException("Invalid error action");
		}
		// The file name is checked only when the file source is chosen; with the direct source any
		// stored name is kept unchecked.
		if (requestContentSource == REQUEST_CONTENT_SOURCE_FROM_FILE)
		{
			if ( ! VerifyBasicInput.verifyFileOrDirectoryName(requestContentFileFileName))
			{
				throw new HttpSessionInvalidDataException("Invalid request content file name");
			}
		}
		
		// Plugins are parsed only when the key exists, so JSON without it yields an empty plugin
		// list.
		if (sessionElementObject.names().contains("urlSessionElementPluginArray"))
		{
			JsonArray urlSessionElementPluginArray = sessionElementObject.get("urlSessionElementPluginArray").asArray();
			for (JsonValue jsonValue : urlSessionElementPluginArray)
			{
				JsonObject o = jsonValue.asObject();
				URLSessionElementPlugin urlSessionElementPlugin = new URLSessionElementPlugin(o);
				urlSessionElementPluginList.add(urlSessionElementPlugin);
			}
		}

		// When the flag is true, a missing or unparsable recordedURL object surfaces as a
		// RuntimeException wrapping the cause.
		boolean hasRecordedURL = sessionElementObject.getBoolean("hasRecordedURL", false);
		if (hasRecordedURL == true)
		{
			try
			{
				recordedURL = new RecordedURL(sessionElementObject.get("recordedURL").asObject());
			}
			catch(Exception ex)
			{
				throw new RuntimeException("Error when parsing data of recorded URL", ex);
			}
		}
	}
	
	/**
	 * Builds a deep copy. Strings, body bytes, header fields, plugins and the recording go into
	 * new objects. The sets are refilled through the add methods, which lower-case content types.
	 * The transient file flag, hash and last request and response are not copied and keep their
	 * defaults. A failure while copying the recording is rethrown as RuntimeException.
	 */
	@Override
	public URLSessionElement clone()
	{
		URLSessionElement clonedElement = new URLSessionElement(new String(httpRequestMethod), new String(url));
		clonedElement.setElementInactive(isElementInactive());
		clonedElement.setMeasureSessionTimeElement(isMeasureSessionTimeElement());
		clonedElement.executeAsynchronous = executeAsynchronous;
		clonedElement.enableImplicitVariableAssigners = enableImplicitVariableAssigners;
		clonedElement.specificHTTPProcessingTimeoutMillis = specificHTTPProcessingTimeoutMillis;
		clonedElement.requestContentType = new String(requestContentType);
		clonedElement.requestContentCharset = new String(requestContentCharset);
		clonedElement.requestContentSource = requestContentSource;
		// A fresh array, so writes into one element's body bytes do not reach the other.
		clonedElement.requestContent = new byte[requestContent.length];
		System.arraycopy(requestContent, 0, clonedElement.requestContent, 0, requestContent.length);
		clonedElement.requestContentFileProjectId = requestContentFileProjectId;
		clonedElement.requestContentFileTestplanId = requestContentFileTestplanId;
		clonedElement.requestContentFileFileName = new String(requestContentFileFileName);
		clonedElement.sendZeroContentLength = sendZeroContentLength;
		
		// New HttpHeaderField objects, so a later setValue through
		// addOrReplaceAdditionalRequestHeaderField on one element leaves the other unchanged.
		for (HttpHeaderField httpHeaderField : additionalRequestHeaderFieldList)
		{
			HttpHeaderField clonedHeaderField = new HttpHeaderField(new String(httpHeaderField.getName()), new String(httpHeaderField.getValue()));
			clonedElement.addAdditionalRequestHeaderField(clonedHeaderField);
		}

		for (int validHttpStatusCode : validHttpStatusCodeSet)
		{
			clonedElement.addValidHttpStatusCode(validHttpStatusCode);
		}

		for (String validResponseContentType : validResponseContentTypeSet)
		{
			clonedElement.addValidResponseContentType(new String(validResponseContentType));
		}

		clonedElement.verifyContentText1 = new String(verifyContentText1);
		clonedElement.verifyContentTextCondition = new String(verifyContentTextCondition);
		clonedElement.verifyContentText2 = new String(verifyContentText2);
		clonedElement.errorAction = errorAction;

		for (URLSessionElementPlugin urlSessionElementPlugin : urlSessionElementPluginList)
		{
			clonedElement.urlSessionElementPluginList.add(urlSessionElementPlugin.clone());
		}
		
		// The recording is copied with cloneInstance only when present; otherwise the clone keeps
		// null.
		if (this.recordedURL != null)
		{
			try
			{
				clonedElement.recordedURL = this.recordedURL.cloneInstance();
			}
			catch(Exception ex)
			{
				throw new RuntimeException("Error when cloning recorded URL", ex);
			}
		}
		
		return clonedElement;
	}
	
	public String getHttpRequestMethod()
	{
		return httpRequestMethod;
	}
	
	/**
	 * Upper-cases like the constructor; null throws HttpSessionInvalidDataException.
	 */
	public void setHttpRequestMethod(String httpRequestMethod)
	{
		if (httpRequestMethod == null)
		{
			throw new HttpSessionInvalidDataException("HTTP request method is null");
		}
		this.httpRequestMethod = httpRequestMethod.toUpperCase();
	}
	
	public String getUrl()
	{
		return url;
	}
	
	public void setUrl(String url)
	{
		if (url == null)
		{
			throw new HttpSessionInvalidDataException("URL is null");
		}
		this.url = url;
	}
	
	public boolean isExecuteAsynchronous()
	{
		return executeAsynchronous;
	}
	
	public void setExecuteAsynchronous(boolean executeAsynchronous)
	{
		this.executeAsynchronous = executeAsynchronous;
	}
	
	public boolean isEnableImplicitVariableAssigners()
	{
		return enableImplicitVariableAssigners;
	}
	
	public void setEnableImplicitVariableAssigners(boolean enableImplicitVariableAssigners)
	{
		this.enableImplicitVariableAssigners = enableImplicitVariableAssigners;
	}
	
	public long getSpecificHTTPProcessingTimeoutMillis()
	{
		return specificHTTPProcessingTimeoutMillis;
	}
	
	/**
	 * Example: -1 and 0 are stored, while -2 throws.
	 */
	public void setSpecificHTTPProcessingTimeoutMillis(long specificHTTPProcessingTimeoutMillis)
	{
		// values below -1 are invalid
		if (specificHTTPProcessingTimeoutMillis < -1)
		{
			throw new HttpSessionInvalidDataException("Invalid specificHTTPProcessingTimeoutMillis: " + specificHTTPProcessingTimeoutMillis);
		}
		
		this.specificHTTPProcessingTimeoutMillis = specificHTTPProcessingTimeoutMillis;
	}
	
	public String getRequestContentType()
	{
		return requestContentType;
	}
	
	public void setRequestContentType(String requestContentType) throws HttpSessionInvalidDataException
	{
		if (requestContentType == null)
		{
			throw new HttpSessionInvalidDataException("Request content type is null");
		}
		this.requestContentType = requestContentType;
	}
	
	public String getRequestContentCharset()
	{
		return requestContentCharset;
	}
	
	public void setRequestContentCharset(String requestContentCharset) throws HttpSessionInvalidDataException
	{
		if (requestContentCharset == null)
		{
			throw new HttpSessionInvalidDataException("Request content charset is null");
		}
		this.requestContentCharset = requestContentCharset;
	}
	
	public int getRequestContentSource()
	{
		return requestContentSource;
	}
	
	/**
	 * Only switches the source; it neither clears nor loads the content of the other source.
	 */
	public void setRequestContentSource(int requestContentSource)
	{
		if ( ! VALID_REQUEST_CONTENT_SOURCE_SET.contains(requestContentSource))
		{
			throw new HttpSessionInvalidDataException("Invalid value of request content source");
		}
		this.requestContentSource = requestContentSource;
	}
		
	/**
	 * Returns the stored array itself, so a caller that writes into it changes this element's
	 * body.
	 */
	public byte[] getRequestContent()
	{
		// requires: REQUEST_CONTENT_SOURCE_DIRECT

		if (requestContentSource != REQUEST_CONTENT_SOURCE_DIRECT)
		{
			throw new HttpSessionInvalidDataException("Invalid request content source / REQUEST_CONTENT_SOURCE_DIRECT required");
		}
		
		return requestContent;
	}
	
	/**
	 * Resolves the testplan directory from the stored project and testplan ids and appends the
	 * file name after the platform separator. Returns false when nothing exists at that path.
	 */
	public boolean isRequestContentFromFileExists(File userProjectsTopDirectory)
	{
		// requires: REQUEST_CONTENT_SOURCE_FROM_FILE
		
		if (requestContentSource != REQUEST_CONTENT_SOURCE_FROM_FILE)
		{
			throw new HttpSessionInvalidDataException("Invalid request content source / REQUEST_CONTENT_SOURCE_FROM_FILE required");
		}
		
		File testplanDirectory = DebuggerUserDirAndFileLib.getTestplanDirectoryById(userProjectsTopDirectory, requestContentFileProjectId, requestContentFileTestplanId);
		// Same path as in getRequestContentFromFile, so both must be built the same way.
		File file = new File(testplanDirectory.getPath() + File.separator + requestContentFileFileName);
		return file.exists();
	}
	
	/**
	 * Reads the whole file into memory on each call; a missing file surfaces as an IOException
	 * from Files.readAllBytes. The source check runs first and throws
	 * HttpSessionInvalidDataException for the direct source.
	 */
	public byte[] getRequestContentFromFile(File userProjectsTopDirectory) throws IOException
	{
		// requires: REQUEST_CONTENT_SOURCE_FROM_FILE
		
		if (requestContentSource != REQUEST_CONTENT_SOURCE_FROM_FILE)
		{
			throw new HttpSessionInvalidDataException("Invalid request content source / REQUEST_CONTENT_SOURCE_FROM_FILE required");
		}
		
		File testplanDirectory = DebuggerUserDirAndFileLib.getTestplanDirectoryById(userProjectsTopDirectory, requestContentFileProjectId, requestContentFileTestplanId);
		File file = new File(testplanDirectory.getPath() + File.separator + requestContentFileFileName);
		
		return Files.readAllBytes(file.toPath());
	}
	
	/**
	 * Keeps the given array by reference, and an empty array is allowed. It does not check the
	 * source, so it can be set while the file source is active.
	 */
	public void setRequestContent(byte[] requestContent)
	{
		if (requestContent == null)
		{
			throw new HttpSessionInvalidDataException("Request content is null");
		}
		this.requestContent = requestContent;
	}
	
	/**
	 * Validates the name before touching any field, so a rejected name leaves the old location in
	 * place. It clears the inline body but does not switch requestContentSource; call
	 * setRequestContentSource separately.
	 */
	public void setRequestContentFile(long projectId, long testplanId, String fileName)
	{
		if (VerifyBasicInput.verifyFileOrDirectoryName(fileName) == false)
		{
			throw new HttpSessionInvalidDataException("Invalid file name");
		}
		
		requestContentFileProjectId = projectId;
		requestContentFileTestplanId = testplanId;
		requestContentFileFileName = fileName;
		
		requestContent = new byte[0];
	}
	
	/**
	 * This and the next two file getters throw unless the file source is active, even though the
	 * values are stored under either source.
	 */
	public long getRequestContentFileProjectId()
	{
		// requires: REQUEST_CONTENT_SOURCE_FROM_FILE
		
		if (requestContentSource != REQUEST_CONTENT_SOURCE_FROM_FILE)
		{
			throw new HttpSessionInvalidDataException("Request content source is not from file");
		}
		
		return requestContentFileProjectId;
	}
	
	public long getRequestContentFileTestplanId()
	{
		// requires: REQUEST_CONTENT_SOURCE_FROM_FILE
		
		if (requestContentSource != REQUEST_CONTENT_SOURCE_FROM_FILE)
		{
			throw new HttpSessionInvalidDataException("Request content source is not from file");
		}
		
		return requestContentFileTestplanId;
	}
	
	public String getRequestContentFileFileName()
	{
		// requires: REQUEST_CONTENT_SOURCE_FROM_FILE
		
		if (requestContentSource != REQUEST_CONTENT_SOURCE_FROM_FILE)
		{
			throw new HttpSessionInvalidDataException("Request content source is not from file");
		}
		
		return requestContentFileFileName;
	}
	
	public boolean isSendZeroContentLength()
	{
		return sendZeroContentLength;
	}
	
	public void setSendZeroContentLength(boolean sendZeroContentLength)
	{
		this.sendZeroContentLength = sendZeroContentLength;
	}
	
	public void clearAllAdditionalRequestHeaderFields()
	{
		additionalRequestHeaderFieldList.clear();
	}
	
	/**
	 * Appends without looking for an existing field of the same name, so duplicate names are
	 * possible; addOrReplaceAdditionalRequestHeaderField avoids them.
	 */
	public void addAdditionalRequestHeaderField(HttpHeaderField httpHeaderField)
	{
		if (httpHeaderField == null)
		{
			throw new HttpSessionInvalidDataException("HttpHeaderField is null");
		}
		
		additionalRequestHeaderFieldList.add(httpHeaderField);
	}
	
	/**
	 * Matches names case-insensitively and updates only the first match. It returns false for an
	 * update and true for an append. Example: with "Accept: a" stored, calling with "accept" and
	 * "b" sets that field to "b" and returns false.
	 */
	public boolean addOrReplaceAdditionalRequestHeaderField(String fieldName, String fieldValue)
	{
		// If field already exists, then update it
		for (HttpHeaderField httpHeaderField : additionalRequestHeaderFieldList)
		{
			if (httpHeaderField.getName().equalsIgnoreCase(fieldName))
			{
				// update
				httpHeaderField.setValue(fieldValue);
				return false;
			}
		}
		
		// add new field
		addAdditionalRequestHeaderField(new HttpHeaderField(fieldName, fieldValue));
		return true;
	}
	
	/**
	 * Returns the live list; changes made by the caller affect this element and its serialization.
	 */
	public ArrayList<HttpHeaderField> getAllAdditionalRequestHeaderFields()
	{
		return additionalRequestHeaderFieldList;
	}
	
	/**
	 * The index is a position in the live list; an index outside it throws
	 * IndexOutOfBoundsException.
	 */
	public void removedAdditionalRequestHeaderField(int index)
	{
		additionalRequestHeaderFieldList.remove(index);
	}
	
	public void clearAllValidHttpStatusCodes()
	{
		validHttpStatusCodeSet.clear();
	}
	
	/**
	 * Adding a code already present leaves the set unchanged.
	 */
	public void addValidHttpStatusCode(int validHttpStatusCode)
	{
		validHttpStatusCodeSet.add(validHttpStatusCode);
	}
	
	public void removeValidHttpStatusCode(int validHttpStatusCode)
	{
		validHttpStatusCodeSet.remove(validHttpStatusCode);
	}
	
	/**
	 * A snapshot in ascending order, e.g. codes added as 302 then 200 come back as [200, 302].
	 */
	public Integer[] getValidHttpStatusCodes()
	{
		return validHttpStatusCodeSet.toArray(new Integer[0]);
	}
	
	/**
	 * Returns the live set, not a copy.
	 */
	public Set<Integer> getValidHttpStatusCodeSet()
	{
		return validHttpStatusCodeSet;
	}
	
	/**
	 * Example: with {200, 204}, a 404 gives false and 204 gives true; with an empty set every code
	 * passes.
	 */
	public boolean isValidHttpStatusCode(int receivedHttpStatusCode)
	{
		// If the HTTP status code does not matter, then this validHttpStatusCodeSet shall be empty.
		if (validHttpStatusCodeSet.size() == 0)
		{
			return true;
		}
		
		return validHttpStatusCodeSet.contains(receivedHttpStatusCode);
	}
	
	public void clearAllValidResponseContentTypes()
	{
		validResponseContentTypeSet.clear();
	}
	
	/**
	 * Stored lowercase so isValidResponseContentType can compare regardless of case; a null
	 * argument throws NullPointerException.
	 */
	public void addValidResponseContentType(String responseContentType)
	{
		validResponseContentTypeSet.add(responseContentType.toLowerCase());  // lowercase is important
	}

	public void removeValidResponseContentType(String responseContentType)
	{
		validResponseContentTypeSet.remove(responseContentType.toLowerCase());  // lowercase is important
	}
	
	public String[] getValidResponseContentTypes()
	{
		return validResponseContentTypeSet.toArray(new String[0]);
	}
	
	public Set<String> getValidResponseContentTypesSet()
	{
		return validResponseContentTypeSet;
	}
	
	/**
	 * Compares the whole string after lower-casing, so "Text/HTML" matches a stored "text/html"
	 * but "text/html; charset=utf-8" does not. An empty set accepts everything, including a
	 * missing content type.
	 */
	public boolean isValidResponseContentType(String receivedResponseContentType)
	{
		// If the content type does not matter, then this validResponseContentTypeSet shall be empty.
		if (validResponseContentTypeSet.size() == 0)
		{
			return true;
		}
		
		// no Content-Type received
		if (receivedResponseContentType == null)
		{
			return false;
		}

		return validResponseContentTypeSet.contains(receivedResponseContentType.toLowerCase());
	}
	
	public String getVerifyContentText1()
	{
		return verifyContentText1;
	}
	
	public void setVerifyContentText1(String verifyContentText1)
	{
		if (verifyContentText1 == null)
		{
			throw new HttpSessionInvalidDataException("verifyContentText1 is null");
		}
		
		this.verifyContentText1 = verifyContentText1;
	}
	
	public String getVerifyContentTextCondition()
	{
		return verifyContentTextCondition;
	}
	
	/**
	 * Accepts "and" or "or" in any case and stores it lowercase; anything else, including an empty
	 * string, throws.
	 */
	public void setVerifyContentTextCondition(String verifyContentTextCondition)
	{
		if (verifyContentTextCondition == null)
		{
			throw new HttpSessionInvalidDataException("verifyContentTextCondition is null");
		}
		
		if ( ! verifyContentTextCondition.equalsIgnoreCase("and") && ! verifyContentTextCondition.equalsIgnoreCase("or"))
		{
			throw new HttpSessionInvalidDataException("verifyContentTextCondition is not 'and' or 'or'");
		}
		
		this.verifyContentTextCondition = verifyContentTextCondition.toLowerCase();
	}

	public String getVerifyContentText2()
	{
		return verifyContentText2;
	}
	
	public void setVerifyContentText2(String verifyContentText2)
	{
		if (verifyContentText2 == null)
		{
			throw new HttpSessionInvalidDataException("verifyContentText2 is null");
		}
		
		this.verifyContentText2 = verifyContentText2;
	}

	public int getErrorAction()
	{
		return errorAction;
	}
	
	public void setErrorAction(int errorAction)
	{
		if (!ErrorTypesAndActions.VALID_ERROR_ACTIONS_SET.contains(errorAction))
		{
			throw new HttpSessionInvalidDataException("Invalid errorAction");
		}
		this.errorAction = errorAction;
	}
	
	public ArrayList<URLSessionElementPlugin> getUrlSessionElementPluginList()
	{
		return urlSessionElementPluginList;
	}

	/**
	 * Stores the caller's list itself, not a copy.
	 */
	public void setUrlSessionElementPluginList(ArrayList<URLSessionElementPlugin> urlSessionElementPluginList)
	{
		this.urlSessionElementPluginList = urlSessionElementPluginList;
	}

	/**
	 * Appends without a null check or a check for a plugin with the same id.
	 */
	public void addUrlSessionElementPlugin(URLSessionElementPlugin urlSessionElementPlugin)
	{
		this.urlSessionElementPluginList.add(urlSessionElementPlugin);
	}
	
	/**
	 * Removes and returns the first plugin whose id matches, or null when none does; later plugins
	 * with the same id stay.
	 */
	public URLSessionElementPlugin removeUrlSessionElementPlugin(long id)
	{
		for (int x = 0; x < urlSessionElementPluginList.size(); x++)
		{
			URLSessionElementPlugin urlSessionElementPlugin = urlSessionElementPluginList.get(x);
			if (urlSessionElementPlugin.getId() == id)
			{
				// remove & return it
				urlSessionElementPluginList.remove(x);
				return urlSessionElementPlugin;
			}
		}
		
		// not found
		return null;
	}
	
	/**
	 * Keeps, in their original order, every plugin whose project id, testplan id or file name
	 * differs, and swaps in the filtered list only when at least one matched. Example: of three
	 * plugins, two point at the given file, so it returns 2 and leaves one. pluginFileName must
	 * not be null, since compareTo is called on it.
	 */
	public int removeUrlSessionElementPluginsByFilePath(long pluginFileProjectId, long pluginFileTestplanId, String pluginFileName)
	{
		// return remove count
		
		int pluginsRemoveCount = 0;
		ArrayList<URLSessionElementPlugin> newList = new ArrayList<URLSessionElementPlugin>();
		for (URLSessionElementPlugin urlSessionElementPlugin : urlSessionElementPluginList)
		{
			if ( pluginFileProjectId == urlSessionElementPlugin.getPluginFileProjectId() && 
					pluginFileTestplanId == urlSessionElementPlugin.getPluginFileTestplanId() && 
					pluginFileName.compareTo(urlSessionElementPlugin.getPluginFileName()) == 0)
			{
				pluginsRemoveCount++;
			}
			else
			{
				newList.add(urlSessionElementPlugin);
			}
		}
		
		if (pluginsRemoveCount > 0)
		{
			urlSessionElementPluginList = newList;
		}
		
		return pluginsRemoveCount;
	}
	
	/**
	 * Serializes with the recorded URL included.
	 */
	@Override
	public JsonObject toJsonObject()
	{
		return toJsonObject(false);
	}

	/**
	 * Writes the base element data first, then the keys the JSON constructor reads. With
	 * stripRecordedUrlData true, hasRecordedURL can still be true while the recordedURL object is
	 * left out. The JSON constructor cannot read such output back, because it throws for the
	 * missing recording.
	 */
	public JsonObject toJsonObject(boolean stripRecordedUrlData)
	{
		JsonObject jsonObject = new JsonObject();
		
		// fill AbstractSessionElement data & then add own ones
		addAbstractSessionElementJsonData(jsonObject);

		jsonObject.add("httpRequestMethod", httpRequestMethod);
		jsonObject.add("url", url);
		jsonObject.add("executeAsynchronous", executeAsynchronous);
		jsonObject.add("enableImplicitVariableAssigners", enableImplicitVariableAssigners);
		jsonObject.add("specificHTTPProcessingTimeoutMillis", specificHTTPProcessingTimeoutMillis);
		jsonObject.add("requestContentType", requestContentType);
		jsonObject.add("requestContentCharset", requestContentCharset);
		jsonObject.add("requestContentSource", requestContentSource);
		// The body is written as Base64 even under the file source, where setRequestContentFile
		// leaves it empty.
		jsonObject.add("requestContentB64", Base64.getEncoder().encodeToString(requestContent));
		jsonObject.add("requestContentFileProjectId", requestContentFileProjectId);
		jsonObject.add("requestContentFileTestplanId", requestContentFileTestplanId);
		jsonObject.add("requestContentFileFileName", requestContentFileFileName);
		jsonObject.add("sendZeroContentLength", sendZeroContentLength);
		
		JsonArray additionalRequestHeaderFields = new JsonArray();
		for (HttpHeaderField httpHeaderField : additionalRequestHeaderFieldList)
		{
			additionalRequestHeaderFields.add(httpHeaderField.toJsonObject());
		}
		jsonObject.add("additionalRequestHeaderFields", additionalRequestHeaderFields);
		
		JsonArray validHttpStatusCodes = new JsonArray();
		for (int validHttpStatusCode : validHttpStatusCodeSet)
		{
			validHttpStatusCodes.add(validHttpStatusCode);
		}
		jsonObject.add("validHttpStatusCodes", validHttpStatusCodes);

		JsonArray validResponseContentTypes = new JsonArray();
		for (String validResponseContentType : validResponseContentTypeSet)
		{
			validResponseContentTypes.add(validResponseContentType);
		}
		jsonObject.add("validResponseContentTypes", validResponseContentTypes);
		
		jsonObject.add("verifyContentText1", verifyContentText1);
		jsonObject.add("verifyContentTextCondition", verifyContentTextCondition);
		jsonObject.add("verifyContentText2", verifyContentText2);
		jsonObject.add("errorAction", errorAction);
		
		JsonArray urlSessionElementPluginArray = new JsonArray();
		for (URLSessionElementPlugin urlSessionElementPlugin : urlSessionElementPluginList)
		{
			urlSessionElementPluginArray.add(urlSessionElementPlugin.toJsonObject());
		}
		jsonObject.add("urlSessionElementPluginArray", urlSessionElementPluginArray);
		
		// The flag is written even when the recording itself is stripped.
		jsonObject.add("hasRecordedURL", recordedURL != null);
		if ((recordedURL != null) && (stripRecordedUrlData == false))
		{
			jsonObject.add("recordedURL", recordedURL.toJsonObject());
		}
		
		return jsonObject;
	}

	/**
	 * Adds run-time state on top of the plain form. The file flag and hash are added only for the
	 * file source. The plugin array is rebuilt with each plugin's toJsonObject(true) and replaces,
	 * through set, the array written by the base call.
	 */
	public JsonObject toJsonObject(boolean includeTransientContext, boolean stripRecordedUrlData)
	{
		JsonObject jsonObject = toJsonObject(stripRecordedUrlData);
		
		if (includeTransientContext == true)
		{
			if (requestContentSource == URLSessionElement.REQUEST_CONTENT_SOURCE_FROM_FILE)
			{
				jsonObject.add("requestContentFileExists", requestContentFileExists);
				jsonObject.add("requestContentFileHashCode", requestContentFileHashCode);
			}
	
			JsonArray urlSessionElementPluginArray = new JsonArray();
			for (URLSessionElementPlugin urlSessionElementPlugin : urlSessionElementPluginList)
			{
				urlSessionElementPluginArray.add(urlSessionElementPlugin.toJsonObject(true));
			}
			jsonObject.set("urlSessionElementPluginArray", urlSessionElementPluginArray);
		}
		
		return jsonObject;
	}
	
	public RecordedURL getRecordedURL()
	{
		return recordedURL;
	}
	
	public void setRecordedURL(RecordedURL recordedURL)
	{
		this.recordedURL = recordedURL;
	}
	
	public boolean isTransientRequestContentFileExists()
	{
		return requestContentFileExists;
	}
	
	public void setTransientRequestContentFileExists(boolean requestContentFileExists)
	{
		this.requestContentFileExists = requestContentFileExists;
	}
	
	public int getTransientRequestContentFileHashCode()
	{
		return requestContentFileHashCode;
	}
	
	public void setTransientRequestContentFileHashCode(int requestContentFileHashCode)
	{
		this.requestContentFileHashCode = requestContentFileHashCode;
	}
	
	public void setLastHTTPRequest(HTTPRequest lastHTTPRequest)
	{
		this.lastHTTPRequest = lastHTTPRequest;
	}
	
	public HTTPRequest getLastHTTPRequest()
	{
		return lastHTTPRequest;
	}
	
	public void setLastHTTPResponse(HTTPResponse lastHTTPResponse)
	{
		this.lastHTTPResponse = lastHTTPResponse;
	}
	
	public HTTPResponse getLastHTTPResponse()
	{
		return lastHTTPResponse;
	}
	
	/**
	 * Requires both the last request and the last response, else it throws RuntimeException. It
	 * copies the request's method, URL, header lines and body, and the response's status line,
	 * header lines and body, into a new RecordedURL. That RecordedURL replaces any existing one.
	 */
	public void setLastHttpRequestAndResponseAsRecordedURL() throws MalformedURLException
	{
		if (lastHTTPRequest == null)
		{
			throw new RuntimeException("Last HTTP request unavailable (= null)");			
		}
		if (lastHTTPResponse == null)
		{
			throw new RuntimeException("Last HTTP response unavailable (= null)");			
		}
		String httpRequestMethod = lastHTTPRequest.getHttpRequestMethod();
		String url = lastHTTPRequest.getUrl();
		ArrayList<String> requestHeaderFieldLines = lastHTTPRequest.getHttpRequestHeader().getHeaderFields();
		RecordedHTTPRequest recordedHTTPRequest = new RecordedHTTPRequest(httpRequestMethod, url, requestHeaderFieldLines);
		if (lastHTTPRequest.hasHttpRequestContent())
		{
			recordedHTTPRequest.setRequestContent(lastHTTPRequest.getHttpRequestContent().getRawMergedContent());
		}
		
		String firstResponseHeaderLine = lastHTTPResponse.getHttpResponseHeader().getFirstResponseLine();
		ArrayList<String> responseHeaderFieldLines = lastHTTPResponse.getHttpResponseHeader().getHeaderFields();
		RecordedHTTPResponse recordedHTTPResponse = new RecordedHTTPResponse(firstResponseHeaderLine, responseHeaderFieldLines);
		// A response body that is too large, truncated or unreadable does not fail the call; the
		// recording is kept and marked as having its content dropped.
		if (lastHTTPResponse.getHttpResponseContent().hasContent())
		{
			try
			{
				recordedHTTPResponse.setResponseContent(lastHTTPResponse.getHttpResponseContent().getContent());
			}
			catch (HTTPContentTooLargeException | HTTPContentTruncatedException | IOException ex)
			{
				recordedHTTPResponse.setResponseContentDropped(true);
			}
		}
		
		new RecordedURL(recordedHTTPRequest, recordedHTTPResponse);
		this.recordedURL = new RecordedURL(recordedHTTPRequest, recordedHTTPResponse);
	}

	/**
	 * Prints every field between start and end banner lines, then each plugin's own dump.
	 */
	@Override
	public void dumpToStdout()
	{
		System.out.println("--- vvv --- " + getClass().getSimpleName() + "--- vvv ---");
		
		dumpAbstractSessionElementToStdout();
		System.out.println("httpRequestMethod = " + httpRequestMethod);
		System.out.println("url = " + url);
		System.out.println("executeAsynchronous = " + executeAsynchronous);
		System.out.println("enableImplicitVariableAssigners = " + enableImplicitVariableAssigners);
		System.out.println("specificHTTPProcessingTimeoutMillis = " + specificHTTPProcessingTimeoutMillis);
		System.out.println("requestContentType = " + requestContentType);
		System.out.println("requestContentCharset = " + requestContentCharset);
		System.out.println("requestContentSource = " + requestContentSource);

		// Example: a 12-byte body that Lib.isUTF8 rejects prints as "[binary data: 12 bytes]";
		// otherwise the body prints decoded as UTF-8.
		String requestContentText = "[binary data: " + requestContent.length + " bytes]";
		if (Lib.isUTF8(requestContent, false) == true)
		{
			requestContentText = new String(requestContent, StandardCharsets.UTF_8);
		}
		System.out.println("requestContent = " + requestContentText);
		
		System.out.println("requestContentFileProjectId = " + requestContentFileProjectId);
		System.out.println("requestContentFileTestplanId = " + requestContentFileTestplanId);
		System.out.println("requestContentFileFileName = " + requestContentFileFileName);
		System.out.println("sendZeroContentLength = " + sendZeroContentLength);

		if (additionalRequestHeaderFieldList.size() > 0)
		{
			int counter = 0;
			for (HttpHeaderField httpHeaderField : additionalRequestHeaderFieldList)
			{
				System.out.println("additionalRequestHeaderField[" + counter + "] = " + httpHeaderField.getName() + ": " + httpHeaderField.getValue());
				counter++;
			}
		}
		else
		{
			System.out.println("additionalRequestHeaderFields = [none]");
		}

		if (validHttpStatusCodeSet.size() > 0)
		{
			int counter = 0;
			for (int validHttpStatusCode : validHttpStatusCodeSet)
			{
				System.out.println("validHttpStatusCode[" + counter + "] = " + validHttpStatusCode);
				counter++;
			}
		}
		else
		{
			System.out.println("validHttpStatusCodes = any / validation disabled");
		}

		if (validResponseContentTypeSet.size() > 0)
		{
			int counter = 0;
			for (String validResponseContentType : validResponseContentTypeSet)
			{
				System.out.println("validResponseContentType[" + counter + "] = " + validResponseContentType);
				counter++;
			}
		}
		else
		{
			System.out.println("validResponseContentTypes = any or none / validation disabled");
		}
		
		System.out.println("verifyContentText1 = " + verifyContentText1);
		System.out.println("verifyContentTextCondition = " + verifyContentTextCondition);
		System.out.println("verifyContentText2 = " + verifyContentText2);
		
		// Prints the action's name from ErrorTypesAndActions rather than its number.
		System.out.println("errorAction = " + ErrorTypesAndActions.errorActionToString(errorAction));
		
		for (URLSessionElementPlugin urlSessionElementPlugin : urlSessionElementPluginList)
		{
			urlSessionElementPlugin.dumpToStdout();
		}

		System.out.println("--- ^^^ --- " + getClass().getSimpleName() + "--- ^^^ ---");
	}
	
}
