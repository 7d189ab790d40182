/*
 * A sample holding one long value with its timestamp. Because getDataType returns the long code,
 * HTTPdStatistic adds it only to a statistic created with DATA_TYPE_LONG.
 */
package com.belrora.qahttpd;

import com.eclipsesource.json.JsonObject;

public class HTTPdStatisticLongSample extends HTTPdStatisticAbstractSample {


    private long value = -1;

    public int getDataType() {
        return DATA_TYPE_LONG;
    }


    public HTTPdStatisticLongSample(long timeStamp, long value) {
        super(timeStamp);
        this.value = value;
    }


    public long getValue() {
        return value;
    }

    /**
     * The covariant return type boxes the value as a Long for callers working through the base
     * class.
     */
    public Long getValueObject() {
        return value;
    }


    public JsonObject getJsonObject() {
        JsonObject jsonObject = new JsonObject();
        jsonObject.add("timeStamp", getTimeStamp());
        jsonObject.add("value", value);

        return jsonObject;
    }

}
