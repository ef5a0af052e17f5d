/*
 * Declares an empty class with no fields or methods.
 */
package de.dorraren.btb.helper;

public class MSGraphAPI {
}
