package com.galnemex.tools.text;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Reads a text (CSV-like) input file and hands out its lines one after the other, each split into
 * token values.
 * <p>
 * Empty lines and lines beginning with the comment tag (after leading blanks) are skipped; an
 * empty comment tag means no comment lines. The token delimiter is a literal string; empty values
 * between two delimiters are kept. Optionally the values are trimmed and enclosing double quotes
 * are removed (a value "a b" gives a b). With randomizeLines the line order is shuffled once at
 * readFile. At the end of the lines getNextLineTokens starts again at the first line (cyclicRead)
 * or returns null.
 */
public class InputFileLineTokenValueExtractor
{
    private final File inputFile;
    private String tokenDelimiter = ",";
    private String commentTag = "#";
    private boolean cyclicRead = false;
    private boolean randomizeLines = false;
    private boolean trimExtractedValues = false;
    private boolean removeDoubleQuotes = false;

    private final ArrayList<String> lineList = new ArrayList<String>();
    private int nextLineIndex = 0;

    public InputFileLineTokenValueExtractor(File inputFile)
    {
        this.inputFile = inputFile;
    }

    public void setTokenDelimiter(String tokenDelimiter)
    {
        // An empty delimiter would be found again at the same offset forever in getNextLineTokens.
        if ((tokenDelimiter == null) || (tokenDelimiter.length() == 0)) throw new IllegalArgumentException("Empty token delimiter");
        this.tokenDelimiter = tokenDelimiter;
    }

    public void setCommentTag(String commentTag)
    {
        // Null or empty turns comment skipping off.
        this.commentTag = commentTag;
    }

    public void setCyclicRead(boolean cyclicRead)
    {
        this.cyclicRead = cyclicRead;
    }

    public void setRandomizeLines(boolean randomizeLines)
    {
        this.randomizeLines = randomizeLines;
    }

    public void setTrimExtractedValues(boolean trimExtractedValues)
    {
        this.trimExtractedValues = trimExtractedValues;
    }

    public void setRemoveDoubleQuotes(boolean removeDoubleQuotes)
    {
        this.removeDoubleQuotes = removeDoubleQuotes;
    }

    // Read the data lines of the file (UTF-8) into memory and start at the first one.
    public void readFile() throws IOException
    {
        // The whole file is held in memory. Bytes that are not valid UTF-8 make the read fail with
        // an IOException.
        List<String> fileLines = Files.readAllLines(inputFile.toPath(), StandardCharsets.UTF_8);
        lineList.clear();
        for (String line : fileLines)
        {
            // The mark is stripped before the blank and comment checks, so a first comment line
            // that starts with it is still skipped.
            if (lineList.isEmpty() && line.startsWith("\uFEFF")) line = line.substring(1);     // UTF-8 byte order mark
            // Trimming is used only for this test. Kept lines keep their leading and trailing
            // blanks.
            if (line.trim().length() == 0) continue;
            if ((commentTag != null) && (commentTag.length() > 0) && line.trim().startsWith(commentTag)) continue;
            lineList.add(line);
        }
        // The shuffle happens only here, so cyclic reading repeats the same shuffled order until
        // readFile is called again.
        if (randomizeLines) Collections.shuffle(lineList);
        nextLineIndex = 0;
    }

    /**
     * @return the token values of the next line, or null if there are no more lines
     */
    public String[] getNextLineTokens()
    {
        if (nextLineIndex >= lineList.size())
        {
            // With no data lines, cyclic reading returns null instead of looping.
            if ((cyclicRead == false) || (lineList.size() == 0)) return null;
            nextLineIndex = 0;
        }
        String line = lineList.get(nextLineIndex);
        nextLineIndex++;

        ArrayList<String> tokenList = new ArrayList<String>();
        int offset = 0;
        // There is always at least one value. For example, "a,,b" gives "a", "" and "b", and "a,"
        // gives "a" and "".
        int delimiterIndex = line.indexOf(tokenDelimiter, offset);
        while (delimiterIndex != -1)
        {
            tokenList.add(extractValue(line.substring(offset, delimiterIndex)));
            offset = delimiterIndex + tokenDelimiter.length();
            delimiterIndex = line.indexOf(tokenDelimiter, offset);
        }
        tokenList.add(extractValue(line.substring(offset)));

        return tokenList.toArray(new String[0]);
    }

    private String extractValue(String token)
    {
        String value = token;
        if (trimExtractedValues) value = value.trim();
        // Quotes are removed after trimming, and a lone '"' stays. A delimiter inside quotes still
        // splits the value.
        if (removeDoubleQuotes && (value.length() >= 2) && value.startsWith("\"") && value.endsWith("\"")) value = value.substring(1, value.length() - 1);
        return value;
    }
}
