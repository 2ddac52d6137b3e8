package com.nordevan.dcworks.models;

/**
 * Plain record of a license: its id, client token and device, three dates kept as strings, and
 * three usage flags.
 */
public class License {
    public String id;
    public String webclienttoken;
    public String deviceid;
    public String dateassigned;
    public String expiration;
    public String lastcheckin;
    public boolean inuse;
    public boolean consumed;
    public boolean user;
}
