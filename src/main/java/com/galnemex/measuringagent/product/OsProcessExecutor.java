/*
 * Runs an OS command and collects its standard output and standard error as lists of lines. The
 * constructor starts the process together with one reader thread per stream, so both pipes are
 * drained while the command runs. A caller then calls waitForCompletion and, once it returns,
 * reads the results through hasError, getStdoutLines and getStderrLines. The line lists belong to
 * the reader threads, so they are complete only after those threads have ended.
 */
package com.galnemex.measuringagent.product;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Executes an OS command.
 */
public class OsProcessExecutor {
    /**
     * Kept only so that the timeout message can name the program, which is the first element of
     * the list.
     */
    private final List<String> commandList;
    private final Process process;
    private final OsProcessExecutorReaderThread stdoutReaderThread;
    private final OsProcessExecutorReaderThread stderrReaderThread;
    
    /**
     * Constructor.
     * 
     * @param command
     * @throws IOException
     */
    public OsProcessExecutor(
                List<String> command)
            throws IOException {
        this.commandList = command;
        ProcessBuilder pb = new ProcessBuilder(command);
        this.process = pb.start();
        
        // Both readers start right after the process starts, before any caller waits on it.
        this.stdoutReaderThread = new OsProcessExecutorReaderThread(process.getInputStream());
        this.stdoutReaderThread.start();
        this.stderrReaderThread = new OsProcessExecutorReaderThread(process.getErrorStream());
        this.stderrReaderThread.start();
    }
    
    /**
     * Wait for completion of the OS command.
     * 
     * @param waitMaxSeconds
     * @throws InterruptedException
     */
    public void waitForCompletion(int waitMaxSeconds)
            throws InterruptedException {
        // Polls once per second, sleeping before each check. It returns only when the process and
        // both reader threads have ended, so the line lists are complete at that point. For
        // example, with waitMaxSeconds 30 the loop makes at most 30 checks, about a second apart.
        // With zero or a negative value it makes none and throws at once.
        int waitTimeSeconds = 0;
        while (waitTimeSeconds < waitMaxSeconds) {
            Thread.currentThread().sleep(1000);
            waitTimeSeconds++;
            
            // Check if process completed
            if (this.process.isAlive()
                    || this.stdoutReaderThread.isAlive()
                    || this.stderrReaderThread.isAlive()) {
                // See if the next second we have to wait
            }
            else {
                // All threads finished
                return;
            }
        }
        // Stdout/stderr reader threads did not complete as expected
        throw new RuntimeException("OS process '" + this.commandList.get(0) + "' not completed after " + waitMaxSeconds + " seconds");
    }
    
    /** 
     * Check if an error occurred.
     * 
     * @return
     */
    public boolean hasError() {
        // Any line on stderr counts as an error, even if the process exited with code 0; the exit
        // code is never consulted.
        return (this.stderrReaderThread.getOutputLines().size() > 0);
    }
    
    /**
     * Get stdout.
     * 
     * @return
     */
    public List<String> getStdoutLines() {
        // Returns the reader thread's own list, not a snapshot of it.
        return this.stdoutReaderThread.getOutputLines();
    }
    
    /**
     * Get stderr.
     * 
     * @return
     */
    public List<String> getStderrLines() {
        return this.stderrReaderThread.getOutputLines();
    }

    /**
     * Test.
     * 
     * @param args
     */
    public static void main(String[] args) {
        try {
            ArrayList<String> commandList = new ArrayList<>();
            // Runs tasklist from the Windows system directory, found through the windir
            // environment variable, with CSV output (/fo csv) and no header row (/nh).
            commandList.add(System.getenv("windir") + "\\system32\\tasklist.exe");
            commandList.add("/fo");
            commandList.add("csv");
            commandList.add("/nh");
            
            OsProcessExecutor osProcessExecutor = new OsProcessExecutor(commandList);
            osProcessExecutor.waitForCompletion(30);
            
            System.out.println("hasError = " + osProcessExecutor.hasError());
            
            for (String stdoutLine : osProcessExecutor.getStdoutLines()) {
                System.out.println("stdout: " + stdoutLine);
            }
            for (String stderrLine : osProcessExecutor.getStderrLines()) {
                System.out.println("stderr: " + stderrLine);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
