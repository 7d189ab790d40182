/*
 * Integer codes for the data collector protocol types, with a set of valid codes for membership
 * checks and readable names for logging. An unknown code maps to "???".
 */
package com.galnemex.measuringagent.datacollector;

import java.util.Arrays;
import java.util.HashSet;

public class DataCollectorProtocolLib {
	public static final int PROTOCOL_TYPE_ONE_OUTPUT_FILE_PER_USER_GALNEMEX_TAILER = 1;
	public static final int PROTOCOL_TYPE_ONE_NAMED_PIPE_PER_USER = 2;
		
	/**
	 * Holds both protocol codes, 1 and 2, so callers can validate an incoming type with contains.
	 */
	public static final HashSet<Integer> validProtocolTypeSet = 
		new HashSet<Integer>(
			Arrays.asList(
				PROTOCOL_TYPE_ONE_OUTPUT_FILE_PER_USER_GALNEMEX_TAILER,
				PROTOCOL_TYPE_ONE_NAMED_PIPE_PER_USER
			)
		);
	
	public static String protocolTypeToString(int protocolType) {
		switch (protocolType) {
			case PROTOCOL_TYPE_ONE_OUTPUT_FILE_PER_USER_GALNEMEX_TAILER:
				return "one output file per user GALNEMEX tailer";
			case PROTOCOL_TYPE_ONE_NAMED_PIPE_PER_USER:
				return "one named pipe per user";
		}
		return "???";
	}
}
