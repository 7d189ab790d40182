/*
 * Takes a one-time snapshot of running Xvfb servers by filtering LinuxProcessList in the
 * constructor; later lookups see only that snapshot, so detecting newly started servers needs a
 * new instance.
 */
package com.galnemex.measuringagent.product;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class XvfbProcessList
{
	private final ArrayList<XvfbProcess> processList;


	public XvfbProcessList() throws IOException, InterruptedException
	{
		processList = new ArrayList<XvfbProcess>();

		final LinuxProcessList linuxProcessList = new LinuxProcessList();
		for(final LinuxProcess linuxProcess : linuxProcessList.getProcessList())
		{
			// Matches a bare "Xvfb" command or a path such as "/usr/bin/Xvfb".
			if((linuxProcess.getCommand().compareTo("Xvfb") == 0) || (linuxProcess.getCommand().endsWith("/Xvfb")))
			{
				// There must be at least 1 argument, which starts with a :
				if(linuxProcess.getArgs().size() > 0)
				{
					final String firstArg = linuxProcess.getArgs().get(0);
					if(firstArg.startsWith(":"))
					{
						// For example, ":99" gives 99; a suffix like "99.0" makes parseInt throw,
						// aborting the whole constructor.
						final int displayNumber = Integer.parseInt(firstArg.substring(1));

						processList.add(new XvfbProcess(linuxProcess, displayNumber));
					}
				}
			}
		}
	}


	public List<XvfbProcess> getXvfbProcessList()
	{
		// Returns the internal list itself, so changes by callers also affect
		// hasXvfbProcessWithDisplayNumber.
		return processList;
	}


	public boolean hasXvfbProcessWithDisplayNumber(final int displayNumber)
	{
		for(final XvfbProcess xvfbProcess : processList)
		{
			if(xvfbProcess.getDisplayNumber() == displayNumber) return true;
		}
		return false;
	}
}
