package com.galnemex.tools.text;

import com.eclipsesource.json.JsonObject;

/**
 * One occurrence of a searched text in a line, with up to CONTEXT_LENGTH chars of the line before
 * and after it.
 */
public class SearchTextInLinesResult
{
    static final int CONTEXT_LENGTH = 64;

    private final int foundAtLineNumber;        // 1-based
    private final int foundAtLineOffset;        // 0-based char offset within the line
    private final String foundText;             // the text as it is in the line
    private final String textBefore;
    private final String textAfter;

    /**
     * The offset plus the length must lie within the line, or substring throws
     * StringIndexOutOfBoundsException.
     */
    SearchTextInLinesResult(int foundAtLineNumber, String line, int foundAtLineOffset, int foundTextLength)
    {
        this.foundAtLineNumber = foundAtLineNumber;
        this.foundAtLineOffset = foundAtLineOffset;
        int foundEndOffset = foundAtLineOffset + foundTextLength;
        // Taken from the line, so a case-insensitive search reports the text in the line's own
        // case.
        this.foundText = line.substring(foundAtLineOffset, foundEndOffset);
        // The context is cut at the line start. For example, offset 100 gives chars 36 to 99, and
        // offset 10 gives chars 0 to 9.
        this.textBefore = line.substring(Math.max(0, foundAtLineOffset - CONTEXT_LENGTH), foundAtLineOffset);
        this.textAfter = line.substring(foundEndOffset, Math.min(line.length(), foundEndOffset + CONTEXT_LENGTH));
    }

    public int getFoundAtLineNumber()
    {
        return foundAtLineNumber;
    }

    public JsonObject toJsonObject()
    {
        JsonObject o = new JsonObject();
        o.add("foundAtLineNumber", foundAtLineNumber);
        o.add("foundAtLineOffset", foundAtLineOffset);
        o.add("foundText", foundText);
        o.add("textBefore", textBefore);
        o.add("textAfter", textAfter);
        return o;
    }
}
