package com.galnemex.server.utils;

import java.util.List;

/**
 * One part of a list of text lines split by Lib.splitTextLinesByFactors().
 */
public class SplitLinesResult {

	private final List<String> lines;

	/**
	 * Only Lib creates instances. The list is stored as given.
	 */
	SplitLinesResult(List<String> lines) {
		this.lines = lines;
	}

	/**
	 * This returns the stored list itself, so changes by the caller show here.
	 */
	public List<String> getLines() {
		return this.lines;
	}
}
