package com.galnemex.server.product;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicLong;

import com.eclipsesource.json.JsonObject;

/**
 * A additional map for faster finding of stored errors.
 */
public class TestResultMeasuredErrorMap implements TestResultRealtimeSamplingGranularityInterface
{
    /**
     * Once the list holds this many errors, each further error is converted to a partially stored
     * error before it is added.
     */
    public static int LIMIT_OF_FULLY_STORED_ERRORS = 2000;
    /**
     * Counted on top of the fully stored limit: with 2000 and 8000 the list stops growing at 10000
     * errors, and further errors are dropped silently.
     */
    public static int LIMIT_OF_PARTIAL_STORED_ERRORS = 8000;

    /**
     * Replaced as a whole when the instance is built from JSON; errors are added to it only up to
     * the combined limit of fully and partially stored errors.
     */
    private TestResultMeasuredErrorList measuredErrorList = new TestResultMeasuredErrorList();
    /**
     * Only set for a combined cluster result; mergeClusterMemberData dereferences it, so calling
     * that method on any other instance throws a NullPointerException.
     */
    AtomicLong uniqueClusterErrorIdCounter = null;
    private final HashMap<Long, TestResultMeasuredError> measuredErrorMap = new HashMap<>();

    // listeners
    private final ArrayList<TestResultMeasuredErrorListListener> measuredErrorListeners = new ArrayList<>();

    public TestResultMeasuredErrorMap() { }
    public TestResultMeasuredErrorMap(boolean isCombinedClusterResult) {
        if (isCombinedClusterResult) {
            uniqueClusterErrorIdCounter = new AtomicLong();
        }
    }

    /**
     * Create new instance from a JsonObject.
     */
    public TestResultMeasuredErrorMap(JsonObject statisticObject, boolean useShortNames)
            throws TestResultInvalidDataException, IOException
    {
        // The long and the short JSON layouts differ only in their key names; both require a
        // non-empty product version.
        if (!useShortNames) {
            String productVersion = statisticObject.getString("productVersion", "");
            if (productVersion.length() == 0) {
                throw new TestResultInvalidDataException("productVersion missing");
            }

            // A missing list key makes get return null, so asObject fails with a
            // NullPointerException rather than TestResultInvalidDataException.
            JsonObject measuredErrorListJsonObject = statisticObject.get("measuredErrorList").asObject();
            measuredErrorList = new TestResultMeasuredErrorList(measuredErrorListJsonObject, false);
        }
        else {
            String productVersion = statisticObject.getString("pV", "");
            if (productVersion.length() == 0) {
                throw new TestResultInvalidDataException("productVersion missing");
            }

            JsonObject measuredErrorListJsonObject = statisticObject.get("errList").asObject();
            measuredErrorList = new TestResultMeasuredErrorList(measuredErrorListJsonObject, true);
        }

        // fill measuredErrorMap
        for (TestResultMeasuredError measuredError : measuredErrorList.getAllMeasuredErrors()) {
            long uniqueErrorId = measuredError.getUniqueErrorId();
            // The map is keyed by the unique error id, so a repeated id in the stored data rejects
            // the whole object.
            if (measuredErrorMap.put(uniqueErrorId, measuredError) != null) {
                throw new TestResultInvalidDataException("Unique error id already exists");
            }
        }
    }

