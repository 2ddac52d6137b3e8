/*
 * One user row: keys, login name, password and token strings, personal and work details, and
 * license and status text; RowKey defaults to 0.
 */
package com.nordevan.dcworks.models;

public class UsersTableItem {
    public String PartitionKey;
    public String Username;
    public String Password;
    public String FirstName;
    public String LastName;
    public int RowKey;
    public String Department;
    public String Tag;
    public String Suite;
    public String License;
    public String RTTime;
    public String RTStatus;
    public String Email;
    public String Token;
    public String JobTitle;
    public String Location;
    
}
