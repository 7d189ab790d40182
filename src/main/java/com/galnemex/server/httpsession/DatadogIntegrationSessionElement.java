package com.galnemex.server.httpsession;

import com.galnemex.server.utils.VerifyBasicInput;

import com.eclipsesource.json.JsonObject;

/**
 * <code>DatadogIntegrationSessionElement</code> is a {@link AbstractSessionElement} that holds the settings
 * of a Datadog integration.
 */
public class DatadogIntegrationSessionElement extends AbstractSessionElement {
    /**
     * Default for tagHeaderFieldName. Both constructors still require a non-empty value without
     * ':'.
     */
    public static final String TAG_HEADER_FIELD_NAME = "realLoadTraceId";

    private String tagHeaderFieldName = TAG_HEADER_FIELD_NAME;  // Mandatory: trace header field name. Not null and not empty.
    private String applyForHosts = "";          // Mandatory: Hosts this element should apply this element for. Not null and not empty.
    /**
     * May be empty only if VerifyBasicInput.verifyPortWithWildcards() accepts "". The JSON
     * constructor uses "" as its default.
     */
    private String applyForPorts = "";          // Ports this element should apply this element for.

    private String dd_api_key = "";             // Mandatory: Not null and not empty.
    private String dd_application_key = "";     // Mandatory: Not null and not empty.
    private String dd_site = "";                // Mandatory: Not null and not empty.
    private String dd_span_search_api_url = ""; // Mandatory: Not null and not empty.
    private String dd_span_search_req_content = ""; // Mandatory: Not null and not empty.

    /**
     * Constructor for new session element.
     *
     * @param tagHeaderFieldName Trace header field name. Not null, not empty and without ':'.
     * @param applyForHosts Hosts this element should apply this element for. Not null and not empty.
     * @param applyForPorts Ports this element should apply this element for.
     * @param dd_api_key Datadog API key.
     * @param dd_application_key Datadog Application key.
     * @param dd_site Datadog site.
     * @param dd_span_search_api_url Datadog span API Search URL.
     * @param dd_span_search_req_content Datadog span API Search Request content.
     */
    public DatadogIntegrationSessionElement(String tagHeaderFieldName,
                                            String applyForHosts, String applyForPorts,
                                            String dd_api_key,
                                            String dd_application_key,
                                            String dd_site,
                                            String dd_span_search_api_url,
                                            String dd_span_search_req_content)
            throws HttpSessionInvalidDataException {

        super(TYPE_DATADOG_INTEGRATION);

        // The emptiness check uses trim(), but the value is stored untrimmed, so surrounding
        // spaces are kept.
        if ((tagHeaderFieldName == null) || (tagHeaderFieldName.trim().length() == 0)) {
            throw new HttpSessionInvalidDataException("tagHeaderFieldName is null or empty");
        }

        // A ':' is refused because it would end the field name in a "name: value" header line.
        if (tagHeaderFieldName.contains(":")) {
            throw new HttpSessionInvalidDataException("Invalid tagHeaderFieldName");
        }

        if ((applyForHosts == null) || (applyForHosts.trim().length() == 0)) {
            throw new HttpSessionInvalidDataException("applyForHosts is null or empty");
        }

        // Ports are checked for format only by verifyPortWithWildcards(). Unlike the other fields,
        // they have no separate null or empty check here.
        if (VerifyBasicInput.verifyPortWithWildcards(applyForPorts) == false) {
            throw new HttpSessionInvalidDataException("applyForPorts is invalid");
        }

        if ((dd_api_key == null) || (dd_api_key.trim().length() == 0)) {
            throw new HttpSessionInvalidDataException("dd_api_key is null or empty");
        }

        if ((dd_application_key == null) || (dd_application_key.trim().length() == 0)) {
            throw new HttpSessionInvalidDataException("dd_application_key is null or empty");
        }

        if ((dd_site == null) || (dd_site.trim().length() == 0)) {
            throw new HttpSessionInvalidDataException("dd_site is null or empty");
        }

        if ((dd_span_search_api_url == null) || (dd_span_search_api_url.trim().length() == 0)) {
            throw new HttpSessionInvalidDataException("dd_span_search_api_url is null or empty");
        }

        if ((dd_span_search_req_content == null) || (dd_span_search_req_content.trim().length() == 0)) {
            throw new HttpSessionInvalidDataException("dd_span_search_req_content is null or empty");
        }

        this.tagHeaderFieldName = tagHeaderFieldName;
        this.applyForHosts = applyForHosts;
        this.applyForPorts = applyForPorts;
        this.dd_api_key = dd_api_key;
        this.dd_application_key = dd_application_key;
        this.dd_site = dd_site;
        this.dd_span_search_api_url = dd_span_search_api_url;
        this.dd_span_search_req_content = dd_span_search_req_content;
    }


