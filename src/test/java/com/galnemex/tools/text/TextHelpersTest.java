/*
 * Exercises the text helpers the way their callers use them. It covers variable replacement in one
 * pass, Origin header rewriting on an HTTP request, and a line search whose line numbers can be
 * mapped to header fields. It also covers substring finding with and without case and token
 * extraction from a CSV-like input file, with comments, quotes and cyclic reading.
 */
package com.galnemex.tools.text;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

import com.galnemex.tools.http.HTTPClient;
import com.galnemex.tools.http.HTTPRequest;

/**
 * The text helpers as the interpreter, the HTTP client, the URL search, the input validation and the input files use
 * them.
 */
public class TextHelpersTest {

    @Test
    public void replaceVariablesAndOriginHeader() throws Exception {
        HashMap<String, String> variables = new HashMap<>();
        // `A` maps to a literal `${B}`. The replace runs a single pass, so `${A}` becomes `${B}`
        // and is not expanded again.
        variables.put("A", "${B}");
        ReplaceVariableLiteralsInContent replace = new ReplaceVariableLiteralsInContent("${A}-${B}-${", variables);
        replace.execute();
        assertEquals("${B}-${B}-${", replace.getResultContent());
        // `${A}` is the only success. `${B}` has no value and is the one failure. The unterminated
        // `${` at the end counts as neither.
        assertEquals(1, replace.getNumSuccessfulReplaces());
        assertEquals(1, replace.getNumFailedReplaces());

        HTTPClient client = new HTTPClient(null, 1);
        try {
            HTTPRequest request = client.newRequest("POST", "http://a.example:8080/form");
            request.getHttpRequestHeader().addOrReplaceHeaderField("Origin", "http://a.example:8080");
            // The Origin header that matched the old URL's origin is rewritten to the scheme and
            // host of the new URL. No port is added for https, and true reports the change.
            assertTrue(request.getHttpRequestHeader().updateOriginHeaderField("http://a.example:8080/form", "https://b.example/form"));
            assertEquals("https://b.example", request.getHttpRequestHeader().getHeaderField("Origin"));
        } finally {
            // Closing in finally releases the client even when an assertion above fails.
            client.closeAbort();
        }
    }

    @Test
    public void searchAndFindInLines() {
        // The lines are separated once by `\r\n` and once by `\n`, and the search splits on both.
        SearchTextInLines search = new SearchTextInLines("GET /a?q=foo HTTP/1.1\r\nHost: foo\nCookie: x=FOO");
        List<SearchTextInLinesResult> results = search.performSearch("foo", true);
        assertEquals(3, results.size());
        HashMap<Integer, String> headerFieldMap = new HashMap<>();
        headerFieldMap.put(2, "Host");
        // Line numbers start at 1, so the second hit, in the Host line, maps to key 2.
        assertEquals("Host", headerFieldMap.get(results.get(1).getFoundAtLineNumber()));
        // `foundText` keeps the case as it appears in the content, not the case of the search
        // term.
        assertEquals("FOO", results.get(2).toJsonObject().getString("foundText", null));
        assertEquals(2, search.performSearch("foo", false).size());
        search.setLimitMaxResults(1);
        // The limit caps the case-insensitive result list at one hit.
        assertEquals(1, search.performSearch("foo", true).size());

        // With true, `<b` matches both `<b` and `<B`, giving 2. With false only the lowercase `<b`
        // is found.
        assertEquals(2, new FindTextInContent("<b>x</b><B>", "<b", true).getResultElements().length);
        assertEquals(1, new FindTextInContent("<b>x</b><B>", "<b", false).getResultElements().length);
    }

    @Test
    public void inputFileLineTokens() throws Exception {
        File file = File.createTempFile("input", ".csv");
        file.deleteOnExit();
        // The content has a byte order mark, a comment line, a blank line, leading spaces and an
        // empty field between `;;`.
        Files.writeString(file.toPath(), "\uFEFF# users\nuser1; \"pw 1\" \n\n  user2;;pw2\n");
        InputFileLineTokenValueExtractor extractor = new InputFileLineTokenValueExtractor(file);
        extractor.setTokenDelimiter(";");
        extractor.setCommentTag("#");
        extractor.setTrimExtractedValues(true);
        extractor.setRemoveDoubleQuotes(true);
        extractor.setCyclicRead(true);
        extractor.readFile();
        // The comment line that starts after the byte order mark is skipped. The quotes are
        // removed and trimming keeps the inner space of `pw 1`.
        assertArrayEquals(new String[] { "user1", "pw 1" }, extractor.getNextLineTokens());
        // The blank line is skipped and the empty field is kept as an empty string.
        assertArrayEquals(new String[] { "user2", "", "pw2" }, extractor.getNextLineTokens());
        // With cyclic read on, the line after the last one wraps to the first data line.
        assertArrayEquals(new String[] { "user1", "pw 1" }, extractor.getNextLineTokens());
        extractor.setCyclicRead(false);
        extractor.readFile();
        extractor.getNextLineTokens();
        extractor.getNextLineTokens();
        // With cyclic read off, running out of lines gives null instead of wrapping.
        assertNull(extractor.getNextLineTokens());
    }
}
