/*
 * Writes log messages to standard output, one line per message in the form timestamp | context |
 * level | text. Every overload either fills in the current time and the current thread name and
 * delegates, or validates the level, drops messages below the threshold and writes while holding a
 * lock, so the lines of one call stay together. Throwables and thread stacks are split into lines
 * that each carry the same prefix, and init and clearLog do nothing.
 */
package com.galnemex.measuringagent.javascript;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.StringTokenizer;

public class JavaScriptRhinoTestJobStdoutLogAdapter implements JavaScriptRhinoTestJobLogAdapterInterface
{
	/**
	 * The pattern gives millisecond precision; the formatter is only used inside writeMessage.
	 */
	private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	/**
	 * The default threshold is CONSOLE-DEBUG (5), so DEBUG messages (4) are dropped until
	 * setLogLevel lowers it.
	 */
	private int logLevel = LOG_CONSOLE_DEBUG;
	/**
	 * Monitor that every writing overload holds while printing, so the lines of a list or a stack
	 * trace are not interleaved with other messages sent through this lock.
	 */
	private final Integer stdoutWriteLock = 0;
	
	// ==========================================================================
	public JavaScriptRhinoTestJobStdoutLogAdapter()
	{
	}
	

	// ==========================================================================
	@Override
	public void init(String[] args)
	{
	}

	@Override
	public void setLogLevel(int logLevel)
	{
		// An unknown level throws before the threshold changes, leaving the old value in place.
		JavaScriptRhinoTestJobLogAdapterInterface.verifyLogLevel(logLevel);
		this.logLevel = logLevel;
	}

	@Override
	public int getLogLevel()
	{
		return logLevel;
	}

	@Override
	public void message(int logLevel, String message)
	{
		message(System.currentTimeMillis(), logLevel, Thread.currentThread().getName(), message);
	}

	@Override
	public void message(long timestamp, int logLevel, String message)
	{
		message(timestamp, logLevel, Thread.currentThread().getName(), message);
	}

	@Override
	public void message(int logLevel, ArrayList<String> messageList)
	{
		message(System.currentTimeMillis(), logLevel, messageList);
	}

	@Override
	public void message(long timestamp, int logLevel, ArrayList<String> messageList)
	{
		JavaScriptRhinoTestJobLogAdapterInterface.verifyLogLevel(logLevel);
		// Example: with threshold INFO (7), WARN (8) passes and CONSOLE (6) returns here without
		// output.
		if(logLevel < this.logLevel)
		{
			return;
		}
		// The thread name is read once and used as the context of every line of the list.
		final String threadName = Thread.currentThread().getName();
		synchronized(stdoutWriteLock)
		{
			for(String message : messageList)
			{
				writeMessage(timestamp, logLevel, threadName, message);
			}
		}
	}

	@Override
	public void message(int logLevel, String context, String message)
	{
		message(System.currentTimeMillis(), logLevel, context, message);
	}

	@Override
	public void message(long timestamp, int logLevel, String context, String message)
	{
		// Invalid levels throw even when the message would have been filtered out.
		JavaScriptRhinoTestJobLogAdapterInterface.verifyLogLevel(logLevel);
		if(logLevel < this.logLevel)
		{
			return;
		}
		synchronized(stdoutWriteLock)
		{
			writeMessage(timestamp, logLevel, context, message);
		}
	}

	@Override
	public void message(int logLevel, String context, ArrayList<String> messageList)
	{
		message(System.currentTimeMillis(), logLevel, context, messageList);
	}

	@Override
	public void message(long timestamp, int logLevel, String context, ArrayList<String> messageList)
	{
		JavaScriptRhinoTestJobLogAdapterInterface.verifyLogLevel(logLevel);
		if(logLevel < this.logLevel)
		{
			return;
		}
		synchronized(stdoutWriteLock)
		{
			for(String message : messageList)
			{
				writeMessage(timestamp, logLevel, context, message);
			}
		}
	}

	@Override
	public void message(int logLevel, String message, Throwable throwable)
	{
		message(System.currentTimeMillis(), logLevel, Thread.currentThread().getName(), message, throwable);
	}