    /**
     * Constructor
     */
    public DatadogIntegrationSessionElement(JsonObject sessionElementObject, long elementId, boolean elementInactive,
                                            boolean measureSessionTimeElement)
            throws HttpSessionInvalidDataException {

        super(TYPE_DATADOG_INTEGRATION, elementId, measureSessionTimeElement);

        this.setElementInactive(elementInactive);

        // Load and parse given JSON string

        tagHeaderFieldName = sessionElementObject.getString("tagHeaderFieldName", "");

        applyForHosts = sessionElementObject.getString("applyForHosts", "");
        applyForPorts = sessionElementObject.getString("applyForPorts", "");

        dd_api_key = sessionElementObject.getString("dd_api_key", "");
        dd_application_key = sessionElementObject.getString("dd_application_key", "");
        dd_site = sessionElementObject.getString("dd_site", "");
        dd_span_search_api_url = sessionElementObject.getString("dd_span_search_api_url", "");
        dd_span_search_req_content = sessionElementObject.getString("dd_span_search_req_content", "");

        // Verify loaded values

        if ((tagHeaderFieldName == null) || (tagHeaderFieldName.trim().length() == 0)) {
            throw new HttpSessionInvalidDataException("tagHeaderFieldName is null or empty");
        }

        if (tagHeaderFieldName.contains(":")) {
            throw new HttpSessionInvalidDataException("Invalid tagHeaderFieldName");
        }

        if ((applyForHosts == null) || (applyForHosts.trim().length() == 0)) {
            throw new HttpSessionInvalidDataException("applyForHosts is null or empty");
        }

        if (VerifyBasicInput.verifyPortWithWildcards(applyForPorts) == false) {
            throw new HttpSessionInvalidDataException("applyForPorts is invalid");
        }

        if ((dd_api_key == null) || (dd_api_key.trim().length() == 0)) {
            throw new HttpSessionInvalidDataException("dd_api_key is null or empty");
        }

        if ((dd_application_key == null) || (dd_application_key.trim().length() == 0)) {
            throw new HttpSessionInvalidDataException("dd_application_key is null or empty");
        }

        if ((dd_site == null) || (dd_site.trim().length() == 0)) {
            throw new HttpSessionInvalidDataException("dd_site is null or empty");
        }

        if ((dd_span_search_api_url == null) || (dd_span_search_api_url.trim().length() == 0)) {
            throw new HttpSessionInvalidDataException("dd_span_search_api_url is null or empty");
        }

        if ((dd_span_search_req_content == null) || (dd_span_search_req_content.trim().length() == 0)) {
            throw new HttpSessionInvalidDataException("dd_span_search_req_content is null or empty");
        }
    }


