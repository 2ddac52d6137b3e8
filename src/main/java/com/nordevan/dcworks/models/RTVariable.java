/*
 * One page variable: its name, type and display name, table and database names, and flags for API
 * model and collection.
 */
package com.nordevan.dcworks.models;

public class RTVariable {
    public String ApiFieldId;
    public String Type;
    public String Name;
    public String Table;
    public String Database;
    public String DisplayName;
    public boolean ApiModel;
    public boolean Collection;
}
