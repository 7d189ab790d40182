/*
 * Keeps one overview entry per statistic id, plus the declared statistics, and tells registered
 * listeners when a new statistic is declared. Entries come from addDeclaredStatistic, from a
 * JsonObject, or from merging cluster member data. Counters and specific values are then changed
 * by statistic id while holding the overviewMap lock. The sample-counting methods first look up
 * the declared statistic, so they need an id that went through addDeclaredStatistic; ids loaded
 * from JSON or merged from members have no declared statistic. Readers get sorted copies of the
 * entries, so they never hold the lock while they use the data.
 */
package com.galnemex.server.product;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

/**
 * The statistic for the overview tab.
 */
public class TestResultOverviewStatistic
{
    /**
     * Every read or write of an entry in this map is done inside synchronized(overviewMap), which
     * makes the map the lock for all entry state.
     */
    private final HashMap<Long, TestResultOverviewStatisticEntry> overviewMap =
            new HashMap<Long, TestResultOverviewStatisticEntry>();
    /**
     * Filled only by addDeclaredStatistic. It is a ConcurrentHashMap so the counting methods can
     * check the statistic type without taking a lock.
     */
    private final ConcurrentHashMap<Long, TestResultDeclaredStatistic> declaredStatisticsMap =
            new ConcurrentHashMap<Long, TestResultDeclaredStatistic>();

    // listeners
    private final ArrayList<TestResultOverviewDeclaredStatisticListenerInterface> declaredStatisticListenerList =
            new ArrayList<TestResultOverviewDeclaredStatisticListenerInterface>();

    /**
     * Starts with no entries; each statistic must be added with addDeclaredStatistic before its
     * samples can be counted.
     */
    public TestResultOverviewStatistic()
    {
    }

    /**
     * Create new instance from a JsonObject.
     */
    public TestResultOverviewStatistic(JsonObject statisticObject, boolean useShortNames)
            throws TestResultInvalidDataException
    {
        // The flag only chooses the JSON key names: "productVersion"/"overviewStatisticArray" or
        // the short "pV"/"ovsArray". These match the keys that toJsonObject writes for the same
        // flag.
        if (!useShortNames) {
            // get productVersion
            String productVersion = statisticObject.getString("productVersion", "");
            // The version is only checked for being non-empty; its value is not compared with
            // anything.
            if (productVersion.length() == 0) {
                throw new TestResultInvalidDataException("productVersion missing");
            }

            // Each array element becomes an entry keyed by its own statistic id. If two elements
            // share an id, the later one replaces the earlier one.
            JsonArray overviewStatisticArray = statisticObject.get("overviewStatisticArray").asArray();
            for (JsonValue jsonValue: overviewStatisticArray) {
                JsonObject jsonObject = jsonValue.asObject();
                TestResultOverviewStatisticEntry overviewStatisticEntry =
                        new TestResultOverviewStatisticEntry(jsonObject, false);
                overviewMap.put(overviewStatisticEntry.getStatisticId(), overviewStatisticEntry);
            }
        }
        else {
            // get productVersion
            String productVersion = statisticObject.getString("pV", "");
            if (productVersion.length() == 0) {
                throw new TestResultInvalidDataException("productVersion missing");
            }

            // Same loading as the long-name branch, using the short key for the array.
            JsonArray overviewStatisticArray = statisticObject.get("ovsArray").asArray();
            for (JsonValue jsonValue: overviewStatisticArray) {
                JsonObject jsonObject = jsonValue.asObject();
                TestResultOverviewStatisticEntry overviewStatisticEntry =
                        new TestResultOverviewStatisticEntry(jsonObject, true);
                overviewMap.put(overviewStatisticEntry.getStatisticId(), overviewStatisticEntry);
            }
        }
    }

