package de.dorraren.msgraphsdk;

/**
 * A failed or cancelled sign-in. A cancelled one carries no message.
 */
public class MSGraphAuthException extends Exception {

    MSGraphAuthException(String message) {
        super(message);
    }

    MSGraphAuthException(String message, Throwable cause) {
        super(message, cause);
    }
}
