package com.quatalor;

/**
 * Thrown when a downloaded schema can't be read.
 */
public class b0 extends RuntimeException {
    public b0(String message) {
        super(message);
    }
}
