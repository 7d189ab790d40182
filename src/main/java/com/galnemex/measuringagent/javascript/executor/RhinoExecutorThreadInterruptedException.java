/*
 * Unchecked exception that aborts a script when its RhinoExecutorThread is marked interrupted;
 * SandboxContextFactory throws it and RhinoExecutorThread.run catches it without logging.
 */
package com.galnemex.measuringagent.javascript.executor;

public class RhinoExecutorThreadInterruptedException extends RuntimeException
{
    public RhinoExecutorThreadInterruptedException() {
        super();
    }

    public RhinoExecutorThreadInterruptedException(String s) {
        super(s);
    }

    public RhinoExecutorThreadInterruptedException(String message, Throwable cause) {
        super(message, cause);
    }

    public RhinoExecutorThreadInterruptedException(Throwable cause) {
        super(cause);
    }
}
