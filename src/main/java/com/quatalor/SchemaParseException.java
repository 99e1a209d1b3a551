package com.quatalor;

/**
 * Thrown when a downloaded schema can't be parsed.
 */
public class SchemaParseException extends RuntimeException {
    public SchemaParseException(String message) {
        super(message);
    }
}
