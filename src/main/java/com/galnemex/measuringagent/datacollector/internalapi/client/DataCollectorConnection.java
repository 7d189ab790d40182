package com.galnemex.measuringagent.datacollector.internalapi.client;

import com.eclipsesource.json.JsonObject;

//------------------------------------------------------------------------------------
//A DataCollectorConnection instance holds and handles a logical connection to a Data Collector
//------------------------------------------------------------------------------------
// DataCollectorConnection provides a separate method to call each API type.
// The following methods of the class may throw exceptions:
// * ping() throws DataCollectorApiHttpException (in case of HTTP-level problems) and DataCollectorApiErrorException (in case of protocol-level errors)
// * all other methods throw DataCollectorApiHttpException (network-level problems), DataCollectorApiErrorException (errors at the API level)
//------------------------------------------------------------------------------------
public class DataCollectorConnection {
    // parameters received from constructor
    private final long userId;
    private final DataCollectorConnectData connectData;
    private final int requestTimeout;

    // variables
    private final DataCollectorApiHttpClient apiHttpClient;

    //------------------------------------------------------------------------------------
    // constructor
    //------------------------------------------------------------------------------------
    public DataCollectorConnection(long userId, DataCollectorConnectData connectData, int connectTimeout, int requestTimeout) throws Exception {
        // A single HTTP client is created per connection and reused for every action call.
        this.userId = userId;
        this.connectData = connectData;
        this.requestTimeout = requestTimeout;

        apiHttpClient = new DataCollectorApiHttpClient(connectData, connectTimeout);
    }

    //------------------------------------------------------------------------------------
    // ping
    //------------------------------------------------------------------------------------
    public JsonObject ping() throws DataCollectorApiHttpException, DataCollectorApiErrorException {
        String action = "ping";

        // generate Data Collector API ping request
        JsonObject requestJsonObject = new JsonObject();
        // Every request carries userId and action; the server dispatches on the action string.
        requestJsonObject.add("userId", userId);
        requestJsonObject.add("action", action);

        // send request - may throw DataCollectorApiHttpException - and get response
        DataCollectorApiHttpServerResponse serverResponse = apiHttpClient.executeRequest(requestJsonObject, requestTimeout);

        // check if Data Collector API returned error
        if (serverResponse.isApiErrorResponse()) {
            // getErrorCode() may throw a RuntimeException while building this message if the
            // server omitted "code".
            throw new DataCollectorApiErrorException("Data Collector API call " + action + " failed." +
                " Error code = " + serverResponse.getErrorCode() + ", error message = " + serverResponse.getErrorMessage());
        }

        // Adds the measured round-trip time into the returned data object itself, so callers
        // receive the server data and the timing together.
        serverResponse.getDataObject().add("httpExecuteTimeMillis", serverResponse.getHttpExecuteTimeMillis());
        return serverResponse.getDataObject();
    }

    //------------------------------------------------------------------------------------
    // check if startup has completed
    //------------------------------------------------------------------------------------
    public JsonObject checkStartupCompleted() throws DataCollectorApiHttpException, DataCollectorApiErrorException {
        String action = "checkStartupCompleted";

        // generate Data Collector API request
        JsonObject requestJsonObject = new JsonObject();
        requestJsonObject.add("userId", userId);
        requestJsonObject.add("action", action);

        // send request - may throw DataCollectorApiHttpException - and get response
        DataCollectorApiHttpServerResponse serverResponse = apiHttpClient.executeRequest(requestJsonObject, requestTimeout);

        // check if Data Collector API returned error
        if (serverResponse.isApiErrorResponse()) {
            throw new DataCollectorApiErrorException("Data Collector API call " + action + " failed." +
                " Error code = " + serverResponse.getErrorCode() + ", error message = " + serverResponse.getErrorMessage());
        }

        // Same as ping: the client-measured request duration is merged into the returned data.
        serverResponse.getDataObject().add("httpExecuteTimeMillis", serverResponse.getHttpExecuteTimeMillis());
        return serverResponse.getDataObject();
    }

