package com.nordevan.dcworks.models.api;

/**
 * ExpiresAt is a UTC string in the form yyyy-MM-dd'T'HH:mm:ss.SSSSSSS'Z'.
 */
public class Oauth2Parameters {
    public String AccessToken;
    public String ExpiresAt;
    public String RefreshToken;
}
