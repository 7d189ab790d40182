/*
 * Holds the counters and named specific values of one overview statistic line and converts it to
 * and from JSON, with long or short keys chosen by useShortNames. The JSON constructor reads each
 * element of the specific values array and uses its type string to build a boxed number or a
 * Mergeable* object. toJsonObject writes the same type strings back by instanceof checks, so both
 * must cover the same eight kinds. The copy constructor and merging share value objects between
 * entries, relying on the immutability stated at the map field, and each merge result is put back
 * into the map under the same name.
 */
package com.galnemex.server.product;

import java.util.Map;
import java.util.TreeMap;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

/**
 * One line of the overview statistic: the sample counters of one declared statistic plus named
 * specific values (e.g. "averageValue", "latestValue"). Merging a cluster member adds the counters
 * and merges each specific value by its kind (sum, average, latest, efficiency ratio). Not
 * synchronized; TestResultOverviewStatistic guards the entries. Entries order by sort position,
 * then by statistic id.
 */
public class TestResultOverviewStatisticEntry implements Comparable<TestResultOverviewStatisticEntry> {
	/**
	 * These strings are the type tags stored with each specific value in JSON; the constructor's
	 * switch and the instanceof chain in toJsonObject must map them to the same kinds.
	 */
	private static final String TYPE_LONG = "long";
	private static final String TYPE_FLOAT = "float";
	private static final String TYPE_DOUBLE = "double";
	private static final String TYPE_LONG_SUM = "longSum";
	private static final String TYPE_FLOAT_SUM = "floatSum";
	private static final String TYPE_LONG_AVERAGE = "longAverage";
	private static final String TYPE_LONG_LATEST = "longLatest";
	private static final String TYPE_LONG_EFFICIENCY_RATIO = "longEfficiencyRatio";
	//---
	private final long statisticId;
	private final int sortPosition;
	/**
	 * The only counter that goes down: decPendingSamples lowers it by one and clearPendingSamples
	 * sets it to 0, while the other counters only count up.
	 */
	private long pendingSamples = 0;
	private long passedSamples = 0;
	private long failedWarningSamples = 0;
	private long failedErrorSamples = 0;
	private long failedFatalSamples = 0;
	/**
	 * Values are Long, Float, Double or one of the immutable Mergeable* classes, so a copy of the
	 * map can share them.
	 */
	private final TreeMap<String, Object> specificValueMap = new TreeMap<>();
	//---
	public TestResultOverviewStatisticEntry(final long statisticId, final int sortPosition) {
		this.statisticId = statisticId;
		this.sortPosition = sortPosition;
	}
	//---
	public TestResultOverviewStatisticEntry(final TestResultOverviewStatisticEntry entryToCopy) {
		statisticId = entryToCopy.statisticId;
		sortPosition = entryToCopy.sortPosition;
		pendingSamples = entryToCopy.pendingSamples;
		passedSamples = entryToCopy.passedSamples;
		failedWarningSamples = entryToCopy.failedWarningSamples;
		failedErrorSamples = entryToCopy.failedErrorSamples;
		failedFatalSamples = entryToCopy.failedFatalSamples;
		// putAll copies the references, not the values, so this copy and the original share each
		// value object; later setters or merges replace entries in one map without touching the
		// other.
		specificValueMap.putAll(entryToCopy.specificValueMap);
	}
	//---
	public TestResultOverviewStatisticEntry(final JsonObject jsonObject, final boolean useShortNames) throws TestResultInvalidDataException {
		final JsonArray specificValuesArray;
		if(!useShortNames) {
			// A missing statisticId or sortPosition reads as -1 and a missing counter as 0.
			statisticId = jsonObject.getLong("statisticId", -1);
			sortPosition = jsonObject.getInt("sortPosition", -1);
			pendingSamples = jsonObject.getLong("pendingSamples", 0);
			passedSamples = jsonObject.getLong("passedSamples", 0);
			failedWarningSamples = jsonObject.getLong("failedWarningSamples", 0);
			failedErrorSamples = jsonObject.getLong("failedErrorSamples", 0);
			failedFatalSamples = jsonObject.getLong("failedFatalSamples", 0);
			specificValuesArray = jsonObject.get("specificValuesArray").asArray();
		} else {
			statisticId = jsonObject.getLong("sId", -1);
			sortPosition = jsonObject.getInt("sPo", -1);
			pendingSamples = jsonObject.getLong("nPe", 0);
			passedSamples = jsonObject.getLong("nPa", 0);
			failedWarningSamples = jsonObject.getLong("nFW", 0);
			failedErrorSamples = jsonObject.getLong("nFE", 0);
			failedFatalSamples = jsonObject.getLong("nFF", 0);
			specificValuesArray = jsonObject.get("svArray").asArray();
		}
		//---
		for(JsonValue jsonValue : specificValuesArray) {
			final JsonObject o = jsonValue.asObject();
			// Name and type default to empty, so an element without a type reaches the default
			// branch and throws, naming the value.
			final String name = o.getString(useShortNames ? "n" : "name", "");
			final String type = o.getString(useShortNames ? "t" : "type", "");
			final String valueKey = useShortNames ? "v" : "value";
			final Object value;
			switch(type) {
				case TYPE_LONG:
					// The plain kinds are autoboxed, so the map holds Long, Float or Double, which
					// toJsonObject tells apart by instanceof.
					value = o.getLong(valueKey, 0);
					break;
				case TYPE_FLOAT:
					value = o.getFloat(valueKey, 0);
					break;
				case TYPE_DOUBLE:
					value = o.getDouble(valueKey, 0);
					break;
				case TYPE_LONG_SUM:
					// Each Mergeable* class reads its own fields from the same element object that
					// also carries the name and type keys.
					value = new MergeableLongSumValue(o, useShortNames);
					break;
				case TYPE_FLOAT_SUM:
					value = new MergeableFloatSumValue(o, useShortNames);
					break;
				case TYPE_LONG_AVERAGE:
					value = new MergeableLongAverageValue(o, useShortNames);
					break;
				case TYPE_LONG_LATEST:
					value = new MergeableLongLatestValue(o, useShortNames);
					break;
				case TYPE_LONG_EFFICIENCY_RATIO:
					value = new MergeableLongEfficiencyRatioValue(o, useShortNames);
					break;
				default:
					throw new TestResultInvalidDataException("Invalid type of specific value '" + name + "': " + type);
			}
			// A name that appears twice in the array keeps only its last value.
			specificValueMap.put(name, value);
		}
	}
	//---
	public long getStatisticId() {
		return statisticId;
	}
	//---
	public void incPendingSamples() {
		// No check for the current value; a decrement without a matching increment makes the count
		// smaller than the number of pending samples it stood for.
		pendingSamples++;
	}
	//---
	public void decPendingSamples() {
		pendingSamples--;
	}
	//---
	public void clearPendingSamples() {
		pendingSamples = 0;
	}
	//---
	public void incPassedSamples() {
		passedSamples++;
	}
	//---
	public void incFailedWarningSamples() {
		failedWarningSamples++;
	}
	//---
	public void incFailedErrorSamples() {
		failedErrorSamples++;
	}
	//---
	public void incFailedFatalSamples() {
		failedFatalSamples++;
	}
	//---
	public void setSpecificLongValue(final String name, final long value) {
		// Autoboxed to Long; like every setter below, it replaces any value of that name, whatever
		// its kind was.
		specificValueMap.put(name, value);
	}
	//---
	public void setSpecificFloatValue(final String name, final float value) {
		specificValueMap.put(name, value);
	}
	//---
	public void setSpecificDoubleValue(final String name, final double value) {
		specificValueMap.put(name, value);
	}
	//---
	public void setSpecificMergeableLongSumValue(final String name, final MergeableLongSumValue value) {
		specificValueMap.put(name, value);
	}
	//---
	public void setSpecificMergeableFloatSumValue(final String name, final MergeableFloatSumValue value) {
		specificValueMap.put(name, value);
	}
	//---
	public void setSpecificMergeableLongAverageValue(final String name, final MergeableLongAverageValue value) {
		specificValueMap.put(name, value);
	}
	//---
	public void setSpecificMergeableLongLatestValue(final String name, final MergeableLongLatestValue value) {
		specificValueMap.put(name, value);
	}
	//---
	public void setSpecificMergeableLongEfficiencyRatioValue(final String name, final MergeableLongEfficiencyRatioValue value) {
		specificValueMap.put(name, value);
	}
	//---
	/**
	 * Adds the member's counters. A specific value the member has is merged with the value of the
	 * same name and kind; plain long, float and double values can not be merged, so a value of
	 * this entry is kept and a missing one is taken from the member.
	 */
	public void mergeClusterMemberData(final TestResultOverviewStatisticEntry memberEntry) {
		// Counters simply add up: members with 4 and 6 passed samples give 10.
		pendingSamples += memberEntry.pendingSamples;
		passedSamples += memberEntry.passedSamples;
		failedWarningSamples += memberEntry.failedWarningSamples;
		failedErrorSamples += memberEntry.failedErrorSamples;
		failedFatalSamples += memberEntry.failedFatalSamples;
		//---
		for(Map.Entry<String, Object> entry : memberEntry.specificValueMap.entrySet()) {
			final Object value = specificValueMap.get(entry.getKey());
			final Object memberValue = entry.getValue();
			if(value == null) {
				// The member's object itself is stored, not a copy, so both entries then share it.
				specificValueMap.put(entry.getKey(), memberValue);
			} else if(value instanceof MergeableLongSumValue && memberValue instanceof MergeableLongSumValue) {
				// Each branch needs both sides to be the same Mergeable kind. Example: a local
				// MergeableLongAverageValue and a member MergeableLongAverageValue are merged, but
				// a local Long with a member MergeableLongSumValue matches no branch, so the local
				// Long is kept unchanged.
				specificValueMap.put(entry.getKey(), ((MergeableLongSumValue) value).merge((MergeableLongSumValue) memberValue));
			} else if(value instanceof MergeableFloatSumValue && memberValue instanceof MergeableFloatSumValue) {
				specificValueMap.put(entry.getKey(), ((MergeableFloatSumValue) value).merge((MergeableFloatSumValue) memberValue));
			} else if(value instanceof MergeableLongAverageValue && memberValue instanceof MergeableLongAverageValue) {
				specificValueMap.put(entry.getKey(), ((MergeableLongAverageValue) value).merge((MergeableLongAverageValue) memberValue));
			} else if(value instanceof MergeableLongLatestValue && memberValue instanceof MergeableLongLatestValue) {
				specificValueMap.put(entry.getKey(), ((MergeableLongLatestValue) value).merge((MergeableLongLatestValue) memberValue));
			} else if(value instanceof MergeableLongEfficiencyRatioValue && memberValue instanceof MergeableLongEfficiencyRatioValue) {
				specificValueMap.put(entry.getKey(), ((MergeableLongEfficiencyRatioValue) value).merge((MergeableLongEfficiencyRatioValue) memberValue));
			}
		}
	}
	//---
	public JsonObject toJsonObject(final boolean useShortNames) {
		final JsonArray specificValuesArray = new JsonArray();
		// TreeMap iteration visits the names in sorted order, so the array is written ordered by
		// name.
		for(Map.Entry<String, Object> entry : specificValueMap.entrySet()) {
			final Object value = entry.getValue();
			// The value key is the same one the JSON constructor reads for the plain long, float
			// and double kinds.
			final String valueKey = useShortNames ? "v" : "value";
			JsonObject o;
			String type;
			if(value instanceof Long) {
				o = new JsonObject().add(valueKey, (Long) value);
				type = TYPE_LONG;
			} else if(value instanceof Float) {
				o = new JsonObject().add(valueKey, (Float) value);
				type = TYPE_FLOAT;
			} else if(value instanceof Double) {
				o = new JsonObject().add(valueKey, (Double) value);
				type = TYPE_DOUBLE;
			} else if(value instanceof MergeableLongSumValue) {
				o = ((MergeableLongSumValue) value).toJsonObject(useShortNames);
				type = TYPE_LONG_SUM;
			} else if(value instanceof MergeableFloatSumValue) {
				o = ((MergeableFloatSumValue) value).toJsonObject(useShortNames);
				type = TYPE_FLOAT_SUM;
			} else if(value instanceof MergeableLongAverageValue) {
				o = ((MergeableLongAverageValue) value).toJsonObject(useShortNames);
				type = TYPE_LONG_AVERAGE;
			} else if(value instanceof MergeableLongLatestValue) {
				o = ((MergeableLongLatestValue) value).toJsonObject(useShortNames);
				type = TYPE_LONG_LATEST;
			} else {
				o = ((MergeableLongEfficiencyRatioValue) value).toJsonObject(useShortNames);
				type = TYPE_LONG_EFFICIENCY_RATIO;
			}
			// Name and type are added to the value's own object, where the JSON constructor looks
			// for them next to the value fields.
			o.add(useShortNames ? "n" : "name", entry.getKey());
			o.add(useShortNames ? "t" : "type", type);
			specificValuesArray.add(o);
		}
		//---
		final JsonObject jsonObject = new JsonObject();
		// The keys here must match those read by the JSON constructor, in both the long and the
		// short form.
		if(!useShortNames) {
			jsonObject.add("statisticId", statisticId);
			jsonObject.add("sortPosition", sortPosition);
			jsonObject.add("pendingSamples", pendingSamples);
			jsonObject.add("passedSamples", passedSamples);
			jsonObject.add("failedWarningSamples", failedWarningSamples);
			jsonObject.add("failedErrorSamples", failedErrorSamples);
			jsonObject.add("failedFatalSamples", failedFatalSamples);
			jsonObject.add("specificValuesArray", specificValuesArray);
		} else {
			jsonObject.add("sId", statisticId);
			jsonObject.add("sPo", sortPosition);
			jsonObject.add("nPe", pendingSamples);
			jsonObject.add("nPa", passedSamples);
			jsonObject.add("nFW", failedWarningSamples);
			jsonObject.add("nFE", failedErrorSamples);
			jsonObject.add("nFF", failedFatalSamples);
			jsonObject.add("svArray", specificValuesArray);
		}
		return jsonObject;
	}
	//---
	@Override
	public int compareTo(TestResultOverviewStatisticEntry otherEntry) {
		// Example: sort positions 2 and 5 give a negative result, so position 2 sorts first.
		final int result = Integer.compare(sortPosition, otherEntry.sortPosition);
		if(result != 0) {
			return result;
		}
		// On an equal sort position the statistic id decides, so two entries compare as 0 only
		// when both position and id match.
		return Long.compare(statisticId, otherEntry.statisticId);
	}
}
