/*
 * Parses one received WebSocket frame into a JSON object and checks that it carries a non-negative
 * userId and a non-blank action, caching both for the getters. Callers create one instance per
 * frame and must call parseInputObject before the getters, which return -1 and "" until parsing
 * succeeds. Malformed JSON, a missing userId and a blank action are logged and rethrown as
 * HTTPdWebSocketUnsupportedDataException. A wrong opcode or an unset FIN bit is rejected the same
 * way without logging.
 */
package com.galnemex.measuringagent.userapi;

import com.belrora.qahttpd.HTTPdLogAdapterInterface;
import com.belrora.qahttpd.HTTPdWebSocketContext;
import com.belrora.qahttpd.HTTPdWebSocketUnsupportedDataException;
import com.belrora.qahttpd.QAHTTPdContext;
import com.belrora.qahttpd.websocket.Frame;

import java.nio.charset.StandardCharsets;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.ParseException;

public class WebSocketProcessletLib {
    private final Frame receivedFrame;
    private final HTTPdWebSocketContext webSocketContext;
    private final String processletClassSimpleName;
    private final HTTPdLogAdapterInterface log;


    /**
     * All three fields keep their defaults unless parseInputObject gets past every check that sets
     * them.
     */
    private JsonObject inputObject = null;
    private long userId = -1L;
    private String action = "";


    public WebSocketProcessletLib(Frame receivedFrame, HTTPdWebSocketContext webSocketContext,
                                  QAHTTPdContext httpdContext,
                                  String processletClassSimpleName) {

        this.receivedFrame = receivedFrame;
        this.webSocketContext = webSocketContext;
        this.processletClassSimpleName = processletClassSimpleName;

        this.log = httpdContext.getLogAdapter();
    }



    public JsonObject parseInputObject()
            throws HTTPdWebSocketUnsupportedDataException {


        String message;

        try {
            // The opcode is rejected without a log line, unlike the data checks below.
            if(receivedFrame.getOpcode() != Frame.OPCODE_TEXT) {    // not a text frame
                throw new HTTPdWebSocketUnsupportedDataException(
                        "Unsupported opcode in received frame: " + receivedFrame.getOpcode());
            }

            // Fragmented messages are not reassembled: any frame without FIN is refused.
            if(!receivedFrame.isFin()) {
                throw new HTTPdWebSocketUnsupportedDataException("FIN bit not set in received frame");
            }


            // The payload is decoded as UTF-8. Only ParseException is converted below, so valid
            // JSON that is not an object fails the cast with ClassCastException instead.
            inputObject = (JsonObject) Json.parse(
                    new String(receivedFrame.getPayload(), StandardCharsets.UTF_8));

            // An absent userId defaults to -1 and is rejected, while 0 is accepted.
            long userId = inputObject.getLong("userId", -1);

            if(userId < 0L) {
                message = "Absent userId in input data of " + processletClassSimpleName;
                this.log.message(8, message);
                throw new HTTPdWebSocketUnsupportedDataException(message);
            }

            this.userId = userId;


            // The action is trimmed before the check, so whitespace alone counts as absent, and
            // the trimmed value is what getAction returns.
            String action = inputObject.getString("action", "").trim();

            if(action.length() == 0) {
                message = "Absent action in input data of " + processletClassSimpleName;
                this.log.message(8, message);
                throw new HTTPdWebSocketUnsupportedDataException(message);
            }

            this.action = action;


            return inputObject;
        } catch (ParseException pe) {
            message = "Malformed input data in " + processletClassSimpleName;
            this.log.message(8, message);
            throw new HTTPdWebSocketUnsupportedDataException(message);
        }
    }



    public long getUserId() {
        return userId;
    }


    public String getAction() {
        return action;
    }
}
