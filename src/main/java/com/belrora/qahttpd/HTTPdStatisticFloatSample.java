/*
 * A sample holding one float value with its timestamp. Because getDataType returns the float code,
 * HTTPdStatistic adds it only to a statistic created with DATA_TYPE_FLOAT.
 */
package com.belrora.qahttpd;

import com.eclipsesource.json.JsonObject;

public class HTTPdStatisticFloatSample extends HTTPdStatisticAbstractSample {


    private float value = -1;


    public int getDataType() {
        return DATA_TYPE_FLOAT;
    }


    public HTTPdStatisticFloatSample(long timeStamp, float value) {
        super(timeStamp);
        this.value = value;
    }


    public float getValue() {
        return value;
    }

    /**
     * The covariant return type boxes the value as a Float for callers working through the base
     * class.
     */
    public Float getValueObject() {
        return value;
    }


    public JsonObject getJsonObject() {
        JsonObject jsonObject = new JsonObject();
        jsonObject.add("timeStamp", getTimeStamp());
        jsonObject.add("value", value);

        return jsonObject;
    }

}
