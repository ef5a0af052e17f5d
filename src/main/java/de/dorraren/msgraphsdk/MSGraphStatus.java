/*
 * Two connection states, CONNECTED and NOT_CONNECTED, with nothing further attached.
 */
package de.dorraren.msgraphsdk;

public enum MSGraphStatus {
    CONNECTED,
    NOT_CONNECTED
}
