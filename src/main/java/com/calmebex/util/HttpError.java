/*
 * Unchecked exception carrying an HTTP status code and reason in its message.
 */
package com.calmebex.util;

public class HttpError extends RuntimeException {
    public HttpError(int code, String status) {
        super("Http error " + code + " " + status);
    }
}
