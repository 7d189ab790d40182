package com.galnemex.server.product;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Wraps one TestResultMeasuredErrorListListenerInterface registered at a TestResultMeasuredErrorMap.
 * Added errors are collected here and handed to the interface in one incremental update on each
 * sampling tick. Two wrappers are equal when they wrap the same interface instance, so a new
 * wrapper finds the registered one when a listener is deregistered.
 */
public class TestResultMeasuredErrorListListener {
	private final TestResultMeasuredErrorListListenerInterface listenerInterface;
	private final boolean sortReverse;
	/**
	 * Guarded by this: filled by addMeasuredError and drained by callListenerInterface.
	 */
	private final ArrayList<TestResultMeasuredError> pendingErrorList = new ArrayList<>();
	//---
	public TestResultMeasuredErrorListListener(final TestResultMeasuredErrorListListenerInterface listenerInterface, final boolean sortReverse) {
		this.listenerInterface = listenerInterface;
		this.sortReverse = sortReverse;
	}
	//---
	public synchronized void addMeasuredError(final TestResultMeasuredError measuredError) {
		pendingErrorList.add(measuredError);
	}
	//---
	/**
	 * Hands the errors collected since the last call to the interface, sorted by timestamp (newest
	 * first if sortReverse). Nothing is called when no error was added.
	 */
	public synchronized void callListenerInterface() {
		if(pendingErrorList.size() == 0) {
			return;
		}
		// Copied and cleared before the call. Errors added meanwhile go into the next update, and
		// a batch the listener fails on is not sent again.
		final ArrayList<TestResultMeasuredError> updateList = new ArrayList<>(pendingErrorList);
		pendingErrorList.clear();
		if(!sortReverse) {
			Collections.sort(updateList);
		} else {
			Collections.sort(updateList, Collections.reverseOrder());
		}
		try {
			// false: the list holds only errors added since the previous call.
			listenerInterface.receiveTestResultMeasuredErrorListIncrementalUpdate(updateList, false);
		} catch (Exception ex) {
			throw new RuntimeException("Error in the implementation of the listener", ex);
		}
	}
	//---
	@Override
	public boolean equals(Object otherObject) {
		if(!(otherObject instanceof TestResultMeasuredErrorListListener)) {
			return false;
		}
		// Compares identity, not equals of the interfaces. hashCode uses the same identity.
		return listenerInterface == ((TestResultMeasuredErrorListListener) otherObject).listenerInterface;
	}
	//---
	@Override
	public int hashCode() {
		return System.identityHashCode(listenerInterface);
	}
}