    //------------------------------------------------------------------------------------
    // startProtocol
    //------------------------------------------------------------------------------------
    public void startProtocol() throws DataCollectorApiHttpException, DataCollectorApiErrorException {
        String action = "startProtocol";

        // generate Data Collector API request
        JsonObject requestJsonObject = new JsonObject();
        requestJsonObject.add("userId", userId);
        requestJsonObject.add("action", action);

        // send request - may throw DataCollectorApiHttpException - and get response
        DataCollectorApiHttpServerResponse serverResponse = apiHttpClient.executeRequest(requestJsonObject, requestTimeout);

        // check if Data Collector API returned error
        if (serverResponse.isApiErrorResponse()) {
            throw new DataCollectorApiErrorException("Data Collector API call " + action + " failed." +
                " Error code = " + serverResponse.getErrorCode() + ", error message = " + serverResponse.getErrorMessage());
        }
    }

    //------------------------------------------------------------------------------------
    // stopProtocol
    //------------------------------------------------------------------------------------
    public void stopProtocol() throws DataCollectorApiHttpException, DataCollectorApiErrorException {
        String action = "stopProtocol";

        // generate Data Collector API request
        JsonObject requestJsonObject = new JsonObject();
        requestJsonObject.add("userId", userId);
        requestJsonObject.add("action", action);

        // send request - may throw DataCollectorApiHttpException - and get response
        DataCollectorApiHttpServerResponse serverResponse = apiHttpClient.executeRequest(requestJsonObject, requestTimeout);

        // check if Data Collector API returned error
        if (serverResponse.isApiErrorResponse()) {
            throw new DataCollectorApiErrorException("Data Collector API call " + action + " failed." +
                " Error code = " + serverResponse.getErrorCode() + ", error message = " + serverResponse.getErrorMessage());
        }
    }

    //------------------------------------------------------------------------------------
    // setTestResultAnnotation
    //------------------------------------------------------------------------------------
    public void setTestResultAnnotation(String annotationTitle, String annotationColor, String annotationText) throws DataCollectorApiHttpException, DataCollectorApiErrorException {
        String action = "setTestResultAnnotation";

        // generate Data Collector API request
        JsonObject requestJsonObject = new JsonObject();
        requestJsonObject.add("userId", userId);
        requestJsonObject.add("action", action);
        requestJsonObject.add("annotationTitle", annotationTitle);
        requestJsonObject.add("annotationColor", annotationColor);
        requestJsonObject.add("annotationText", annotationText);

        // send request - may throw DataCollectorApiHttpException - and get response
        DataCollectorApiHttpServerResponse serverResponse = apiHttpClient.executeRequest(requestJsonObject, requestTimeout);

        // check if Data Collector API returned error
        if (serverResponse.isApiErrorResponse()) {
            throw new DataCollectorApiErrorException("Data Collector API call " + action + " failed." +
                " Error code = " + serverResponse.getErrorCode() + ", error message = " + serverResponse.getErrorMessage());
        }
    }

    //------------------------------------------------------------------------------------
    // getTestResultAnnotations
    //------------------------------------------------------------------------------------
    public JsonObject getTestResultAnnotations() throws DataCollectorApiHttpException, DataCollectorApiErrorException {
        String action = "getTestResultAnnotations";

        // generate Data Collector API request
        JsonObject requestJsonObject = new JsonObject();
        requestJsonObject.add("userId", userId);
        requestJsonObject.add("action", action);

        // send request - may throw DataCollectorApiHttpException - and get response
        DataCollectorApiHttpServerResponse serverResponse = apiHttpClient.executeRequest(requestJsonObject, requestTimeout);

        // check if Data Collector API returned error
        if (serverResponse.isApiErrorResponse()) {
            throw new DataCollectorApiErrorException("Data Collector API call " + action + " failed." +
                " Error code = " + serverResponse.getErrorCode() + ", error message = " + serverResponse.getErrorMessage());
        }

        // return test result annotations JSONObject from response
        return serverResponse.getDataObject().get("testResultAnnotations").asObject();
    }

