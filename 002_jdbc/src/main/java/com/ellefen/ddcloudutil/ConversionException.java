package com.ellefen.ddcloudutil;

/**
 * Text that cannot be encoded in, or decoded from, the connection charset.
 */
public class ConversionException extends Exception {
    private static final long serialVersionUID = 1L;

    public ConversionException(String message) {
        super(message);
    }
}