    /**
     * Add declared statistic.
     */
    public void addDeclaredStatistic(TestResultDeclaredStatistic declaredStatistic)
    {
        // add the new overviewStatisticEntry into the overviewMap (if not already previously added by another thread)
        synchronized(overviewMap) {
            // The check and the insert happen under one lock. So when two threads declare the same
            // id, only one entry is made and listeners are told once. A second declaration is
            // ignored, even if it has a different sort position.
            if (overviewMap.containsKey(declaredStatistic.getStatisticId())) {
                return;
            }

            // A fresh entry carries only the id and the sort position; its counters start from the
            // entry's own defaults.
            TestResultOverviewStatisticEntry statisticEntry = new TestResultOverviewStatisticEntry(
                    declaredStatistic.getStatisticId(), declaredStatistic.getSortPosition());
            overviewMap.put(declaredStatistic.getStatisticId(), statisticEntry);
            // The declared statistic is stored only when its overview entry is new. This keeps
            // both maps in step for ids added here.
            declaredStatisticsMap.put(declaredStatistic.getStatisticId(), declaredStatistic);

            // call all listeners
            synchronized (declaredStatisticListenerList) {
                // Listeners run while both locks are held, and the flag false marks a live
                // addition rather than a replay. If a listener throws, the exception is wrapped
                // and the remaining listeners are not called. The entry and the declared statistic
                // stay stored.
                for (TestResultOverviewDeclaredStatisticListenerInterface declaredStatisticListenerInterface: declaredStatisticListenerList) {
                    try {
                        declaredStatisticListenerInterface.testResultOverviewDeclaredStatisticAdded(declaredStatistic, false);
                    }
                    catch (Exception ex) {
                        throw new RuntimeException("Error in implementation class of TestResultOverviewDeclaredStatisticListenerInterface", ex);
                    }
                }
            }
        }
    }

    /**
     * Merge cluster member data.
     *
     * @param memberData  the data of the cluster member
     */
    public void mergeClusterMemberData(TestResultOverviewStatistic memberData)
    {
        // update/add each overviewStatisticEntry of the cluster member
        for (Map.Entry<Long, TestResultOverviewStatisticEntry> entry: memberData.overviewMap.entrySet()) {
            // For each member statistic, an existing entry merges the member's data into itself.
            // An unknown id gets a copy of the member's entry, so this object never shares an
            // entry with memberData.
            long memberStatisticId = entry.getKey();
            TestResultOverviewStatisticEntry memberStatisticEntry = entry.getValue();

            // update or add overview statistic entry
            if (overviewMap.containsKey(memberStatisticId)) {
                overviewMap.get(memberStatisticId).mergeClusterMemberData(memberStatisticEntry);
            }
            else {
                // A copy is stored, so later merges into this entry do not change the member's
                // data.
                overviewMap.put(memberStatisticId,new TestResultOverviewStatisticEntry(memberStatisticEntry));
            }
        }
    }

    /**
     * Increment the number of pending samples of the specified statistic.
     */
    public void incPendingSamples(long statisticId)
    {
        // The id must have been declared; the declared type is looked up only to reject
        // "cumulative-counter-long" statistics.
        TestResultDeclaredStatistic declaredStatistic = declaredStatisticsMap.get(statisticId);
        String statisticType = declaredStatistic.getStatisticType();
        // check if statistic-type is supported
        if (statisticType.compareTo("cumulative-counter-long") == 0) {
            throw new RuntimeException("Statistic type not supported by incPendingSamples(..)");
        }

        // Only the counter change needs the overviewMap lock; the type check above reads the
        // concurrent map.
        synchronized (overviewMap) {
            overviewMap.get(statisticId).incPendingSamples();
        }
    }

    /**
     * Decrement the number of pending samples of the specified statistic.
     */
    public void decPendingSamples(long statisticId)
    {
        // The same type check as for incrementing; a "cumulative-counter-long" statistic throws
        // before any counter changes.
        TestResultDeclaredStatistic declaredStatistic = declaredStatisticsMap.get(statisticId);
        String statisticType = declaredStatistic.getStatisticType();
        // check if statistic-type is supported
        if (statisticType.compareTo("cumulative-counter-long") == 0) {
            throw new RuntimeException("Statistic type not supported by incPendingSamples(..)");
        }

        synchronized (overviewMap) {
            overviewMap.get(statisticId).decPendingSamples();
        }
    }

    /**
     * Increment the number of passed samples of the specified statistic.
     */
    public void incPassedSamples(long statisticId)
    {
        // Passed samples use the same declared-type check before the entry is changed.
        TestResultDeclaredStatistic declaredStatistic = declaredStatisticsMap.get(statisticId);
        String statisticType = declaredStatistic.getStatisticType();
        // check if statistic-type is supported
        if (statisticType.compareTo("cumulative-counter-long") == 0) {
            throw new RuntimeException("Statistic type not supported by incPendingSamples(..)");
        }

        synchronized (overviewMap) {
            overviewMap.get(statisticId).incPassedSamples();
        }
    }

    /**
     * Clear the pending samples of all statistic entries.
     */
    public void clearAllPendingSamples()
    {
        // Resets pending samples on every entry, including entries loaded from JSON or merged from
        // members.
        synchronized (overviewMap) {
            for (TestResultOverviewStatisticEntry testResultOverviewStatisticEntry: overviewMap.values()) {
                testResultOverviewStatisticEntry.clearPendingSamples();
            }
        }
    }