    /**
     * Returns a complete clone of this session element.
     *
     * @return Cloned session element object.
     */
    @Override
    public DatadogIntegrationSessionElement clone() {
        // Built through the checking constructor, so every rule is applied again to the cloned
        // values.
        DatadogIntegrationSessionElement clonedElement = new DatadogIntegrationSessionElement(new String(tagHeaderFieldName),
                                                                                              new String(applyForHosts),
                                                                                              new String(applyForPorts),
                                                                                              new String(dd_api_key),
                                                                                              new String(dd_application_key),
                                                                                              new String(dd_site),
                                                                                              new String(dd_span_search_api_url),
                                                                                              new String(dd_span_search_req_content));

        clonedElement.setElementInactive(this.isElementInactive());
        clonedElement.setMeasureSessionTimeElement(this.isMeasureSessionTimeElement());

        return clonedElement;
    }


    /**
     * Gets the trace header field name.
     *
     * @return Trace header field name.
     */
    public String getTagHeaderFieldName() {
        return tagHeaderFieldName;
    }


    /**
     * Gets the getApplyForHosts hosts string.
     *
     * @return getApplyForHosts hosts string.
     */
    public String getApplyForHosts() {
        return applyForHosts;
    }


    /**
     * Gets the applyForPorts ports string.
     *
     * @return applyForPorts ports string.
     */
    public String getApplyForPorts() {
        return applyForPorts;
    }


    /**
     * Gets Datadog API key.
     *
     * @return API key.
     */
    public String getDd_api_key() {
        return dd_api_key;
    }


    /**
     * Gets Datadog Application Key.
     *
     * @return Application key.
     */
    public String getDd_application_key() {
        return dd_application_key;
    }


    /**
     * Gets Datadog Site.
     *
     * @return datadog site.
     */
    public String getDd_site() {
        return dd_site;
    }


    /**
     * Gets Datadog Span API URL.
     *
     * @return Span API URL.
     */
    public String getDd_span_search_api_url() {
        return dd_span_search_api_url;
    }


    /**
     * Gets Datadog span API Search Request content.
     *
     * @return Datadog span API Search Request content.
     */
    public String getDd_span_search_req_content() {
        return dd_span_search_req_content;
    }


    /**
     * Sets the trace header field name.
     *
     * @param newTagHeaderFieldName Trace header field name.
     * @throws HttpSessionInvalidDataException Invalid tagHeaderFieldName
     */
    public void setTagHeaderFieldName(String newTagHeaderFieldName)
            throws HttpSessionInvalidDataException {

        if ((newTagHeaderFieldName == null) || (newTagHeaderFieldName.trim().length() == 0)) {
            throw new HttpSessionInvalidDataException("tagHeaderFieldName is null or empty");
        }

        if (newTagHeaderFieldName.contains(":")) {
            throw new HttpSessionInvalidDataException("Invalid tagHeaderFieldName");
        }

        tagHeaderFieldName = newTagHeaderFieldName;
    }


    /**
     * Sets the applyForHosts hosts string.
     *
     * @param newApplyForHosts Hosts this element should apply this element for. Not null and not empty.
     * @throws HttpSessionInvalidDataException Invalid applyForHosts
     */
    public void setApplyForHosts(String newApplyForHosts)
            throws HttpSessionInvalidDataException {

        if ((newApplyForHosts == null) || (newApplyForHosts.trim().length() == 0)) {
            throw new HttpSessionInvalidDataException("applyForHosts is null or empty");
        }

        applyForHosts = newApplyForHosts;
    }


    /**
     * Sets the applyForPorts ports string.
     *
     * @param newApplyForPorts Ports this element should apply this element for.
     * @throws HttpSessionInvalidDataException Invalid applyForPorts
     */
    public void setApplyForPorts(String newApplyForPorts)
            throws HttpSessionInvalidDataException {

        if (VerifyBasicInput.verifyPortWithWildcards(newApplyForPorts) == false) {
            throw new HttpSessionInvalidDataException("applyForPorts is invalid");
        }

        applyForPorts = newApplyForPorts;
    }


