/*
 * Pairs a user record with the time that user logged in, kept as a string.
 */
package com.nordevan.dcworks.models;

public class DeviceUserModel {
    public UsersTableItem User;
    public String LoggedInTime;
}
