package com.jalvedex.core;

/** Thrown by Base64.decode on text that is not Base64. */
public class Base64DecodingException extends Exception {

    public Base64DecodingException(String message) {
        super(message);
    }
}
