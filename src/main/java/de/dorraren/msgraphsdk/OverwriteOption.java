package de.dorraren.msgraphsdk;

/**
 * Conflict behaviour of an upload; Overwrite replaces an existing file of the same name.
 */
public enum OverwriteOption {
    Overwrite
}
