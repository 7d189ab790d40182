/*
 * Keeps persistent counters in the agent's internal data directory: a sequence of remote test job
 * ids and a rotating pool of TCP ports for data collector services. Each counter file holds one
 * decimal number on its first line. The port pool lives in static fields filled by
 * initializeDataCollectorServicePortRange, which must run before getNewDataCollectorServicePort
 * because the latter locks on the counter file field that starts null. Invalid port configuration
 * ends the JVM with System.exit(1).
 */
package com.galnemex.measuringagent.product;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;
import java.util.StringTokenizer;

public class InternalDataLib
{
    /**
     * The file stores the last id handed out.
     */
    private final static String REMOTE_TESTJOB_COUNTER_FILE_NAME = "remoteTestjobCounter.dat";

    private final static String DATA_COLLECTOR_SERVICE_PORT_COUNTER_FILE_NAME = "dataCollectorServicePortCounter.dat";
    private static File dataCollectorServicePortCounterFile = null; // null until the port range is initialized
    /**
     * Holds the ports from start to end minus the excluded ones; it is never cleared, so a
     * repeated initialization adds to earlier contents.
     */
    private final static HashSet<Integer> configuredDataCollectorPortsSet = new HashSet<>();
    /**
     * The value -1 remains until initialization sets the lowest and highest port left in the set.
     */
    private static int minDataCollectorPort = -1;
    private static int maxDataCollectorPort = -1;

    /**
     * mkdir creates only the last directory level, so the parent must already exist. A missing
     * property passes null to the File constructor, which throws NullPointerException.
     */
    public static File getInternalDataDirectory(Properties measuringAgentProperties) throws IOException
    {
        File internalDataDirectory = new File(measuringAgentProperties.getProperty("MeasuringAgentInternalDataDirectory", null));

        if (!internalDataDirectory.exists())
        {
            if (internalDataDirectory.mkdir() == false)
            {
                throw new IOException("Failed to create directory " + internalDataDirectory.getPath());
            }
        }

        return internalDataDirectory;
    }


    /**
     * Creates the file holding 0 if it is absent, then reads, increments and rewrites the value,
     * so the first call returns 1. The lock is an interned string constant, so calls within this
     * JVM run one at a time.
     */
    public static long generateNewRemoteTestjobId(Properties measuringAgentProperties) throws IOException
    {
        File remoteTestjobCounterFile = new File(getInternalDataDirectory(measuringAgentProperties).getPath() + File.separator + REMOTE_TESTJOB_COUNTER_FILE_NAME);

        long currentCounter;
        String dummyForSynchronization = REMOTE_TESTJOB_COUNTER_FILE_NAME;
        synchronized (dummyForSynchronization)
        {
            if (!remoteTestjobCounterFile.exists())
            {
                PrintWriter pw = null;
                try
                {
                    pw = new PrintWriter(new FileWriter(remoteTestjobCounterFile));
                    pw.println(0L);
                }
                finally
                {
                    if (pw != null) pw.close();
                }
            }

            BufferedReader br = null;
            PrintWriter pw = null;
            try
            {
                br = new BufferedReader(new FileReader(remoteTestjobCounterFile));
                // An empty file or non-numeric content makes Long.valueOf throw
                // NumberFormatException.
                currentCounter = Long.valueOf(br.readLine());
                currentCounter ++;
                // The reader is closed before the writer truncates the file, and setting it to
                // null keeps the finally block from closing it twice.
                br.close();
                br= null;

                pw = new PrintWriter(new FileWriter(remoteTestjobCounterFile, false));
                pw.println(currentCounter);
            }
            finally
            {
                if (br != null) br.close();
                if (pw != null) pw.close();
            }
        }
        return currentCounter;
    }