    //------------------------------------------------------------------------------------
    // addTestResultAnnotationUserEvent
    //------------------------------------------------------------------------------------
    public JsonObject addTestResultAnnotationUserEvent(String eventText) throws DataCollectorApiHttpException, DataCollectorApiErrorException {
        String action = "addTestResultAnnotationUserEvent";

        // generate Data Collector API request
        JsonObject requestJsonObject = new JsonObject();
        requestJsonObject.add("userId", userId);
        requestJsonObject.add("action", action);
        requestJsonObject.add("eventText", eventText);

        // send request - may throw DataCollectorApiHttpException - and get response
        DataCollectorApiHttpServerResponse serverResponse = apiHttpClient.executeRequest(requestJsonObject, requestTimeout);

        // check if Data Collector API returned error
        if (serverResponse.isApiErrorResponse()) {
            throw new DataCollectorApiErrorException("Data Collector API call " + action + " failed." +
                " Error code = " + serverResponse.getErrorCode() + ", error message = " + serverResponse.getErrorMessage());
        }

        // return test result annotation event JSONObject from response
        return serverResponse.getDataObject().get("testResultAnnotationEvent").asObject();
    }

    //------------------------------------------------------------------------------------
    // addClusterJobAnnotationUserEvent
    //------------------------------------------------------------------------------------
    public JsonObject addClusterJobAnnotationUserEvent(int eventId, String eventText) throws DataCollectorApiHttpException, DataCollectorApiErrorException {
        String action = "addClusterJobAnnotationUserEvent";

        // generate Data Collector API request
        JsonObject requestJsonObject = new JsonObject();
        requestJsonObject.add("userId", userId);
        requestJsonObject.add("action", action);
        requestJsonObject.add("eventId", eventId);
        requestJsonObject.add("eventText", eventText);

        // send request - may throw DataCollectorApiHttpException - and get response
        DataCollectorApiHttpServerResponse serverResponse = apiHttpClient.executeRequest(requestJsonObject, requestTimeout);

        // check if Data Collector API returned error
        if (serverResponse.isApiErrorResponse()) {
            throw new DataCollectorApiErrorException("Data Collector API call " + action + " failed." +
                " Error code = " + serverResponse.getErrorCode() + ", error message = " + serverResponse.getErrorMessage());
        }

        // return test result annotation event JSONObject from response
        return serverResponse.getDataObject().get("testResultAnnotationEvent").asObject();
    }

    //------------------------------------------------------------------------------------
    // deleteTestResultAnnotationUserEvent
    //------------------------------------------------------------------------------------
    public JsonObject deleteTestResultAnnotationUserEvent(int eventId) throws DataCollectorApiHttpException, DataCollectorApiErrorException {
        String action = "deleteTestResultAnnotationUserEvent";

        // generate Data Collector API request
        JsonObject requestJsonObject = new JsonObject();
        requestJsonObject.add("userId", userId);
        requestJsonObject.add("action", action);
        requestJsonObject.add("eventId", eventId);

        // send request - may throw DataCollectorApiHttpException - and get response
        DataCollectorApiHttpServerResponse serverResponse = apiHttpClient.executeRequest(requestJsonObject, requestTimeout);

        // check if Data Collector API returned error
        if (serverResponse.isApiErrorResponse()) {
            throw new DataCollectorApiErrorException("Data Collector API call " + action + " failed." +
                " Error code = " + serverResponse.getErrorCode() + ", error message = " + serverResponse.getErrorMessage());
        }

        // return test result annotations JSONObject from response
        return serverResponse.getDataObject().get("testResultAnnotations").asObject();
    }

