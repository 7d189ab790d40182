package com.galnemex.tools.lib;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TimeZone;

/**
 * Static helper methods shared by the tools, server and measuring agent packages.
 */
public final class Utils
{
    /**
     * Only static helpers are offered, so no instance can be made.
     */
    private Utils()
    {
    }

    /**
     * Splits data into fragments of at most maxFragmentLength bytes, in order.
     * Empty data gives one empty fragment, so the result is never empty (callers divide by its size).
     */
    public static List<byte[]> splitByteArrayToFragments(byte[] data, int maxFragmentLength)
    {
        // A length of 0 would never advance the offset below. The check comes before the
        // empty-data case, so a bad length throws even for empty data.
        if (maxFragmentLength < 1) throw new IllegalArgumentException("Invalid fragment length: " + maxFragmentLength);

        ArrayList<byte[]> fragmentList = new ArrayList<byte[]>();
        if (data.length == 0)
        {
            fragmentList.add(new byte[0]);
            return fragmentList;
        }
        // For example, 10 bytes with a maximum of 4 give fragments of 4, 4 and 2 bytes.
        for (int offset = 0; offset < data.length; offset += maxFragmentLength)
        {
            int fragmentLength = Math.min(maxFragmentLength, data.length - offset);
            byte[] fragment = new byte[fragmentLength];
            System.arraycopy(data, offset, fragment, 0, fragmentLength);
            fragmentList.add(fragment);
        }
        return fragmentList;
    }

    // Local time as "yyyy-MM-dd HH:mm:ss.SSS".
    public static String formatTimestampWithMillis(long timestamp)
    {
        // A new formatter on each call means no SimpleDateFormat instance is shared between
        // threads.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(timestamp));
    }

    // Local time as "yyyy-MM-dd HH:mm:ss".
    public static String formatTimestamp(long timestamp)
    {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(timestamp));
    }

    /**
     * Time in the given time zone as "yyyy-MM-dd_HH-mm-ss", usable as part of a file name on every OS.
     */
    public static String formatTimestampResultFileNameFragmentFormat(TimeZone timeZone, long timestamp)
    {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
        sdf.setTimeZone(timeZone);
        return sdf.format(new Date(timestamp));
    }

    // The JVM default time zone with its current UTC offset, e.g. "Europe/Zurich (UTC+01:00)".
    public static String getCurrentTimeZoneAsString()
    {
        TimeZone timeZone = TimeZone.getDefault();
        // The offset is the one valid right now, so it changes with daylight saving time.
        // ZoneOffset names UTC "Z", which is rewritten so the text reads "UTC+00:00".
        String offset = ZonedDateTime.now(timeZone.toZoneId()).getOffset().getId();
        if (offset.equals("Z")) offset = "+00:00";
        return timeZone.getID() + " (UTC" + offset + ")";
    }

    /**
     * The printed stack trace of the throwable (with its causes), one list element per line.
     */
    public static ArrayList<String> getStackTraceLines(Throwable throwable)
    {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        throwable.printStackTrace(pw);
        pw.flush();

        ArrayList<String> lineList = new ArrayList<String>();
        // CR and LF are both delimiters, so CR LF counts as one break and empty lines are dropped.
        StringTokenizer strtok = new StringTokenizer(sw.toString(), "\r\n");
        while (strtok.hasMoreTokens())
        {
            lineList.add(strtok.nextToken());
        }
        return lineList;
    }

    /**
     * A formally valid variable name has 1 to 128 chars of basic Latin letters, digits (not as
     * first char) and '_'.
     */
    public static boolean isFormalValidVariableName(String variableName)
    {
        if ((variableName == null) || (variableName.length() == 0) || (variableName.length() > 128)) return false;

        for (int x = 0; x < variableName.length(); x++)
        {
            char c = variableName.charAt(x);
            // A digit passes only after the first char, so "a1" is valid and "1a" is not.
            if ((c >= '0') && (c <= '9') && (x != 0)) continue;
            if ((c >= 'A') && (c <= 'Z')) continue;
            if ((c >= 'a') && (c <= 'z')) continue;
            if (c == '_') continue;
            return false;
        }
        return true;
    }

    /**
     * Matches the whole text against a wildcard pattern: '*' stands for any sequence of chars
     * (also none), '?' for exactly one char. All other chars must match exactly (case-sensitive).
     */
    public static boolean matchToWildcardString(String text, String wildcard)
    {
        int ti = 0;
        int wi = 0;
        int starIndex = -1;
        int starMatch = 0;
        while (ti < text.length())
        {
            // Remembers the last '*' and the text position it started at, so a later mismatch can
            // backtrack. For example, "abcd" against "a*d" lets '*' take "bc".
            if ((wi < wildcard.length()) && (wildcard.charAt(wi) == '*'))
            {
                starIndex = wi++;
                starMatch = ti;
            }
            else if ((wi < wildcard.length()) && ((wildcard.charAt(wi) == '?') || (wildcard.charAt(wi) == text.charAt(ti))))
            {
                wi++;
                ti++;
            }
            else if (starIndex != -1)
            {
                // let the last '*' take one more char
                wi = starIndex + 1;
                ti = ++starMatch;
            }
            else
            {
                return false;
            }
        }
        // Trailing '*' match nothing, so "abc" matches "abc**" and "" matches "*". An empty
        // wildcard matches only empty text.
        while ((wi < wildcard.length()) && (wildcard.charAt(wi) == '*'))
        {
            wi++;
        }
        return (wi == wildcard.length());
    }

    /**
     * True if at least 90 % of the bytes are printable ASCII chars, TAB, CR or LF.
     * Empty data is not considered human readable.
     */
    public static boolean is90HumanReadableASCII(byte[] data)
    {
        if (data.length == 0) return false;

        long numReadable = 0;
        for (byte b : data)
        {
            // Bytes are signed, so values from 0x80 up are negative and never count as readable.
            if (((b >= 0x20) && (b <= 0x7E)) || (b == '\t') || (b == '\r') || (b == '\n')) numReadable++;
        }
        // Integer form of numReadable / length >= 0.9 in long, so no overflow. For example, 9
        // readable of 10 gives 90 >= 90, which is true.
        return (numReadable * 10 >= (long) data.length * 9);
    }
}
