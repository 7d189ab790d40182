/*
 * Immutable pairing of a running LinuxProcess with the X display number that XvfbProcessList
 * parsed from its first argument.
 */
package com.galnemex.measuringagent.product;

public class XvfbProcess
{
	private final LinuxProcess linuxProcess;
	private final int displayNumber;


	public XvfbProcess(LinuxProcess linuxProcess, int displayNumber)
	{
		this.linuxProcess = linuxProcess;
		this.displayNumber = displayNumber;
	}


	public LinuxProcess getLinuxProcess()
	{
		return linuxProcess;
	}


	public int getDisplayNumber()
	{
		return displayNumber;
	}
}
