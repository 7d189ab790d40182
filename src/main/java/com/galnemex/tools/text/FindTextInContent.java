package com.galnemex.tools.text;

import java.util.ArrayList;

/**
 * Finds all (non-overlapping) occurrences of a text in a content. The result elements are the
 * char offsets at which the text was found, in ascending order.
 */
public class FindTextInContent
{
    private final int[] resultElements;

    public FindTextInContent(String content, String text, boolean ignoreCase)
    {
        ArrayList<Integer> offsetList = new ArrayList<Integer>();
        // An empty text gives no offsets instead of a match at every position.
        if (text.length() > 0)
        {
            int offset = 0;
            while (offset <= content.length() - text.length())
            {
                if (content.regionMatches(ignoreCase, offset, text, 0, text.length()))
                {
                    offsetList.add(offset);
                    // Continues after the match, so "aa" in "aaaa" gives offsets 0 and 2, not 0, 1
                    // and 2.
                    offset += text.length();
                }
                else
                {
                    offset++;
                }
            }
        }

        resultElements = new int[offsetList.size()];
        for (int x = 0; x < resultElements.length; x++)
        {
            resultElements[x] = offsetList.get(x);
        }
    }

    public int[] getResultElements()
    {
        // The internal array itself is returned, not a copy.
        return resultElements;
    }
}
