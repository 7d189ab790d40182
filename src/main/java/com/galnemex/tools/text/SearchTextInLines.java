package com.galnemex.tools.text;

import java.util.ArrayList;
import java.util.List;

/**
 * Searches a text in a multi-line content, line by line. Lines end with CR LF, LF or CR and are
 * numbered from 1. Occurrences within a line do not overlap.
 */
public class SearchTextInLines
{
    private final String content;
    private int limitMaxResults = -1;           // -1 = no limit

    public SearchTextInLines(String content)
    {
        this.content = content;
    }

    // Stop searching after this number of results (-1 = no limit).
    public void setLimitMaxResults(int limitMaxResults)
    {
        this.limitMaxResults = limitMaxResults;
    }

    public List<SearchTextInLinesResult> performSearch(String searchText, boolean ignoreCase)
    {
        ArrayList<SearchTextInLinesResult> resultList = new ArrayList<SearchTextInLinesResult>();
        if (searchText.length() == 0) return resultList;

        int lineNumber = 0;
        int lineStartIndex = 0;
        // "<=" visits the empty last line after a final terminator, and gives empty content one
        // empty line.
        while (lineStartIndex <= content.length())
        {
            // find the end of the line
            int lineEndIndex = lineStartIndex;
            while ((lineEndIndex < content.length()) && (content.charAt(lineEndIndex) != '\r') && (content.charAt(lineEndIndex) != '\n'))
            {
                lineEndIndex++;
            }
            String line = content.substring(lineStartIndex, lineEndIndex);
            lineNumber++;

            int offset = 0;
            while (offset <= line.length() - searchText.length())
            {
                if (line.regionMatches(ignoreCase, offset, searchText, 0, searchText.length()))
                {
                    // The limit is checked before adding, so 0 gives no results and the search
                    // stops across all lines.
                    if ((limitMaxResults >= 0) && (resultList.size() >= limitMaxResults)) return resultList;
                    resultList.add(new SearchTextInLinesResult(lineNumber, line, offset, searchText.length()));
                    offset += searchText.length();
                }
                else
                {
                    offset++;
                }
            }

            // skip the line terminator
            if (lineEndIndex == content.length()) break;
            // CR LF counts as one terminator. A lone CR or LF also counts as one. For example,
            // "a\r\n\nb" gives lines "a", "" and "b".
            if ((content.charAt(lineEndIndex) == '\r') && (lineEndIndex + 1 < content.length()) && (content.charAt(lineEndIndex + 1) == '\n')) lineEndIndex++;
            lineStartIndex = lineEndIndex + 1;
        }
        return resultList;
    }
}
