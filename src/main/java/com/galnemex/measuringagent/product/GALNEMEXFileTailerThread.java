/*
 * Follows a growing file on its own thread, splitting the bytes read into lines and passing each
 * to a callback, or printing it when no callback is given. run reads into a fixed buffer after any
 * leftover partial line and sleeps scanDelayMillis at end of file. convertOutputBufferToLines
 * emits the complete lines and moves the unfinished tail to the front. A full buffer with no
 * newline is reported as an overflow and discarded. The loop ends on stopThread, on interrupt or
 * on an error, and the file is closed as run ends.
 */
package com.galnemex.measuringagent.product;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

public class GALNEMEXFileTailerThread extends Thread
{
    /**
     * Counts the lines emitted so far across the whole run; an overflow report carries the number
     * of the last complete line.
     */
    private long lineNumberCounter;
    private final RandomAccessFile randomAccessFile;
    private final int maxBufferSize;
    private final long scanDelayMillis;
    private final GALNEMEXFileTailerInterface fileTailerInterface;

    /**
     * Volatile so that a stopThread call from another thread is seen by the loop, which checks it
     * once per pass, after at most one read or one sleep.
     */
    private volatile boolean stopReading;

    /*
    Starts a multi-threaded File Tail process.
    Calls fileTailerInterface.onExtractLine() for every extracted line of the given file.
    First line is 1!

    Please note:
    - A file line must not be larger than maxBufferSize byte. Otherwise fileTailerInterface.onLineBufferOverflow()
    will be called instead of fileTailerInterface.onExtractLine(). If fileTailerInterface is null, this thread will finish.
    - If fileTailerInterface is passed as null, this method writes lines to stdout.
    */
    public GALNEMEXFileTailerThread(File readFile, int maxBufferSize, long scanDelayMillis,
                                 GALNEMEXFileTailerInterface fileTailerInterface) throws IOException
    {
        this.lineNumberCounter = 0L;
        this.stopReading = false;

        this.randomAccessFile = new RandomAccessFile(readFile, "r");
        this.maxBufferSize = maxBufferSize;
        this.scanDelayMillis = scanDelayMillis;
        this.fileTailerInterface = fileTailerInterface;
    }


    /**
     * Sets the thread state in a way that it terminates immediately.
     */
    public void stopThread()
    {
        this.stopReading = true;
    }


    public GALNEMEXFileTailerThread() throws IOException
    {
        this.lineNumberCounter = 0L;
        this.stopReading = false;

        this.randomAccessFile = null;
        this.maxBufferSize = 16384;
        this.scanDelayMillis = 200L;
        this.fileTailerInterface = null;
    }


    @Override
    public void run()
    {
        try
        {
            // Allocated once: bytes [0, bufferLength) always hold the partial line carried over
            // from earlier reads.
            byte[] readBuffer = new byte[this.maxBufferSize];
            int bufferLength = 0;

            while (!Thread.currentThread().isInterrupted())
            {
                if (this.stopReading == true)
                {
                    break;
                }

                // Reads only into the free space after the carried bytes, and because the file
                // pointer persists, data appended to the file later is picked up by later reads.
                int readBytes = this.randomAccessFile.read(readBuffer, bufferLength, this.maxBufferSize - bufferLength);

                if (readBytes == -1)
                {
                    // An interrupt during this sleep raises InterruptedException, which ends run
                    // through the empty catch below.
                    Thread.currentThread().sleep(this.scanDelayMillis); // InterruptedException
                }
                else
                {
                    bufferLength += readBytes;

                    // Returns the number of leftover bytes now at the front of the buffer.
                    bufferLength = this.convertOutputBufferToLines(readBuffer, bufferLength);

                    // This holds only when no newline was found in a full buffer. Those bytes are
                    // dropped, and the rest of that long line, up to its newline, is later
                    // delivered as a separate line.
                    if (bufferLength == this.maxBufferSize)
                    {
                        bufferLength = 0;

                        if (this.fileTailerInterface != null)
                        {
                            this.fileTailerInterface.onLineBufferOverflow(this.lineNumberCounter, "Line larger than " + this.maxBufferSize + " bytes");
                        }
                        else
                        {
                            // With no callback, the catch below prints this exception and the
                            // thread ends.
                            throw new RuntimeException("Line larger than " + this.maxBufferSize + " bytes");
                        }
                    }
                }
            }
        }
        catch(InterruptedException e)
        {

        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            try
            {
                // Runs on every exit path, including interrupt and errors.
                this.randomAccessFile.close();
            }
            catch (IOException iex)
            {
                iex.printStackTrace();
            }
        }
    }

    /**
     * Splits bytes [0, bufferLength) at each '\n', decodes each piece as UTF-8 without a trailing
     * '\r', and moves the bytes after the last newline to the front. Example: "ab\r\ncd\nef" (9
     * bytes) emits "ab" and "cd" and returns 2 with "ef" at index 0.
     */
    private int convertOutputBufferToLines(byte[] buffer, int bufferLength)
    {
        String line;
        int offset = 0;
        boolean linesFound = false;
        for (int x = offset; x < bufferLength; x++)
        {
            if (buffer[x] == '\n')
            {
                linesFound = true;

                int length = x - offset;

                // The length check keeps an empty line from testing the byte before its own start,
                // which is the previous newline or index -1.
                if ((length > 0) && (buffer[x - 1] == '\r'))
                {
                    // Splitting on the raw byte is sound for UTF-8, since bytes of multi-byte
                    // characters never equal '\n'.
                    line = new String(buffer, offset, length - 1, StandardCharsets.UTF_8);
                }
                else
                {
                    line = new String(buffer, offset, length, StandardCharsets.UTF_8);
                }

                this.lineNumberCounter ++;

                if (this.fileTailerInterface != null)
                {
                    this.fileTailerInterface.onExtractLine(this.lineNumberCounter, line);
                }
                else
                {
                    System.out.println("Line [" + this.lineNumberCounter + "] = '" + line + "'");
                }

                // Skips the newline so the next line starts right after it.
                offset += (length + 1);
            }
        }

        if (!linesFound)
        {
            // With no newline, the whole buffer stays as one partial line, and run then tests for
            // a full buffer.
            return bufferLength;
        }
        int numRemainingBytes = bufferLength - offset;
        // arraycopy within one array handles the overlapping ranges correctly.
        System.arraycopy(buffer, offset, buffer, 0, numRemainingBytes);
        return numRemainingBytes;
    }


    //Test only!
    public static void main(String[] args)
    {
        try
        {
            // Tails data.out in the working directory for 60 seconds with a 64 KiB buffer and a
            // 200 ms scan delay, printing lines to stdout.
            GALNEMEXFileTailerThread fileTailerThread = new GALNEMEXFileTailerThread(new File("data.out"),
                    64 * 1024,
                    200,
                    null);
            fileTailerThread.start();

            Thread.currentThread().sleep(60000);
            fileTailerThread.stopThread();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
