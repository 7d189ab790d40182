/*
 * Base type for one timestamped statistic sample. Subclasses fix the data type code, box the
 * value, and render the timeStamp/value pair as JSON, which HTTPdStatistic checks and collects.
 */
package com.belrora.qahttpd;

import com.eclipsesource.json.JsonObject;

public abstract class HTTPdStatisticAbstractSample {

    /**
     * These three codes are the only data types the HTTPdStatistic constructor accepts.
     */
    public static final int DATA_TYPE_INT = 1;
    public static final int DATA_TYPE_LONG = 2;
    public static final int DATA_TYPE_FLOAT = 3;

    private long timeStamp;


    public HTTPdStatisticAbstractSample(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public long getTimeStamp() {
        return timeStamp;
    }


    abstract public int getDataType();
    abstract public Object getValueObject();
    abstract public JsonObject getJsonObject();
}
