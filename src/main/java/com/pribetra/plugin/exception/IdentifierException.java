/*
 * A checked exception with a fixed message; getIdentifier throws it when every source is empty.
 */
package com.pribetra.plugin.exception;

// Thrown when no source yields a device identifier.
public class IdentifierException extends Exception {
    public IdentifierException() {
        super("No device identifier is available");
    }
}
