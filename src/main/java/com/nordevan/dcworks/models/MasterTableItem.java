/*
 * Plain record of one database entry, the type RTApp keeps in Databases. It holds a partition key
 * and an int row key, names and a tag, audit fields as strings, and the names of its tables and
 * users.
 */
package com.nordevan.dcworks.models;

import java.util.List;

public class MasterTableItem {
    public String PartitionKey;
    public int RowKey;
    public String Name;
    public String DisplayName;
    public String Tag;
    public String LastModified;
    public String LastModifiedBy;
    public String DateCreated;
    public String CreatedBy;
    public List<String> Tables;
    public List<String> Users;
}