    /**
     * Increment the number of failed samples of the error's statistic, according to the error severity.
     */
    public void incFailedSamples(TestResultMeasuredError measuredError)
    {
        // The error's statistic id chooses the entry, and its severity then chooses which failed
        // counter is raised.
        long statisticId = measuredError.getStatisticId();

        TestResultDeclaredStatistic declaredStatistic = declaredStatisticsMap.get(statisticId);
        String statisticType = declaredStatistic.getStatisticType();
        // check if statistic-type is supported
        if (statisticType.compareTo("cumulative-counter-long") == 0) {
            throw new RuntimeException("Statistic type not supported by incFailedSamples(..)");
        }

        synchronized (overviewMap) {
            // Exactly one counter grows per call: for example, severity "fatal" raises only the
            // failed-fatal count. Any severity other than "warning", "error" or "fatal" throws,
            // and no counter changes.
            switch (measuredError.getErrorSeverity()) {
                case "warning":
                    overviewMap.get(statisticId).incFailedWarningSamples();
                    break;
                case "error":
                    overviewMap.get(statisticId).incFailedErrorSamples();
                    break;
                case "fatal":
                    overviewMap.get(statisticId).incFailedFatalSamples();
                    break;
                default:
                    throw new RuntimeException("Invalid value for measuredError.getErrorSeverity()");
            }
        }
    }

    /**
     * Set the specified long value.
     * @deprecated
     */
    @Deprecated
    public void setSpecificLongValue(long statisticId, String name, long value)
    {
        // The entry must already exist for this id; the value is stored under the given name
        // inside that entry.
        synchronized (overviewMap) {
            TestResultOverviewStatisticEntry statisticEntry = overviewMap.get(statisticId);
            statisticEntry.setSpecificLongValue(name, value);
        }
    }

    /**
     * Set the specified float value.
     * @deprecated
     */
    @Deprecated
    public void setSpecificFloatValue(long statisticId, String name, float value)
    {
        synchronized (overviewMap) {
            TestResultOverviewStatisticEntry statisticEntry = overviewMap.get(statisticId);
            statisticEntry.setSpecificFloatValue(name, value);
        }
    }

    /**
     * Set the specified double value.
     * @deprecated
     */
    @Deprecated
    public void setSpecificDoubleValue(long statisticId, String name, double value)
    {
        synchronized (overviewMap) {
            TestResultOverviewStatisticEntry statisticEntry = overviewMap.get(statisticId);
            statisticEntry.setSpecificDoubleValue(name, value);
        }
    }


    /**
     * Set the specified long-average value.
     */
    public void setSpecificMergeableLongAverageValue(long statisticId, String name, MergeableLongAverageValue value)
    {
        // The name keys the value inside the entry; how an existing value with the same name is
        // handled is up to the entry.
        synchronized (overviewMap) {
            TestResultOverviewStatisticEntry statisticEntry = overviewMap.get(statisticId);
            statisticEntry.setSpecificMergeableLongAverageValue(name, value);
        }
    }

    /**
     * Set the specified long-latest value.
     */
    public void setSpecificMergeableLongLatestValue(long statisticId, String name, MergeableLongLatestValue value)
    {
        synchronized (overviewMap) {
            TestResultOverviewStatisticEntry statisticEntry = overviewMap.get(statisticId);
            statisticEntry.setSpecificMergeableLongLatestValue(name, value);
        }
    }

    /**
     * Set the specified long-efficiency-ratio value.
     */
    public void setSpecificMergeableLongEfficiencyRatioValue(long statisticId, String name, MergeableLongEfficiencyRatioValue value)
    {
        synchronized (overviewMap) {
            TestResultOverviewStatisticEntry statisticEntry = overviewMap.get(statisticId);
            statisticEntry.setSpecificMergeableLongEfficiencyRatioValue(name, value);
        }
    }

    /**
     * Set the specified long-sum value.
     */
    public void setSpecificMergeableLongSumValue(long statisticId, String name, MergeableLongSumValue value)
    {
        synchronized (overviewMap) {
            TestResultOverviewStatisticEntry statisticEntry = overviewMap.get(statisticId);
            statisticEntry.setSpecificMergeableLongSumValue(name, value);
        }
    }

    /**
     * Set the specified float-sum value.
     */
    public void setSpecificMergeableFloatSumValue(long statisticId, String name, MergeableFloatSumValue value)
    {
        synchronized (overviewMap) {
            TestResultOverviewStatisticEntry statisticEntry = overviewMap.get(statisticId);
            statisticEntry.setSpecificMergeableFloatSumValue(name, value);
        }
    }

