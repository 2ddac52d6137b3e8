/*
 * Carries a user record and a message string together in one object.
 */
package com.nordevan.dcworks.models;

public class LoginRequest {
    public UsersTableItem user;
    public String message;
}
