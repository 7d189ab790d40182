/*
 * Wraps one operating-system command so a script can configure, start and inspect it. The
 * constructor prepares a ProcessBuilder that runs in the test job output subdirectory with a
 * trimmed environment. setenv, unsetenv, setDaemon and the collect setters only take effect while
 * no process has been started. start() launches the process and, unless it is a daemon, starts two
 * OsProcessReaderThread instances that send stdout and stderr either to the console log or into
 * line lists. waitFor(), exitCode() and the line getters are meant for after termination, and
 * waitFor() and exitCode() also remove the instance from the set the wrapper uses to cap and kill
 * processes.
 */
package com.galnemex.measuringagent.javascript.executor;

import com.galnemex.measuringagent.javascript.JavaScriptRhinoTestJobExecutor;
import com.galnemex.measuringagent.javascript.JavaScriptRhinoTestJobExecutorContext;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;

/**
 * Class provides methods to start a OS process from Javascript
 *
 */
public class OsProcess {
    private final JavaScriptRhinoTestJobExecutorContext testJobExecutorContext;
    private final ExecutorConsoleLog executorConsoleLog;
    /**
     * Set owned by OsProcessWrapper and shared by all instances it creates; the code here and in
     * the wrapper synchronizes on the set itself, and each removal frees one slot for newInstance.
     */
    private final HashSet<OsProcess> osProcessSet;
    private final String[] commandArgs;
    private final ProcessBuilder processBuilder;

    // OS process
    private volatile Process process = null;

    // daemon
    private volatile boolean isDaemon = false;
    /**
     * Assigned only by setDaemon(true), so it stays null for a process that was never marked as a
     * daemon.
     */
    private File daemonOutputFile = null;

    // Command output
    private volatile OsProcessReaderThread stdoutReaderThread = null;
    private volatile OsProcessReaderThread stderrReaderThread = null;
    /**
     * Read once by start(); while false, the matching reader thread writes each line to the
     * console log instead of storing it.
     */
    private boolean collectStdout = false;
    private boolean collectStderr = false;


    // constructor
    OsProcess (JavaScriptRhinoTestJobExecutorContext testJobExecutorContext, ExecutorConsoleLog executorConsoleLog, HashSet<OsProcess> osProcessSet, String[] cmdarray) throws IOException {
        this.testJobExecutorContext = testJobExecutorContext;
        this.executorConsoleLog = executorConsoleLog;
        this.osProcessSet = osProcessSet;
        this.commandArgs = cmdarray;

        // ProcessBuilder takes the first element as the program and the remaining elements as its
        // arguments, with no shell parsing.
        this.processBuilder = new ProcessBuilder(Arrays.asList(cmdarray));

        // Set work directory
        this.processBuilder.directory(JavaScriptRhinoTestJobExecutor.getTestjobOutSubDirectory());

        // Remove environment variables
        this.processBuilder.environment().remove("SUDO_COMMAND");
        // environment() starts as a copy of this JVM's environment, so removing these three
        // entries keeps them from the child while every other variable is inherited.
        this.processBuilder.environment().remove("SUDO_USER");
        this.processBuilder.environment().remove("CLASSPATH");
    }

    /**
     * Edits only the builder's environment map, so it must run before start(); after that it logs
     * an error and changes nothing. Setting the same name twice keeps the later value.
     */
    public void setenv(String varName, String value) {
        if (this.process != null) {
            this.executorConsoleLog.addLogEntry("Error", "OsProcess.setenv() : OS process already started - function not applied");
            return;
        }

        this.processBuilder.environment().put(varName, value);
    }
    /**
     * Follows the same before-start rule as setenv; removing a name that is not present leaves the
     * map unchanged.
     */
    public void unsetenv(String varName) {
        if (this.process != null) {
            this.executorConsoleLog.addLogEntry("Error", "OsProcess.unsetenv() : OS process already started - function not applied");
            return;
        }

        this.processBuilder.environment().remove(varName);
    }


