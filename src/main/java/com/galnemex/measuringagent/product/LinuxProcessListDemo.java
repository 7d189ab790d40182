/*
 * Lists every running process with its id and full command line by running ps and echoing what it
 * prints. The constructor starts the command, prints each stdout line and then each stderr line
 * with a prefix, and ends with "[all done]"; main only builds one instance and then pauses.
 */
package com.galnemex.measuringagent.product;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Demo of Linux process list access.
 */
public class LinuxProcessListDemo {
    /**
     * Constructor.
     */
    public LinuxProcessListDemo() throws IOException {
        // The -o pid,args option limits each row to the process id and the full command line, and
        // -e selects every process.
        ArrayList<String> commandList = new ArrayList<>();
        commandList.add("ps");
        commandList.add("-o");
        commandList.add("pid,args");
        commandList.add("-e");
        
        ProcessBuilder pb = new ProcessBuilder(commandList);
        Process process = pb.start();
        
        // Read command result
        BufferedReader inputReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        BufferedReader errorReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
        String line;
        
        // Standard output is read to end-of-stream before standard error is read at all.
        line = inputReader.readLine();
        while (line != null) {
            System.out.println("Stdout: " + line);
            line = inputReader.readLine();
        }
        
        line = errorReader.readLine();
        while (line != null) {
            System.out.println("Stderr: " + line);
            line = errorReader.readLine();
        }
        
        System.out.println("[all done]");
    }

    /**
     * Test.
     * 
     * @param args
     */
    public static void main(String[] args) {
        try {
            @SuppressWarnings("unused")
            LinuxProcessListDemo demo = new LinuxProcessListDemo();
            
            // Pauses five seconds after all output has been printed and before the JVM exits.
            Thread.currentThread().sleep(5000);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
