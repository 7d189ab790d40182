/*
 * Installs SandboxContextFactory as Rhino's global context factory. Rhino accepts a custom global
 * factory only once, and it must be set before any RhinoExecutorThread enters a context.
 */
package com.galnemex.measuringagent.javascript.executor;

import com.galnemex.measuringagent.javascript.JavaScriptRhinoTestJobExecutorContext;

import org.mozilla.javascript.ContextFactory;

public class StaticRhinoLib
{
    // Hidden constructor of the utility class
    private StaticRhinoLib() {}

    public static void initialize(JavaScriptRhinoTestJobExecutorContext testJobExecutorContext) {
        ContextFactory.initGlobal(new SandboxContextFactory(testJobExecutorContext));
    }
}
