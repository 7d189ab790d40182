/*
 * Produces Rhino contexts that wrap Java objects with SandboxWrapFactory. While a
 * RhinoExecutorThread runs a script, the context periodically checks whether that thread has been
 * marked interrupted and aborts the script by throwing.
 */
package com.galnemex.measuringagent.javascript.executor;

import com.galnemex.measuringagent.javascript.JavaScriptRhinoTestJobExecutorContext;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;

public class SandboxContextFactory extends ContextFactory
{
    private final JavaScriptRhinoTestJobExecutorContext testJobExecutorContext;

    public SandboxContextFactory(JavaScriptRhinoTestJobExecutorContext testJobExecutorContext) {
        this.testJobExecutorContext = testJobExecutorContext;
    }

    @Override
    protected Context makeContext()
    {
        Context cx = super.makeContext();
        cx.setWrapFactory(new SandboxWrapFactory());
        // Rhino calls observeInstructionCount roughly every 2000 executed instructions, which
        // limits how long a marked thread keeps running.
        cx.setInstructionObserverThreshold(2000);
        return cx;
    }

    @Override
    protected void observeInstructionCount(Context cx, int instructionCount)
    {
        // Contexts running on any other kind of thread are never aborted here.
        boolean instanceOfRhinoExecutorThread = Thread.currentThread() instanceof RhinoExecutorThread;
        if (instanceOfRhinoExecutorThread) {
            RhinoExecutorThread rhinoExecutorThread = (RhinoExecutorThread)Thread.currentThread();
            if (rhinoExecutorThread.isMarkedAsInterrupted()) {
                throw new RhinoExecutorThreadInterruptedException("RhinoExecutorThread is interrupted");
            }
        }
    }
}