    /**
     * Get a copy of all statistic ids (unsorted).
     */
    public ArrayList<Long> getStatisticIdList()
    {
        // The ids are copied under the lock so the caller can walk them freely. Their order is
        // HashMap order, with no meaning.
        ArrayList<Long> resultList = new ArrayList<>();
        synchronized (overviewMap) {
            // create our copy
            for (Long statisticId: overviewMap.keySet()) {
                resultList.add(statisticId);
            }
        }

        return resultList;
    }

    /**
     * Get a sorted copy of the entry list.
     */
    public ArrayList<TestResultOverviewStatisticEntry> getEntryList()
    {
        // get all TestResultOverviewStatisticEntry objects and sort them
        ArrayList<TestResultOverviewStatisticEntry> resultList = new ArrayList<>(overviewMap.size());
        // Each entry is copied with its copy constructor while locked, so later updates do not
        // show up in the returned list. Sorting happens after the lock is released and uses the
        // entries' own ordering.
        synchronized(overviewMap) {
            // create our copy
            for (TestResultOverviewStatisticEntry statisticEntry: overviewMap.values()) {
                resultList.add(new TestResultOverviewStatisticEntry(statisticEntry));
            }
        }

        // sort the list
        Collections.sort(resultList);

        return resultList;
    }

    /**
     * Create JsonObject from this object.
     *
     * @param useShortNames true= use the short JSON names
     */
    public JsonObject toJsonObject(boolean useShortNames)
    {
        // create also the JsonObject for each TestResultOverviewStatisticEntry
        JsonArray jsonArray = new JsonArray();
        // Serializing from the sorted copy gives a stable element order and avoids holding the
        // lock while JSON is built.
        ArrayList<TestResultOverviewStatisticEntry> entryList = getEntryList();
        for (TestResultOverviewStatisticEntry statisticEntry: entryList) {
            jsonArray.add(statisticEntry.toJsonObject(useShortNames));
        }

        // create big JsonObject
        JsonObject resultObject = new JsonObject();
        if (!useShortNames) {
            resultObject.add("productVersion", "4.8.66");
            resultObject.add("overviewStatisticArray", jsonArray);
        }
        else {
            resultObject.add("pV", "4.8.66");
            resultObject.add("ovsArray", jsonArray);
        }

        return resultObject;
    }

    /**
     * Register a new listener for changes of the declared statistics.
     * @param declaredStatisticListenerInterface the listener to register
     * @param includeAlreadyAddedStatistics true= add already added statistics immediately
     */
    public void registerDeclaredStatisticListener(
            final TestResultOverviewDeclaredStatisticListenerInterface declaredStatisticListenerInterface,
            boolean includeAlreadyAddedStatistics)
    {
        // The listener is added first and the replay runs while the list lock is held. This lock
        // is also taken by addDeclaredStatistic before it notifies, so a concurrent live
        // notification must wait for the replay to finish.
        synchronized (declaredStatisticListenerList) {
            declaredStatisticListenerList.add(declaredStatisticListenerInterface);

            if (includeAlreadyAddedStatistics) {
                // The replay passes true to mark already added statistics. With a parallelism
                // threshold of 64, ConcurrentHashMap may split a large map across the common
                // ForkJoinPool, so the listener can be called from several threads at once. A
                // listener exception is wrapped in a RuntimeException.
                declaredStatisticsMap.forEachValue(64, declaredStatistic -> {
                    try {
                        declaredStatisticListenerInterface.testResultOverviewDeclaredStatisticAdded(declaredStatistic, true);
                    }
                    catch (Exception ex) {
                        throw new RuntimeException(
                                "Error in implementation class of TestResultOverviewDeclaredStatisticListenerInterface", ex);
                    }
                });
            }
        }
    }

    /**
     * Deregister a listener for changes of the declared statistics.
     * @param declaredStatisticListenerInterface the listener to deregister
     */
    public void deregisterDeclaredStatisticListener(
            TestResultOverviewDeclaredStatisticListenerInterface declaredStatisticListenerInterface)
    {
        synchronized (declaredStatisticListenerList) {
            // Removal matches by equals; removing a listener that was never registered changes
            // nothing and reports nothing.
            declaredStatisticListenerList.remove(declaredStatisticListenerInterface);
        }
    }

    /**
     * Deregister all current declaredStatisticListeners.
     */
    public void deregisterAllDeclaredStatisticListeners()
    {
        // Removes every listener at once; statistics declared after this notify no one until a
        // listener registers again.
        synchronized (declaredStatisticListenerList) {
            // remove all
            declaredStatisticListenerList.clear();
        }
    }
}
