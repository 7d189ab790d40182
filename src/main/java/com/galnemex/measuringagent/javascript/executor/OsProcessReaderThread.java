/*
 * Drains one output stream of a child process line by line on its own thread. Each line is either
 * appended to an in-memory list or written to the console log tagged with the process id.
 * OsProcess creates one reader for stdout and one for stderr, sets collection mode before starting
 * it, and reads the list after the process ends.
 */
package com.galnemex.measuringagent.javascript.executor;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Class reads lines of output from the OS process
 *
 */
public class OsProcessReaderThread extends Thread {

    private final ExecutorConsoleLog executorConsoleLog;
    private final long pid;
    private final BufferedReader bufferedReader;
    private final boolean isStderr;
    private boolean collectLines = false;
    private final ArrayList<String> linesList = new ArrayList<String>();


    public OsProcessReaderThread(ExecutorConsoleLog executorConsoleLog, long pid, InputStream inputStream, boolean isStderr) {
        this.executorConsoleLog = executorConsoleLog;
        this.pid = pid;
        // InputStreamReader without a charset decodes bytes with the platform default charset.
        this.bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        this.isStderr = isStderr;
    }

    public void collectLines() {
        this.collectLines = true;
    }

    @Override
    public void run() {
        try {
            String line;
            // The loop ends at end of stream, which comes once the process closes this output, or
            // when the thread is interrupted; an exception during a read prints a stack trace and
            // ends the thread.
            for (line = this.bufferedReader.readLine(); ((line != null) && !Thread.currentThread().isInterrupted()); line = this.bufferedReader.readLine()) {
                if (this.collectLines) {
                    this.linesList.add(line);
                } else {
                    // Uncollected stderr lines are logged as Error and stdout lines as Info, for
                    // example "OS-Process-4711 : text".
                    if (this.isStderr) {
                        this.executorConsoleLog.addLogEntry("Error", "OS-Process-" + this.pid + " : " + line);
                    } else {
                        this.executorConsoleLog.addLogEntry("Info", "OS-Process-" + this.pid + " : " + line);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public ArrayList<String> getLinesList() {
        return this.linesList;
    }
}
