/*
 * Writes timestamped lines to a MonitoringApi.log file in one test job's out subdirectory. The
 * constructor resolves the path and makes sure the file exists. Each log call opens the file in
 * append mode, writes the message and any stack trace lines under one shared timestamp prefix,
 * then closes it. The out subdirectory is the same one whose files WebSocketMonitorTestjobStates
 * lists, so this log is included in getTestjobOutFiles replies.
 */
package com.galnemex.measuringagent.userapi;

import com.galnemex.measuringagent.product.UserDirAndFileLib;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.commons.io.FileUtils;

public class WebSocketMonitoringApiLog {
    /**
     * Simple log file of the Measuring Agent Monitoring API.
     */


    public static final String WEBSOCKET_MONITORING_API_LOG_FILE_NAME = "MonitoringApi.log";
    /**
     * SimpleDateFormat is not thread-safe, so this shared static instance is only used inside a
     * synchronized block on it.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    private final File apiLogFile;




    public WebSocketMonitoringApiLog(Properties measuringAgentProperties, long userId, long remoteTestjobId)
            throws IOException {

        File testjobOutSubDirectory = UserDirAndFileLib.getTestjobOutSubDirectory(
                measuringAgentProperties, userId, remoteTestjobId);

        apiLogFile = new File(testjobOutSubDirectory.getPath() +
                File.separator + WEBSOCKET_MONITORING_API_LOG_FILE_NAME);

        // Creates an empty file if absent, otherwise updates its modification time, so the log
        // exists from construction on.
        FileUtils.touch(apiLogFile);
    }



    public void log(String message)
            throws IOException {

        log(message, null);
    }



    public void log(String message, Throwable th)
            throws IOException {

        // Serializes writers that share this instance, keeping a message and its stack trace lines
        // together.
        synchronized (apiLogFile) {
            // The file is opened per call in append mode with UTF-8. try-with-resources flushes
            // and closes it even when a write throws.
            try (BufferedWriter bw = new BufferedWriter(new FileWriter(apiLogFile, StandardCharsets.UTF_8, true))) {
                String datePrefix;
                synchronized (sdf) {
                    // The prefix is computed once, so a message and all its stack trace lines
                    // carry the same timestamp.
                    datePrefix = sdf.format(new Date()) + " | ";
                }
                bw.write(datePrefix);
                // Lines end with CRLF regardless of platform.
                bw.write(message + "\r\n");

                if(th != null) {
                    for (String stackTraceLine : getStackTraceLines(th)) {
                        bw.write(datePrefix);
                        bw.write(stackTraceLine + "\r\n");
                    }
                }
            }
        }
    }


    private static List<String> getStackTraceLines(Throwable th) {
        ArrayList<String> resultList = new ArrayList<>();

        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        th.printStackTrace(pw);
        pw.flush();
        sw.flush();

        String stackTraceString = sw.toString();
        // The delimiter set splits on either \r or \n and skips empty tokens, so CRLF produces no
        // blank entries and blank trace lines are dropped.
        StringTokenizer strtok = new StringTokenizer(stackTraceString, "\r\n");
        while(strtok.hasMoreTokens()) {
            resultList.add(strtok.nextToken());
        }

        // Closing the writers is a formality for in-memory streams; only StringWriter.close
        // declares IOException.
        try {
            pw.close();
            sw.close();
        }
        catch(IOException ie)	{
            ie.printStackTrace();
        }

        return resultList;
    }

}