    /**
     * Two guards run in order: the context must allow daemon processes, and the process must not
     * have started. With true, stdout and stderr go to a log file instead of to reader threads.
     */
    public void setDaemon(boolean isDaemon) throws IOException {
        if (!this.testJobExecutorContext.isJavaScriptStartOsProcessesAsDaemonEnabled()) {
            this.executorConsoleLog.addLogEntry("Error", "OsProcess.setDaemon() : The execution of OS processes as daemon is disabled on this JavaScript processor - function not applied");
            return;
        }

        if (this.process != null) {
            this.executorConsoleLog.addLogEntry("Error", "OsProcess.setDaemon() : OS process already started - function not applied");
            return;
        }

        this.isDaemon = isDaemon;

        if (isDaemon) {
            // clean process name
            StringBuilder cleanProcessLogFileName = new StringBuilder();
            // Builds a file-name fragment from the first command element, keeping only ASCII
            // letters, digits, '_', '+' and '-'. For example "/usr/bin/my tool.sh" becomes
            // "usrbinmytoolsh", and an empty command array gives an empty fragment.
            if (this.commandArgs.length > 0) {
                for (int x = 0; x < this.commandArgs[0].length(); x ++) {
                    char c = this.commandArgs[0].charAt(x);
                    if (c >= '0' && c <= '9') {
                        cleanProcessLogFileName.append(c);
                    } else if (c >= 'A' && c <= 'Z') {
                        cleanProcessLogFileName.append(c);
                    } else if (c >= 'a' && c <= 'z') {
                        cleanProcessLogFileName.append(c);
                    } else if (c == '_' || c == '+' || c == '-') {
                        cleanProcessLogFileName.append(c);
                    }
                }
            }

            // For that example the file is OS-Process-usrbinmytoolsh.log in the test job output
            // subdirectory; two daemons whose first elements clean to the same text get the same
            // path.
            this.daemonOutputFile = new File(JavaScriptRhinoTestJobExecutor.getTestjobOutSubDirectory().getPath() + File.separator + "OS-Process-" + cleanProcessLogFileName.toString() + ".log");
            this.processBuilder.redirectOutput(this.daemonOutputFile);
            // Merging stderr into stdout sends both to the one daemon file, which is why start()
            // creates no reader threads for a daemon.
            this.processBuilder.redirectErrorStream(true);
            this.executorConsoleLog.addLogEntry("Info", "OsProcess.setDaemon() : output file = " + this.daemonOutputFile.getCanonicalPath());
        }
    }

    public boolean isDaemon() {
        return this.isDaemon;
    }

    /**
     * Returns "" and logs an error for a process that is not a daemon; an IOException from
     * getCanonicalPath propagates to the caller.
     */
    public String getDaemonOutputFilePath() throws IOException {
        if (!this.isDaemon) {
            this.executorConsoleLog.addLogEntry("Error", "OsProcess.getDaemonOutputFilePath() : OS process is not a daemon - function not applied");
            return "";
        }

        return this.daemonOutputFile.getCanonicalPath();
    }

    /**
     * Allowed only for a non-daemon process that has not started yet, because start() reads the
     * flag once when it creates the stdout reader.
     */
    public void setCollectStdout() {
        if (this.isDaemon) {
            this.executorConsoleLog.addLogEntry("Error", "OsProcess.setCollectStdout() : OS process is daemon - function not applied");
            return;
        }
        if (this.process != null) {
            this.executorConsoleLog.addLogEntry("Error", "OsProcess.setCollectStdout() : OS process already started - function not applied");
            return;
        }

        this.collectStdout = true;
    }

    /**
     * Uses the same guards as setCollectStdout and applies to the stderr reader.
     */
    public void setCollectStderr() {
        if (this.isDaemon) {
            this.executorConsoleLog.addLogEntry("Error", "OsProcess.setCollectStderr() : OS process is daemon - function not applied");
            return;
        }
        if (this.process != null) {
            this.executorConsoleLog.addLogEntry("Error", "OsProcess.setCollectStderr() : OS process already started - function not applied");
            return;
        }

        this.collectStderr = true;
    }