    /**
     * Set the value range of configured data collector ports from the given Data Collector properties.
     *
     * Initialize the Data Collector Port counter file with the smallest port number.
     */
    public static void initializeDataCollectorServicePortRange(Properties measuringAgentProperties, Properties dataCollectorProperties) throws IOException
    {
        /*
        Determine the configured port range:
        - DataCollectorPortStartRange - Configured value may be 0, but no negative value.
        - DataCollectorPortEndRange - Configured value may be 0, but no negative value.
        Determine exclude ports:
        - DataCollectorPortExcludeList - May contain a comma separated list, negative port numbers are ignored.
        All invalid values cause that this agent is not started.
        */
        try
        {
            // A missing property gives parseInt a null, whose NumberFormatException reaches the
            // catch below and exits.
            int dataCollectorPortStartRange = Integer.parseInt(dataCollectorProperties.getProperty("DataCollectorPortStartRange"));
            if ((dataCollectorPortStartRange < 0) || (dataCollectorPortStartRange >= 65536))
            {
                System.out.println("Fatal error: Invalid value of property 'DataCollectorPortStartRange' in Data Collector Properties file");
                System.exit(1);
            }

            int dataCollectorPortEndRange = Integer.parseInt(dataCollectorProperties.getProperty("DataCollectorPortEndRange"));
            if ((dataCollectorPortEndRange < 0) || (dataCollectorPortEndRange >= 65536))
            {
                System.out.println("Fatal error: Invalid value of property 'DataCollectorPortEndRange' in Data Collector Properties file");
                System.exit(1);
            }

            // The range is inclusive: 20000 to 20099 gives 100 ports. A start above the end adds
            // nothing and leads to the empty-set exit.
            for (int x = dataCollectorPortStartRange; x <= dataCollectorPortEndRange; x++)
            {
                InternalDataLib.configuredDataCollectorPortsSet.add(x);
            }

            String dataCollectorPortExcludeList = dataCollectorProperties.getProperty("DataCollectorPortExcludeList", "");
            // Comma, semicolon and colon all separate entries. A non-numeric entry exits through
            // the catch, while a number outside the set, including a negative one, changes
            // nothing.
            StringTokenizer stringTokenizer = new StringTokenizer(dataCollectorPortExcludeList, ",;:");
            while (stringTokenizer.hasMoreTokens())
            {
                String token = stringTokenizer.nextToken().trim();
                if (token.length() == 0) continue; // Empty token

                int dataCollectorExcludePort = Integer.parseInt(token);
                InternalDataLib.configuredDataCollectorPortsSet.remove(dataCollectorExcludePort);
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            System.out.println("Fatal error: Invalid or missing properties 'DataCollectorPortStartRange', 'DataCollectorPortEndRange' or 'DataCollectorPortExcludeList' in Data Collector Properties file");
            System.exit(1);
        }

        /*
        Validate configuration:
        - There must be at least one valid configured port.
        - There must be at least 50 configured ports.
        */
        if (InternalDataLib.configuredDataCollectorPortsSet.size() == 0)
        {
            System.out.println("Fatal error: Invalid range of properties 'DataCollectorPortStartRange' and 'DataCollectorPortEndRange' in Data Collector Properties file");
            System.exit(1);
        }
        // Example: range 20000 to 20059 with 15 exclusions leaves 45 ports and stops the agent.
        if (InternalDataLib.configuredDataCollectorPortsSet.size() < 50)
        {
            System.out.println("Fatal error: Too small number of configured 'Data Collector Ports' (<50). Check properties 'DataCollectorPortStartRange', 'DataCollectorPortEndRange' and 'DataCollectorPortExcludeList' in Data Collector Properties file");
            System.exit(1);
        }

        // Sorting yields the bounds of the ports left after exclusion, so excluding the end ports
        // narrows minDataCollectorPort and maxDataCollectorPort.
        Integer[] configuredDataCollectorPortsArray = InternalDataLib.configuredDataCollectorPortsSet.toArray(new Integer[0]);
        Arrays.sort(configuredDataCollectorPortsArray);
        InternalDataLib.minDataCollectorPort = configuredDataCollectorPortsArray[0];
        InternalDataLib.maxDataCollectorPort = configuredDataCollectorPortsArray[configuredDataCollectorPortsArray.length- 1];
        System.out.println("Data Collector service port range from " + InternalDataLib.minDataCollectorPort + " to " + InternalDataLib.maxDataCollectorPort);

        // loop only for logging
        for (int port = InternalDataLib.minDataCollectorPort; port <= InternalDataLib.maxDataCollectorPort; port++)
        {
            if (InternalDataLib.configuredDataCollectorPortsSet.contains(port) == false)
            {
                System.out.println("- Port " + port + " excluded by property 'DataCollectorPortExcludeList'");
            }
        }

        // This File instance is also the monitor that getNewDataCollectorServicePort locks on, so
        // both must use this same object.
        InternalDataLib.dataCollectorServicePortCounterFile = new File(InternalDataLib.getInternalDataDirectory(measuringAgentProperties).getPath() + File.separator + DATA_COLLECTOR_SERVICE_PORT_COUNTER_FILE_NAME);

        synchronized (InternalDataLib.dataCollectorServicePortCounterFile)
        {
            // A new file starts at the lowest port. A stored value outside the current range is
            // clamped to the nearer bound, and one inside it is kept, so rotation continues across
            // restarts.
            if (!InternalDataLib.dataCollectorServicePortCounterFile.exists())
            {
                writeDataCollectorServicePortCounterFile(InternalDataLib.minDataCollectorPort);
            }
            else // File exists
            {
                int currentValue = readDataCollectorServicePortCounterFile();
                if (currentValue < InternalDataLib.minDataCollectorPort)
                {
                    writeDataCollectorServicePortCounterFile(InternalDataLib.minDataCollectorPort); // e.g. DataCollectorPortStartRange instruction was modified
                }
                else if (currentValue > InternalDataLib.maxDataCollectorPort)
                {
                    writeDataCollectorServicePortCounterFile(InternalDataLib.maxDataCollectorPort); // e.g. DataCollectorPortEndRange instruction was modified
                }
            }
        }
    }

    private static void writeDataCollectorServicePortCounterFile(int value) throws IOException
    {
        // FileWriter without append truncates, so the file always holds just this one value.
        try (PrintWriter pw = new PrintWriter(new FileWriter(InternalDataLib.dataCollectorServicePortCounterFile)))
        {
            pw.println("" + value);
        }
    }

    private static int readDataCollectorServicePortCounterFile() throws IOException
    {
        try (BufferedReader br = new BufferedReader(new FileReader( InternalDataLib.dataCollectorServicePortCounterFile )))
        {
            return Integer.parseInt(br.readLine());
        }
    }


    /**
     * Returns the stored port and stores the next configured port after it, wrapping to the
     * lowest. Example with ports 100 to 199 minus 101: stored 100 returns 100 and stores 102;
     * stored 199 returns 199, tries 200 and 201, and stores 100.
     */
    public static int getNewDataCollectorServicePort() throws IOException
    {
        synchronized (InternalDataLib.dataCollectorServicePortCounterFile)
        {
            int tcpServerPortNumber = InternalDataLib.readDataCollectorServicePortCounterFile();

            int nextValue = tcpServerPortNumber + 1;
            while (InternalDataLib.configuredDataCollectorPortsSet.contains(nextValue) == false) // skip excluded ports, wrap around after the highest port
            {
                nextValue ++;

                if (nextValue > InternalDataLib.maxDataCollectorPort)
                {
                    nextValue = InternalDataLib.minDataCollectorPort;
                    // The lowest port needs no membership check because it was taken from the set.
                    break;
                }
            }
            InternalDataLib.writeDataCollectorServicePortCounterFile(nextValue);
            return tcpServerPortNumber;
        }
    }
}
