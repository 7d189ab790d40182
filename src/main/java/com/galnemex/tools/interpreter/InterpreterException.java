package com.galnemex.tools.interpreter;

/**
 * Thrown when an expression cannot be parsed or evaluated.
 */
public class InterpreterException extends Exception {
    /**
     * Fixed serial version, since Exception is Serializable.
     */
    private static final long serialVersionUID = 1L;

    public InterpreterException(String message) {
        super(message);
    }
}
