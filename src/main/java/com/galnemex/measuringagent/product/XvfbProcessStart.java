package com.galnemex.measuringagent.product;

import com.belrora.qahttpd.HTTPdLogAdapterInterface;
import com.galnemex.measuringagent.internal.MeasuringAgentContext;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Starts a headless X server (Xvfb) on display ":displayNumber" and waits until it accepts
 * connections, i.e. until its socket /tmp/.X11-unix/X<displayNumber> exists. The Xvfb process is
 * not bound to the agent and keeps running for later jobs of the same user.
 */
public class XvfbProcessStart
{
	/**
	 * Polled every 100 ms, so about 100 checks before giving up.
	 */
	private static final long MAX_WAIT_READY_MILLIS = 10000L;


	public XvfbProcessStart(MeasuringAgentContext measuringAgentContext, int displayNumber) throws IOException, InterruptedException
	{
		final HTTPdLogAdapterInterface log = measuringAgentContext.getLogAdapter();

		// The display number must be the first argument, XvfbProcessList parses it from there.
		final ArrayList<String> commandList = new ArrayList<>();
		commandList.add("Xvfb");
		commandList.add(":" + displayNumber);
		commandList.add("-screen");
		commandList.add("0");
		commandList.add("1920x1080x24");
		commandList.add("-nolisten");
		commandList.add("tcp");

		final ProcessBuilder pb = new ProcessBuilder(commandList);
		// All output is discarded, so Xvfb never blocks on a full pipe that nobody reads.
		pb.redirectErrorStream(true);
		pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);
		final Process xvfbProcess = pb.start();
		log.message(7, "Xvfb process started for display :" + displayNumber + ". PID = " + xvfbProcess.pid());

		// Wait until the X server is ready
		final File displaySocket = new File("/tmp/.X11-unix/X" + displayNumber);
		final long startWait = System.currentTimeMillis();
		// A leftover socket file on this display ends the wait at once.
		while (displaySocket.exists() == false)
		{
			// Checked before the timeout, so an Xvfb that died is reported at once with its exit
			// code.
			if (xvfbProcess.isAlive() == false)
			{
				throw new IOException("Xvfb process for display :" + displayNumber + " ended with exit code " + xvfbProcess.exitValue());
			}
			if (System.currentTimeMillis() - startWait > MAX_WAIT_READY_MILLIS)
			{
				// Only a server that timed out is destroyed; a ready one keeps running after this
				// constructor returns.
				xvfbProcess.destroy();
				throw new IOException("Xvfb process for display :" + displayNumber + " not ready after " + (MAX_WAIT_READY_MILLIS / 1000) + " seconds");
			}
			Thread.sleep(100);
		}
		log.message(7, "Xvfb ready on display :" + displayNumber);
	}
}
