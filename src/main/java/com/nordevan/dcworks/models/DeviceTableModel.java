/*
 * Plain record that pairs a table on the device with its Azure table name and type, a modified
 * time and a users-table flag.
 */
package com.nordevan.dcworks.models;

public class DeviceTableModel {
    public String DeviceTableName;
    public String AzureTableName;
    public TableTypeItem AzureTableType;
    public String LastModified;
    public boolean UsersTable;
}
