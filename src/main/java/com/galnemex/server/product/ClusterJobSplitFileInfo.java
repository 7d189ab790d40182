package com.galnemex.server.product;

import com.eclipsesource.json.JsonObject;

/**
 * Tells the cluster controller to split an input file of a cluster job line by line among the
 * cluster members: {"fileName": ..., "lineComment": ..., "splitAlgorithm": "linear" | "loadFactor"}.
 * Lines starting with the line comment are left out ("" = no line comment). "linear" gives each
 * member an equal share, "loadFactor" a share by the member's load factor.
 */
public class ClusterJobSplitFileInfo {
	private final String fileName;
	private final String lineComment;
	private final String splitAlgorithm;
	//---
	public ClusterJobSplitFileInfo(final JsonObject o) {
		// Missing keys read as "", so an absent splitAlgorithm or fileName is not rejected here.
		// An empty lineComment means no line is left out.
		fileName = o.getString("fileName", "");
		lineComment = o.getString("lineComment", "");
		splitAlgorithm = o.getString("splitAlgorithm", "");
	}
	//---
	public String getFileName() {
		return fileName;
	}
	//---
	public String getLineComment() {
		return lineComment;
	}
	//---
	public String getSplitAlgorithm() {
		return splitAlgorithm;
	}
}