    /**
     * Sets Datadog settings:
     *
     * @param newDd_api_key API key.
     * @param newDd_application_key Application key.
     * @param newDd_site DD site.
     * @param newDd_span_search_api_url Span API Search URL.
     * @throws HttpSessionInvalidDataException Invalid setting.
     */
    public void setDatadogSettings(String newDd_api_key,
                                   String newDd_application_key,
                                   String newDd_site,
                                   String newDd_span_search_api_url)
            throws HttpSessionInvalidDataException {

        // All four values are checked before any is stored, so a rejected call leaves the current
        // settings unchanged.
        if ((newDd_api_key == null) || (newDd_api_key.trim().length() == 0)) {
            throw new HttpSessionInvalidDataException("dd_api_key is null or empty");
        }

        if ((newDd_application_key == null) || (newDd_application_key.trim().length() == 0)) {
            throw new HttpSessionInvalidDataException("dd_application_key is null or empty");
        }

        if ((newDd_site == null) || (newDd_site.trim().length() == 0)) {
            throw new HttpSessionInvalidDataException("dd_site is null or empty");
        }

        if ((newDd_span_search_api_url == null) || (newDd_span_search_api_url.trim().length() == 0)) {
            throw new HttpSessionInvalidDataException("dd_span_search_api_url is null or empty");
        }

        dd_api_key = newDd_api_key;
        dd_application_key = newDd_application_key;
        dd_site = newDd_site;
        dd_span_search_api_url = newDd_span_search_api_url;
    }


    /**
     * Sets Datadog span API Search Request content.
     *
     * @param newDd_span_search_req_content New content.
     * @throws HttpSessionInvalidDataException Invalid content.
     */
    public void setDd_span_search_req_content(String newDd_span_search_req_content)
            throws HttpSessionInvalidDataException {

        if ((newDd_span_search_req_content == null) || (newDd_span_search_req_content.trim().length() == 0)) {
            throw new HttpSessionInvalidDataException("dd_span_search_req_content is null or empty");
        }

        dd_span_search_req_content = newDd_span_search_req_content;
    }


    /**
     * Converts this session element to a JSON object.
     *
     * @return JSON object.
     */
    @Override
    public JsonObject toJsonObject() {
        JsonObject jsonObject = new JsonObject();

        addAbstractSessionElementJsonData(jsonObject);

        // The key names must match the ones read by the JSON constructor for the element to load
        // again.
        jsonObject.add("tagHeaderFieldName", tagHeaderFieldName);

        jsonObject.add("applyForHosts", applyForHosts);
        jsonObject.add("applyForPorts", applyForPorts);

        // Unlike dumpToStdout(), the JSON output holds both keys in plain text.
        jsonObject.add("dd_api_key", dd_api_key);
        jsonObject.add("dd_application_key", dd_application_key);
        jsonObject.add("dd_site", dd_site);
        jsonObject.add("dd_span_search_api_url", dd_span_search_api_url);
        jsonObject.add("dd_span_search_req_content", dd_span_search_req_content);

        return jsonObject;
    }


    /**
     * Dumps content of this session element to STDOUT.
     * The Datadog keys are masked.
     */
    @Override
    public void dumpToStdout() {
        System.out.println("--- vvv --- " + this.getClass().getSimpleName() + "--- vvv ---");
        dumpAbstractSessionElementToStdout();
        System.out.println("tagHeaderFieldName = " + tagHeaderFieldName);
        System.out.println("applyForHosts = " + applyForHosts);
        System.out.println("applyForPorts = " + applyForPorts);
        // The key values are never printed here; a fixed mask is shown in their place.
        System.out.println("dd_api_key = ********");
        System.out.println("dd_application_key = ********");
        System.out.println("dd_site = " + dd_site);
        System.out.println("dd_span_search_api_url = " + dd_span_search_api_url);
        System.out.println("dd_span_search_req_content = " + dd_span_search_req_content);
        System.out.println("--- ^^^ --- " + this.getClass().getSimpleName() + "--- ^^^ ---");
    }
}
