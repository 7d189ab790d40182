/*
 * Holds one started PowerShell process together with its concurrent user number and the start
 * time, taken when the object is constructed. The end timestamp stays -1 until a caller sets it.
 */
package com.galnemex.measuringagent.product;

public class StartPowerShellCore6TestProcess {

    private int concurrentUserNo;
    private Process process;
    private long processStartTimestamp;
    private long processEndTimestamp = -1;


    public StartPowerShellCore6TestProcess(int concurrentUserNo, Process process) {
        this.concurrentUserNo = concurrentUserNo;
        this.process = process;
        // The start time is taken when this object is built, not when the process actually
        // started.
        this.processStartTimestamp = System.currentTimeMillis();
    }

    public int getConcurrentUserNo() {
        return this.concurrentUserNo;
    }

    public Process getProcess() {
        return this.process;
    }

    public long getProcessStartTimestamp() {
        return this.processStartTimestamp;
    }

    public void setProcessEndTimestamp(long processEndTimestamp) {
        this.processEndTimestamp = processEndTimestamp;
    }

    public long getProcessEndTimestamp() {
        return this.processEndTimestamp;
    }
}
