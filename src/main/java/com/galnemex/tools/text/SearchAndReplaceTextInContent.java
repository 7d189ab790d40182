package com.galnemex.tools.text;

/**
 * Replaces a text (case-sensitive) in a content, from the beginning, at most maxReplaces times
 * (-1 = all occurrences). The work is done in the constructor. Replaced text is not searched
 * again.
 */
public class SearchAndReplaceTextInContent
{
    private final String resultContent;
    private int numReplaces = 0;

    public SearchAndReplaceTextInContent(String content, String searchText, String replaceText, int maxReplaces)
    {
        // Without this check, indexOf would find "" at the same offset forever.
        if (searchText.length() == 0)
        {
            // An empty text is found nowhere.
            resultContent = content;
            return;
        }

        StringBuilder sb = new StringBuilder(content.length());
        int offset = 0;
        int foundIndex = content.indexOf(searchText, offset);
        // With maxReplaces 0 nothing is replaced, and any negative value means all. For example,
        // "aaa" with "a" to "b" and a maximum of 2 gives "bba".
        while ((foundIndex != -1) && ((maxReplaces < 0) || (numReplaces < maxReplaces)))
        {
            sb.append(content, offset, foundIndex);
            sb.append(replaceText);
            numReplaces++;
            // The search continues after the found text, so a replaceText that contains searchText
            // does not match again.
            offset = foundIndex + searchText.length();
            foundIndex = content.indexOf(searchText, offset);
        }
        sb.append(content, offset, content.length());
        resultContent = sb.toString();
    }

    public int getNumReplaces()
    {
        return numReplaces;
    }

    public String getResultContent()
    {
        return resultContent;
    }
}
