package com.galnemex.measuringagent.userapi;

import com.belrora.qahttpd.HTTPdLogAdapterInterface;
import com.galnemex.measuringagent.internal.MeasuringAgentContext;
import com.galnemex.measuringagent.internal.OSUserProcessSanityMapEntry;
import com.galnemex.measuringagent.product.UserDirAndFileLib;

import java.util.ArrayList;

/**
 * Deletes a monitoring testjob in background: stops its Data Collector, kills the OS processes of
 * the job that are still alive and deletes the testjob directory.
 */
public class DeleteMonitoringTestjobThread extends Thread {
    private final MeasuringAgentContext measuringAgentContext;
    private final long userId;
    private final long remoteTestjobId;
    private final HTTPdLogAdapterInterface log;

    public DeleteMonitoringTestjobThread(MeasuringAgentContext measuringAgentContext, long userId, long remoteTestjobId) {
        this.measuringAgentContext = measuringAgentContext;
        this.userId = userId;
        this.remoteTestjobId = remoteTestjobId;
        this.log = measuringAgentContext.getLogAdapter();
    }

    @Override
    public void run() {
        // Any exception ends the deletion at the step where it occurred and is only logged, so the
        // later steps are skipped and the directory may remain.
        try {
            // Stop the data collector first (waits until it has terminated itself):
            ApiV1.stopDataCollectorOSProcess(measuringAgentContext, userId, remoteTestjobId);

            // Kill all still alive OS processes of the testjob:
            ArrayList<Long> alivePids = measuringAgentContext.getOsUserProcessSanityMap().getAllPidsOfRemoteTestjobId(userId, remoteTestjobId);
            // A PID whose map entry has disappeared in the meantime is skipped.
            for (Long pid : alivePids) {
                OSUserProcessSanityMapEntry sanityMapEntry = measuringAgentContext.getOsUserProcessSanityMap().getProcessInfo(pid);
                if (sanityMapEntry != null) {
                    ProcessHandle processHandle = sanityMapEntry.getProcessHandle();
                    // Without a process handle nothing is killed, but the entry is still removed
                    // from the sanity map.
                    if (processHandle != null) {
                        // destroyForcibly() does not wait for termination, so the log line may be
                        // written before the process is gone.
                        processHandle.destroyForcibly();
                        log.message(7, "Process killed. PID = " + processHandle.pid() + " | " + processHandle.info().command());
                    }
                    measuringAgentContext.getOsUserProcessSanityMap().removeProcess(pid);
                }
            }

            // Delete the testjob directory and its sub-directories:
            UserDirAndFileLib.deleteRecursivelyTestjob(measuringAgentContext, userId, remoteTestjobId);
            log.message(7, "Monitoring testjob deleted. User id = " + userId + ", remote testjob id = " + remoteTestjobId);
        } catch (Exception ex) {
            log.message(9, "Failed to delete monitoring testjob. User id = " + userId + ", remote testjob id = " + remoteTestjobId, ex);
        }
    }
}
