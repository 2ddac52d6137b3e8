/*
 * One HTTP header of an API call, with fields for a dynamic header.
 */
package com.nordevan.dcworks.models.api;

public class ApiHeader {
    public String Key;
    public String Value;
    public boolean Dynamic;
    public String DynamicKey;
    public String DynamicValue;
}