    //------------------------------------------------------------------------------------
    // addTestResultAnnotationSystemEvent
    //------------------------------------------------------------------------------------
    public JsonObject addTestResultAnnotationSystemEvent(String eventText) throws DataCollectorApiHttpException, DataCollectorApiErrorException {
        String action = "addTestResultAnnotationSystemEvent";

        // generate Data Collector API request
        JsonObject requestJsonObject = new JsonObject();
        requestJsonObject.add("userId", userId);
        requestJsonObject.add("action", action);
        requestJsonObject.add("eventText", eventText);

        // send request - may throw DataCollectorApiHttpException - and get response
        DataCollectorApiHttpServerResponse serverResponse = apiHttpClient.executeRequest(requestJsonObject, requestTimeout);

        // check if Data Collector API returned error
        if (serverResponse.isApiErrorResponse()) {
            throw new DataCollectorApiErrorException("Data Collector API call " + action + " failed." +
                " Error code = " + serverResponse.getErrorCode() + ", error message = " + serverResponse.getErrorMessage());
        }

        // return test result annotation event JSONObject from response
        return serverResponse.getDataObject().get("testResultAnnotationEvent").asObject();
    }

    //------------------------------------------------------------------------------------
    // addClusterJobAnnotationSystemEvent
    //------------------------------------------------------------------------------------
    public JsonObject addClusterJobAnnotationSystemEvent(int eventId, String eventText) throws DataCollectorApiHttpException, DataCollectorApiErrorException {
        String action = "addClusterJobAnnotationSystemEvent";

        // generate Data Collector API request
        JsonObject requestJsonObject = new JsonObject();
        requestJsonObject.add("userId", userId);
        requestJsonObject.add("action", action);
        requestJsonObject.add("eventId", eventId);
        requestJsonObject.add("eventText", eventText);

        // send request - may throw DataCollectorApiHttpException - and get response
        DataCollectorApiHttpServerResponse serverResponse = apiHttpClient.executeRequest(requestJsonObject, requestTimeout);

        // check if Data Collector API returned error
        if (serverResponse.isApiErrorResponse()) {
            throw new DataCollectorApiErrorException("Data Collector API call " + action + " failed." +
                " Error code = " + serverResponse.getErrorCode() + ", error message = " + serverResponse.getErrorMessage());
        }

        // return test result annotation event JSONObject from response
        return serverResponse.getDataObject().get("testResultAnnotationEvent").asObject();
    }

    //------------------------------------------------------------------------------------
    // writeTestResultToDisk
    //------------------------------------------------------------------------------------
    public JsonObject writeTestResultToDisk() throws DataCollectorApiHttpException, DataCollectorApiErrorException {
        String action = "writeTestResultToDisk";

        // generate Data Collector API request
        JsonObject requestJsonObject = new JsonObject();
        requestJsonObject.add("userId", userId);
        requestJsonObject.add("action", action);

        // send request - may throw DataCollectorApiHttpException - and get response
        DataCollectorApiHttpServerResponse serverResponse = apiHttpClient.executeRequest(requestJsonObject, requestTimeout);

        // check if Data Collector API returned error
        if (serverResponse.isApiErrorResponse()) {
            throw new DataCollectorApiErrorException("Data Collector API call " + action + " failed." +
                " Error code = " + serverResponse.getErrorCode() + ", error message = " + serverResponse.getErrorMessage());
        }

        // return data JSONObject from response
        return serverResponse.getDataObject();
    }

    //------------------------------------------------------------------------------------
    // terminateProcess
    //------------------------------------------------------------------------------------
    public void terminateProcess() throws DataCollectorApiHttpException, DataCollectorApiErrorException {
        String action = "terminateProcess";

        // generate Data Collector API request
        JsonObject requestJsonObject = new JsonObject();
        requestJsonObject.add("userId", userId);
        requestJsonObject.add("action", action);

        // send request - may throw DataCollectorApiHttpException - and get response
        DataCollectorApiHttpServerResponse serverResponse = apiHttpClient.executeRequest(requestJsonObject, requestTimeout);

        // check if Data Collector API returned error
        if (serverResponse.isApiErrorResponse()) {
            // Even for termination, the server must still send a valid 200 JSON reply; a dropped
            // connection surfaces as DataCollectorApiHttpException.
            throw new DataCollectorApiErrorException("Data Collector API call " + action + " failed." +
                " Error code = " + serverResponse.getErrorCode() + ", error message = " + serverResponse.getErrorMessage());
        }
    }

} // of class DataCollectorConnection