	@Override
	public void message(int logLevel, String context, String message, Throwable throwable)
	{
		message(System.currentTimeMillis(), logLevel, context, message, throwable);
	}

	@Override
	public void message(long timestamp, int logLevel, String message, Throwable throwable)
	{
		message(timestamp, logLevel, Thread.currentThread().getName(), message, throwable);
	}

	@Override
	public void message(long timestamp, int logLevel, String context, String message, Throwable throwable)
	{
		JavaScriptRhinoTestJobLogAdapterInterface.verifyLogLevel(logLevel);
		if(logLevel < this.logLevel)
		{
			return;
		}
		synchronized(stdoutWriteLock)
		{
			writeMessage(timestamp, logLevel, context, message);
			// The stack trace lines follow the message under the same lock and prefix.
			writeStackTrace(timestamp, logLevel, context, throwable);
		}
	}

	@Override
	public void messageStacktrace(int logLevel, String message)
	{
		messageStacktrace(System.currentTimeMillis(), logLevel, message);
	}

	@Override
	public void messageStacktrace(long timestamp, int logLevel, String message)
	{
		JavaScriptRhinoTestJobLogAdapterInterface.verifyLogLevel(logLevel);
		if(logLevel < this.logLevel)
		{
			return;
		}
		synchronized(stdoutWriteLock)
		{
			writeMessage(timestamp, logLevel, Thread.currentThread().getName(), message);
			// The thread's current call stack, not a throwable's, is written one frame per line.
			StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
			for(int x = 2; x < stackTraceElements.length; x++) // skip element 0 and 1 because else we would log this method here
			{
				writeMessage(timestamp, logLevel, Thread.currentThread().getName(), stackTraceElements[x].toString());
			}
		}
	}

	@Override
	public void messageStacktrace(int logLevel, String message, Throwable throwable)
	{
		messageStacktrace(System.currentTimeMillis(), logLevel, message, throwable);
	}

	@Override
	public void messageStacktrace(long timestamp, int logLevel, String message, Throwable throwable)
	{
		JavaScriptRhinoTestJobLogAdapterInterface.verifyLogLevel(logLevel);
		if(logLevel < this.logLevel)
		{
			return;
		}
		synchronized(stdoutWriteLock)
		{
			writeMessage(timestamp, logLevel, Thread.currentThread().getName(), message);
			// Here the throwable's trace comes first, then the current thread's own call stack.
			writeStackTrace(timestamp, logLevel, Thread.currentThread().getName(), throwable);
			StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
			for(int x = 2; x < stackTraceElements.length; x++) // skip element 0 and 1 because else we would log this method here
			{
				writeMessage(timestamp, logLevel, Thread.currentThread().getName(), stackTraceElements[x].toString());
			}
		}
	}

	@Override
	public void clearLog() throws IOException
	{
	}

	
	// ==========================================================================
	private void writeMessage(long timestamp, int logLevel, String context, String message)
	{
		// Each part goes out through a separate print call; the callers' lock keeps other writes
		// through this adapter from splitting a line.
		System.out.print(sdf.format(new Date(timestamp)));
		System.out.print(" | ");
		System.out.print(context);
		System.out.print(" | ");
		System.out.print(JavaScriptRhinoTestJobLogAdapterInterface.logLevelToString(logLevel));
		System.out.print(" | ");
		System.out.println(message);
	}

	private void writeStackTrace(long timestamp, int logLevel, String context, Throwable throwable)
	{
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		// A null throwable throws NullPointerException here.
		throwable.printStackTrace(pw);
		pw.flush();
		sw.flush();
		String stackTraceString = sw.toString();
		// Both CR and LF count as separators and empty tokens are skipped, so blank lines in the
		// trace are not logged.
		StringTokenizer strtok = new StringTokenizer(stackTraceString, "\r\n");
		while(strtok.hasMoreTokens())
		{
			writeMessage(timestamp, logLevel, context, strtok.nextToken());
		}
		try
		{
			// StringWriter.close is declared to throw IOException, which is why the catch is
			// required; closing a StringWriter has no effect.
			pw.close();
			sw.close();
		}
		catch(IOException ie)
		{
			ie.printStackTrace();
		}
	}
}
