/*
 * Holds one row parsed by LinuxProcessList: the pid, the first whitespace-separated word of the
 * command line, and the remaining words.
 */
package com.galnemex.measuringagent.product;

import java.util.List;

public class LinuxProcess
{
    private final int pid;
    private final String command;
    private final List<String> args;

    public LinuxProcess(int pid, String command, List<String> args)
    {
        this.pid = pid;
        this.command = command;
        this.args = args;
    }

    public int getPid()
    {
        return this.pid;
    }

    public String getCommand()
    {
        return this.command;
    }

    public List<String> getArgs()
    {
        return this.args;
    }

}
