/*
 * Unchecked wrapper that keeps the original exception as its cause, for code that cannot declare
 * SQLException.
 */
package com.belbeza.lucid.mobile.app.database;

/**
 * An SQLException passed on unchecked.
 */
public class DataAccessException extends RuntimeException {

    public DataAccessException(String message, Throwable cause) {
        super(message, cause);
    }
}
