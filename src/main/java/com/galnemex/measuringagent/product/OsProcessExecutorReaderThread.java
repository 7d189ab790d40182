/*
 * A thread that reads one process stream line by line until end-of-stream and stores each line in
 * order in a list. The reader is closed after a normal end of input. getOutputLines hands out that
 * same list, which keeps growing while the thread runs.
 */
package com.galnemex.measuringagent.product;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Stdout, stderr reader thread for OS process.
 */
public class OsProcessExecutorReaderThread extends Thread {
    private final BufferedReader reader;
    private final ArrayList<String> outputList;
    
    /**
     * Constructor.
     * 
     * @param inputStream
     */
    public OsProcessExecutorReaderThread(
                InputStream inputStream) {
        // Bytes are decoded with the platform default charset.
        this.reader = new BufferedReader(new InputStreamReader(inputStream));
        this.outputList = new ArrayList<>();
    }
    
    /**
     * Read stdout/stderr from process until finished.
     */
    @Override
    public void run() {
        try {
            // readLine returns null at end-of-stream, which happens once the process closes its
            // side of the pipe.
            String line = this.reader.readLine();
            while (line != null) { 
                this.outputList.add(line);
                line = this.reader.readLine();
            }
            this.reader.close();
        }
        catch (IOException iex) {
            // After an IOException the thread ends; the lines read up to that point stay in the
            // list, and the reader is not closed.
            iex.printStackTrace();
        }
    }
    
    /**
     * Return the lines read.
     * 
     * @return
     */
    public List<String> getOutputLines() {
        return this.outputList;
    }
    
}
