package com.galnemex.measuringagent.datacollector.internalapi;

/**
 * Generic exception for the internal API.
 */
public class InternalApiInternalErrorException extends RuntimeException {

    /**
     * Constructs a new InternalApiInternalErrorException.
     */
    public InternalApiInternalErrorException() {
        // Unchecked, so it can be thrown from the error text lookup without changing any method
        // signatures; in execute it ends up in the Throwable handler.
        super();
    }


    /**
     * Constructs a new InternalApiInternalErrorException. With detail message.
     *
     * @param message The detail message.
     */
    public InternalApiInternalErrorException(String message) {
        super(message);
    }


    /**
     * Constructs a new InternalApiInternalErrorException. With detail message and cause.
     *
     * @param message The detail message.
     * @param cause   The underlying cause.
     */
    public InternalApiInternalErrorException(String message, Throwable cause) {
        super(message, cause);
    }


    /**
     * Constructs a new InternalApiInternalErrorException. With cause.
     *
     * @param cause The underlying cause.
     */
    public InternalApiInternalErrorException(Throwable cause) {
        super(cause);
    }
}
