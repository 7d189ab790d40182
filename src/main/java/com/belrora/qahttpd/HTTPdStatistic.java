/*
 * Keeps a bounded, time-ordered series of samples of one data type for a named statistic.
 * addSample appends each new sample at the tail and drops the oldest once capacity is reached. The
 * readers copy the list while holding its lock, so callers get a snapshot array. getJsonObject
 * serializes the settings and that snapshot, and each sample renders its own JSON.
 */
package com.belrora.qahttpd;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;

public class HTTPdStatistic {

    private String statisticName = "";
    /**
     * In seconds; getSamplingIntervalMillis divides it by the capacity.
     */
    private int samplingTimeFrame = 600; // defaults to 10 minutes
    private int maxSampleCapacity = 120;
    /**
     * Must be one of the sample type codes. The constructor rejects any other value, and addSample
     * rejects samples of another type.
     */
    private int dataType = 0;
    private LinkedList<HTTPdStatisticAbstractSample> samplesList = new LinkedList<>();


    /**
     * Only the data type is validated; the time frame and capacity are stored as given.
     */
    public HTTPdStatistic(String statisticName, int dataType, int samplingTimeFrame, int maxSampleCapacity) {

        if (dataType != HTTPdStatisticAbstractSample.DATA_TYPE_INT &&
            dataType != HTTPdStatisticAbstractSample.DATA_TYPE_LONG &&
            dataType != HTTPdStatisticAbstractSample.DATA_TYPE_FLOAT)
        {
            throw new RuntimeException("Invalid data type = " + dataType);
        }

        this.statisticName = statisticName;
        this.dataType = dataType;
        this.samplingTimeFrame = samplingTimeFrame;
        this.maxSampleCapacity = maxSampleCapacity;
    }


    public String getStatisticName() {
        return statisticName;
    }


    public int getDataType() {
        return dataType;
    }

    public int getSamplingTimeFrame() {
        return samplingTimeFrame;
    }

    public long getSamplingIntervalMillis() {
        // Casting to long before multiplying keeps large time frames from overflowing int. The
        // defaults give 600 * 1000 / 120 = 5000 ms, integer division drops any remainder, and a
        // capacity of zero makes the division throw ArithmeticException.
        return ((long)samplingTimeFrame * 1000) / ((long)maxSampleCapacity);
    }

    public int getMaxSampleCapacity() {
        return maxSampleCapacity;
    }

    protected void addSample(HTTPdStatisticAbstractSample sample) {
        // The type check runs before the lock is taken, so a mismatched sample never touches the
        // list.
        if (sample.getDataType() != dataType) {
            throw new RuntimeException("Invalid data type mismatch of sample");
        }

        synchronized (samplesList) {
            // Comparing for equality caps the size at maxSampleCapacity. With capacity 120 and 120
            // samples stored, the oldest is removed before the 121st is appended.
            if (samplesList.size() == maxSampleCapacity) samplesList.removeFirst();
            samplesList.addLast(sample);
        }
    }

    public HTTPdStatisticAbstractSample[] getSamples() {
        synchronized (samplesList) {
            // The array is built while the lock is held, so the caller can iterate it without
            // racing concurrent adds.
            return samplesList.toArray(new HTTPdStatisticAbstractSample[0]);
        }
    }

    public HTTPdStatisticAbstractSample getLatestSample() {
        synchronized (samplesList) {
            // An empty list returns null instead of letting getLast throw.
            if (samplesList.size() == 0) return null;
            return samplesList.getLast();
        }
    }

    /**
     * Walks back from the newest sample and stops after numSamples entries, then reverses the list
     * so the result runs oldest first. With samples 1,2,3 and numSamples 2, the result is 2,3. The
     * counter is already 1 when first compared, so a numSamples of zero or less never matches and
     * all samples are returned.
     */
    public HTTPdStatisticAbstractSample[] getLastestSamples(int numSamples) {
        ArrayList<HTTPdStatisticAbstractSample> resultList = new ArrayList<>();
        synchronized (samplesList) {
            int added = 0;
            Iterator<HTTPdStatisticAbstractSample> rit = samplesList.descendingIterator();
            while (rit.hasNext()) {
                resultList.add(rit.next());
                if (numSamples == ++added) break;
            }
        }
        Collections.reverse(resultList);
        return resultList.toArray(new HTTPdStatisticAbstractSample[0]);
    }


    public JsonObject getJsonObject() {
        JsonObject jsonObject = new JsonObject();

        // objectTimeStamp records when the JSON was built, not when any sample was taken.
        jsonObject.add("objectTimeStamp", System.currentTimeMillis());
        jsonObject.add("statisticName", statisticName);
        jsonObject.add("samplingTimeFrame", samplingTimeFrame);
        jsonObject.add("maxSampleCapacity", maxSampleCapacity);

        JsonArray jsonSamplesArray = new JsonArray();
        // Working on the snapshot from getSamples keeps the list lock free during serialization.
        HTTPdStatisticAbstractSample[] samples = getSamples();
        for (HTTPdStatisticAbstractSample sample : samples) {
            jsonSamplesArray.add(sample.getJsonObject());
        }

        jsonObject.add("samples", jsonSamplesArray);
        return jsonObject;
    }


    /**
     * Demo that builds an int statistic and a float statistic with three samples each and prints
     * their JSON.
     */
    static public void main(String[] args) {
        long systemTime;

        HTTPdStatistic statistic = new HTTPdStatistic("CPU", HTTPdStatisticAbstractSample.DATA_TYPE_INT, 600, 120);

        HTTPdStatisticIntSample intSample;
        systemTime = System.currentTimeMillis();
        intSample = new HTTPdStatisticIntSample(systemTime, 1);
        statistic.addSample(intSample);
        intSample = new HTTPdStatisticIntSample(systemTime + 1, 2);
        statistic.addSample(intSample);
        intSample = new HTTPdStatisticIntSample(systemTime + 2, 3);
        statistic.addSample(intSample);

        System.out.println(statistic.getJsonObject().toString());

        HTTPdStatistic statistic2 = new HTTPdStatistic("CPU", HTTPdStatisticAbstractSample.DATA_TYPE_FLOAT, 600, 120);

        HTTPdStatisticFloatSample floatSample;
        systemTime = System.currentTimeMillis();
        floatSample = new HTTPdStatisticFloatSample(systemTime, (float) 1.1);
        statistic2.addSample(floatSample);
        floatSample = new HTTPdStatisticFloatSample(systemTime + 1, (float) 2.2);
        statistic2.addSample(floatSample);
        floatSample = new HTTPdStatisticFloatSample(systemTime + 2, (float) 3.3);
        statistic2.addSample(floatSample);

        System.out.println(statistic2.getJsonObject().toString());
    }
}
