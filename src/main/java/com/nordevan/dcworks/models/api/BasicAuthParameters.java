/*
 * Username and password, sent as an HTTP Basic Authorization header.
 */
package com.nordevan.dcworks.models.api;

public class BasicAuthParameters {
    public String Username;
    public String Password;
}