    /**
     * Merge cluster member data.<br>
     * Will update uniqueErrorId's To make it globally unique.
     *
     * @param clusterMemberId id of the cluster member
     */
    public void mergeClusterMemberData(TestResultMeasuredErrorMap memberData, long clusterMemberId)
    {
        // Notes:
        // - We will ignore all errors over LIMIT_OF_FULLY_STORED_ERRORS + LIMIT_OF_PARTIAL_STORED_ERRORS.
        // - Errors with same errorId may occur on more than one cluster member.
        //   Only by uniqueErrorId we have an really unique id allowing finding the specified TestResultMeasuredError

        // iterate all measured errors of the cluster member
        for (TestResultMeasuredError memberMeasuredError : memberData.measuredErrorList.getAllMeasuredErrors()) {
            // limit of fully stored errors reached?
            if (measuredErrorList.size() >= LIMIT_OF_FULLY_STORED_ERRORS) {
                // The size is checked before adding, so the error that makes the list reach 2000
                // is still stored in full.
                memberMeasuredError.convertToPartialStoredError();
            }

            // limit of all stored errors already reached?
            if (measuredErrorList.size() >= (LIMIT_OF_FULLY_STORED_ERRORS +LIMIT_OF_PARTIAL_STORED_ERRORS)) {
                // Once the combined limit is reached, the remaining member errors are skipped
                // without being counted anywhere.
                break;
            }

            // clone measuredError
            TestResultMeasuredError clonedError = new TestResultMeasuredError(memberMeasuredError);
            // Member ids may collide with ids from other members, so each copy gets a fresh id
            // from the cluster-wide counter. Merged errors are placed in both the list and
            // measuredErrorMap.
            clonedError.setUniqueErrorId(uniqueClusterErrorIdCounter.incrementAndGet());
            clonedError.setClusterMemberId(clusterMemberId);

            // add measured error to error list
            measuredErrorList.addMeasuredError(clonedError);
            synchronized (measuredErrorMap) {
                measuredErrorMap.put(clonedError.getUniqueErrorId(), clonedError);
            }
        }
    }

    /**
     * Add a measured error (normal state or test result without cluster).<br>
     *
     * @param measuredError the measured error
     * @param summaryStatistic to increase counter for type of error
     */
    public void addMeasuredError(TestResultMeasuredError measuredError, TestResultSummaryStatistic summaryStatistic) throws TestResultInvalidDataException
    {
        // update number of errors in the summaryStatistic
        summaryStatistic.incNumberOfMeasuredErrors(measuredError);

        // register new error in measuredErrorList without accessing the measuredErrorMap
        synchronized (measuredErrorList) {
            // limit of fully stored errors reached?
            if (measuredErrorList.size() >= LIMIT_OF_FULLY_STORED_ERRORS) {
                // This converts the caller's object itself, so the caller sees the partial form
                // afterwards.
                measuredError.convertToPartialStoredError();
            }

            // limit of all stored errors even reached?
            if (measuredErrorList.size() >= (LIMIT_OF_FULLY_STORED_ERRORS +LIMIT_OF_PARTIAL_STORED_ERRORS)) {
                // must do nothing
                return;
            }

            // add measured error to error list
            measuredErrorList.addMeasuredError(measuredError);
        }

        // register new error in measuredErrorMap
        synchronized (measuredErrorMap) {
            // The list and the map use separate locks, so for a short time an error can be in the
            // list but not yet in the map. A duplicate id throws here after the error has already
            // been added to the list.
            if (measuredErrorMap.put(measuredError.getUniqueErrorId(), measuredError) != null) {
                throw new TestResultInvalidDataException("Unique error id already exists");
            }
        }

        // call listeners after adding to map to be able to finally find each error in the map
        synchronized (measuredErrorListeners) {
            // Listeners run under the listener lock, so a listener must not register or deregister
            // on this map from this callback.
            for (TestResultMeasuredErrorListListener errorListListener : measuredErrorListeners) {
                errorListListener.addMeasuredError(measuredError);
            }
        }
    }

    /**
     * Implements TestResultRealtimeSamplingGranularityInterface.
     * To call listeners to get their incremental data.
     * @param timestamp ignored
     */
    @Override
    public void receiveSamplingGranularityTimestamp(long timestamp)
    {
        // call all listeners
        synchronized (measuredErrorListeners) {
            for (TestResultMeasuredErrorListListener errorListListener : measuredErrorListeners) {
                // Listeners collect errors as they are added and pass them to their interface only
                // on each sampling tick.
                errorListListener.callListenerInterface();
            }
        }
    }

    public TestResultMeasuredErrorList getMeasuredErrorList()
    {
        return measuredErrorList;
    }

    /**
     * Get the measured error for specified uniqueErrorId.
     */
    public TestResultMeasuredError getMeasuredError(long uniqueErrorId)
    {
        synchronized (measuredErrorMap) {
            return measuredErrorMap.get(uniqueErrorId);
        }
    }

    public TestResultMeasuredError getFirstError()
    {
        synchronized (measuredErrorList) {
            return measuredErrorList.getFirstError();
        }
    }

