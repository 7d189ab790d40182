/*
 * Defines the logging contract used by the test job executor. It provides numeric log levels,
 * static helpers that validate levels and convert them to and from text, and message overloads
 * that optionally take a timestamp, a context, a list of lines or a throwable. Levels grow with
 * severity, so an implementation can filter by comparing a message level with its threshold;
 * LOG_OFF sits above every message level.
 */
package com.galnemex.measuringagent.javascript;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

public interface JavaScriptRhinoTestJobLogAdapterInterface
{
	public static final int LOG_DEBUG = 4;
	public static final int LOG_CONSOLE_DEBUG = 5;
	public static final int LOG_CONSOLE_OUTPUT = 6;
	public static final int LOG_INFO = 7;
	public static final int LOG_WARN = 8;
	public static final int LOG_ERROR = 9;
	public static final int LOG_FATAL = 10;
	public static final int LOG_OFF = 20;
	
	/**
	 * The set that verifyLogLevel checks against; a new level constant must be added here as well
	 * or it is rejected.
	 */
	public static final HashSet<Integer> logLevelSet = new HashSet<Integer>(Arrays.asList(LOG_DEBUG, LOG_CONSOLE_DEBUG, LOG_CONSOLE_OUTPUT, LOG_INFO, LOG_WARN, LOG_ERROR, LOG_FATAL, LOG_OFF));
	public static void verifyLogLevel(int logLevel)
	{
		if(logLevelSet.contains(logLevel) == false)
		{
			throw new IllegalArgumentException("Invalid value for log level: " + logLevel);
		}
	}

	/**
	 * Any value outside the constants maps to "???" rather than throwing.
	 */
	public static String logLevelToString(int logLevel)
	{
		switch(logLevel)
		{
			case LOG_DEBUG:
				return "DEBUG";
			case LOG_CONSOLE_DEBUG:
				return "CONSOLE-DEBUG";
			case LOG_CONSOLE_OUTPUT:
				return "CONSOLE";
			case LOG_INFO:
				return "INFO";
			case LOG_WARN:
				return "WARN";
			case LOG_ERROR:
				return "ERROR";
			case LOG_FATAL:
				return "FATAL";
			case LOG_OFF:
				return "LOG OFF";
			default:
				return "???";
		}
	}

	/**
	 * Matching ignores letter case, so "WARN" and "warn" both give 8; a null argument throws
	 * NullPointerException from toLowerCase, and an unknown word throws IllegalArgumentException.
	 */
	public static int stringToLogLevel(String s)
	{
		switch(s.toLowerCase())
		{
			case "debug":
				return LOG_DEBUG;
			case "console-debug":
				return LOG_CONSOLE_DEBUG;
			case "console":
				return LOG_CONSOLE_OUTPUT;
			case "info":
				return LOG_INFO;
			case "warn":
				return LOG_WARN;
			case "error":
				return LOG_ERROR;
			case "fatal":
				return LOG_FATAL;
			case "off":
				return LOG_OFF;
			default:
				throw new IllegalArgumentException("Invalid argument value: " + s);
		}
	}
	
	/**
	 * Receives command-line style arguments before use; what is done with them is up to the
	 * implementation.
	 */
	public void init(String[] args);
	
	public void setLogLevel(int logLevel);
	public int getLogLevel();
	
	public void message(int logLevel, String message);
	public void message(int logLevel, ArrayList<String> messageList);
	
	public void message(int logLevel, String context, String message);
	public void message(int logLevel, String context, ArrayList<String> messageList);
	
	public void message(int logLevel, String message, Throwable throwable);
	public void message(int logLevel, String context, String message, Throwable throwable);
	
	public void messageStacktrace(int logLevel, String message);
	public void messageStacktrace(int logLevel, String message, Throwable throwable);
	
	public void message(long timestamp, int logLevel, String message);
	public void message(long timestamp, int logLevel, ArrayList<String> messageList);

	public void message(long timestamp, int logLevel, String context, String message);
	public void message(long timestamp, int logLevel, String context, ArrayList<String> messageList);

	public void message(long timestamp, int logLevel, String message, Throwable throwable);
	public void message(long timestamp, int logLevel, String context, String message, Throwable throwable);

	public void messageStacktrace(long timestamp, int logLevel, String message);
	public void messageStacktrace(long timestamp, int logLevel, String message, Throwable throwable);

	public void clearLog() throws IOException;
}
