/*
 * Runs ps for all processes without headers and parses each stdout line into a LinuxProcess
 * holding the pid, the first word and the remaining words. Everything is done in the constructor,
 * which throws if the command reports an error, so an instance always holds a completed parse.
 * Lines that do not include a command after the pid are skipped.
 */
package com.galnemex.measuringagent.product;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class LinuxProcessList
{
    private final ArrayList<LinuxProcess> processList;

    public LinuxProcessList() throws IOException, InterruptedException
    {
        this.processList = new ArrayList<>();

        ArrayList<String> commandList = new ArrayList<>();
        commandList.add("ps");
        commandList.add("-o");
        commandList.add("pid,args");
        commandList.add("-e");
        commandList.add("--no-headers");

        OsProcessExecutor osProcessExecutor = new OsProcessExecutor(commandList);
        osProcessExecutor.waitForCompletion(30);
        // On error, stderr is echoed to stdout and the constructor throws, so no partial list is
        // returned.
        if (osProcessExecutor.hasError())
        {
            for (String stderrLine: osProcessExecutor.getStderrLines())
            {
                System.out.println("stderr: " + stderrLine);
            }
            throw new RuntimeException("Execution of OS process '" + commandList.get(0) + "' failed");
        }

        for (String stdoutLine: osProcessExecutor.getStdoutLines())
        {
            int pid = Integer.MIN_VALUE;
            String command = null;
            ArrayList<String> args = new ArrayList<>();

            // Splitting on spaces and tabs skips the padding before the pid, but it also splits an
            // argument that contains spaces into separate words.
            StringTokenizer strtok = new StringTokenizer(stdoutLine, " \t");

            if (strtok.hasMoreTokens()) // pid
            {
                // A first token that is not a number throws NumberFormatException out of the
                // constructor.
                pid = Integer.parseInt(strtok.nextToken());

                if (strtok.hasMoreTokens()) // command
                {
                    command = strtok.nextToken();

                    while (strtok.hasMoreTokens())
                    {
                        args.add(strtok.nextToken());
                    }

                }
            }

            if (command != null) // skip lines without a command
            {
                this.processList.add(new LinuxProcess(pid, command, args));
            }
        }
    }


    public List<LinuxProcess> getProcessList()
    {
        // The internal list is returned directly, so callers' changes affect this object.
        return this.processList;
    }


    // prints the process list to stdout
    public void dumpToStdout()
    {
        System.out.println("--- vvv --- Linux Process List --- vvv ---");
        for (LinuxProcess linuxProcess: this.processList)
        {
            System.out.print(linuxProcess.getPid() + " | " + linuxProcess.getCommand());
            for (String arg: linuxProcess.getArgs())
            {
                System.out.print(" " + arg);
            }
            System.out.println();
        }
        System.out.println("--- ^^^ --- Linux Process List --- ^^^ ---");
    }

}
