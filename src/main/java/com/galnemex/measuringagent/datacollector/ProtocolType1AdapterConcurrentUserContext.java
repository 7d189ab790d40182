package com.galnemex.measuringagent.datacollector;

import com.galnemex.measuringagent.product.GALNEMEXFileTailerThread;

import java.io.File;

/**
* Data collector adapter protocol type 1: A context containing all relevant data for one "concurrentUserThread".
*/

public class ProtocolType1AdapterConcurrentUserContext
{
	private final int concurrentUserNo;
	private final File statisticsOutFile;
	private GALNEMEXFileTailerThread tailer = null;
	
	/**
	* Constructor.
	*/

	public ProtocolType1AdapterConcurrentUserContext(int concurrentUserNo, File statisticsOutFile)
	{
		this.concurrentUserNo = concurrentUserNo;
		this.statisticsOutFile = statisticsOutFile;
		
	} // end of the constructor


	public int getConcurrentUserNo()
	{
		return concurrentUserNo;
	}
	
	public File getStatisticsOutFile()
	{
		return statisticsOutFile;
	}
	
	public void setTailer(GALNEMEXFileTailerThread tailer)
	{
		this.tailer = tailer;
	}
	
	/**
	 * Calling this more than once, or before setTailer(), does nothing, because the reference is
	 * cleared after the first stop.
	 */
	public void stopTailer()
	{
		if (tailer == null)
			return;
		
		// The interrupt comes before stopThread(), so a tailer that is sleeping between polls
		// wakes up.
		tailer.interrupt();
		tailer.stopThread();
		tailer = null;
	}
	
} // end of class
