/*
 * Unchecked exception for SVG errors, built from a message, a cause, or both.
 */
package com.jalvedex.core;

public final class SvgException extends RuntimeException {
    public SvgException(String text) {
        super(text);
    }

    public SvgException(String text, Throwable cause) {
        super(text, cause);
    }

    public SvgException(Throwable cause) {
        super(cause);
    }
}
