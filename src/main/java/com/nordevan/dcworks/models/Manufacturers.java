/*
 * Holds three fixed manufacturer name strings as constants; the class has no state or methods.
 */
package com.nordevan.dcworks.models;

public class Manufacturers {
    public static final String AML = "AML";
    public static final String ZEBRA = "Zebra Technologies";
    public static final String AML_SCEPTER = "American Microsystems LTD.";
}
