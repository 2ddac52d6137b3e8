/*
 * A named parameter of an API call, optionally dynamic, with a default value.
 */
package com.nordevan.dcworks.models.api;

public class ApiParameter {
    public String Key;
    public String Value;
    public boolean Dynamic;
    public String DynamicKey;
    public String DefaultValue;
}