    /**
     * Returns true once the process is running. If the launch fails it logs the IOException
     * message and returns false, and process stays null, so the setters still accept changes.
     */
    public boolean start() {
        try {
            this.process = this.processBuilder.start();
            // The pid is read once and passed to both readers so that every logged output line
            // carries it.
            long pid = this.process.pid();

            if (!this.isDaemon) {
                // read stdout
                this.stdoutReaderThread = new OsProcessReaderThread(executorConsoleLog, pid, this.process.getInputStream(), false);
                // The flag is set before the thread starts, so the reader already sees collection
                // mode when it reads its first line.
                if (this.collectStdout) {
                    this.stdoutReaderThread.collectLines();
                }
                this.stdoutReaderThread.start();

                // read stderr
                this.stderrReaderThread = new OsProcessReaderThread(executorConsoleLog, pid, this.process.getErrorStream(), true);
                if (this.collectStderr) {
                    this.stderrReaderThread.collectLines();
                }
                this.stderrReaderThread.start();
            }

            return true;
        } catch (IOException iex) {
            this.executorConsoleLog.addLogEntry("Error", "Start of OS process failed: " + iex.getMessage());
            return false;
        }
    }

    Process getProcess() {
        return this.process;
    }
    /**
     * Returns -1 before start() and after a failed start.
     */
    public long pid() {
        if (this.process != null) {
            return this.process.pid();
        }
        return -1;
    }

    /**
     * Logs and returns without waiting when the process was never started or is a daemon. An
     * InterruptedException from either wait below propagates to the caller.
     */
    public void waitFor() throws InterruptedException {
        if (this.process == null) {
            this.executorConsoleLog.addLogEntry("Error", "OsProcess.waitFor() : OS process not started");
            return;
        }
        if (this.isDaemon) {
            this.executorConsoleLog.addLogEntry("Warning", "OsProcess.waitFor() : OS process is daemon - function not applied");
            return;
        }

        // Waiting for the process alone is not enough: the loop below polls every 100 ms until
        // both reader threads finish, so all output has been logged or collected before the line
        // getters run.
        this.process.waitFor();

        // Wait for stdout and stderr threads completed
        while (this.stdoutReaderThread.isAlive() || this.stderrReaderThread.isAlive()) {
            Thread.currentThread().sleep(100);
        }

        // This removal frees a slot in the wrapper's instance limit and takes the process out of
        // reach of killAllProcesses.
        synchronized (this.osProcessSet) {
            this.osProcessSet.remove(this);
        }
    }

    /**
     * Widens the int exit value to long. The daemon check comes first, so a daemon gets a Warning
     * even if it was never started; an unstarted or running process returns -1 with an Error.
     */
    public long exitCode() {
        if (this.isDaemon) {
            this.executorConsoleLog.addLogEntry("Warning", "OsProcess.exitCode() : OS process is daemon - function not applied");
            return -1;
        }

        if (this.process == null || this.process.isAlive()) {
            this.executorConsoleLog.addLogEntry("Error", "OsProcess.exitCode() : OS process not terminated");
            return -1;
        }

        // Reached only after termination, so the slot is released whether or not waitFor() was
        // called.
        synchronized (this.osProcessSet) {
            this.osProcessSet.remove(this);
        }

        return this.process.exitValue();
    }

    /**
     * Only checks that the process has exited, not that its reader thread has finished; waitFor()
     * is the call that also waits for the readers. The array is empty unless setCollectStdout()
     * was called, because otherwise each line goes to the log.
     */
    public String[] getStdoutLines() {
        if (this.isDaemon) {
            this.executorConsoleLog.addLogEntry("Error", "OsProcess.getStdoutLines() : OS process is daemon - function not applied");
            return new String[0];
        }

        if (this.process == null || this.process.isAlive()) {
            this.executorConsoleLog.addLogEntry("Error", "OsProcess.getStdoutLines() : OS process not terminated");
            return new String[0];
        }

        // toArray builds a new String array on each call from the reader's list.
        return this.stdoutReaderThread.getLinesList().toArray(new String[0]);
    }
    /**
     * Works like getStdoutLines but reads the stderr reader, which holds lines only if
     * setCollectStderr() was called.
     */
    public String[] getStderrLines() {
        if (this.isDaemon) {
            this.executorConsoleLog.addLogEntry("Error", "OsProcess.getStderrLines() : OS process is daemon - function not applied");
            return new String[0];
        }

        if (this.process == null || this.process.isAlive()) {
            this.executorConsoleLog.addLogEntry("Error", "OsProcess.getStderrLines() : OS process not terminated");
            return new String[0];
        }

        return this.stderrReaderThread.getLinesList().toArray(new String[0]);
    }
}
