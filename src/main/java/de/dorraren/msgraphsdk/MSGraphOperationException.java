/*
 * Checked exception that listeners receive when a Graph operation fails, optionally with cause.
 */
package de.dorraren.msgraphsdk;

public class MSGraphOperationException extends Exception {

    MSGraphOperationException(String message) {
        super(message);
    }

    MSGraphOperationException(String message, Throwable cause) {
        super(message, cause);
    }
}