    /**
     * Find measuredError by uniqueErrorId and return the next one.
     */
    public TestResultMeasuredError getNextError(long uniqueErrorId)
    {
        TestResultMeasuredError currentError = null;
        synchronized (measuredErrorMap) {
            currentError = measuredErrorMap.get(uniqueErrorId);
            if (currentError == null) {
                return null;
            }
        }

        // The map lock is released before the list lookup, so the list can change between the two
        // steps.
        return getNextError(currentError);
    }

    /**
     * Return the error following the specified error in the error list.
     */
    public TestResultMeasuredError getNextError(TestResultMeasuredError currentError)
    {
        synchronized (measuredErrorList) {
            return measuredErrorList.getNextError(currentError);
        }
    }

    /**
     * Find measuredError by uniqueErrorId and return the previous one.
     */
    public TestResultMeasuredError getPrevError(long uniqueErrorId)
    {
        TestResultMeasuredError currentError = null;
        synchronized (measuredErrorMap) {
            currentError = measuredErrorMap.get(uniqueErrorId);
            if (currentError == null) {
                return null;
            }
        }

        return getPrevError(currentError);
    }
    /**
     * Return the error preceding the specified error in the error list.
     */
    public TestResultMeasuredError getPrevError(TestResultMeasuredError currentError)
    {
        synchronized (measuredErrorList) {
            return measuredErrorList.getPrevError(currentError);
        }
    }

    public TestResultMeasuredError getLastError()
    {
        synchronized (measuredErrorList) {
            return measuredErrorList.getLastError();
        }
    }

    /**
     * Create JsonObject from this object.
     *
     * @param useShortNames true= use the short JSON names
     */
    public JsonObject toJsonObject(boolean useShortNames) throws IOException
    {
        JsonObject jsonObject = new JsonObject();

        if (!useShortNames) {
            // The version is written as a fixed string; the reading constructor only checks that
            // it is non-empty.
            jsonObject.add("productVersion", "4.8.66");

            synchronized (measuredErrorList) {
                jsonObject.add("measuredErrorList", measuredErrorList.toJsonObject(false));
            }
        }
        else {
            jsonObject.add("pV", "4.8.66");

            synchronized (measuredErrorList) {
                jsonObject.add("errList", measuredErrorList.toJsonObject(true));
            }
        }

        return jsonObject;
    }

    /**
     * If some changed happen for measured errors the specified listenerInterface will be called.
     * @param listenerInterface the interface to call
     * @param includeOldErrors true= send all old errors immediately to listenerInterface
     * @param sortReverse true= sort from new to old
     */
    public void registerAllErrorListener(TestResultMeasuredErrorListListenerInterface listenerInterface,
                                         boolean includeOldErrors, boolean sortReverse)
    {
        // if requested add all old errors immediately
        if (includeOldErrors) {
            synchronized (measuredErrorList) {
                try {
                    // This runs under the list lock, so no error can be added while the existing
                    // errors are sent out. A listener exception is wrapped and thrown before the
                    // listener is registered.
                    listenerInterface.receiveTestResultMeasuredErrorListIncrementalUpdate(
                            measuredErrorList.getAllMeasuredErrors(sortReverse),
                            true);
                }
                catch (Exception ex) {
                    throw new RuntimeException("Error in the implementation of the listener", ex);
                }
            }
        }

        // add listenerInterface to listener list (must be behind sending old errors)
        synchronized (measuredErrorListeners) {
            // Registered only after the old errors are sent. An error added between the two locks
            // is neither in the snapshot nor delivered by this listener.
            measuredErrorListeners.add(new TestResultMeasuredErrorListListener(listenerInterface, sortReverse));
        }
    }

    public void deregisterAllErrorListener(TestResultMeasuredErrorListListenerInterface listenerInterface)
    {
        TestResultMeasuredErrorListListener errorListListener
                = new TestResultMeasuredErrorListListener(listenerInterface, false);
        synchronized (measuredErrorListeners) {
            if (!measuredErrorListeners.remove(errorListListener)) {
                // Deregistering a listener that is not registered is treated as a programming
                // error.
                throw new RuntimeException("Listener was not previously registered");
            }
        }
    }
}
