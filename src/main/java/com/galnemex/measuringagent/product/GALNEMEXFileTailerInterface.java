package com.galnemex.measuringagent.product;

/**
 * Callback target for GALNEMEXFileTailerThread; both methods run on the tailer thread.
 */
public interface GALNEMEXFileTailerInterface
{
    void onExtractLine(long lineNumber, String currentLine);
    void onLineBufferOverflow(long lineNumber, String currentPartialLine);
}
