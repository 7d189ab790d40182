/*
 * Scans the content left to right for literals that open with "${" and close at the next "}", and
 * builds a new string in which each known name is replaced by its map value. execute() must run
 * before getResultContent() returns anything but null; each run resets both counters and rebuilds
 * the result from the unchanged content.
 */
package com.galnemex.tools.text;

import java.util.HashMap;

/**
 * Replaces every variable literal ${name} in a content by the value of the variable.
 * A literal whose name is not in the map is left as it is and counted as failed. Inserted values
 * are not scanned again.
 */
public class ReplaceVariableLiteralsInContent
{
    private static final String VARIABLE_BEGIN_PATTERN = "${";
    private static final String VARIABLE_END_PATTERN = "}";

    private final String content;
    private final HashMap<String, String> variablesMap;
    private String resultContent = null;
    private int numSuccessfulReplaces = 0;
    private int numFailedReplaces = 0;

    public ReplaceVariableLiteralsInContent(String content, HashMap<String, String> variablesMap)
    {
        this.content = content;
        this.variablesMap = variablesMap;
    }

    public void execute()
    {
        StringBuilder sb = new StringBuilder(content.length() + 64);
        numSuccessfulReplaces = 0;
        numFailedReplaces = 0;

        int offset = 0;
        int startIndex = content.indexOf(VARIABLE_BEGIN_PATTERN, offset);
        while (startIndex != -1)
        {
            // The close is searched only after the "${", so "${}" yields the empty name, and the
            // first "}" always ends the name.
            int endIndex = content.indexOf(VARIABLE_END_PATTERN, startIndex + VARIABLE_BEGIN_PATTERN.length());
            if (endIndex == -1)
            {
                // An opening without any later "}" stops the scan; the final append copies the
                // rest from offset unchanged, e.g. "a${x" stays "a${x" with both counts at 0.
                break;
            }

            sb.append(content, offset, startIndex);
            String variableName = content.substring(startIndex + VARIABLE_BEGIN_PATTERN.length(), endIndex);
            String value = variablesMap.get(variableName);
            if (value != null)
            {
                sb.append(value);
                numSuccessfulReplaces++;
            }
            else
            {
                // An unknown name is copied back with its braces, e.g. "${y}" stays "${y}", and it
                // is counted as failed.
                sb.append(content, startIndex, endIndex + VARIABLE_END_PATTERN.length());
                numFailedReplaces++;
            }

            // The search continues in the original content after the "}", not in the builder.
            offset = endIndex + VARIABLE_END_PATTERN.length();
            startIndex = content.indexOf(VARIABLE_BEGIN_PATTERN, offset);
        }
        sb.append(content, offset, content.length());
        resultContent = sb.toString();
    }

    // the content after execute()
    public String getResultContent()
    {
        // Null until execute() has run.
        return resultContent;
    }

    public int getNumSuccessfulReplaces()
    {
        return numSuccessfulReplaces;
    }

    public int getNumFailedReplaces()
    {
        return numFailedReplaces;
    }
}
