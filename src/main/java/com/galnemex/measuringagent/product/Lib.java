/*
 * Static helpers used independently of each other: decimal rounding, two random string generators,
 * a snapshot of the visible OS processes, the platform operating-system MX bean and a SHA-256 file
 * hash.
 */
package com.galnemex.measuringagent.product;

import com.sun.management.OperatingSystemMXBean;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.HashMap;
import java.util.Random;

import org.apache.commons.codec.digest.DigestUtils;

public class Lib
{
    /**
     * Private constructor for utility class.
     */
    private Lib()
    {

    }


    /**
     * Rounds fp to given number of decimal places.
     * @param fp
     * @return the rounded value
     */
    public static double roundDoubleToDecimalPoints(double fp, int decimalPoints)
    {
        // Scales, rounds to a whole number and scales back: 3.14159 with 2 places gives 314.159,
        // then 314, then 3.14.
        double d = Math.pow(10, decimalPoints);
        return (double) Math.round(fp * d) / d;
    }


    public static String generateRandomString(int length)
    {
        String ALPHA_NUMERIC_STRING = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789-$#*+?%_:(){}!";
        StringBuilder builder = new StringBuilder();
        // Each pass picks one character uniformly from ALPHA_NUMERIC_STRING; a length of 0 returns
        // "".
        while (length-- != 0)
        {
            int character = (int)(Math.random()*ALPHA_NUMERIC_STRING.length());
            builder.append(ALPHA_NUMERIC_STRING.charAt(character));
        }
        return builder.toString();
    }


    public static String generateRandomStringWithNormalChars(int length)
    {
        int leftLimit = 48; // numeral '0'
        int rightLimit = 122; // letter 'z'
        // The stream yields code points 48 to 122, and the filter drops 58 to 64 and 91 to 96,
        // leaving the ASCII digits and upper- and lowercase letters, until length characters are
        // collected.
        return new Random()
                .ints(leftLimit, rightLimit + 1)
                .filter(i -> (i <= 57 || i >= 65) && (i <= 90 || i >= 97))
                .limit(length)
                .collect(StringBuilder::new, StringBuilder::appendCodePoint, StringBuilder::append)
                .toString();
    }


    public static HashMap<Long, ProcessHandle> getAllOsProcesses()
    {
        HashMap<Long, ProcessHandle> allOsProcessHandlesMap = new HashMap<>();
        // Processes whose command is not reported are left out, and the map is keyed by pid.
        ProcessHandle.allProcesses()
                .filter(processHandle -> processHandle.info().command().isPresent())
                .forEach(processHandle -> allOsProcessHandlesMap.put(processHandle.pid(), processHandle));
        return allOsProcessHandlesMap;
    }


    public static OperatingSystemMXBean getOperatingSystemMXBean()
    {
        // The com.sun.management form of the bean adds CPU load and memory readings beyond the
        // standard interface.
        return ManagementFactory.getPlatformMXBean(OperatingSystemMXBean.class);
    }


    public static String getFileContentHash(File f) throws IOException
    {
        try (BufferedInputStream bin = new BufferedInputStream(new FileInputStream(f), 4096))
        {
            // Reads the whole stream and returns the digest as 64 lowercase hex characters.
            return DigestUtils.sha256Hex(bin);
        }
    }


    //Test only!
    public static void main(String[] args)
    {
        HashMap<Long, ProcessHandle> allOsProcessHandlesMap = getAllOsProcesses();

        for (Long pid: allOsProcessHandlesMap.keySet())
        {
            System.out.println("" + pid);
        }
    }
}
