package com.belrora.qahttpd;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;

import com.sun.management.OperatingSystemMXBean;

/**
 * Measures the CPU load of the OS and of the JVM process (in percent) and the number of GC runs
 * once per sampling interval of the statistics, and passes the OS CPU load to the subscribers.
 * Only one instance runs per JVM, because the statistics are static.
 */
class HTTPdInternalCpuAndGcMeasuringThread extends Thread {

	private volatile QAHTTPdContext httpdContext;
	private HTTPdLogAdapterInterface log = null;

	protected HTTPdInternalCpuAndGcMeasuringThread(QAHTTPdContext httpdContext) {
		this.httpdContext = httpdContext;
		this.log = httpdContext.getProperties().getLogAdapter();
	}

	@Override
	public void run() {
		// The cast needs the com.sun.management extension of the bean; getCpuLoad and
		// getProcessCpuLoad exist only there.
		OperatingSystemMXBean osBean = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
		HTTPdStatistic osCpuLoadStatistic = QAHTTPdContext.getOsCpuLoadStatistic();
		// Baseline, so the first sample counts only the GC runs of the first interval.
		long lastGcCount = getGcCount();

		while (true) {
			try {
				// The interval of the OS CPU statistic paces all three statistics. An interrupt of
				// this sleep is caught below like any other error, and sampling goes on.
				Thread.sleep(osCpuLoadStatistic.getSamplingIntervalMillis());
				long timeStamp = System.currentTimeMillis();

				// negative values mean "not available"
				double osCpuLoad = osBean.getCpuLoad();
				if (osCpuLoad >= 0) {
					// The load is a fraction from 0.0 to 1.0; for example 0.347 becomes 35
					// percent.
					int osCpuLoadPercent = (int) Math.round(osCpuLoad * 100d);
					osCpuLoadStatistic.addSample(new HTTPdStatisticIntSample(timeStamp, osCpuLoadPercent));
					for (HTTPdOsCpuLoadMeasuringInterface subscriber : httpdContext.getAllOsCpuLoadMeasuringSubscribers()) {
						// A failing subscriber is logged and stops neither the other subscribers
						// nor the sampling.
						try {
							subscriber.onMeasuredOsCpuLoad(osCpuLoadPercent, osBean.getAvailableProcessors());
						} catch (Exception ex) {
							log.message(9, "OS CPU load subscriber failed", ex);
						}
					}
				}
				double processCpuLoad = osBean.getProcessCpuLoad();
				if (processCpuLoad >= 0) {
					QAHTTPdContext.getJvmProcessCpuLoadStatistic().addSample(new HTTPdStatisticIntSample(timeStamp, (int) Math.round(processCpuLoad * 100d)));
				}

				long gcCount = getGcCount();
				// Runs within this interval; for example totals of 1520 and then 1523 give 3.
				QAHTTPdContext.getNumGcRunsStatistic().addSample(new HTTPdStatisticIntSample(timeStamp, (int) (gcCount - lastGcCount)));
				lastGcCount = gcCount;
			} catch (Throwable tr) {
				log.message(9, "Internal error in CPU and GC measuring thread", tr);
			}
		}
	}

	// total number of GC runs of all collectors since the start of the JVM
	private static long getGcCount() {
		long count = 0;
		for (GarbageCollectorMXBean gcBean : ManagementFactory.getGarbageCollectorMXBeans()) {
			long c = gcBean.getCollectionCount();
			// A collector with an undefined count reports -1, which would lower the sum.
			if (c > 0) {
				count += c;
			}
		}
		return count;
	}
}
