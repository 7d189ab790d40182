/*
 * A sample holding one int value with its timestamp. Because getDataType returns the int code,
 * HTTPdStatistic adds it only to a statistic created with DATA_TYPE_INT.
 */
package com.belrora.qahttpd;

import com.eclipsesource.json.JsonObject;

public class HTTPdStatisticIntSample extends HTTPdStatisticAbstractSample {

    private int value = -1;


    public int getDataType() {
        return DATA_TYPE_INT;
    }


    public HTTPdStatisticIntSample(long timeStamp, int value) {
        super(timeStamp);
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * The covariant return type boxes the value as an Integer for callers working through the base
     * class.
     */
    public Integer getValueObject() {
        return value;
    }


    public JsonObject getJsonObject() {
        JsonObject jsonObject = new JsonObject();
        jsonObject.add("timeStamp", getTimeStamp());
        jsonObject.add("value", value);

        return jsonObject;
    }

}
