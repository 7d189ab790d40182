/*
 * Checks one received WebSocket frame for a processlet and pulls out its JSON input, user id and
 * action. parseInputObject must be called first: it fills the fields the getters return, and until
 * it succeeds they keep -1 and an empty string. Each rejection is thrown as
 * HTTPdWebSocketUnsupportedDataException, and those about the content are also logged.
 */
package com.galnemex.measuringagent.clustercontroller.api;

import com.belrora.qahttpd.HTTPdLogAdapterInterface;
import com.belrora.qahttpd.HTTPdWebSocketContext;
import com.belrora.qahttpd.HTTPdWebSocketUnsupportedDataException;
import com.belrora.qahttpd.QAHTTPdContext;
import com.belrora.qahttpd.websocket.Frame;

import java.nio.charset.StandardCharsets;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.ParseException;

/**
 * Library class for processlets providing the WebSocket API for the cluster controller.
 */
public class WebSocketApiProcessletLib {
    private final Frame receivedFrame;
    private final HTTPdWebSocketContext webSocketContext;
    private final String processletClassSimpleName;
    private final HTTPdLogAdapterInterface log;

    /**
     * Filled by parseInputObject in order, each only after its check passes, so a failed parse may
     * leave inputObject set while userId and action keep their defaults.
     */
    private JsonObject inputObject = null;
    private long userId = -1;
    private String action = "";

    public WebSocketApiProcessletLib(Frame receivedFrame, HTTPdWebSocketContext webSocketContext,
                                     QAHTTPdContext httpdContext, String processletClassSimpleName) {
        this.receivedFrame = receivedFrame;
        this.webSocketContext = webSocketContext;
        this.processletClassSimpleName = processletClassSimpleName;

        log = httpdContext.getLogAdapter();
    }

    /**
     * The frame checks come first, so non-text frames and fragmented text are refused before any
     * parsing.
     */
    public JsonObject parseInputObject() throws HTTPdWebSocketUnsupportedDataException {
        try {
            // only single, unfragmented text frames are accepted
            if (receivedFrame.getOpcode() != Frame.OPCODE_TEXT)
                throw new HTTPdWebSocketUnsupportedDataException("Unsupported opcode in received frame: " + receivedFrame.getOpcode());
            if (receivedFrame.isFin() == false)
                throw new HTTPdWebSocketUnsupportedDataException("FIN bit not set in received frame");

            // The payload is read as UTF-8; malformed JSON raises ParseException, which the catch
            // below turns into the same unsupported-data exception.
            inputObject = (JsonObject) Json.parse(new String(receivedFrame.getPayload(), StandardCharsets.UTF_8));

            long userId = inputObject.getLong("userId", -1);
            // Zero is accepted; only an absent or negative userId fails, since an absent one reads
            // as -1.
            if (userId < 0) {
                String message = "Absent userId in input data of "+processletClassSimpleName;
                log.message(8,  message);
                throw new HTTPdWebSocketUnsupportedDataException(message);
            }
            this.userId = userId;

            // The action is trimmed, so one of only spaces counts as absent and the stored value
            // has no surrounding whitespace.
            String action = inputObject.getString("action", "").trim();
            if (action.length() == 0) {
                String message = "Absent action in input data of "+ processletClassSimpleName;
                log.message(8,  message);
                throw new HTTPdWebSocketUnsupportedDataException(message);
            }
            this.action = action;

            return(inputObject);
        } catch (ParseException pe) {
            String message = "Malformed input data in "+ processletClassSimpleName;
            log.message(8,  message);
            throw new HTTPdWebSocketUnsupportedDataException(message);
        }
    }


    /**
     * Returns the userId contained in the input data.
     *
     * @return  the userId value specified in the input data
     */
    public long getUserId() {
        return(userId);
    }


    /**
     * Returns the action contained in the input data.
     *
     * @return  the action value specified in the input data
     */
    public String getAction() {
        return(action);
    }
}
