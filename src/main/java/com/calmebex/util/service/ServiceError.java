package com.calmebex.util.service;

// Error on service side
public class ServiceError extends Exception {
    /**
     * The message is the error text carried by a Netpack with FLAG_ERROR, or a client-side check
     * such as a null result.
     */
    public ServiceError(String message) {
        super(message);
    }
}
