package com.belrora.qahttpd;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringWriter;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

/**
 * Executes server-side JavaScript embedded in a document, with the JSR-223 engine "nashorn".
 * <p>
 * A script block is written as <code>&lt;!--$ script $--&gt;</code>. The blocks of one document
 * run in document order in the same engine, so a variable set in one block can be used in a later
 * one. Each block is replaced by the text the script writes with <code>print()</code>; a block
 * that prints nothing disappears. Before the first block runs, the registered scripting engine
 * extensions prepare the engine in their execution order.
 * </p>
 * The engine is not thread safe; use one instance per document.
 */
public class HTTPdScriptingEngine {

    /**
     * The markers are ASCII only, so their bytes are the same in any ASCII-compatible charset.
     */
    private static final byte[] STARTING_PATTERN_BYTES = "<!--$".getBytes();
    private static final byte[] ENDING_PATTERN_BYTES = "$-->".getBytes();

    private static final String SCRIPT_ENGINE_NAME = "nashorn";

    private static final ScriptEngineManager scriptEngineManager = new ScriptEngineManager();

    private HTTPdConnection connection;
    private HTTPdRequest request;
    private QAHTTPdContext httpdContext;
    private HTTPdLogAdapterInterface log;
    private byte[] documentInputData;
    private byte[] documentOutputData = null;

    public HTTPdScriptingEngine(HTTPdConnection connection, HTTPdRequest request, QAHTTPdContext httpdContext, byte[] documentInputData) {
        this.connection = connection;
        this.request = request;
        this.httpdContext = httpdContext;
        this.log = httpdContext.getLogAdapter();
        this.documentInputData = documentInputData;
    }

    /**
     * Returns false when the document contains no script block; the document is then left as it
     * is and getDocumentOutputData must not be used.
     */
    public boolean execute() throws IOException, ScriptException {
        // The cheap byte search comes first, so documents without a block never create an engine
        // or run the extensions.
        int startingPatternIndex = HTTPdUtils.byteArrayIndexOf(documentInputData, 0, STARTING_PATTERN_BYTES);
        if (startingPatternIndex == -1) {
            return false;
        }
        log.message(4, "Executing server-side script of request path " + request.getPath() + " for " + connection.getRemoteAddress());

        ScriptEngine scriptEngine;
        // The manager is shared by all requests, so lookups are serialized. Each execute gets its
        // own engine, so variables do not carry over to other documents.
        synchronized (scriptEngineManager) {
            scriptEngine = scriptEngineManager.getEngineByName(SCRIPT_ENGINE_NAME);
        }
        if (scriptEngine == null) {
            throw new ScriptException("No JavaScript engine \"" + SCRIPT_ENGINE_NAME + "\" found in the class path");
        }

        // The extensions are sorted by execution order when they are added.
        for (QAHTTPdScriptingEngineExtension scriptingEngineExtension : httpdContext.getProperties().getScriptingEngineExtensions()) {
            try {
                scriptingEngineExtension.getInstance().initScriptEngine(scriptEngine, request, httpdContext, documentInputData, scriptingEngineExtension.getExecutionOrder());
            } catch (Exception ex) {
                // Wraps any extension failure as a ScriptException with the original cause kept.
                // The blocks then do not run.
                ScriptException se = new ScriptException("Scripting engine extension " + scriptingEngineExtension.getScriptingEngineExtensionClassName() + " failed: " + ex);
                se.initCause(ex);
                throw se;
            }
        }

        ByteArrayOutputStream bout = new ByteArrayOutputStream(documentInputData.length);
        int lastEndingPatternIndex = 0;
        // lastEndingPatternIndex is always the first byte after the last block handled; the bytes
        // from there to the next start marker are copied unchanged.
        while (startingPatternIndex != -1) {
            int scriptIndex = startingPatternIndex + STARTING_PATTERN_BYTES.length;
            // The search starts after the start marker, so the two markers cannot overlap. In
            // "<!--$-->" the "$" of index 4 is not taken as the end. A "<!--$" inside a script
            // becomes part of that script.
            int endingPatternIndex = HTTPdUtils.byteArrayIndexOf(documentInputData, scriptIndex, ENDING_PATTERN_BYTES);
            if (endingPatternIndex == -1) {
                // The exception leaves documentOutputData null, even when earlier blocks already
                // ran.
                throw new ScriptException("Missing end of script marker '" + new String(ENDING_PATTERN_BYTES) + "'");
            }
            // Scripts are decoded, and their output encoded, as UTF-8 whatever the charset of the
            // document.
            String script = new String(documentInputData, scriptIndex, endingPatternIndex - scriptIndex, "UTF-8");

            // What the block prints goes to a fresh writer, which then replaces the block.
            StringWriter scriptOutput = new StringWriter();
            scriptEngine.getContext().setWriter(scriptOutput);
            // If eval throws, the exception propagates and no output is produced.
            scriptEngine.eval(script);

            bout.write(documentInputData, lastEndingPatternIndex, startingPatternIndex - lastEndingPatternIndex);
            bout.write(scriptOutput.toString().getBytes("UTF-8"));
            // For "<!--$x$-->" at index 10: scriptIndex is 15, the end marker is at 16, and the
            // copy resumes at 20.
            lastEndingPatternIndex = endingPatternIndex + ENDING_PATTERN_BYTES.length;
            startingPatternIndex = HTTPdUtils.byteArrayIndexOf(documentInputData, lastEndingPatternIndex, STARTING_PATTERN_BYTES);
        }
        // Copies the text after the last block, which may be empty.
        bout.write(documentInputData, lastEndingPatternIndex, documentInputData.length - lastEndingPatternIndex);
        documentOutputData = bout.toByteArray();
        return true;
    }

    public byte[] getDocumentOutputData() {
        return documentOutputData;
    }
}
