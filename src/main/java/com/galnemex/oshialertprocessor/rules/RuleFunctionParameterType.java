package com.galnemex.oshialertprocessor.rules;

import java.util.Arrays;
import java.util.HashSet;

/**
 * The parameter types a JavaScript rule function can declare. Each names one area of the OSHI
 * system information of a monitored system (hardware or operating system), whose current data is
 * passed to the function in that parameter when the rule is executed.
 */
public class RuleFunctionParameterType {

	// hardware
	public static final String COMPUTER_SYSTEM = "computerSystem";
	/**
	 * Rule functions declare these exact strings as parameter types, so changing a value makes
	 * rules that use the old name invalid.
	 */
	public static final String PROCESSOR = "processor";
	public static final String MEMORY = "memory";
	public static final String SENSORS = "sensors";
	public static final String POWER_SOURCES = "powerSources";
	public static final String DISK_STORES = "diskStores";
	public static final String NETWORK_IFS = "networkIFs";
	public static final String DISPLAYS = "displays";
	public static final String USB_DEVICES = "usbDevices";
	public static final String SOUND_CARDS = "soundCards";
	public static final String GRAPHICS_CARDS = "graphicsCards";

	// operating system
	public static final String OPERATING_SYSTEM = "operatingSystem";
	/**
	 * A new type must also be added to VALID_FUNCTION_PARAMETER_TYPES_SET, or it is rejected.
	 */
	public static final String FILE_SYSTEM = "fileSystem";
	public static final String INTERNET_PROTOCOL_STATS = "internetProtocolStats";
	public static final String NETWORK_PARAMS = "networkParams";
	public static final String PROCESSES = "processes";
	public static final String SERVICES = "services";
	public static final String SESSIONS = "sessions";

	/**
	 * Compared exactly and case-sensitively, e.g. "Processor" is rejected.
	 */
	public static final HashSet<String> VALID_FUNCTION_PARAMETER_TYPES_SET = new HashSet<String>(Arrays.asList(
			COMPUTER_SYSTEM, PROCESSOR, MEMORY, SENSORS, POWER_SOURCES, DISK_STORES, NETWORK_IFS, DISPLAYS, USB_DEVICES, SOUND_CARDS, GRAPHICS_CARDS,
			OPERATING_SYSTEM, FILE_SYSTEM, INTERNET_PROTOCOL_STATS, NETWORK_PARAMS, PROCESSES, SERVICES, SESSIONS
			));
}
