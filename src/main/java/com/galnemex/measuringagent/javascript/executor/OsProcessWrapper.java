/*
 * Acts as the factory through which scripts create OsProcess instances. newInstance checks that
 * the context allows OS processes and that the shared set holds fewer entries than the configured
 * maximum, then creates a process and registers it. Each OsProcess gets the same set and removes
 * itself in waitFor() or exitCode(). killAllProcesses walks the set to force-stop live non-daemon
 * processes.
 */
package com.galnemex.measuringagent.javascript.executor;

import com.galnemex.measuringagent.javascript.JavaScriptRhinoTestJobExecutorContext;

import java.io.IOException;
import java.util.HashSet;

/**
 * Class provides methods to start a OS process from Javascript
 *
 */
public class OsProcessWrapper {
    private final JavaScriptRhinoTestJobExecutorContext testJobExecutorContext;
    private final ExecutorConsoleLog executorConsoleLog;
    /**
     * Counts created instances, started or not; an entry stays until its waitFor() or exitCode()
     * removes it.
     */
    private final HashSet<OsProcess> osProcessSet = new HashSet<OsProcess>();

    // constructor
    public OsProcessWrapper(JavaScriptRhinoTestJobExecutorContext testJobExecutorContext, ExecutorConsoleLog executorConsoleLog) {
        this.testJobExecutorContext = testJobExecutorContext;
        this.executorConsoleLog = executorConsoleLog;
    }

    public OsProcess newInstance(String[] cmdarray) throws IOException {
        // Returns null with an error entry when the context disables OS processes.
        if (!this.testJobExecutorContext.isJavaScriptStartOsProcessesEnabled()) {
            this.executorConsoleLog.addLogEntry("Error", "OsProcess.newInstance() : The execution of OS processes is disabled - function not applied");
            return null;
        }

        synchronized (this.osProcessSet) {
            // With a maximum of 2 and two entries, 2 >= 2 is true, so a third call returns null
            // until an entry is removed.
            if (this.osProcessSet.size() >= this.testJobExecutorContext.getJavaScriptStartOsProcessesMaxInstances()) {
                this.executorConsoleLog.addLogEntry("Error", "OsProcess.newInstance() : The execution of OS processes is limited to " +
                        this.testJobExecutorContext.getJavaScriptStartOsProcessesMaxInstances() + " -> function not applied");
                return null;
            }
        }

        // Create the OS process instance
        OsProcess osProcess = new OsProcess(this.testJobExecutorContext, this.executorConsoleLog, this.osProcessSet, cmdarray);
        // Reached only if the constructor succeeds; an IOException from it propagates and leaves
        // the set unchanged.
        synchronized (this.osProcessSet) {
            this.osProcessSet.add(osProcess);
        }

        return osProcess;
    }

    /**
     * kill all processes
     */
    public void killAllProcesses() {
        // Holding the set's lock blocks newInstance registrations and self-removals while the loop
        // runs.
        synchronized (this.osProcessSet) {
            for (OsProcess osProcess : osProcessSet) {
                Process process = osProcess.getProcess();
                if (process != null) {
                    if (process.isAlive()) {
                        // Entries never started are skipped by the null check, and daemons are
                        // left running; only live non-daemon processes are stopped.
                        if (!osProcess.isDaemon()) {
                            // kill process
                            this.executorConsoleLog.addLogEntry("Warning", "OS-Process-" + osProcess.pid() + " : Process killed after script execution");
                            // destroyForcibly only requests termination and does not wait; the
                            // entry stays in the set.
                            process.destroyForcibly();
                        }
                    }
                }
            }
        }
    }
}
