/*
 * Describes one statistic that a test result declares: its id, one of five fixed type strings,
 * titles, unit text, sort position, summary flag, background color and a measure-session-time
 * flag. Every constructor rejects a type outside VALID_STATISTIC_TYPES_SET and a null in any
 * string field it receives, and the string setters keep the null rule. toJsonObject and the JSON
 * constructor share two key layouts, long names or short names chosen by useShortNames, so data
 * written with one flag must be read with the same flag. Instances order by sortPosition through
 * compareTo.
 */
package com.galnemex.server.product;

import java.util.Arrays;
import java.util.HashSet;

import com.eclipsesource.json.JsonObject;

public class TestResultDeclaredStatistic implements Comparable<TestResultDeclaredStatistic> {
	/**
	 * These constants are the only accepted values of statisticType, matched as exact,
	 * case-sensitive strings through the set below.
	 */
	public static final String STATISTIC_TYPE_SAMPLE_EVENT_TIME_CHART = "sample-event-time-chart";
	public static final String STATISTIC_TYPE_THROUGHPUT_TIME_CHART = "throughput-time-chart";
	public static final String STATISTIC_TYPE_CUMULATIVE_COUNTER_LONG = "cumulative-counter-long";
	public static final String STATISTIC_TYPE_EFFICIENCY_RATIO_PERCENT = "efficiency-ratio-percent";
	public static final String STATISTIC_TYPE_AVERAGE_AND_CURRENT_VALUE = "average-and-current-value";
	//---
	public static final HashSet <String> VALID_STATISTIC_TYPES_SET = new HashSet<String>(Arrays.asList(
			STATISTIC_TYPE_SAMPLE_EVENT_TIME_CHART,
			STATISTIC_TYPE_THROUGHPUT_TIME_CHART,
			STATISTIC_TYPE_CUMULATIVE_COUNTER_LONG,
			STATISTIC_TYPE_EFFICIENCY_RATIO_PERCENT,
			STATISTIC_TYPE_AVERAGE_AND_CURRENT_VALUE));
	//---
	private long statisticId = -1;
	/**
	 * Fields left unset by a constructor or by the JSON keep these defaults: id -1, empty strings,
	 * sortPosition -1 and both flags false.
	 */
	private String statisticType = "";
	private String statisticTitle = "";
	private String statisticSubtitle = "";
	private String yAxisTitle = "";
	private String unitText = "";
	/**
	 * The default -1 sorts ahead of any statistic given a zero or positive position.
	 */
	private int sortPosition = -1;
	private boolean addToSummaryStatistic = false;
	private String backgroundColor = "";
	private boolean isPartOfMeasureSessionTime = false;
	//---
	public TestResultDeclaredStatistic(final long statisticId, final String statisticType, final String statisticTitle) {
		// Short form: only id, type and title are set; subtitle, axis title, unit and color stay
		// empty, sortPosition stays -1 and both flags stay false.
		if(!VALID_STATISTIC_TYPES_SET.contains(statisticType)) {
			throw new TestResultInvalidDataException("Invalid statisticType");
		}
		if(statisticTitle == null) {
			throw new TestResultInvalidDataException("statisticTitle is null");
		}
		this.statisticId = statisticId;
		this.statisticType = statisticType;
		this.statisticTitle = statisticTitle;
	}
	//---
	public TestResultDeclaredStatistic(final long statisticId, final String statisticType, final String statisticTitle,
			final String statisticSubtitle, final String yAxisTitle, final String unitText, final int sortPosition, final boolean addToSummaryStatistic, final String backgroundColor) {
		// Checks the type first, then each string argument for null in field order; the first
		// failure throws before any field is assigned.
		if(!VALID_STATISTIC_TYPES_SET.contains(statisticType)) {
			throw new TestResultInvalidDataException("Invalid statisticType");
		}
		if(statisticTitle == null) {
			throw new TestResultInvalidDataException("statisticTitle is null");
		}
		if(statisticSubtitle == null) {
			throw new TestResultInvalidDataException("statisticSubtitle is null");
		}
		if(yAxisTitle == null) {
			throw new TestResultInvalidDataException("yAxisTitle is null");
		}
		if(unitText == null) {
			throw new TestResultInvalidDataException("unitText is null");
		}
		if(backgroundColor == null) {
			throw new TestResultInvalidDataException("backgroundColor is null");
		}
		this.statisticId = statisticId;
		this.statisticType = statisticType;
		this.statisticTitle = statisticTitle;
		this.statisticSubtitle = statisticSubtitle;
		this.yAxisTitle = yAxisTitle;
		this.unitText = unitText;
		this.sortPosition = sortPosition;
		this.addToSummaryStatistic = addToSummaryStatistic;
		this.backgroundColor = backgroundColor;
		// This form always clears the session-time flag; the next constructor takes the flag as an
		// argument.
		isPartOfMeasureSessionTime = false;
	}
	//---
	public TestResultDeclaredStatistic(final long statisticId, final String statisticType, final String statisticTitle,
			final String statisticSubtitle, final String yAxisTitle, final String unitText, final int sortPosition, final boolean addToSummaryStatistic, final String backgroundColor, final boolean isPartOfMeasureSessionTime) {
		if(!VALID_STATISTIC_TYPES_SET.contains(statisticType)) {
			throw new TestResultInvalidDataException("Invalid statisticType");
		}
		if(statisticTitle == null) {
			throw new TestResultInvalidDataException("statisticTitle is null");
		}
		if(statisticSubtitle == null) {
			throw new TestResultInvalidDataException("statisticSubtitle is null");
		}
		if(yAxisTitle == null) {
			throw new TestResultInvalidDataException("yAxisTitle is null");
		}
		if(unitText == null) {
			throw new TestResultInvalidDataException("unitText is null");
		}
		if(backgroundColor == null) {
			throw new TestResultInvalidDataException("backgroundColor is null");
		}
		this.statisticId = statisticId;
		this.statisticType = statisticType;
		this.statisticTitle = statisticTitle;
		this.statisticSubtitle = statisticSubtitle;
		this.yAxisTitle = yAxisTitle;
		this.unitText = unitText;
		this.sortPosition = sortPosition;
		this.addToSummaryStatistic = addToSummaryStatistic;
		this.backgroundColor = backgroundColor;
		this.isPartOfMeasureSessionTime = isPartOfMeasureSessionTime;
	}
	//---
	public TestResultDeclaredStatistic(final JsonObject statisticObject, final boolean useShortNames) throws TestResultInvalidDataException {
		// With long names the keys equal the field names; with short names each field has an
		// abbreviated key, e.g. statisticId is "sId" and sortPosition is "sPo".
		if(!useShortNames) {
			final String productVersion = statisticObject.getString("productVersion", "");
			// A non-empty version string is required in either layout, though its value is not
			// otherwise checked; an object lacking it is rejected before any field is read.
			if(productVersion.length() == 0) {
				throw new TestResultInvalidDataException("productVersion missing");
			}
			// Absent keys fall back to the field defaults: -1 for id and sort position, empty for
			// strings, false for flags.
			statisticId = statisticObject.getLong("statisticId", -1);
			statisticType = statisticObject.getString("statisticType", "");
			statisticTitle = statisticObject.getString("statisticTitle", "");
			statisticSubtitle = statisticObject.getString("statisticSubtitle", "");
			yAxisTitle = statisticObject.getString("yAxisTitle", "");
			unitText = statisticObject.getString("unitText", "");
			sortPosition = statisticObject.getInt("sortPosition", -1);
			addToSummaryStatistic = statisticObject.getBoolean("addToSummaryStatistic", false);
			backgroundColor = statisticObject.getString("backgroundColor", "");
			isPartOfMeasureSessionTime = statisticObject.getBoolean("isPartOfMeasureSessionTime", false);
		} else {
			final String productVersion = statisticObject.getString("pV", "");
			if(productVersion.length() == 0) {
				throw new TestResultInvalidDataException("productVersion missing");
			}
			statisticId = statisticObject.getLong("sId", -1);
			statisticType = statisticObject.getString("sTy", "");
			statisticTitle = statisticObject.getString("sTi", "");
			statisticSubtitle = statisticObject.getString("sSub", "");
			yAxisTitle = statisticObject.getString("yAT", "");
			unitText = statisticObject.getString("uTx", "");
			sortPosition = statisticObject.getInt("sPo", -1);
			addToSummaryStatistic = statisticObject.getBoolean("aSu", false);
			backgroundColor = statisticObject.getString("bCo", "");
			isPartOfMeasureSessionTime = statisticObject.getBoolean("pMS", false);
		}
		//---
		if(!VALID_STATISTIC_TYPES_SET.contains(statisticType)) {
			throw new TestResultInvalidDataException("Invalid statisticType");
		}
		if(statisticTitle == null) {
			throw new TestResultInvalidDataException("statisticTitle is null");
		}
		if(statisticSubtitle == null) {
			throw new TestResultInvalidDataException("statisticSubtitle is null");
		}
		if(yAxisTitle == null) {
			throw new TestResultInvalidDataException("yAxisTitle is null");
		}
		if(unitText == null) {
			throw new TestResultInvalidDataException("unitText is null");
		}
		if(backgroundColor == null) {
			throw new TestResultInvalidDataException("backgroundColor is null");
		}
	}
	//---
	public void setStatisticSubtitle(final String statisticSubtitle) {
		// Empty strings are allowed; only null is refused, and a refused value leaves the old one
		// in place.
		if(statisticSubtitle == null) {
			throw new TestResultInvalidDataException("statisticSubtitle is null");
		}
		this.statisticSubtitle = statisticSubtitle;
	}
	//---
	public void setyAxisTitle(final String yAxisTitle) {
		if(yAxisTitle == null) {
			throw new TestResultInvalidDataException("yAxisTitle is null");
		}
		this.yAxisTitle = yAxisTitle;
	}
	//---
	public void setUnitText(final String unitText) {
		if(unitText == null) {
			throw new TestResultInvalidDataException("unitText is null");
		}
		this.unitText = unitText;
	}
	//---
	public void setSortPosition(int sortPosition) {
		// No range check: any int, negatives included, is accepted and only affects ordering.
		this.sortPosition = sortPosition;
	}
	//---
	public void setAddToSummaryStatistic(boolean addToSummaryStatistic) {
		this.addToSummaryStatistic = addToSummaryStatistic;
	}
	//---
	public void setBackgroundColor(final String backgroundColor) {
		if(backgroundColor == null) {
			throw new TestResultInvalidDataException("backgroundColor is null");
		}
		this.backgroundColor = backgroundColor;
	}
	//---
	public void setPartOfMeasureSessionTime(boolean partOfMeasureSessionTime) {
		isPartOfMeasureSessionTime = partOfMeasureSessionTime;
	}
	//---
	public long getStatisticId() {
		return statisticId;
	}
	//---
	public String getStatisticType() {
		return statisticType;
	}
	//---
	public String getStatisticTitle() {
		return statisticTitle;
	}
	//---
	public String getStatisticSubtitle() {
		return statisticSubtitle;
	}
	//---
	public String getyAxisTitle() {
		return yAxisTitle;
	}
	//---
	public String getUnitText() {
		return unitText;
	}
	//---
	public int getSortPosition() {
		return sortPosition;
	}
	//---
	public boolean isAddToSummaryStatistic() {
		return addToSummaryStatistic;
	}
	//---
	public String getBackgroundColor() {
		return backgroundColor;
	}
	//---
	public boolean isPartOfMeasureSessionTime() {
		return isPartOfMeasureSessionTime;
	}
	//---
	public JsonObject toJsonObject(final boolean useShortNames) {
		// Both layouts write the same eleven values, a fixed version string plus the ten fields;
		// only the key names differ, matching what the JSON constructor reads for the same flag.
		final JsonObject jsonObject = new JsonObject();
		//---
		if(!useShortNames) {
			jsonObject.add("productVersion","4.8.66");
			jsonObject.add("statisticId",statisticId);
			jsonObject.add("statisticType",statisticType);
			jsonObject.add("statisticTitle",statisticTitle);
			jsonObject.add("statisticSubtitle",statisticSubtitle);
			jsonObject.add("yAxisTitle",yAxisTitle);
			jsonObject.add("unitText",unitText);
			jsonObject.add("sortPosition",sortPosition);
			jsonObject.add("addToSummaryStatistic", addToSummaryStatistic);
			jsonObject.add("backgroundColor", backgroundColor);
			jsonObject.add("isPartOfMeasureSessionTime", isPartOfMeasureSessionTime);
		}
		else {
			jsonObject.add("pV","4.8.66");
			jsonObject.add("sId",statisticId);
			jsonObject.add("sTy",statisticType);
			jsonObject.add("sTi",statisticTitle);
			jsonObject.add("sSub",statisticSubtitle);
			jsonObject.add("yAT",yAxisTitle);
			jsonObject.add("uTx",unitText);
			jsonObject.add("sPo",sortPosition);
			jsonObject.add("aSu", addToSummaryStatistic);
			jsonObject.add("bCo", backgroundColor);
			jsonObject.add("pMS", isPartOfMeasureSessionTime);
		}
		//---
		return jsonObject;
	}
	//---
	@Override
	public int compareTo(TestResultDeclaredStatistic otherTestResultDeclaredStatistic) {
		// Compares only sortPosition, widened to long; e.g. positions 3 and 7 give a negative
		// result so 3 sorts first, and equal positions compare as 0 even when the ids differ.
		return Long.compare(sortPosition, otherTestResultDeclaredStatistic.getSortPosition());
	}
	//---
	public void dump() {
		// Prints each field on its own line to standard output between start and end marker lines
		// carrying the class's simple name.
		System.out.println("--- vvv --- " + this.getClass().getSimpleName() + " --- vvv ---");
		System.out.println("statisticId = " + statisticId);
		System.out.println("statisticType = " + statisticType);
		System.out.println("statisticTitle = " + statisticTitle);
		System.out.println("statisticSubtitle = " + statisticSubtitle);
		System.out.println("yAxisTitle = " + yAxisTitle);
		System.out.println("unitText = " + unitText);
		System.out.println("sortPosition = " + sortPosition);
		System.out.println("addToSummaryStatistic = " + addToSummaryStatistic);
		System.out.println("backgroundColor = " + backgroundColor);
		System.out.println("isPartOfMeasureSessionTime = " + isPartOfMeasureSessionTime);
		System.out.println("--- ^^^ --- " + this.getClass().getSimpleName() + " --- ^^^ ---");
	}
}
